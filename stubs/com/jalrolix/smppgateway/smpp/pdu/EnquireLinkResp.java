// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.EnquireLinkResp,
// which can't be had: a response without a body.
package com.jalrolix.smppgateway.smpp.pdu;

public class EnquireLinkResp extends Response {

    public EnquireLinkResp() {
        super(0x80000015);
    }
}
