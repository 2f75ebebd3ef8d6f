// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.ServerPDUEvent,
// which can't be had: a PDU a Session received, or, with a null connection and PDU, the news that
// its link was lost.
package com.jalrolix.smppgateway.smpp;

import com.jalrolix.smppgateway.smpp.pdu.PDU;

public class ServerPDUEvent {

    private final TCPIPConnection connection;
    private final PDU pdu;

    public ServerPDUEvent(TCPIPConnection connection, PDU pdu) {
        this.connection = connection;
        this.pdu = pdu;
    }

    public TCPIPConnection getConnection() {
        return connection;
    }

    public PDU getPDU() {
        return pdu;
    }
}
