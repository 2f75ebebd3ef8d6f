// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.Receiver, which
// can't be had: the thread that reads what a Session receives.
package com.jalrolix.smppgateway.smpp;

public class Receiver extends Thread {

    private final Session session;

    Receiver(Session session, String name) {
        super(name);
        this.session = session;
        setDaemon(true);
    }

    public void run() {
        session.receive();
    }

    public boolean isReceiver() {
        return isAlive();
    }
}
