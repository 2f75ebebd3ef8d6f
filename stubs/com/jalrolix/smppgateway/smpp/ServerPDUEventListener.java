// Replacement for the maker's SMPP library interface
// com.jalrolix.smppgateway.smpp.ServerPDUEventListener, which can't be had: takes what a bound
// Session receives.
package com.jalrolix.smppgateway.smpp;

public interface ServerPDUEventListener {

    void handleEvent(ServerPDUEvent event);
}
