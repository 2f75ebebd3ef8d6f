// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.DeliverSMResp,
// which can't be had: deliver_sm_resp, whose message_id SMPP 3.4 leaves empty.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public class DeliverSMResp extends Response {

    public DeliverSMResp() {
        super(0x80000005);
    }

    protected void writeBody(ByteBuffer body) {
        body.appendCString("");
    }

    protected void readBody(java.nio.ByteBuffer body) {
        readCString(body);
    }
}
