/*
 * Drives SmppClient through the platform MBean server against a SmscStandIn, with one section of
 * two sessions that check the link each second. The tests run in name order on one started client:
 * the Infor attributes of client, proxy and session, then the restart, reload and stop operations,
 * and a config reload that drops a session. Bound state is read from the package-private sessions
 * lists, which is why the class sits in the smppclient package.
 */
package com.jalrolix.scpdemo.smppclient;

import static com.jalrolix.scpdemo.smppclient.SmscFixture.next;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.section;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.startSmsc;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.waitFor;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.smppgateway.smpp.pdu.BindRequest;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLink;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import smsc.SmscStandIn;

/**
 * The client over the platform MBean server, run in this order: two sessions, a check each second.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JmxTest {

    private static final int PORT = 12778;
    private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /**
     * SmppClient is a singleton, so this client is the one other test classes in the same JVM load
     * and start.
     */
    private static final SmppClient client = SmppClient.getInstance();
    private static SmscStandIn smsc;
    private static ObjectName clientName;

    @BeforeClass
    public static void startClient() throws Exception {
        smsc = startSmsc(PORT, "secret");
        // sessions = 2 gives the sessions smsc1-0 and smsc1-1 under proxy smsc1.
        client.loadConfig(write("jmx.conf", section("smsc1", PORT, "secret", "sessions = 2\n")));
        client.start();
        // The client's own MBean; proxies are SmppClient:type=<id> and sessions add name=<session
        // id>.
        clientName = new ObjectName("SmppClient:type=SmppClient");
    }

    private static boolean allBound() {
        // client.sessions lists proxies in config order; each proxy's sessions list holds its
        // SmppSession objects.
        return client.sessions.get(0).sessions.stream().allMatch(s -> s.bound);
    }

    private static boolean noneBound() {
        return client.sessions.get(0).sessions.stream().noneMatch(s -> s.bound);
    }

    @Test
    public void a_inforOfEachKind() throws Exception {
        assertTrue(((String) server.getAttribute(clientName, "Infor")).contains("smsc1"));
        String proxyInfor = (String) server.getAttribute(new ObjectName("SmppClient:type=smsc1"), "Infor");
        assertTrue(proxyInfor.contains("Sessions=2"));
        // The proxy's Infor shows its settings but not the password from the section.
        assertFalse("the password stays hidden", proxyInfor.contains("secret"));
        assertTrue(((String) server.getAttribute(new ObjectName("SmppClient:type=smsc1,name=smsc1-1"), "Infor"))
                .contains("Available : true"));
    }

    @Test
    public void b_restartBindsAndKeepsAliveAgain() throws Exception {
        // restart, reload and stop take no arguments, so both the parameter and signature arrays
        // are null.
        server.invoke(clientName, "restart", null, null);
        assertTrue(waitFor(JmxTest::allBound, 3000));
        // Cleared after the rebind, so the EnquireLink found next is a keep-alive from the
        // restarted sessions, due within the one-second interval.
        smsc.received.clear();
        assertNotNull(next(smsc.received, EnquireLink.class, 3000));
    }

    @Test
    public void c_reloadMakesSessionsAnew() throws Exception {
        SmppSession old = client.sessions.get(0).sessions.get(0);
        server.invoke(clientName, "reload", null, null);
        // reload is expected to build new SmppSession objects, not reuse the old ones.
        assertNotSame(old, client.sessions.get(0).sessions.get(0));
        assertTrue(waitFor(JmxTest::allBound, 3000));
    }

    @Test
    public void d_droppedSessionStaysUnbound() throws Exception {
        SmppSession dropped = client.sessions.get(0).sessions.get(1);
        smsc.received.clear();
        // Loading the same section with one session drops smsc1-1: it unbinds once and, with
        // checks each second, must not bind again within 2.5 seconds.
        client.loadConfig(write("jmx.conf", section("smsc1", PORT, "secret", "sessions = 1\n")));
        assertNotNull(next(smsc.received, Unbind.class, 3000));
        assertNull(next(smsc.received, BindRequest.class, 2500));
        assertTrue(!dropped.bound);
    }

    @Test
    public void e_stopUnbindsForGood() throws Exception {
        server.invoke(clientName, "stop", null, null);
        // Checked without waiting, so stop is expected to have unbound every session before it
        // returns.
        assertTrue(noneBound());
        smsc.received.clear();
        // No session may bind again after stop, though the checks ran each second before.
        assertNull(next(smsc.received, BindRequest.class, 2500));
    }
}
