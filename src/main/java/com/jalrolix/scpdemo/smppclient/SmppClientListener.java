/*
 * Answers each incoming deliver_sm with a reply submit_sm sent through the SmppClient singleton,
 * and prints each submit response's smppID.
 */
package com.jalrolix.scpdemo.smppclient;

import com.jalrolix.scpdemo.common.ClientListener;
import com.jalrolix.scpdemo.common.DeliverSMWrapper;
import com.jalrolix.scpdemo.common.SubmitSMResponseWrapper;
import com.jalrolix.smppgateway.smpp.pdu.DeliverSM;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.WrongLengthOfStringException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SmppClientListener implements ClientListener  {

    @Override
    public void receiver(DeliverSMWrapper deliver) {
        try {
            DeliverSM deliverSM = deliver.deliverSM;
            SubmitSM req = new SubmitSM();
            req.assignSequenceNumber();
            // Source and destination are swapped so the reply leaves from the address the message
            // was sent to and goes back to its sender.
            req.setSourceAddr(deliverSM.getDestAddr());
            req.setDestAddr(deliverSM.getSourceAddr());
            req.setShortMessage("CP phan hoi " +deliverSM.getShortMessage());
            // Goes out through the first available session, like the batch sends in ScpDemo.
            SmppClient.getInstance().send(req);

            System.out.println("Receiver from: " + deliver.smppID);
            System.out.println("SEQ1-"+ deliverSM.getSequenceNumber());
            System.out.println("SEQ2-"+ req.getSequenceNumber());
        } catch (WrongLengthOfStringException ex) {
            // Errors here go to java.util.logging, not to the log4j logger used elsewhere.
            Logger.getLogger(SmppClientListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void receiver(SubmitSMResponseWrapper submitResp) {
        System.out.println("SMSC Response=" + submitResp.smppID);
    }
}
