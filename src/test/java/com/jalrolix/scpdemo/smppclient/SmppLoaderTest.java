/*
 * Checks how SmppClient.loadConfig turns the sections of a config file into proxies and sessions,
 * and how a second load changes, keeps or drops them. The ports named are 1 and 2, so binds fail
 * and only the structure built and the counters are checked. The client is the shared singleton,
 * so each load replaces what earlier tests left.
 */
package com.jalrolix.scpdemo.smppclient;

import static com.jalrolix.scpdemo.smppclient.SmscFixture.section;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * The rules by which scp.conf becomes proxies and sessions; nothing listens on the ports named.
 */
public class SmppLoaderTest {

    private final SmppClient client = SmppClient.getInstance();

    private SmppProxy proxy(int i) {
        return client.sessions.get(i);
    }

    @Test
    public void completeSectionsBecomeProxies() throws Exception {
        // b has no password, so the test expects it dropped, leaving a, c and d in file order; a's
        // sessions = 20 still gives one session.
        client.loadConfig(write("loader.conf", section("a", 1, "secret", "sessions = 20\nformat_sms = false\n")
                + "[b]\nid = b\nip = 127.0.0.1\nport = 1\nsystem_id = scpdemo\naddr_range = 9999\n"
                + section("c", 1, "secret", "sessions = 3\nbind_option = t\nsubmitresp_radix = 10\n")
                + "[d]\nid = d\nip = 127.0.0.1\nport = 1\nsystem_id = scpdemo\npassword = secret\naddr_range = 9999\n"));

        assertEquals(3, client.sessions.size());
        assertEquals("a", proxy(0).id);
        assertEquals(1, proxy(0).sessions.size());
        // With no bind_option the default is tr.
        assertEquals("tr", proxy(0).config.bindOption);
        assertEquals("c", proxy(1).id);
        assertEquals(3, proxy(1).sessions.size());
        assertEquals("t", proxy(1).config.bindOption);
        assertEquals(10, client.getProxySubmitRespRadix("c"));
        // b was dropped, yet the radix lookups by its id give the defaults: 16 for submit
        // responses, 10 for deliver reports.
        assertEquals(16, client.getProxySubmitRespRadix("b"));
        assertEquals(10, client.getProxyDeliverReportRadix("b"));
        // what d leaves out takes the defaults, not the values of the sections before it
        assertEquals(30, proxy(2).config.enquireLinkInterval);
        assertTrue(proxy(2).config.formatSms);
    }

    @Test
    public void secondLoadKeepsChangesAndDrops() throws Exception {
        client.loadConfig(write("loader.conf", section("a", 1, "secret", "") + section("b", 1, "secret", "")));
        SmppProxy a = proxy(0);

        // a changes port and session count, b goes, c is new.
        client.loadConfig(write("loader.conf", section("a", 2, "secret", "sessions = 2\n")
                + section("c", 1, "secret", "")));

        assertEquals(2, client.sessions.size());
        // An existing id keeps its SmppProxy object; only its config and sessions change.
        assertSame(a, proxy(0));
        assertEquals(2, a.config.port);
        assertEquals(2, a.sessions.size());
        // binds counts one bind attempt after the port change.
        assertEquals("a connection change rebinds", 1, a.sessions.get(0).binds);
        assertEquals("c", proxy(1).id);
        // The proxy that was dropped also leaves the MBean server.
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("SmppClient:type=b")));

        // A path that can't be read leaves the sessions as they were.
        client.loadConfig("missing.conf");
        assertEquals("a file that can't be read keeps the sections", 2, client.sessions.size());
    }
}
