// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.UnbindResp,
// which can't be had: a response without a body.
package com.jalrolix.smppgateway.smpp.pdu;

public class UnbindResp extends Response {

    public UnbindResp() {
        super(0x80000006);
    }
}
