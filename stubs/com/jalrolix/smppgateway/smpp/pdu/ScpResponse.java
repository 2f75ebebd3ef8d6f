// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.ScpResponse,
// which can't be had: the answer to ScpRequest, command_id 0x80010200, whose body is
// operation_result (4 octets) then notify_mode (1 octet).
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public class ScpResponse extends Response {

    private int operationResult;
    private byte notifyMode;

    public ScpResponse() {
        super(0x80010200);
    }

    public void setOperationResutl(int operationResult) {
        this.operationResult = operationResult;
    }

    public void setNotifyMode(byte notifyMode) {
        this.notifyMode = notifyMode;
    }

    protected void writeBody(ByteBuffer body) {
        body.appendInt(operationResult);
        body.appendByte(notifyMode);
    }

    protected void readBody(java.nio.ByteBuffer body) {
        operationResult = body.getInt();
        notifyMode = body.get();
    }

    protected String bodyString() {
        return ", operation_result=" + operationResult + ", notify_mode=" + notifyMode;
    }
}
