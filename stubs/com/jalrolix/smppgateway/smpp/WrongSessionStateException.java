// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.WrongSessionStateException,
// which can't be had.
package com.jalrolix.smppgateway.smpp;

public class WrongSessionStateException extends Exception {

    public WrongSessionStateException(String message) {
        super(message);
    }
}
