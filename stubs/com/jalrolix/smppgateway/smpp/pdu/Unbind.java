// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.Unbind,
// which can't be had: a request without a body.
package com.jalrolix.smppgateway.smpp.pdu;

public class Unbind extends Request {

    public Unbind() {
        super(0x00000006);
    }

    protected Response createResponse() {
        return new UnbindResp();
    }
}
