// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.DeliverSM,
// which can't be had: deliver_sm.
package com.jalrolix.smppgateway.smpp.pdu;

public class DeliverSM extends ShortMessageRequest {

    public DeliverSM() {
        super(0x00000005);
    }

    protected Response createResponse() {
        return new DeliverSMResp();
    }
}
