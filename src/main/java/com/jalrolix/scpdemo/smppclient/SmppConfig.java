/*
 * Holds the settings for one SMPP session as package-level fields, which SmppLoader fills in and
 * SmppClient reads directly for the submit-response and delivery-report radixes.
 */
package com.jalrolix.scpdemo.smppclient;

public class SmppConfig {

    /**
     * SmppLoader's defaults for addr_tone and addr_npi, used both when a section is reset and as
     * the fallback when parsing those keys.
     */
    public static final byte DEFAULT_TONE = 1;
    public static final byte DEFAULT_NPI = 1;
    String ipAddress;
    int port;
    String systemId;
    String password;
    String bindOption;
    String addressRange;
    byte interfaceVersion;
    byte protocolId;
    byte dataCoding;
    String systemType;
    byte addr_tone;
    byte addr_npi;
    boolean first_deliver;
    /**
     * These three initial values last only with the no-argument constructor, because the full
     * constructor overwrites every field.
     */
    int submitRespRadix = 16;
    int deliverReptRadix = 10;
    int nMsgPerSecond;
    int max_sms_text = 160;
    boolean formatSms;
    int enquireLinkInterval;

    /**
     * protocolId and dataCoding come before interfaceVersion here, which differs from the field
     * order. SmppLoader passes the arguments in this order.
     */
    public SmppConfig(String ipAddress, int port, String systemId,
            String password, String bindOption, String addressRange,
            byte protocolId, byte dataCoding, byte interfaceVersion,
            String systemType, byte addr_tone, byte addr_npi,
            boolean first_deliver, int nMsgPerSecond,
            int submitRespRadix, int deliverReptRadix, int max_sms_text, boolean formatSms, int enquireLinkInterval) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.systemId = systemId;
        this.password = password;
        this.bindOption = bindOption;
        this.addressRange = addressRange;
        this.protocolId = protocolId;
        this.dataCoding = dataCoding;
        this.interfaceVersion = interfaceVersion;
        this.systemType = systemType;
        this.addr_tone = addr_tone;
        this.addr_npi = addr_npi;
        this.first_deliver = first_deliver;
        this.nMsgPerSecond = nMsgPerSecond;
        this.submitRespRadix = submitRespRadix;
        this.deliverReptRadix = deliverReptRadix;
        this.max_sms_text = max_sms_text;
        this.formatSms = formatSms;
        this.enquireLinkInterval = enquireLinkInterval;
    }

    /**
     * Leaves every field at its initializer or Java default: 16, 10 and 160 for the fields that
     * have one, and zero, null or false for the rest.
     */
    public SmppConfig() {
    }

}
