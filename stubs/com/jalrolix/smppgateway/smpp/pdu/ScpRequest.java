// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.ScpRequest,
// which can't be had: the gateway's own SCP request, command_id 0x00010200 (in the range SMPP 3.4
// leaves to the SMSC vendor), without a body.
package com.jalrolix.smppgateway.smpp.pdu;

public class ScpRequest extends Request {

    public ScpRequest() {
        super(0x00010200);
    }

    protected Response createResponse() {
        return new ScpResponse();
    }
}
