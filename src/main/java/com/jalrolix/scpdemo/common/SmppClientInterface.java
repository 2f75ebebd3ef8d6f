/*
 * Contract SmppClient implements: submit through a session, and register or drop listeners.
 */
package com.jalrolix.scpdemo.common;

import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;

public interface SmppClientInterface {

    int send(SubmitSM smRequest);

    void addHandle(ClientListener scpWrapperListener);

    void removeHandle(ClientListener scpWrapperListener);

}
