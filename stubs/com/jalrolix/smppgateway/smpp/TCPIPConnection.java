// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.TCPIPConnection,
// which can't be had: one TCP connection that carries whole SMPP PDUs.
package com.jalrolix.smppgateway.smpp;

import com.jalrolix.smppgateway.smpp.pdu.PDU;
import com.jalrolix.smppgateway.smpp.pdu.PDUException;
import com.jalrolix.smppgateway.smpp.pdu.ValueNotSetException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPIPConnection {

    private final String host;
    private final int port;
    private int receiveTimeout = 60 * 1000;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    public TCPIPConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A connection already accepted, as the SMSC stand-in has them.
     */
    public TCPIPConnection(Socket socket) throws IOException {
        this(socket.getInetAddress().getHostAddress(), socket.getPort());
        attach(socket);
    }

    private void attach(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * How long a connect, and a wait for a response, may take.
     */
    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void open() throws IOException {
        if (socket == null) {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), receiveTimeout);
            attach(s);
        }
    }

    public synchronized void send(PDU pdu) throws ValueNotSetException, IOException {
        if (out == null) {
            throw new IOException("not connected to " + host + ":" + port);
        }
        out.write(pdu.getData().getBuffer());
        out.flush();
    }

    /**
     * Waits for the next PDU. A PDUException leaves the stream at the start of the PDU after.
     */
    public PDU receive() throws IOException, PDUException {
        int length = in.readInt();
        if (length < 16 || length > 64 * 1024) {
            throw new IOException("command_length " + length + " out of range");
        }
        byte[] data = new byte[length];
        data[0] = (byte) (length >>> 24);
        data[1] = (byte) (length >>> 16);
        data[2] = (byte) (length >>> 8);
        data[3] = (byte) length;
        in.readFully(data, 4, length - 4);
        return PDU.createPDU(data);
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            // closing anyway
        }
    }

    public String toString() {
        return host + ":" + port;
    }
}
