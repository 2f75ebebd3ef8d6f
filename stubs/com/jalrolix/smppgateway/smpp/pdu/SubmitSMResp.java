// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.SubmitSMResp,
// which can't be had: submit_sm_resp and the message id the SMSC gave.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public class SubmitSMResp extends Response {

    private String messageId = "";

    public SubmitSMResp() {
        super(0x80000004);
    }

    public void setMessageId(String messageId) throws WrongLengthOfStringException {
        this.messageId = checkLength(messageId, 64);
    }

    protected void writeBody(ByteBuffer body) {
        body.appendCString(messageId);
    }

    protected void readBody(java.nio.ByteBuffer body) {
        messageId = readCString(body);
    }

    protected String bodyString() {
        return ", message_id=" + messageId;
    }
}
