// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.PDUException,
// which can't be had.
package com.jalrolix.smppgateway.smpp.pdu;

public class PDUException extends Exception {

    public PDUException(String message) {
        super(message);
    }
}
