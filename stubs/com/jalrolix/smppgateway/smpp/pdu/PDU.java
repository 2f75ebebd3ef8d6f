// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.PDU, which
// can't be had: an SMPP 3.4 PDU, its 16-octet header (command_length, command_id, command_status,
// sequence_number) and its body.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;

public abstract class PDU {

    private static int lastSequenceNumber = 0;

    private final int commandId;
    private int commandStatus;
    private int sequenceNumber;

    protected PDU(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * The next number of this process, 1 to 0x7FFFFFFF and round again.
     */
    public void assignSequenceNumber() {
        synchronized (PDU.class) {
            lastSequenceNumber = lastSequenceNumber == Integer.MAX_VALUE ? 1 : lastSequenceNumber + 1;
            sequenceNumber = lastSequenceNumber;
        }
    }

    protected void writeBody(ByteBuffer body) throws ValueNotSetException {
    }

    protected void readBody(java.nio.ByteBuffer body) throws PDUException {
    }

    protected String bodyString() {
        return "";
    }

    /**
     * The whole PDU as it goes on the wire.
     */
    public ByteBuffer getData() throws ValueNotSetException {
        ByteBuffer body = new ByteBuffer();
        writeBody(body);
        byte[] bodyBytes = body.getBuffer();
        ByteBuffer data = new ByteBuffer();
        data.appendInt(16 + bodyBytes.length);
        data.appendInt(commandId);
        data.appendInt(commandStatus);
        data.appendInt(sequenceNumber);
        data.appendBytes(bodyBytes);
        return data;
    }

    /**
     * Reads one whole PDU, command_length included. A response with an error status may come
     * without its body.
     */
    public static PDU createPDU(byte[] data) throws PDUException {
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(data);
        in.getInt();
        int id = in.getInt();
        PDU pdu = create(id);
        if (pdu == null) {
            throw new PDUException("unknown command_id 0x" + Integer.toHexString(id));
        }
        pdu.commandStatus = in.getInt();
        pdu.sequenceNumber = in.getInt();
        try {
            if (in.hasRemaining()) {
                pdu.readBody(in);
            }
        } catch (BufferUnderflowException ex) {
            throw new PDUException("body of " + pdu.getClass().getSimpleName() + " too short");
        }
        return pdu;
    }

    private static PDU create(int commandId) {
        switch (commandId) {
            case 0x00000001: return new BindReceiver();
            case 0x00000002: return new BindTransmitter();
            case 0x00000009: return new BindTransciever();
            case 0x80000001:
            case 0x80000002:
            case 0x80000009: return new BindResponse(commandId);
            case 0x00000004: return new SubmitSM();
            case 0x80000004: return new SubmitSMResp();
            case 0x00000005: return new DeliverSM();
            case 0x80000005: return new DeliverSMResp();
            case 0x00000006: return new Unbind();
            case 0x80000006: return new UnbindResp();
            case 0x00000015: return new EnquireLink();
            case 0x80000015: return new EnquireLinkResp();
            case 0x00010200: return new ScpRequest();
            case 0x80010200: return new ScpResponse();
            // Any other command_id gives null here and so a PDUException in createPDU,
            // generic_nack (0x80000000) and query_sm among them; an SMPP 3.4 library parses those
            // standard PDUs.
            default: return null;
        }
    }

    static String readCString(java.nio.ByteBuffer in) {
        int start = in.position();
        while (in.get() != 0) {
        }
        return new String(in.array(), start, in.position() - start - 1, StandardCharsets.ISO_8859_1);
    }

    static String checkLength(String text, int maxLength) throws WrongLengthOfStringException {
        if (text != null && text.length() > maxLength) {
            throw new WrongLengthOfStringException("\"" + text + "\" is longer than " + maxLength);
        }
        return text;
    }

    public String debugString() {
        return "(" + getClass().getSimpleName() + ": seq=" + sequenceNumber + ", status=" + commandStatus
                + bodyString() + ")";
    }
}
