// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.BindResponse,
// which can't be had: the response to each of the three binds, told apart by its command_id.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public class BindResponse extends Response {

    private String systemId = "";

    public BindResponse(int commandId) {
        super(commandId);
    }

    public void setSystemId(String systemId) throws WrongLengthOfStringException {
        this.systemId = checkLength(systemId, 15);
    }

    protected void writeBody(ByteBuffer body) {
        body.appendCString(systemId);
    }

    protected void readBody(java.nio.ByteBuffer body) {
        systemId = readCString(body);
    }

    protected String bodyString() {
        return ", system_id=" + systemId;
    }
}
