/*
 * Turns the sections of a session config file into SmppProxy objects held in a caller's list,
 * reusing sessions left from the previous load. loadConfig takes a snapshot of the current list,
 * moves its entries to removed, empties the list and runs the parser. The onValue callbacks
 * collect a section's keys into fields, and each onTag and the final onEndFile turn the collected
 * section into a session. A known id is reloaded and kept, a new id makes a new SmppProxy, and
 * whatever is still in removed after parsing is destroyed.
 */
package com.jalrolix.scpdemo.smppclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import vasp.utils.ConfigParser;

public class SmppLoader extends ConfigParser {

    /**
     * Sessions from the previous load that no section has claimed yet; it matters only during
     * loadConfig, which clears it at the end.
     */
    private Vector<SmppProxy> removed = new Vector<SmppProxy>();
    private Vector<SmppProxy> loaded = new Vector<SmppProxy>();
    /**
     * Snapshot of the list taken before parsing and searched by findModule; it stays null until
     * the first loadConfig.
     */
    private SmppProxy[] modules;
    //smpp property
    String smppid = null;
    String ip = null;
    int port = 0;
    String systemId = null;
    String password = null;
    String addressRange = null;
    byte protocolId = 0;
    byte dataCoding = 0;
    String bindOption = "tr";
    byte interfaceVersion = 0x34;
    String systemType = "GEN";
    byte addr_tone = SmppConfig.DEFAULT_TONE;
    byte addr_npi = SmppConfig.DEFAULT_NPI;
    boolean first_deliver = true;
    boolean formatSms = true;
    int submitRespRadix = 16;
    int deliverRptRadix = 10;
    int nMsgPerSecond = 0;
    int maxSmsText = 160;
    /**
     * Passed to SmppProxy as its session count; onValue keeps it between 1 and 10.
     */
    int sessions = 1;
    int enquireLinkInterval = 30;
    String[] params;
    String express;
	// end smpp property

    public SmppLoader(String name, Vector<SmppProxy> loaded) {
        super(name);
        // The caller's Vector is used directly, so loading changes the caller's list in place.
        this.loaded = loaded;
        removed = new Vector<SmppProxy>();
    }

    @Override
    protected void onEndFile() {
        super.onEndFile();
        // Completes the last section, which no later tag would close.
        newSmppProxy();
    }

    @Override
    protected void onTag(String name) {
        super.onTag(name);
        // The section collected so far becomes a session before its fields return to defaults. A
        // tag before any keys finds smppid null and builds nothing. params and express are not
        // reset here.
        newSmppProxy();
        smppid = null;
        ip = null;
        port = 0;
        systemId = null;
        password = null;
        addressRange = null;
        protocolId = 0;
        dataCoding = 0;
        bindOption = "tr";
        interfaceVersion = 0x34;
        systemType = "GEN";
        addr_tone = SmppConfig.DEFAULT_TONE;
        addr_npi = SmppConfig.DEFAULT_NPI;
        first_deliver = true;
        formatSms = true;
        submitRespRadix = 16;
        deliverRptRadix = 10;
        nMsgPerSecond = 0;
        maxSmsText = 160;
        sessions = 1;
        enquireLinkInterval = 30;
    }

    @Override
    protected void onValue(String name, String value) {
        super.onValue(name, value);
        if ("id".equals(name)) {
            smppid = value;
        } else if ("ip".equals(name)) {
            ip = value;
        } else if ("port".equals(name)) {
            port = getInt(value, 0);
        } else if ("system_id".equals(name)) {
            systemId = value;
        } else if ("password".equals(name)) {
            password = value;
        } else if ("addr_range".equals(name)) {
            addressRange = value;
        } else if ("protocol_id".equals(name)) {
            protocolId = getByte(value, (byte) 0);
        } else if ("data_coding".equals(name)) {
            dataCoding = getByte(value, (byte) 0);
        } else if ("bind_option".equals(name)) {
            bindOption = value;
        } else if ("interface_version".equals(name)) {
            interfaceVersion = getByte(value, (byte) 0x34);
        } else if ("system_type".equals(name)) {
            systemType = value;
        } else if ("addr_tone".equals(name)) {
            addr_tone = getByte(value, SmppConfig.DEFAULT_TONE);
        } else if ("addr_npi".equals(name)) {
            addr_npi = getByte(value, SmppConfig.DEFAULT_NPI);
        } else if ("first_deliver".equals(name)) {
            // Only the exact lowercase text true turns these flags on; True or yes leaves them
            // false.
            first_deliver = "true".equals(value);
        } else if ("format_sms".equals(name)) {
            formatSms = "true".equals(value);
        } else if ("submitresp_radix".equals(name)) {
            submitRespRadix = getInt(value, 16);
        } else if ("deliverreport_radix".equals(name)) {
            deliverRptRadix = getInt(value, 10);
        } else if ("max_message_persecond".equals(name)) {
            nMsgPerSecond = getInt(value, 0);
        } else if ("max_sms_length".equals(name)) {
            // The fallback here is 0, while onTag resets maxSmsText to 160; enquiry_interval below
            // likewise falls back to 0, against a reset value of 30.
            maxSmsText = getInt(value, 0);
        } else if ("express".equals(name)) {
            express = value;
        } else if ("sessions".equals(name)) {
            sessions = getInt(value, 1);
            // Out-of-range counts become 1, so sessions=12 and sessions=0 both give one.
            if (sessions < 1 || sessions > 10) {
                sessions = 1;
            }
        } else if ("enquiry_interval".equals(name)) {
            enquireLinkInterval = getInt(value, 0);
        }
    }

    @Override
    protected void onValue(String name, String[] value) {
        super.onValue(name, value);
        if ("params".equals(name)) {
            params = value;
        }
    }

    private void newSmppProxy() {
        // A section that lacks any of id, ip, system_id, password or addr_range, or has port 0, is
        // skipped without a log line.
        if (smppid != null
                && ip != null
                && port != 0
                && systemId != null
                && password != null
                && addressRange != null) {
            // Reuse is decided by name against the snapshot. A known name is reloaded in place and
            // moved from removed back to loaded, so it is not destroyed. A repeated id reloads the
            // same session again and adds it to loaded a second time.
            SmppProxy session = findModule(smppid, modules);
            if (session != null) {
                logger.info("reload smpp session [smppid= " + smppid + ",ip=" + ip + ",port=" + port + ",system_id=" + systemId + ",address_range=" + addressRange + "]");
                session.reload(smppid,
                        ip,
                        port,
                        systemId,
                        password,
                        bindOption,
                        addressRange,
                        protocolId,
                        dataCoding,
                        interfaceVersion,
                        systemType,
                        addr_tone,
                        addr_npi,
                        first_deliver,
                        nMsgPerSecond,
                        submitRespRadix,
                        deliverRptRadix,
                        maxSmsText,
                        sessions,
                        formatSms);
                loaded.add(session);
                removed.remove(session);
            } else {
                logger.info("create new smpp session [smppid= " + smppid + ",ip=" + ip + ",port=" + port + ",system_id=" + systemId + ",address_range=" + addressRange + "]");
                SmppConfig config = new SmppConfig(ip, port,
                        systemId, password, bindOption, addressRange,
                        protocolId, dataCoding, interfaceVersion,
                        systemType, addr_tone, addr_npi, first_deliver,
                        nMsgPerSecond, submitRespRadix, deliverRptRadix, maxSmsText, formatSms, enquireLinkInterval);
                // sessions here is the per-section count from the config, not the caller's list.
                session = new SmppProxy(smppid, config, sessions);
                loaded.add(session);
            }
        }
    }

    public void loadConfig(String config) {
        // Locks the caller's list for the whole load.
        synchronized (loaded) {
            try {
                // The snapshot is taken before clearing, so findModule can still see the last
                // load's sessions while loaded is refilled.
                modules = loaded.toArray(new SmppProxy[loaded.size()]);
                for (SmppProxy module : loaded) {
                    removed.add(module);
                }
                loaded.clear();
                // Parsing refills loaded through the callbacks. If it throws an I/O exception, the
                // destroy loop below is skipped and the catch puts the unclaimed sessions back.
                parser(config);
                // destroy all modules not used
                for (SmppProxy smpp : removed) {
                    logger.info("destory smpp session " + smpp.getName());
                    smpp.destroy();
                }
            } catch (FileNotFoundException ex) {
                logger.error(ex.getMessage(), ex);
                // the sessions no section claimed keep running, so the caller keeps them
                loaded.addAll(removed);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                loaded.addAll(removed);
            } finally {
                // Emptied on every path, so no session from this load carries into the next one.
                removed.clear();
            }
        }
    }

    /**
     * Linear search by getName(); returns null when modules is null or nothing matches.
     */
    private static SmppProxy findModule(String smppid, SmppProxy[] modules) {

        if (modules == null) {
            return null;
        }

        for (SmppProxy module : modules) {
            if (module.getName().equals(smppid)) {
                return module;
            }
        }
        return null;
    }
}
