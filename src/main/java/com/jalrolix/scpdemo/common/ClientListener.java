/*
 * Callbacks through which SmppClient passes deliveries and submit responses to listeners.
 */
package com.jalrolix.scpdemo.common;

import java.util.EventListener;

public interface ClientListener extends EventListener {

    void receiver(DeliverSMWrapper deliver);

    void receiver(SubmitSMResponseWrapper submitResp);
}
