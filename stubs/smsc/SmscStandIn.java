// SMSC stand-in: plays, for trying and testing scpdemo, the maker's SMPP gateway, which can't be
// had. It is not that gateway: it speaks SMPP 3.4 through the SMPP replacement in stubs/, takes
// binds, answers submit_sm, enquire_link and unbind, and on commands typed at it sends
// deliveries, SCP requests, enquire links and unbinds.
//   java -cp target/scpdemo.jar smsc.SmscStandIn [port] [system_id] [password]
package smsc;

import com.jalrolix.smppgateway.smpp.TCPIPConnection;
import com.jalrolix.smppgateway.smpp.pdu.Address;
import com.jalrolix.smppgateway.smpp.pdu.BindRequest;
import com.jalrolix.smppgateway.smpp.pdu.BindResponse;
import com.jalrolix.smppgateway.smpp.pdu.BindTransmitter;
import com.jalrolix.smppgateway.smpp.pdu.DeliverSM;
import com.jalrolix.smppgateway.smpp.pdu.EnquireLink;
import com.jalrolix.smppgateway.smpp.pdu.PDU;
import com.jalrolix.smppgateway.smpp.pdu.PDUException;
import com.jalrolix.smppgateway.smpp.pdu.Request;
import com.jalrolix.smppgateway.smpp.pdu.ScpRequest;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSMResp;
import com.jalrolix.smppgateway.smpp.pdu.Unbind;
import com.jalrolix.smppgateway.smpp.pdu.UnbindResp;
import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class SmscStandIn {

    private static final int ESME_RINVPASWD = 0x0E;
    private static final int ESME_RINVSYSID = 0x0F;

    private final int port;
    private final String systemId;
    private final String password;
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private ServerSocket server;
    private Thread acceptor;
    private int lastMessageId;

    /**
     * Every PDU received, and sent, in order, for a caller that drives the stand-in from code.
     */
    public final BlockingQueue<PDU> received = new LinkedBlockingQueue<PDU>();
    public final BlockingQueue<PDU> sent = new LinkedBlockingQueue<PDU>();

    public SmscStandIn(int port, String systemId, String password) {
        this.port = port;
        this.systemId = systemId;
        this.password = password;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SmscStandIn smsc = new SmscStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2775,
                args.length > 1 ? args[1] : "scpdemo", args.length > 2 ? args[2] : "secret");
        smsc.start();
        System.out.println("commands: deliver <from> <to> <text> | scp | enquire | unbind");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            smsc.command(line.trim());
        }
        smsc.stop();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        // free at once for a stand-in started again on the same port
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("SMSC stand-in listening on 127.0.0.1:" + port);
        acceptor = new Thread("smsc-accept") {
            public void run() {
                try {
                    while (true) {
                        Link link = new Link(server.accept());
                        links.add(link);
                        link.start();
                    }
                } catch (IOException ex) {
                    System.out.println("SMSC stand-in stopped listening");
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Returns when the port is free again.
     */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        for (Link link : links) {
            link.connection.close();
        }
    }

    public void command(String line) throws IOException {
        String[] words = line.split(" ", 4);
        try {
            if (words[0].equals("deliver") && words.length == 4) {
                for (Link link : links) {
                    if (link.bound && link.receiver) {
                        DeliverSM deliver = new DeliverSM();
                        deliver.setSourceAddr(new Address(words[1]));
                        deliver.setDestAddr(new Address(words[2]));
                        deliver.setShortMessage(new ByteBuffer(words[3].getBytes(StandardCharsets.ISO_8859_1)));
                        link.send(deliver);
                    }
                }
            } else if (words[0].equals("scp")) {
                sendToAll(new ScpRequest());
            } else if (words[0].equals("enquire")) {
                sendToAll(new EnquireLink());
            } else if (words[0].equals("unbind")) {
                sendToAll(new Unbind());
            } else if (!line.isEmpty()) {
                System.out.println("commands: deliver <from> <to> <text> | scp | enquire | unbind");
            }
        } catch (PDUException ex) {
            System.out.println(ex.getMessage());
        }
    }

    private void sendToAll(Request request) throws IOException, PDUException {
        for (Link link : links) {
            if (link.bound) {
                link.send(request);
            }
        }
    }

    private synchronized String nextMessageId() {
        return Integer.toString(++lastMessageId);
    }

    /**
     * One ESME's connection.
     */
    private class Link extends Thread {

        final TCPIPConnection connection;
        volatile boolean bound;
        volatile boolean receiver;

        Link(Socket socket) throws IOException {
            super("smsc-link-" + socket.getPort());
            connection = new TCPIPConnection(socket);
        }

        void send(PDU pdu) throws IOException, PDUException {
            if (pdu instanceof Request) {
                pdu.assignSequenceNumber();
            }
            connection.send(pdu);
            sent.add(pdu);
            System.out.println(connection + " > " + pdu.debugString());
        }

        public void run() {
            try {
                while (true) {
                    try {
                        PDU pdu = connection.receive();
                        System.out.println(connection + " < " + pdu.debugString());
                        received.add(pdu);
                        handle(pdu);
                    } catch (PDUException ex) {
                        System.out.println(connection + " < " + ex.getMessage());
                    }
                }
            } catch (IOException ex) {
                System.out.println(connection + " closed");
            } finally {
                links.remove(this);
                connection.close();
            }
        }

        private void handle(PDU pdu) throws IOException, PDUException {
            if (pdu instanceof BindRequest) {
                BindRequest bind = (BindRequest) pdu;
                BindResponse response = (BindResponse) bind.getResponse();
                response.setSystemId("SMSC");
                if (!systemId.equals(bind.getSystemId())) {
                    response.setCommandStatus(ESME_RINVSYSID);
                } else if (!password.equals(bind.getPassword())) {
                    response.setCommandStatus(ESME_RINVPASWD);
                } else {
                    bound = true;
                    receiver = !(bind instanceof BindTransmitter);
                }
                send(response);
            } else if (pdu instanceof SubmitSM) {
                SubmitSM submit = (SubmitSM) pdu;
                SubmitSMResp response = (SubmitSMResp) submit.getResponse();
                response.setMessageId(nextMessageId());
                String text = submit.getShortMessage();
                if ((submit.getEsmClass() & 0x40) != 0) {
                    text = new ByteBuffer(text.getBytes(StandardCharsets.ISO_8859_1)).getHexDump();
                }
                System.out.println("submit_sm from " + submit.getSourceAddr() + " to " + submit.getDestAddr()
                        + " esm_class=0x" + Integer.toHexString(submit.getEsmClass() & 0xff) + ": " + text);
                send(response);
            } else if (pdu instanceof EnquireLink) {
                send(((EnquireLink) pdu).getResponse());
            } else if (pdu instanceof Unbind) {
                send(((Unbind) pdu).getResponse());
                connection.close();
            } else if (pdu instanceof UnbindResp) {
                connection.close();
            }
        }
    }
}
