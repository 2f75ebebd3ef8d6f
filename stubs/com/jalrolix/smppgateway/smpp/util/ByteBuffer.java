// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.util.ByteBuffer,
// which can't be had: a growing buffer of bytes, in SMPP's big-endian order.
package com.jalrolix.smppgateway.smpp.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ByteBuffer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteBuffer() {
    }

    public ByteBuffer(byte[] data) {
        appendBytes(data);
    }

    public void appendByte(byte b) {
        out.write(b);
    }

    public void appendBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    public void appendInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(value >>> shift);
        }
    }

    /**
     * An SMPP C-octet string: the characters, then a 0 octet.
     */
    public void appendCString(String text) {
        appendBytes(text.getBytes(StandardCharsets.ISO_8859_1));
        out.write(0);
    }

    public byte[] getBuffer() {
        return out.toByteArray();
    }

    public String getHexDump() {
        StringBuilder dump = new StringBuilder();
        for (byte b : getBuffer()) {
            dump.append(String.format("%02x", b));
        }
        return dump.toString();
    }
}
