// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.Address,
// which can't be had: a TON, an NPI and an address of at most 20 characters.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public class Address {

    private final int maxLength;
    private byte ton;
    private byte npi;
    private String address = "";

    protected Address(int maxLength) {
        this.maxLength = maxLength;
    }

    public Address() {
        this(20);
    }

    public Address(String address) throws WrongLengthOfStringException {
        this();
        setAddress(address);
    }

    public void setAddress(String address) throws WrongLengthOfStringException {
        this.address = PDU.checkLength(address, maxLength);
    }

    public void setTon(byte ton) {
        this.ton = ton;
    }

    public void setNpi(byte npi) {
        this.npi = npi;
    }

    void write(ByteBuffer out) {
        out.appendByte(ton);
        out.appendByte(npi);
        out.appendCString(address);
    }

    void read(java.nio.ByteBuffer in) {
        ton = in.get();
        npi = in.get();
        address = PDU.readCString(in);
    }

    public String toString() {
        return ton + "/" + npi + "/" + address;
    }
}
