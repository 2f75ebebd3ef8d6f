// Replacement for the maker's SMPP library class com.jalrolix.smppgateway.smpp.pdu.AddressRange,
// which can't be had: the address range of a bind, of at most 40 characters.
package com.jalrolix.smppgateway.smpp.pdu;

public class AddressRange extends Address {

    public AddressRange() {
        super(40);
    }

    public void setAddressRange(String addressRange) throws WrongLengthOfStringException {
        setAddress(addressRange);
    }
}
