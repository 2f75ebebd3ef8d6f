// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.BindRequest,
// which can't be had: the body shared by the three binds.
package com.jalrolix.smppgateway.smpp.pdu;

import com.jalrolix.smppgateway.smpp.util.ByteBuffer;

public abstract class BindRequest extends Request {

    private String systemId = "";
    private String password = "";
    private String systemType = "";
    private byte interfaceVersion = 0x34;
    private AddressRange addressRange = new AddressRange();

    protected BindRequest(int commandId) {
        super(commandId);
    }

    protected Response createResponse() {
        return new BindResponse(getCommandId() | 0x80000000);
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) throws WrongLengthOfStringException {
        this.systemId = checkLength(systemId, 15);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) throws WrongLengthOfStringException {
        this.password = checkLength(password, 8);
    }

    public void setSystemType(String systemType) throws WrongLengthOfStringException {
        this.systemType = checkLength(systemType, 12);
    }

    public void setInterfaceVersion(byte interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public void setAddressRange(AddressRange addressRange) {
        this.addressRange = addressRange;
    }

    protected void writeBody(ByteBuffer body) {
        body.appendCString(systemId);
        body.appendCString(password);
        body.appendCString(systemType);
        body.appendByte(interfaceVersion);
        addressRange.write(body);
    }

    protected void readBody(java.nio.ByteBuffer body) {
        systemId = readCString(body);
        password = readCString(body);
        systemType = readCString(body);
        interfaceVersion = body.get();
        addressRange.read(body);
    }

    protected String bodyString() {
        return ", system_id=" + systemId + ", system_type=" + systemType + ", interface_version=0x"
                + Integer.toHexString(interfaceVersion) + ", address_range=" + addressRange;
    }
}
