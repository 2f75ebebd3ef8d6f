/*
 * Checks rate limiting and routing of submits with two sections on one SmscStandIn: down uses a
 * wrong password and never binds, and up has two sessions limited to 5 submits a second each.
 * Routing is steered by setting the package-private submits counter and bound flag directly. The
 * client is the shared singleton, started once for all three tests.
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

import com.jalrolix.smppgateway.smpp.pdu.Address;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;

import org.junit.BeforeClass;
import org.junit.Test;

import smsc.SmscStandIn;

/**
 * A first section whose bind is refused, then one of two sessions at 5 submits a second.
 */
public class ThrottleRoutingTest {

    private static final int PORT = 12777;
    private static SmscStandIn smsc;
    private static final SmppClient client = SmppClient.getInstance();

    @BeforeClass
    public static void startClient() throws Exception {
        smsc = startSmsc(PORT, "secret");
        // down comes first, so client.sessions.get(0) is the refused proxy and get(1) is up.
        client.loadConfig(write("throttle.conf", section("down", PORT, "wrong", "")
                + section("up", PORT, "secret", "sessions = 2\nmax_message_persecond = 5\n")));
        client.start();
    }

    private static SubmitSM submit() throws Exception {
        SubmitSM submit = new SubmitSM();
        submit.setDestAddr(new Address("84912345678"));
        return submit;
    }

    @Test
    public void submitsOfASessionKeepTheirRate() throws Exception {
        smsc.received.clear();
        final SmppSession session = client.sessions.get(1).sessions.get(0);
        // submits counts what the session has sent, and is read before and after.
        final long before = session.submits;
        for (int i = 0; i < 4; i++) {
            // send returns 0 at once; the submits leave the session's queue at its own rate.
            assertEquals(0, session.send(submit()));
        }
        assertNotNull(next(smsc.received, SubmitSM.class, 3000));
        long first = System.currentTimeMillis();
        for (int i = 1; i < 4; i++) {
            assertNotNull(next(smsc.received, SubmitSM.class, 3000));
        }
        // three gaps of more than 200 ms, less what the arrivals may lag
        long span = System.currentTimeMillis() - first;
        // At 5 a second the submits are 200 ms apart, so four of them span at least 600 ms; 550
        // allows 50 ms of lag in the arrivals.
        assertTrue("span " + span, span >= 550);
        // the last count may follow its arrival
        assertTrue(waitFor(() -> session.submits == before + 4, 3000));
    }

    @Test
    public void sendGoesToTheBoundSessionWithFewestSubmits() throws Exception {
        SmppProxy down = client.sessions.get(0);
        final SmppProxy up = client.sessions.get(1);
        assertFalse(down.available());
        // A count of 1000 makes the other bound session the one with fewest submits.
        up.sessions.get(0).submits = 1000;
        long before = up.sessions.get(1).submits;

        assertEquals(0, client.send(submit()));
        assertTrue(waitFor(() -> up.sessions.get(1).submits == before + 1, 3000));
        // The first session's count is unchanged, so the submit went only to the second.
        assertEquals(1000, up.sessions.get(0).submits);
    }

    @Test
    public void aSubmitLeftByALostBindGoesToAnotherSession() throws Exception {
        final SmppSession lost = client.sessions.get(1).sessions.get(0);
        final SmppSession other = client.sessions.get(1).sessions.get(1);
        long before = other.submits;
        // Marks the session unbound and puts a submit straight on its tx queue; the test expects
        // the other session to send it and this one to bind again.
        lost.bound = false;
        lost.tx.enqueue(submit());
        assertTrue(waitFor(() -> other.submits == before + 1, 3000));
        assertTrue(waitFor(() -> lost.bound, 3000));
    }
}
