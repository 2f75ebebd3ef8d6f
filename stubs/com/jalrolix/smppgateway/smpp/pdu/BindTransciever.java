// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.BindTransciever,
// which can't be had: bind_transceiver.
package com.jalrolix.smppgateway.smpp.pdu;

public class BindTransciever extends BindRequest {

    public BindTransciever() {
        super(0x00000009);
    }
}
