// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.EnquireLink,
// which can't be had: a request without a body.
package com.jalrolix.smppgateway.smpp.pdu;

public class EnquireLink extends Request {

    public EnquireLink() {
        super(0x00000015);
    }

    protected Response createResponse() {
        return new EnquireLinkResp();
    }
}
