// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.TimeoutException,
// which can't be had.
package com.jalrolix.smppgateway.smpp;

public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
