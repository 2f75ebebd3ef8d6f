// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.BindReceiver,
// which can't be had: bind_receiver.
package com.jalrolix.smppgateway.smpp.pdu;

public class BindReceiver extends BindRequest {

    public BindReceiver() {
        super(0x00000001);
    }
}
