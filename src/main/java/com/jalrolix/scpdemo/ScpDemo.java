/*
 * Starts an SMPP test client and pushes a batch of numbered test messages through it. Construction
 * picks the config directory by operating system, configures log4j, loads scp.conf into the shared
 * SmppClient and registers a listener. start() then starts the sessions and sends straight away.
 * send() reads the text, addresses and count from test.conf. It sends text of at most 160
 * characters as one submit and cuts longer text, built by getLongText, into 140-byte segments that
 * each begin with a concatenation header. stop() stops the sessions and releases awaitStop().
 */
package com.jalrolix.scpdemo;

import com.jalrolix.scpdemo.smppclient.SmppClient;
import com.jalrolix.scpdemo.smppclient.SmppClientListener;
import com.jalrolix.smppgateway.smpp.pdu.Address;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.WrongLengthOfStringException;
import com.jalrolix.smppgateway.smpp.util.ByteBuffer;
import com.jalrolix.utility.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import utils.Config;

public class ScpDemo {

    /**
     * Created on the first getInstance() call; the constructor runs init(), so that first call
     * also loads the configuration.
     */
    private static ScpDemo instance;
    private SmppClient smppClient = null;
    /**
     * Sequence number for the next submit; it starts at 0, so the first PDU carries 0.
     */
    private int seq;
    /**
     * Static concatenation reference shared by every getLongText call; it stays between 1 and 126.
     */
    private static int seqOfMsg;
    private Logger logger;
    /**
     * Has a count of one, so the first stop() releases it for good and later calls change nothing.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    private ScpDemo() {
        init();
    }

    public static ScpDemo getInstance() {
        if (instance == null) {
            instance = new ScpDemo();
        }

        return instance;
    }

    /**
     * On Windows the config directory is ../etc, elsewhere it is etc, and logs go to ../log either
     * way. log4j is configured from log.conf before the SmppClient singleton loads scp.conf, so
     * the session loader's log lines follow that setup.
     */
    private void init() {
        String os = System.getProperty("os.name");
        os = os.toLowerCase(Locale.getDefault());
        if (os.indexOf("windows") >= 0) {
            Config.config("../etc", "../log");
        } else {
            Config.config("etc", "../log");
        }
        logger = Logger.getLogger(ScpDemo.class);
        String logConfig = "log.conf";
        PropertyConfigurator.configure(Config.getConfigDir() + File.separator + logConfig);
        String scpConf = Config.getConfigDir() + File.separator + "scp.conf";
        File file = new File(scpConf);
        logger.info(file.getAbsolutePath());
        smppClient = SmppClient.getInstance();
        smppClient.loadConfig(scpConf);
        SmppClientListener listener = new SmppClientListener();
        smppClient.addHandle(listener);

    }

    /**
     * send() runs on the calling thread right after the sessions are started. A submit that finds
     * no available session gets 1 back from SmppClient.send, and that result is not checked here.
     */
    public void start() {
        smppClient.start();
        send();
    }

    public void stop() {
        smppClient.stop();
        stopped.countDown();
    }

    /**
     * Returns once stop() has run, so that a program started on its own stays up while its sessions
     * are stopped and started again over JMX.
     */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    /**
     * The source address uses TON 5 and NPI 0, the destination TON 1 and NPI 1, and no delivery
     * receipt is requested. The current seq goes on the PDU before getSeq() advances it, so
     * successive submits carry 0, 1, 2 and so on.
     */
    private SubmitSM createSubmit(String sender, String receiver) throws WrongLengthOfStringException {
        SubmitSM submit = new SubmitSM();
        Address sourceAddr = new Address(sender);
        sourceAddr.setTon((byte) 5);
        sourceAddr.setNpi((byte) 0);
        submit.setSourceAddr(sourceAddr);

        Address desAddr = new Address(receiver);
        desAddr.setTon((byte) 1);
        desAddr.setNpi((byte) 1);
        submit.setDestAddr(desAddr);

        submit.setRegisteredDelivery((byte) 0);
        submit.setSequenceNumber(seq);
        seq = getSeq();
        return submit;
    }

    /**
     * Increments and returns seq under the instance lock. At Integer.MAX_VALUE it resets to 1
     * before incrementing, so the value after the maximum is 2.
     */
    public synchronized int getSeq() {
        if (seq == Integer.MAX_VALUE) {
            seq = 1;
        }
        seq++;
        return seq;
    }

    /**
     * Reads sms, alias, isdn and num_mt from test.conf; nothing is sent when it can't be read. A
     * missing num_mt makes parseInt throw NumberFormatException.
     */
    public void send() {
        String configFile = Config.getConfigDir() + File.separator + "test.conf";
        PropertiesUtils pro = new PropertiesUtils();
        try {
            pro.loadProperties(configFile);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return;
        }
        String sms = pro.getProperty("sms");
        String alias = pro.getProperty("alias");
        String isdn = pro.getProperty("isdn");
        int totalSent = Integer.parseInt(pro.getProperty("num_mt"));

        int cnt = 0;
        // Numbers every segment sent in this call, across all long messages; starting at -1 makes
        // the first segment 0.
        int count = -1;
        for (int i = 0; i < totalSent; i++) {
            String nsms;
            // Pads the running counter to four digits: cnt 7 appends 0007 and cnt 42 appends 0042.
            // From 1000 on the digits are appended as they are, so 12345 adds five.
            if (cnt < 10) {
                nsms = sms + "000" + cnt;
            } else if (cnt < 100) {
                nsms = sms + "00" + cnt;
            } else if (cnt < 1000) {
                nsms = sms + "0" + cnt;
            } else {
                nsms = sms + cnt;
            }

            logger.info(nsms);
            cnt++;
            try {
                int s = 0;
                int e = 0;
                // Text up to 160 characters, the four-digit suffix included, goes out as one PDU.
                if (nsms.length() <= 160) {
                    SubmitSM submit = createSubmit(alias, isdn);
                    submit.setShortMessage(nsms);
                    submit.setDataCoding((byte) 0);
                    smppClient.send(submit);
                    logger.info(nsms);
                } else {
                    // getLongText returns the parts back to back, each 140 bytes except the last,
                    // so cutting every 140 bytes gives one part per slice. Example: 300 bytes of
                    // text make 3 parts with 134, 134 and 32 data bytes, 318 bytes in all, cut at
                    // 0-140, 140-280 and 280-318.
                    byte[] content = getLongText(nsms.getBytes());
                    while (e < content.length) {
                        count++;
                        e = s + 140 < content.length ? s + 140 : content.length;
                        byte[] smsdata = new byte[e - s];
                        System.arraycopy(content, s, smsdata, 0, e - s);

                        // Bytes 3 to 5 of each slice are the header's reference, part count and
                        // part number.
                        int sarRef1 = smsdata[3];
                        int sarTotal1 = smsdata[4];
                        int sarSeq1 = smsdata[5];

                        // Expected part number from the running count. When it differs from the
                        // header's byte, the line is only logged and the segment is still sent.
                        if ((count % sarTotal1) + 1 != sarSeq1) {
                            logger.info("-------Chuan man-----------------" + count % sarTotal1);
                        }

                        logger.info("tester: sarRef 1=" + sarRef1 + ",sarTotal 1=" + sarTotal1 + ",sarSeq 1=" + sarSeq1);
                        try {
                            SubmitSM submit = createSubmit(alias, isdn);
                            submit.setShortMessage(new ByteBuffer(smsdata));
                            submit.setDataCoding((byte) 0);
                            // 0x40 sets the UDHI bit of esm_class, which tells the receiver that
                            // the payload starts with a user data header.
                            submit.setEsmClass((byte) 0x40);
                            // Reads the header bytes back from the PDU, so the log shows what was
                            // set on it next to the slice values above.
                            String shortMessage = submit.getShortMessage();
                            byte[] msgData = shortMessage.getBytes();
                            int sarRef = msgData[3];
                            int sarTotal = msgData[4];
                            int sarSeq = msgData[5];
                            logger.info("tester: sarRef=" + sarRef + ",sarTotal=" + sarTotal + ",sarSeq" + sarSeq);
                            smppClient.send(submit);
                            logger.info(smsdata.toString());
                        } catch (Exception ex) {
                            // A failed segment is logged and the loop moves on to the next slice.
                            logger.error(ex.getMessage(), ex);
                        }
                        s = e;

                    }
                }

            } catch (WrongLengthOfStringException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        logger.info("Tong so lan send:" + cnt);
    }

    /**
     * nNumberOfMsg is the ceiling of length/134, where 134 is the 140-byte part less its 6-byte
     * header: 134 bytes give 1 part and 135 give 2. Empty input still gives one header-only part,
     * because (0 - 1) / 134 truncates to 0.
     */
    public static byte[] getLongText(byte[] data) {
        int msgLength = data.length;
        int nNumberOfMsg = (msgLength - 1) / 134 + 1;

        ByteBuffer buf = new ByteBuffer();
        int index = 0;
        // Each call takes a new reference that all of its parts share. After 126 it wraps to 1, so
        // references run from 1 to 126.
        seqOfMsg++;
        if (seqOfMsg >= 127) {
            seqOfMsg = 1;
        }
        for (int i = 0; i < nNumberOfMsg; i++) {
            // Each part starts with six header bytes: 0x05 as the header length, 0x00 and 0x03 as
            // the concatenation element and its length, then the reference, the total parts and
            // the part number.
            int maxByteData = 140;
            //Append User Data Header
            //UDHI = 64 (0x40)
            buf.appendByte((byte) 0x05);
            buf.appendByte((byte) 0x00);
            //CONCATENATED 8BIT REFERENCE NUMBER INFO ELEMENT
            buf.appendByte((byte) 0x03);

            buf.appendByte((byte) seqOfMsg);

            //Number Of Message
            buf.appendByte((byte) nNumberOfMsg);

            //Seq Of Message
            buf.appendByte((byte) (i + 1));

            // Leaves 134 data bytes per part; the last part takes whatever remains.
            maxByteData -= 6;
            int availableData = msgLength - index;
            int byteData = availableData > maxByteData ? maxByteData : availableData;
            byte[] b = new byte[byteData];

            System.arraycopy(data, index, b, 0, byteData);
            index += byteData;
            buf.appendBytes(b);
        }
        return buf.getBuffer();
    }

}
