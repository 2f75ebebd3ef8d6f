// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.Response,
// which can't be had.
package com.jalrolix.smppgateway.smpp.pdu;

public abstract class Response extends PDU {

    protected Response(int commandId) {
        super(commandId);
    }
}
