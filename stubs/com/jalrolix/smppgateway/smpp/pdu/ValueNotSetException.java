// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.ValueNotSetException,
// which can't be had.
package com.jalrolix.smppgateway.smpp.pdu;

public class ValueNotSetException extends PDUException {

    public ValueNotSetException(String message) {
        super(message);
    }
}
