// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.Session, which
// can't be had: an ESME's SMPP 3.4 session over one TCPIPConnection. bind and unbind wait for their
// responses; every other PDU received after the bind goes to the listener.
package com.jalrolix.smppgateway.smpp;

import com.jalrolix.smppgateway.smpp.pdu.BindRequest;
import com.jalrolix.smppgateway.smpp.pdu.BindResponse;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLink;
import com.jalrolix.smppgateway.smpp.pdu.PDU;
import com.jalrolix.smppgateway.smpp.pdu.PDUException;
import com.jalrolix.smppgateway.smpp.pdu.Request;
import com.jalrolix.smppgateway.smpp.pdu.Response;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;
import com.jalrolix.smppgateway.smpp.pdu.UnbindResp;
import com.jalrolix.smppgateway.smpp.pdu.ValueNotSetException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Session {

    private static final Logger logger = Logger.getLogger(Session.class);

    private final String name;
    private final TCPIPConnection connection;
    /**
     * Sequence numbers of the requests waiting for their response, and the response once come.
     */
    private final Map<Integer, Response> pending = new HashMap<Integer, Response>();
    private ServerPDUEventListener listener;
    private Receiver receiver;
    private volatile boolean bound;

    public Session(String name, TCPIPConnection connection) {
        this.name = name;
        this.connection = connection;
    }

    /**
     * Returns the bind response, or null when another PDU answered; the connection is closed
     * unless the bind was accepted.
     */
    public BindResponse bind(BindRequest request, ServerPDUEventListener listener)
            throws TimeoutException, PDUException, WrongSessionStateException, IOException {
        if (receiver != null) {
            throw new WrongSessionStateException(name + ": bound before");
        }
        this.listener = listener;
        connection.open();
        receiver = new Receiver(this, "receiver-" + connection);
        receiver.start();
        Response response = sendAndWait(request);
        if (response == null) {
            connection.close();
            throw new TimeoutException(name + ": no bind response from " + connection);
        }
        bound = response instanceof BindResponse && response.getCommandStatus() == 0;
        if (!bound) {
            connection.close();
        }
        return response instanceof BindResponse ? (BindResponse) response : null;
    }

    public void submit(SubmitSM request)
            throws TimeoutException, PDUException, WrongSessionStateException, IOException {
        send(request);
    }

    public void enquireLink()
            throws TimeoutException, PDUException, WrongSessionStateException, IOException {
        send(new EnquireLink());
    }

    /**
     * Returns the unbind response, or null when none came within the receive timeout.
     */
    public UnbindResp unbind()
            throws TimeoutException, PDUException, WrongSessionStateException, IOException {
        checkBound();
        bound = false;
        Response response = sendAndWait(new Unbind());
        return response instanceof UnbindResp ? (UnbindResp) response : null;
    }

    public void respond(Response response)
            throws ValueNotSetException, WrongSessionStateException, IOException {
        if (receiver == null) {
            throw new WrongSessionStateException(name + ": not opened");
        }
        connection.send(response);
    }

    public void close() {
        bound = false;
        connection.close();
    }

    public Receiver getReceiver() {
        return receiver;
    }

    private void checkBound() throws WrongSessionStateException {
        if (!bound) {
            throw new WrongSessionStateException(name + ": not bound to " + connection);
        }
    }

    private void send(Request request) throws ValueNotSetException, WrongSessionStateException, IOException {
        checkBound();
        if (request.getSequenceNumber() == 0) {
            request.assignSequenceNumber();
        }
        connection.send(request);
    }

    private Response sendAndWait(Request request) throws ValueNotSetException, IOException {
        request.assignSequenceNumber();
        Integer seq = request.getSequenceNumber();
        synchronized (pending) {
            pending.put(seq, null);
        }
        try {
            connection.send(request);
            long end = System.currentTimeMillis() + connection.getReceiveTimeout();
            synchronized (pending) {
                long left;
                while (pending.get(seq) == null && (left = end - System.currentTimeMillis()) > 0) {
                    pending.wait(left);
                }
                return pending.get(seq);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (pending) {
                pending.remove(seq);
            }
        }
    }

    /**
     * The receiver's loop. When the link is lost while bound, the listener gets one event with
     * a null connection.
     */
    void receive() {
        while (true) {
            PDU pdu;
            try {
                pdu = connection.receive();
            } catch (PDUException ex) {
                logger.warn(name + ": skipped " + ex.getMessage());
                continue;
            } catch (IOException ex) {
                if (bound) {
                    close();
                    logger.warn(name + ": link to " + connection + " lost: " + ex);
                    listener.handleEvent(new ServerPDUEvent(null, null));
                }
                return;
            }
            synchronized (pending) {
                if (pdu instanceof Response && pending.containsKey(pdu.getSequenceNumber())) {
                    pending.put(pdu.getSequenceNumber(), (Response) pdu);
                    pending.notifyAll();
                    continue;
                }
            }
            if (pdu instanceof Unbind) {
                // the peer ends the session: its closing the link after our answer is no loss
                bound = false;
            }
            listener.handleEvent(new ServerPDUEvent(connection, pdu));
        }
    }
}
