// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.WrongLengthOfStringException,
// which can't be had.
package com.jalrolix.smppgateway.smpp.pdu;

public class WrongLengthOfStringException extends PDUException {

    public WrongLengthOfStringException(String message) {
        super(message);
    }
}
