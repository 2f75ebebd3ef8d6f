package com.jalrolix.scpdemo.smppclient;

import com.jalrolix.smppgateway.smpp.pdu.PDU;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import smsc.SmscStandIn;

/**
 * What the tests share: the SMSC stand-in on a port of their own, and the files they write.
 */
public class SmscFixture {

    public static SmscStandIn startSmsc(int port, String password) throws IOException {
        SmscStandIn smsc = new SmscStandIn(port, "scpdemo", password);
        smsc.start();
        return smsc;
    }

    /**
     * A scp.conf section for the stand-in on port, with a check each second; extra lines follow.
     */
    public static String section(String id, int port, String password, String extra) {
        return "[" + id + "]\nid = " + id + "\nip = 127.0.0.1\nport = " + port + "\nsystem_id = scpdemo\npassword = "
                + password + "\naddr_range = 9999\nenquiry_interval = 1\n" + extra;
    }

    public static String write(String path, String text) throws IOException {
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * The next PDU of that type in the queue, the others before it dropped; null after ms.
     */
    public static <T> T next(BlockingQueue<PDU> queue, Class<T> type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        PDU pdu;
        while ((pdu = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(pdu)) {
                return type.cast(pdu);
            }
        }
        return null;
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
