// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.SubmitSM,
// which can't be had: submit_sm.
package com.jalrolix.smppgateway.smpp.pdu;

public class SubmitSM extends ShortMessageRequest {

    public SubmitSM() {
        super(0x00000004);
    }

    protected Response createResponse() {
        return new SubmitSMResp();
    }
}
