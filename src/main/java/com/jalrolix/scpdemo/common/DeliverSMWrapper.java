/*
 * Carries a deliver_sm and an smppID string to ClientListener implementations.
 */
package com.jalrolix.scpdemo.common;

import com.jalrolix.smppgateway.smpp.pdu.DeliverSM;

public class DeliverSMWrapper {

    public DeliverSM deliverSM = null;
    public String smppID = null;
}
