/*
 * Runs one SMPP client connection to the server described by a SmppConfig, as a queue-driven
 * worker that is also registered as a JMX agent. Outgoing SubmitSMs enter tx through send(), and
 * the inner SubmitProcess thread throttles and submits them over the Session. Incoming PDUs reach
 * the inner SmppListener, which puts them on rx for process() to handle on this thread. Submit
 * responses and deliveries go back to the parent SmppProxy. Both threads share the bound flag, the
 * session and the counters, and both can call check(), which sends enquire links and rebinds when
 * the link looks dead.
 */
package com.jalrolix.scpdemo.smppclient;

import com.jalrolix.scpdemo.common.DeliverSMWrapper;
import com.jalrolix.scpdemo.common.SubmitSMResponseWrapper;
import com.jalrolix.smppgateway.smpp.ServerPDUEvent;
import com.jalrolix.smppgateway.smpp.ServerPDUEventListener;
import com.jalrolix.smppgateway.smpp.Session;
import com.jalrolix.smppgateway.smpp.TCPIPConnection;
import com.jalrolix.smppgateway.smpp.TimeoutException;
import com.jalrolix.smppgateway.smpp.WrongSessionStateException;
import com.jalrolix.smppgateway.smpp.pdu.AddressRange;
import com.jalrolix.smppgateway.smpp.pdu.BindReceiver;
import com.jalrolix.smppgateway.smpp.pdu.BindRequest;
import com.jalrolix.smppgateway.smpp.pdu.BindResponse;
import com.jalrolix.smppgateway.smpp.pdu.BindTransciever;
import com.jalrolix.smppgateway.smpp.pdu.BindTransmitter;
import com.jalrolix.smppgateway.smpp.pdu.DeliverSM;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLink;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLinkResp;
import com.jalrolix.smppgateway.smpp.pdu.PDU;
import com.jalrolix.smppgateway.smpp.pdu.PDUException;
import com.jalrolix.smppgateway.smpp.pdu.Response;
import com.jalrolix.smppgateway.smpp.pdu.ScpRequest;
import com.jalrolix.smppgateway.smpp.pdu.ScpResponse;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSMResp;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;
import com.jalrolix.smppgateway.smpp.pdu.UnbindResp;
import com.jalrolix.smppgateway.smpp.pdu.ValueNotSetException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import utils.BlockQueue;
import utils.ProcessThread;
import utils.Queue;
import utils.QueuingProcessThreadMX;

import vasp.utils.CommandUtils;
import vasp.utils.VaspUtils;

/**
 * One SMPP client connection. It binds per config.bindOption, sends queued SubmitSMs from tx on
 * SubmitProcess, and handles incoming PDUs from rx on this thread.
 */
public class SmppSession extends QueuingProcessThreadMX {

    /**
     * Receives submit responses and deliveries, and takes back submits that fail once the bind is
     * lost.
     */
    SmppProxy parent;
    SmppConfig config;
    /**
     * Used as the thread name prefix, the MBean type and the tag on every log line and forwarded
     * wrapper.
     */
    String smppid;

    /**
     * Replaced on every bind() attempt that gets past the bind mode check, so other code must not
     * keep its own reference to a session.
     */
    Session session;
    SmppListener listener;
    SubmitProcess submitProcess;

    String connectedTime;
    boolean bound = false;
    /**
     * Enquire links sent since the last EnquireLinkResp or bind; check() rebinds once it goes
     * above 5.
     */
    int enquireLinks;

    /**
     * Guards start() against a second call; stop() clears it again.
     */
    boolean started;
    /**
     * True until the first bind() attempt ends, whatever its outcome, so that check() does not
     * rebind while that first attempt is still running.
     */
    boolean firstBind;

    protected boolean stop;

    /**
     * Holds outgoing SubmitSM requests for SubmitProcess.
     */
    Queue tx;
    /**
     * Holds PDUs from the listener for process().
     */
    Queue rx;

    long starttime;
    /**
     * Time of the last check() that got past its interval test.
     */
    long lastcheck;
    /**
     * Set by process(SubmitSM) and read by the SubmitProcess throttle.
     */
    long lastSend;

    long submits;
    long submitResps;
    long delivers;
    long deliverRpts;
    long binds;
    long disconnects;
    long count;

    public SmppSession(SmppProxy parentProxy, String smppid, int idx, SmppConfig config) {
        // With smppid "smsc1" and idx 0 the thread is named "smsc1-0", and the submit thread below
        // becomes "smpp-mt-smsc1-0".
        super(smppid + "-" + idx);
        this.parent = parentProxy;
        this.smppid = smppid;
        this.config = config;
        listener = new SmppListener();
        submitProcess = new SubmitProcess(getThreadName());
        firstBind = true;

        tx = new BlockQueue();
        rx = new BlockQueue();

        starttime = System.currentTimeMillis();
        try {
            // The same name string is built again in destroy() to unregister the agent. A
            // registration failure is only logged, and the session still works without the agent.
            registerAgent("SmppClient:type=" + smppid + ",name=" + getThreadName());
        } catch (MalformedObjectNameException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (InstanceAlreadyExistsException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (NotCompliantMBeanException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        }
    }

    /**
     * Starts this thread, then the submit thread, then binds on the caller's thread, so start()
     * returns only after the first bind attempt ends.
     */
    public void start() {
        if (started) {
            logger.warn(smppid + " is started");
            return;
        }

        started = true;
        stop = false;
        super.start();

        submitProcess.start();

        bind();
    }

    /**
     * Unbinds before stopping the threads so the unbind exchange can still complete. After this,
     * started is false and start() may be called again.
     */
    public void stop() {
        stop = true;

        unbind();

        submitProcess.stop();
        
        super.stop();
        started = false;
    }

    private void bind() {
        try {
            // check lai so lan ket noi
            enquireLinks = 0;
            // Counts bind attempts. This includes attempts that return at once because the session
            // is already bound.
            binds = VaspUtils.increase(binds, 1);

            logger.info("bind request to " + smppid);

            // rebind() relies on unbind() having cleared bound first. Otherwise this returns
            // without opening a new connection.
            if (bound) {
                logger.info("already bound, unbind first.");
                return;
            }

            BindRequest bindRequest;
            // The mode is compared ignoring case, so "TR" and "tr" both select a transceiver bind.
            if (config.bindOption.compareToIgnoreCase("t") == 0) {
                bindRequest = new BindTransmitter();
            } else if (config.bindOption.compareToIgnoreCase("r") == 0) {
                bindRequest = new BindReceiver();
            } else if (config.bindOption.compareToIgnoreCase("tr") == 0) {
                bindRequest = new BindTransciever();
            } else {
                logger.info("invalid bind mode, expected t, r or tr, got " + config.bindOption + ". Operation canceled.");
                return;
            }

            TCPIPConnection connection = new TCPIPConnection(config.ipAddress, config.port);
            // bind() waits for the bind response on this connection with a 20 second receive
            // timeout.
            connection.setReceiveTimeout(20 * 1000);

            session = new Session(SmppSession.class.getName(), connection);
            bindRequest.setSystemId(config.systemId);
            bindRequest.setPassword(config.password);
            bindRequest.setSystemType(config.systemType);
            bindRequest.setInterfaceVersion(config.interfaceVersion);

            AddressRange addr = new AddressRange();
            // TON and NPI of the address range are both fixed at 1; only the range itself comes
            // from config.
            addr.setTon((byte) 1);
            addr.setNpi((byte) 1);
            addr.setAddressRange(config.addressRange);
            bindRequest.setAddressRange(addr);

            logger.info(smppid + " send " + bindRequest.debugString());
            // The listener is registered with the session here, so incoming PDUs start flowing
            // into rx once the bind succeeds.
            BindResponse response = session.bind(bindRequest, listener);
            if (response == null) {
                bound = false;
                logger.info(smppid + " receiver null response");
            } else {
                logger.info(smppid + " receiver " + response.debugString());
                // Only command status 0 counts as bound. Any other status leaves the session
                // unbound, and the next check() will try again.
                if (response.getCommandStatus() == 0) {
                    bound = true;
                    connectedTime = VaspUtils.getFullTimeDesp();
                    logger.info("bounded " + smppid);

                } else {
                    bound = false;
                }
            }
        } catch (WrongSessionStateException ex) {
            logger.error(ex.getMessage());
            bound = false;
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ValueNotSetException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TimeoutException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PDUException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Cleared in finally so check() is enabled even when the first bind throws.
            firstBind = false;
        }
    }

    private void unbind() {
        try {
            logger.info("unbind request to  " + smppid);
            // Counts every unbind call, including those that find the session already unbound.
            disconnects = VaspUtils.increase(disconnects, 1);

            if (!bound) {
                logger.info("not bound, cannot unbind.");
                return;
            }

            logger.info("going to unbind.");

            // Only informational; the unbind below is attempted either way.
            if (session.getReceiver().isReceiver()) {
                logger.info("it can take a while to stop the receiver.");
            }
            try {
                UnbindResp response = session.unbind();

                if (response != null) {
                    logger.info(smppid + " receiver " + response.debugString());
                }
            } finally {
                // The connection is closed after the unbind exchange, also when it fails.
                session.close();
                bound = false;
            }
        } catch (ValueNotSetException e) {
            logger.error(e.getMessage(), e);

        } catch (TimeoutException e) {
            logger.error(e.getMessage(), e);

        } catch (PDUException e) {
            logger.error(e.getMessage(), e);

        } catch (WrongSessionStateException e) {
            logger.error(e.getMessage(), e);

        } catch (IOException e) {
            logger.error(e.getMessage(), e);

        }
    }

    /**
     * Used by check() when the link looks dead and by the listener when the receiver stops.
     */
    protected void rebind() {
        unbind();
        bind();
    }

    /**
     * Unlike stop(), this also removes the JMX agent registered in the constructor, so the session
     * is not meant to be started again afterwards.
     */
    public void destroy() {
        stop = true;
        unbind();

        submitProcess.stop();
        super.stop();
        try {
            unregisterAgent("SmppClient:type=" + smppid + ",name=" + getThreadName());
        } catch (MalformedObjectNameException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (InstanceNotFoundException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        }
    }

    public void dumpQueue() {
        dumpQueue("tx", tx);
        dumpQueue("rx", rx);
    }

    /**
     * Runs from the submit thread when tx yields no item, and after any submit error. With
     * enquireLinkInterval 30, calls closer than 30000 ms to the last check return at once.
     */
    private void check() {
        if (firstBind || stop) {
            return;
        }
        if (System.currentTimeMillis() - lastcheck <= config.enquireLinkInterval * 1000) {
            return;
        }
        lastcheck = System.currentTimeMillis();
        logger.debug("check smpp connection to " + smppid);
        // Six enquire links without an EnquireLinkResp in between push the count past 5, and the
        // next check rebinds.
        if (!bound || enquireLinks > 5) {
            logger.info(smppid + " bound=" + bound + " enquireLink=" + enquireLinks);
            logger.info("reconnect to " + smppid);
            rebind();
        } else {
            try {
                // Counted before sending, so an enquire link that throws still counts toward the
                // limit.
                enquireLinks++;
                session.enquireLink();
            } catch (ValueNotSetException e) {
                logger.error(e.getMessage());
                // Any failure marks the session unbound, so the next check() past the interval
                // rebinds.
                bound = false;
            } catch (TimeoutException e) {
                logger.error(e.getMessage());
                bound = false;
            } catch (PDUException e) {
                logger.error(e.getMessage());
                bound = false;
            } catch (IOException e) {
                logger.error(e.getMessage());
                bound = false;
            } catch (WrongSessionStateException e) {
                logger.error(e.getMessage());
                bound = false;
            }
        }
    }

    /**
     * Counts items in both directions, in-flight submits as well as unprocessed incoming PDUs.
     */
    public int queueSize() {
        return tx.size() + rx.size();
    }

    public void process() {
        try {
            // Each call handles at most one item from rx. The specific PDU types are tested before
            // the general PDU branch.
            Object item = rx.dequeue();
            if (item instanceof SubmitSMResp) {
                SubmitSMResponseWrapper smRespW = new SubmitSMResponseWrapper();
                smRespW.submitSMResp = (SubmitSMResp) item;
                submitResps = VaspUtils.increase(submitResps, 1);
                logger.info(smRespW.submitSMResp.debugString());
                smRespW.smppID = smppid;
                // The SubmitSMResp is wrapped with this session's id so the proxy can tell which
                // connection it came from.
                parent.processResponse(smRespW);
            } else if (item instanceof DeliverSM) {
                DeliverSMWrapper dvW = new DeliverSMWrapper();
                dvW.deliverSM = (DeliverSM) item;
                delivers = VaspUtils.increase(delivers, 1);
                dvW.smppID = smppid;
                
                // The DeliverSM is acknowledged before it is forwarded, and a failed
                // acknowledgement is only logged, so the delivery still reaches the proxy.
                Response response = dvW.deliverSM.getResponse();
                
                try {
                    session.respond(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.error(ex.getMessage(), ex);
                }
                
                parent.processResponse(dvW);
                count ++;
                logger.info("Receive deliver msg "+count);
                
            } else if (item instanceof ScpRequest) {
                logger.info("Receive Scp Request");
                
                ScpRequest request = (ScpRequest) item;
                
                ScpResponse response = new ScpResponse();
                // The response reuses the request's sequence number so the peer can match it.
                response.setSequenceNumber(request.getSequenceNumber());
                
                // Operation result 15 and notify mode 1 are fixed values, sent for every
                // ScpRequest whatever it contains.
                response.setOperationResutl(15);
                response.setNotifyMode((byte) 1);
                session.respond(response);
                
                logger.info("Send Scp Response");
                
            } else if (item instanceof PDU) {
                // Enquire links, their responses and unbinds are handled by process(PDU). Objects
                // that are not PDUs are dropped.
                this.process((PDU) item);
            }

        } catch (ValueNotSetException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (WrongSessionStateException ex) {
            Logger.getLogger(SmppSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (RuntimeException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public String getInfor() {
        String connected = connectedTime != null ? connectedTime : " not connected";
        // Uptime in whole seconds since construction. Rates are integer divisions, so 250 submits
        // in 100 s show as 2 msg/s, and the time == 0 guard avoids dividing by zero in the first
        // second.
        long time = (System.currentTimeMillis() - starttime) / 1000;
        return "Smsc : " + smppid
                + "\r\nAvailable : " + bound
                + "\r\nConnected time:" + connected
                + "\r\nBind:" + binds + "\r\nUnBind:" + disconnects
                + "\r\nSubmit:" + submits + ", Rate:" + (time == 0 ? 0 : (submits / time)) + " msg/s"
                + "\r\nSubmitResponse:" + submitResps + ", Rate:" + (time == 0 ? 0 : (submitResps / time)) + " msg/s"
                + "\r\nDeliver:" + delivers + ", Rate:" + (time == 0 ? 0 : (delivers / time)) + " msg/s"
                + "\r\nDeliver(Report):" + deliverRpts + ", Rate:" + (time == 0 ? 0 : (deliverRpts / time)) + " msg/s"
                + "\r\nTx QueueSize: " + tx.size()
                + "\r\nRx QueueSize: " + rx.size();
    }

    public String toString() {
        // One line of fixed-width columns: id, the literal "smpp" and the bound flag.
        return CommandUtils.format(this.smppid, 1, 24) + CommandUtils.format("smpp", 1, 12) + CommandUtils.format("" + bound, 1, 12);
    }

    /**
     * Returns 0 when the session accepted the request and 1 when it is unbound or the send threw.
     */
    private int submit(SubmitSM request) {
        if (!bound) {
            logger.warn("Not bound, cannot submit.");
            return 1;
        }

        try {

            logger.info(smppid + " send  " + request.debugString());
            logger.info("Dump: " + request.getData().getHexDump());
            session.submit(request);
            submits = VaspUtils.increase(submits, 1);
            return 0;
        } catch (ValueNotSetException e) {
            logger.error(e.getMessage());
            // check() may rebind or send an enquire link here, but only when its interval has
            // passed.
            check();
        } catch (TimeoutException e) {
            logger.error(e.getMessage());
            check();
        } catch (PDUException e) {
            logger.error(e.getMessage());
            check();
        } catch (WrongSessionStateException e) {
            logger.error(e.getMessage());
            check();
        } catch (IOException e) {
            logger.error(e.getMessage());
            check();
        }
        return 1;
    }

    public int send(SubmitSM smRequest) {
        // Requests are refused with 1 while unbound, so the caller can choose another session
        // instead of letting them wait in tx.
        if (bound) {
            synchronized (lock) {
                tx.enqueue(smRequest);
                // Enqueue and notify happen under the inherited lock so a waiter cannot miss the
                // new item.
                lock.notifyAll();
            }
            return 0;
        }
        return 1;
    }

    public int process(SubmitSM smRequest) {
        // Set before the submit, so the throttle counts failed attempts as sends too.
        lastSend = System.currentTimeMillis();
        // A submit that fails because the bind was lost goes back to the proxy, which hands it to
        // a bound session if there is one. This method always returns 0.
        if (submit(smRequest) != 0 && !bound) {
            parent.send(smRequest);
        }
        return 0;
    }

    private void process(PDU pdu) {
        try {
            String str = smppid + " receiver " + pdu.debugString();
            if (pdu instanceof EnquireLinkResp) {
                // Any response from the peer resets the unanswered count, whichever enquire link
                // it answers.
                enquireLinks = 0;
                logger.debug(str);
            } else if (pdu instanceof EnquireLink) {
                logger.debug(str);

                Response response = ((EnquireLink) pdu).getResponse();
                logger.debug(response.debugString());
                // Peer-initiated enquire links are answered with the response the PDU builds for
                // itself.
                session.respond(response);
            } else if (pdu instanceof Unbind) {
                logger.info(str);
                // When the peer unbinds, the session acknowledges it, closes the connection and
                // binds again at once on this thread.
                bound = false;
                Response response = ((Unbind) pdu).getResponse();
                session.respond(response);
                session.close();
                bind();
            }
        } catch (ValueNotSetException ex) {
            logger.error("process message error:" + ex.toString());
            logger.error(ex.getMessage(), ex);
        } catch (WrongSessionStateException ex) {
            logger.error("process message error:" + ex.toString());
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error("process message error:" + ex.toString());
            logger.error(ex.getMessage(), ex);
        }
    }

    class SmppListener implements ServerPDUEventListener {

        public void handleEvent(ServerPDUEvent event) {
            // An event without a connection is taken as the receiver having stopped, and the
            // session rebinds on the calling thread.
            if(event.getConnection() == null){
                logger.info("the receiver is stopped, restart session now");
                rebind();
            }else{
                PDU pdu = event.getPDU();
                // Enqueued before notifying so a woken waiter finds the PDU in rx.
                rx.enqueue(pdu);
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }

    }

    class SubmitProcess extends ProcessThread {

        public SubmitProcess(String smppid) {
            super("smpp-mt-" + smppid);
        }

        /**
         * Each call submits at most one request. With nMsgPerSecond 10 the gap is 1000 / 10 = 100
         * ms, so a call within 100 ms of lastSend returns without dequeuing.
         */
        protected void process() {
            // throttle submits to nMsgPerSecond when it is set
            if (config.nMsgPerSecond > 0
                    && (System.currentTimeMillis() - lastSend) <= (1000 / config.nMsgPerSecond)) {
                return;
            }
            Object ob = tx.dequeue();
            if (ob instanceof SubmitSM) {
                SmppSession.this.process((SubmitSM) ob);
            } else if (ob == null) {
                check();
            }

        }

    }

}
