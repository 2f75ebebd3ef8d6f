// Part of the replacement for the maker's SMPP library, which can't be had: the body that
// submit_sm and deliver_sm share in SMPP 3.4.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

import java.nio.charset.StandardCharsets;

public abstract class ShortMessageRequest extends Request {

    private String serviceType = "";
    private Address sourceAddr = new Address();
    private Address destAddr;
    private byte esmClass;
    private byte protocolId;
    private byte priorityFlag;
    private String scheduleDeliveryTime = "";
    private String validityPeriod = "";
    private byte registeredDelivery;
    private byte replaceIfPresentFlag;
    private byte dataCoding;
    private byte smDefaultMsgId;
    private byte[] shortMessage = new byte[0];

    protected ShortMessageRequest(int commandId) {
        super(commandId);
    }

    public Address getSourceAddr() {
        return sourceAddr;
    }

    public void setSourceAddr(Address sourceAddr) {
        this.sourceAddr = sourceAddr;
    }

    public Address getDestAddr() {
        return destAddr;
    }

    public void setDestAddr(Address destAddr) {
        this.destAddr = destAddr;
    }

    public byte getEsmClass() {
        return esmClass;
    }

    public void setEsmClass(byte esmClass) {
        this.esmClass = esmClass;
    }

    public void setRegisteredDelivery(byte registeredDelivery) {
        this.registeredDelivery = registeredDelivery;
    }

    public void setDataCoding(byte dataCoding) {
        this.dataCoding = dataCoding;
    }

    /**
     * At most 254 octets, as sm_length is one octet.
     */
    public void setShortMessage(ByteBuffer message) throws WrongLengthOfStringException {
        byte[] bytes = message.getBuffer();
        if (bytes.length > 254) {
            throw new WrongLengthOfStringException("short message of " + bytes.length + " octets is longer than 254");
        }
        shortMessage = bytes;
    }

    public void setShortMessage(String message) throws WrongLengthOfStringException {
        setShortMessage(new ByteBuffer(message.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public String getShortMessage() {
        return new String(shortMessage, StandardCharsets.ISO_8859_1);
    }

    protected void writeBody(ByteBuffer body) throws ValueNotSetException {
        if (destAddr == null) {
            throw new ValueNotSetException("destination_addr not set");
        }
        body.appendCString(serviceType);
        sourceAddr.write(body);
        destAddr.write(body);
        body.appendByte(esmClass);
        body.appendByte(protocolId);
        body.appendByte(priorityFlag);
        body.appendCString(scheduleDeliveryTime);
        body.appendCString(validityPeriod);
        body.appendByte(registeredDelivery);
        body.appendByte(replaceIfPresentFlag);
        body.appendByte(dataCoding);
        body.appendByte(smDefaultMsgId);
        body.appendByte((byte) shortMessage.length);
        body.appendBytes(shortMessage);
    }

    /**
     * This stub reads nothing after short_message, so optional TLV parameters are neither read nor
     * kept, unlike an SMPP 3.4 library, which reads them.
     */
    protected void readBody(java.nio.ByteBuffer body) {
        serviceType = readCString(body);
        sourceAddr.read(body);
        destAddr = new Address();
        destAddr.read(body);
        esmClass = body.get();
        protocolId = body.get();
        priorityFlag = body.get();
        scheduleDeliveryTime = readCString(body);
        validityPeriod = readCString(body);
        registeredDelivery = body.get();
        replaceIfPresentFlag = body.get();
        dataCoding = body.get();
        smDefaultMsgId = body.get();
        shortMessage = new byte[body.get() & 0xff];
        body.get(shortMessage);
    }

    protected String bodyString() {
        return ", source=" + sourceAddr + ", destination=" + destAddr + ", esm_class=0x"
                + Integer.toHexString(esmClass & 0xff) + ", data_coding=" + dataCoding + ", sm_length="
                + shortMessage.length;
    }
}
