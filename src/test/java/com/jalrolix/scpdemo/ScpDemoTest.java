/*
 * Runs the demo end to end against a SmscStandIn on its own port. The setup writes etc/log.conf,
 * etc/scp.conf and etc/test.conf and copies standard output into a buffer. The tests then run in
 * name order: Start.main on its own thread sends a batch, a long text goes out in parts, submit
 * responses reach listeners, a delivery is answered and echoed, an SCP request is answered, and
 * Stop.main unbinds. They share the SMSC's received queue, the buffer and the start thread, so
 * each test relies on those before it. longTextKeepsEveryByte sorts after f_ and only calls a
 * static method.
 */
package com.jalrolix.scpdemo;

import static com.jalrolix.scpdemo.smppclient.SmscFixture.next;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.section;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.waitFor;
import static com.jalrolix.scpdemo.smppclient.SmscFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.scpdemo.common.ClientListener;
import com.jalrolix.scpdemo.common.DeliverSMWrapper;
import com.jalrolix.scpdemo.common.SubmitSMResponseWrapper;
import com.jalrolix.scpdemo.smppclient.SmppClient;
import com.jalrolix.scpdemo.smppclient.SmscFixture;
import com.jalrolix.smppgateway.smpp.pdu.Address;
import com.jalrolix.smppgateway.smpp.pdu.DeliverSMResp;
import com.jalrolix.smppgateway.smpp.pdu.ScpRequest;
import com.jalrolix.smppgateway.smpp.pdu.ScpResponse;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import smsc.SmscStandIn;

/**
 * Start, the SMSC's requests and Stop, run in this order against the stand-in, with etc/ written
 * in the working folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScpDemoTest {

    /**
     * Each test class in these files uses its own port (12775 to 12778), so their SMSCs never
     * collide.
     */
    private static final int PORT = 12775;
    private static SmscStandIn smsc;
    /**
     * Holds everything printed since setup; printedResponses counts SMSC responses in it.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Start.main is expected to block until Stop.main runs; f_ joins this thread to check that it
     * returns.
     */
    private static final Thread start = new Thread(() -> Start.main(new String[0]));

    @BeforeClass
    public static void writeEtc() throws Exception {
        // The SMSC accepts system id scpdemo with password secret, which the smsc1 section below
        // uses.
        smsc = SmscFixture.startSmsc(PORT, "secret");
        write("etc/log.conf", "log4j.rootLogger=INFO, console\nlog4j.appender.console=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.console.layout=org.apache.log4j.SimpleLayout\n");
        // Empty extra lines, so the section keeps its enquiry_interval of one second.
        write("etc/scp.conf", section("smsc1", PORT, "secret", ""));
        // num_mt=3 matches the three submits a_ waits for.
        write("etc/test.conf", "sms=Hello\nalias=SCPDEMO\nisdn=84912345678\nnum_mt=3\n");
        final PrintStream console = System.out;
        // The copy must be in place before a_ starts the demo, or the responses printed then would
        // not be counted; autoflush sends each println through the overridden write at once.
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
    }

    @Test
    public void a_startSendsTheBatch() throws Exception {
        start.start();
        for (int i = 0; i < 3; i++) {
            SubmitSM submit = next(smsc.received, SubmitSM.class, 5000);
            // Each text is the configured sms with a four-digit index after it, so i = 2 gives
            // "Hello0002".
            assertEquals("Hello000" + i, submit.getShortMessage());
            assertEquals("5/0/SCPDEMO", submit.getSourceAddr().toString());
            assertEquals("1/1/84912345678", submit.getDestAddr().toString());
        }
    }

    /**
     * The text is 265 chars plus the four-digit index, 269 bytes, which the test expects in
     * exactly three parts.
     */
    @Test
    public void b_longTextGoesInParts() throws Exception {
        char[] text = new char[265];
        Arrays.fill(text, 'x');
        // Only the test text and count change; send is expected to read test.conf again.
        write("etc/test.conf", "sms=" + new String(text) + "\nalias=SCPDEMO\nisdn=84912345678\nnum_mt=1\n");
        ScpDemo.getInstance().send();

        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int n = 1; n <= 3; n++) {
            SubmitSM part = next(smsc.received, SubmitSM.class, 5000);
            // ISO-8859-1 maps each char to one byte, so the binary header bytes come back
            // unchanged.
            byte[] data = part.getShortMessage().getBytes(StandardCharsets.ISO_8859_1);
            // 0x40 is the SMPP esm_class UDHI bit, which marks a user data header at the front of
            // the message.
            assertEquals(0x40, part.getEsmClass());
            // The header is 5 bytes long and holds element 0 (concatenation, 8-bit reference) of
            // length 3; data[3] is the reference and is not checked.
            assertArrayEquals(new byte[] {5, 0, 3}, Arrays.copyOfRange(data, 0, 3));
            assertEquals(3, data[4]);
            assertEquals(n, data[5]);
            // Drops the 6-byte header so that joining the three bodies gives back the whole text.
            whole.write(data, 6, data.length - 6);
        }
        assertEquals(new String(text) + "0000", whole.toString("ISO-8859-1"));
    }

    @Test
    public void c_responsesReachTheListeners() throws Exception {
        final AtomicInteger responses = new AtomicInteger();
        ClientListener listener = new ClientListener() {
            public void receiver(DeliverSMWrapper deliver) {
            }

            public void receiver(SubmitSMResponseWrapper submitResp) {
                responses.incrementAndGet();
            }
        };
        // three of the batch and three parts came before
        assertTrue(waitFor(() -> printedResponses() == 6, 5000));
        SmppClient.getInstance().addHandle(listener);
        // 0 is what send returns when the submit is accepted; f_ expects a nonzero value once
        // stopped.
        assertEquals(0, SmppClient.getInstance().send(submit()));
        assertTrue(waitFor(() -> responses.get() == 1, 5000));
        SmppClient.getInstance().removeHandle(listener);
        // After removeHandle this second response must not reach the listener.
        SmppClient.getInstance().send(submit());
        // The printed count reaching 8 shows the second response did arrive, so the count of 1
        // below proves that the listener was removed rather than never called.
        assertTrue(waitFor(() -> printedResponses() == 8, 5000));
        assertEquals(1, responses.get());
        assertTrue(sessionInfor().contains("SubmitResponse:8,"));
    }

    @Test
    public void d_deliveryIsAnsweredAndEchoed() throws Exception {
        // Clears the submits and responses left by earlier tests, so next finds the echo.
        smsc.received.clear();
        // The SMSC sends a deliver_sm from 84900000001 to 9999 with the text "hello there".
        smsc.command("deliver 84900000001 9999 hello there");
        assertNotNull(next(smsc.received, DeliverSMResp.class, 5000));
        SubmitSM echo = next(smsc.received, SubmitSM.class, 5000);
        // The echo swaps source and destination and prefixes the text with "CP phan hoi ".
        assertEquals("0/0/9999", echo.getSourceAddr().toString());
        assertEquals("0/0/84900000001", echo.getDestAddr().toString());
        assertEquals("CP phan hoi hello there", echo.getShortMessage());
        assertTrue(sessionInfor().contains("Deliver:1,"));
    }

    @Test
    public void e_scpRequestIsAnswered() throws Exception {
        smsc.command("scp");
        // smsc.sent holds what the SMSC sent; the response must carry the request's sequence
        // number.
        ScpRequest request = next(smsc.sent, ScpRequest.class, 5000);
        ScpResponse response = next(smsc.received, ScpResponse.class, 5000);
        assertEquals(request.getSequenceNumber(), response.getSequenceNumber());
        assertTrue(response.debugString().endsWith("operation_result=15, notify_mode=1)"));
    }

    @Test
    public void f_stopUnbindsAndEndsTheThreads() throws Exception {
        Stop.main(new String[0]);
        assertNotNull(next(smsc.received, Unbind.class, 5000));
        start.join(3000);
        assertFalse("Start returned", start.isAlive());
        // The session thread's name ends with its session id, smsc1-0; none may remain after stop.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().endsWith("smsc1-0")), 3000));
        assertFalse(SmppClient.getInstance().send(submit()) == 0);
    }

    /**
     * Each session has its own MBean, named by proxy id as type and session id as name.
     */
    private static String sessionInfor() throws Exception {
        return (String) ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("SmppClient:type=smsc1,name=smsc1-0"), "Infor");
    }

    private static int printedResponses() {
        // A limit of -1 keeps trailing empty strings, so the piece count is one more than the
        // matches: "xSMSC Response=smsc1" gives ["x", ""] and a count of 1.
        return out.toString().split("SMSC Response=smsc1", -1).length - 1;
    }

    private static SubmitSM submit() throws Exception {
        SubmitSM submit = new SubmitSM();
        submit.setDestAddr(new Address("84912345678"));
        submit.setShortMessage("ping");
        return submit;
    }

    /**
     * Runs last by name, after Stop, and needs no SMSC.
     */
    @Test
    public void longTextKeepsEveryByte() {
        for (int length : new int[] {269, 270}) {
            byte[] parts = ScpDemo.getLongText(new byte[length]);
            assertEquals(3, parts[4]);
            // getLongText returns all parts in one array, each with a 6-byte header, and keeps
            // every input byte: 269 gives 269 + 18 = 287.
            assertEquals(length + 3 * 6, parts.length);
        }
    }
}
