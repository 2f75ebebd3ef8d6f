// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.Request,
// which can't be had.
package com.jalrolix.smppgateway.smpp.pdu;

public abstract class Request extends PDU {

    protected Request(int commandId) {
        super(commandId);
    }

    protected abstract Response createResponse();

    /**
     * A response that carries this request's sequence number.
     */
    public Response getResponse() {
        Response response = createResponse();
        response.setSequenceNumber(getSequenceNumber());
        return response;
    }
}
