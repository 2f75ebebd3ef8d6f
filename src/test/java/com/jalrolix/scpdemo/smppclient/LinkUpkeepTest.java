/*
 * Follows one session through the life of its link against a SmscStandIn, with one-second checks.
 * It starts bound and sending keep-alives, answers the SMSC's enquire link and unbind, and rebinds
 * after the SMSC's unbind and after six unanswered enquire links. When the SMSC stops, the session
 * is seen unbound; a new SMSC that refuses the password keeps it unbound while sends fail, and one
 * that accepts the password gets it bound again. Each step reads the SMSC's received queue, so the
 * steps only work in this order.
 */
package com.jalrolix.scpdemo.smppclient;

import static com.jalrolix.scpdemo.smppclient.SmscFixture.next;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.section;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.startSmsc;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.waitFor;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.smppgateway.smpp.pdu.BindRequest;
import com.jalrolix.smppgateway.smpp.pdu.BindResponse;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLink;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLinkResp;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;
import com.jalrolix.smppgateway.smpp.pdu.UnbindResp;

import org.junit.Test;

import smsc.SmscStandIn;

/**
 * Keep-alive, the SMSC's enquire link and unbind, a lost link, a refused bind and unanswered
 * enquire links, with a check each second.
 */
public class LinkUpkeepTest {

    private static final int PORT = 12776;

    @Test
    public void sessionKeepsItsLink() throws Exception {
        SmscStandIn smsc = startSmsc(PORT, "secret");
        SmppClient client = SmppClient.getInstance();
        client.loadConfig(write("link.conf", section("smsc1", PORT, "secret", "")));
        client.start();
        final SmppSession session = client.sessions.get(0).sessions.get(0);
        // Read right after start, without waiting, so start is expected to bind before it returns.
        assertTrue(session.bound);
        assertNotNull("keep-alive", next(smsc.received, EnquireLink.class, 3000));

        smsc.command("enquire");
        assertNotNull(next(smsc.received, EnquireLinkResp.class, 3000));

        // The SMSC's unbind is answered with UnbindResp, then the session binds again.
        smsc.command("unbind");
        assertNotNull(next(smsc.received, UnbindResp.class, 3000));
        assertNotNull(next(smsc.received, BindRequest.class, 3000));
        assertTrue(waitFor(() -> session.bound, 3000));

        // more than 5 enquire links without an answer
        session.enquireLinks = 6;
        assertNotNull(next(smsc.received, Unbind.class, 3000));
        assertNotNull(next(smsc.received, BindRequest.class, 3000));
        assertTrue(waitFor(() -> session.bound, 3000));

        // the SMSC goes away, which is noticed before the next check, and comes back refusing the
        // password, then accepting it
        session.config.enquireLinkInterval = 30;
        smsc.stop();
        assertTrue(waitFor(() -> !session.bound, 3000));
        // Back to one second so the rebind attempts come fast enough for the 6-second waits below.
        session.config.enquireLinkInterval = 1;
        // Same port, but the password other refuses the secret in the section.
        SmscStandIn refusing = startSmsc(PORT, "other");
        // Waits until this SMSC has answered a bind, which is its refusal.
        assertTrue(waitFor(() -> refusing.sent.stream().anyMatch(p -> p instanceof BindResponse), 6000));
        assertFalse(session.bound);
        // send returns 1 when the message can't be sent, here with no bound session.
        assertEquals(1, client.send(new SubmitSM()));
        refusing.stop();

        SmscStandIn back = startSmsc(PORT, "secret");
        assertTrue(waitFor(() -> session.bound, 6000));
        back.stop();
    }
}
