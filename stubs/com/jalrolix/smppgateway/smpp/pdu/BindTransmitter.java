// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.BindTransmitter,
// which can't be had: bind_transmitter.
package com.jalrolix.smppgateway.smpp.pdu;

public class BindTransmitter extends BindRequest {

    public BindTransmitter() {
        super(0x00000002);
    }
}
