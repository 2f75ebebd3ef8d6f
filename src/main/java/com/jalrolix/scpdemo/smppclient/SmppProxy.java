/*
 * Spreads SMPP traffic over a group of SmppSession objects that are all built with the same
 * SmppConfig, and registers the group as a management agent named "SmppClient:type=" plus
 * getName(). start, stop and destroy pass the call to every session while holding the lock on the
 * session vector. send picks a bound session, and sessions pass their replies back up through
 * processResponse, which counts them and hands them to the SmppClient singleton. reload edits the
 * shared config in place, grows or shrinks the session list, and rebinds only when a connection
 * field changed. getInfor turns the counters and config into a text report.
 */
package com.jalrolix.scpdemo.smppclient;

import com.jalrolix.scpdemo.common.DeliverSMWrapper;
import com.jalrolix.scpdemo.common.SubmitSMResponseWrapper;
import com.jalrolix.smppgateway.smpp.pdu.SubmitSM;

import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.apache.log4j.Logger;

import utils.ProcessorMX;

import vasp.utils.VaspUtils;

public class SmppProxy extends ProcessorMX {

    /**
     * Set by start and used by getInfor as the base for rates; until start runs it is 0, so rates
     * are divided by the seconds since the epoch.
     */
    protected long starttime;
    /**
     * Counts only sends that found a bound session; the fallback path in send does not add to it.
     */
    protected long totalSubmit = 0;
    protected long totalDeliver = 0;
    protected long totalSubmitResp = 0;

    /**
     * Builds sessions indexed 0 to numberOfSession-1, each given this proxy and the same con
     * object; zero or a negative count leaves the vector empty. Registration failures are only
     * logged, so the proxy is still returned and usable without its agent.
     */
    public SmppProxy(String smppid, SmppConfig con, int numberOfSession) {
        super(smppid);
        this.id = smppid;
        this.config = con;
        sessions = new Vector<SmppSession>();

        for (int i = 0; i < numberOfSession; i++) {//create session        
            SmppSession session = new SmppSession(this, smppid, i, con);
            sessions.add(session);
        }
        try {
            // destroy unregisters with the same string built from getName, so both must produce
            // the same name.
            registerAgent("SmppClient:type=" + getName());
        } catch (MalformedObjectNameException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (InstanceAlreadyExistsException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        } catch (NotCompliantMBeanException ex) {
            logger.error("register service agent error");
            logger.error("exception:" + ex.toString());
        }



    }
    String id;
    protected SmppConfig config;
    protected Vector<SmppSession> sessions;

    /**
     * starttime is reset here but the totals are not, so after a restart getInfor divides lifetime
     * totals by the seconds since the latest start.
     */
    public void start() {
        starttime = System.currentTimeMillis();
        synchronized (sessions) {
            for (SmppSession session : sessions) {
                session.start();
            }
        }
    }

    public void stop() {
        synchronized (sessions) {
            for (SmppSession session : sessions) {
                session.stop();
            }
        }
    }

    /**
     * stop and start each take the lock on their own, so another thread can get in between the
     * two.
     */
    public void restart() {
        this.stop();
        this.start();
    }

    public void destroy() {
        synchronized (sessions) {
            for (SmppSession session : sessions) {
                session.destroy();
            }
        }
        try {
            this.unregisterAgent("SmppClient:type=" + getName());
        } catch (MalformedObjectNameException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (InstanceNotFoundException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        } catch (MBeanRegistrationException ex) {
            logger.info("unregister agent error:" + ex.toString());
            logger.error("exception:" + ex.toString());
        }
    }

    /**
     * Runs wholly under the sessions lock, so it cannot overlap start, stop or destroy. Only the
     * connection fields from ipAddress through systemType set change and cause a rebind; the
     * remaining fields are written to the shared config without touching the binds.
     */
    public void reload(String id,
            String ipAddress, int port, String systemId, String password,
            String bindOption, String addressRange, byte protocolId,
            byte dataCoding, int interfaceVersion, String systemType,
            int addr_tone, int addr_npi, boolean first_deliver,
            int nmsgSecond, int submitRespRadix,
            int deliverRptRadix, int max_sms_text, int sessionCount, boolean formatSms) {
        synchronized (sessions) {
            logger.debug("reload parameter with " + id);
            boolean change = false;
            // A new name swaps the logger and pushes it to every current session, but by itself
            // does not force a rebind.
            if (!name.equals(id)) {
                logger.info("change smppid " + this.name + " to " + id);
                this.name = id;
                logger = Logger.getLogger(id);
                for (SmppSession session : sessions) { //change logger in all session
                    session.setLogger(logger);
                }
            }
            // These calls use equals on the stored value, so a null already held in config throws
            // NullPointerException here.
            if (!config.ipAddress.equals(ipAddress)) {
                logger.info("change ip address " + config.ipAddress + " to " + ipAddress);
                this.config.ipAddress = ipAddress;
                change = true;
            }
            if (config.port != port) {
                logger.info("change port " + config.port + " to " + port);
                this.config.port = port;
                change = true;
            }
            if (!config.systemId.equals(systemId)) {
                logger.info("change sysid " + config.systemId + " to " + systemId);
                this.config.systemId = systemId;
                change = true;
            }
            if (!this.config.password.equals(password)) {
                logger.info("change password");
                this.config.password = password;
                change = true;
            }
            if (!this.config.bindOption.equals(bindOption)) {
                logger.info("change bind option " + config.bindOption + " to " + bindOption);
                this.config.bindOption = bindOption;
                change = true;
            }
            if (!this.config.addressRange.equals(addressRange)) {
                logger.info("change address range " + config.addressRange + " to " + addressRange);
                this.config.addressRange = addressRange;
                change = true;
            }

            if (this.config.interfaceVersion != interfaceVersion) {
                logger.info("change smpp interface version " + this.config.interfaceVersion + " to " + interfaceVersion);
                this.config.interfaceVersion = (byte) interfaceVersion;
                change = true;
            }
            if (this.config.protocolId != protocolId) {
                logger.info("change smpp protocol id " + this.config.protocolId + " to " + protocolId);
                this.config.protocolId = protocolId;
                change = true;
            }
            if (this.config.dataCoding != dataCoding) {
                logger.info("change smpp data coding " + this.config.dataCoding + " to " + dataCoding);
                this.config.dataCoding = dataCoding;
                change = true;
            }
            if (!this.config.systemType.equals(systemType)) {
                logger.info("change system type " + this.config.systemType + " to " + systemType);
                this.config.systemType = systemType;
                change = true;
            }

            // The fields from here down are updated without setting change, so no session is
            // rebound for them.
            if (this.config.addr_tone != addr_tone) {
                logger.info("change smpp address tone " + this.config.addr_tone + " to " + addr_tone);
                this.config.addr_tone = (byte) addr_tone;
            }
            if (this.config.addr_npi != addr_npi) {
                logger.info("change smpp address npi " + this.config.addr_npi + " to " + addr_npi);
                this.config.addr_npi = (byte) addr_npi;
            }

            if (this.config.first_deliver != first_deliver) {
                logger.info("change smpp firt deliver " + this.config.first_deliver + " to " + first_deliver);
                this.config.first_deliver = first_deliver;
            }
            if (this.config.formatSms != formatSms) {
                logger.info("change smpp format sms " + this.config.formatSms + " to " + formatSms);
                this.config.formatSms = formatSms;
            }
            if (this.config.submitRespRadix != submitRespRadix) {
                logger.info("change smpp submit response coefficient " + this.config.submitRespRadix + " to " + submitRespRadix);
                this.config.submitRespRadix = submitRespRadix;
            }
            if (this.config.deliverReptRadix != deliverRptRadix) {
                logger.info("change smpp deliver report coefficient " + this.config.deliverReptRadix + " to " + deliverRptRadix);
                this.config.deliverReptRadix = deliverRptRadix;
            }
            if (this.config.nMsgPerSecond != nmsgSecond) {
                logger.info("change max submit sms per second " + this.config.nMsgPerSecond + " to " + nmsgSecond);
                this.config.nMsgPerSecond = nmsgSecond;
            }
            if (this.config.max_sms_text != max_sms_text) {
                logger.info("change max length of sms text " + this.config.max_sms_text + " to " + max_sms_text);
                this.config.max_sms_text = max_sms_text;
            }

            // Copies the vector into an array first, so removing sessions does not shift the
            // indexes being looped over. For example, with 4 sessions and sessionCount 2, indexes
            // 2 and 3 are removed and destroyed. With 3 sessions and sessionCount 5, new sessions
            // 3 and 4 are built with the new id and the shared config, but nothing in this method
            // starts them.
            SmppSession smpps[] = sessions.toArray(new SmppSession[sessions.size()]);
            if (smpps.length > sessionCount) {        //cần hủy bớt session
                for (int i = sessionCount; i < smpps.length; i++) {
                    this.sessions.remove(smpps[i]);
                    smpps[i].destroy();
                }
            } else if (smpps.length < sessionCount) {//cần thêm session

                for (int i = smpps.length; i < sessionCount; i++) {
                    SmppSession ss = new SmppSession(this, id, i, this.config);
                    sessions.add(ss);
                }
            }
            // Also rebinds sessions added just above, when the connection settings changed.
            if (change) {
                for (SmppSession session : sessions) {
                    session.rebind();
                }
            }
        }
    }

    /**
     * Reads each session's bound flag without taking the sessions lock; true if at least one
     * session is bound.
     */
    public boolean available() {
        for (SmppSession session : sessions) {
            if (session.bound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Elapsed time is in whole seconds and rates use long division. For example, 1500 submits over
     * 60 s shows 25 msg/s. When less than a second has passed, the rate shows 0 instead of
     * dividing by zero. The password is always masked.
     */
    public String getInfor() {
        long time = (System.currentTimeMillis() - this.starttime) / 1000;
        StringBuffer sb = new StringBuffer("SMSC details : \r\nSMSC:" + this.name
                + "\r\nIp=" + this.config.ipAddress+ "\r\nPort=" + this.config.port + "\r\nSystemId=" + this.config.systemId
                + "\r\nPassword=******\r\nBindOption=" + this.config.bindOption
                + "\r\nAddressRange=" + this.config.addressRange + "\r\nInterfaceVersion=" + this.config.interfaceVersion
                + "\r\nSystemType=" + this.config.systemType + "\r\nAddrTone=" + this.config.addr_tone + "\r\nAddrNpi=" + this.config.addr_npi
                + "\r\nFisrtDeliver=" + this.config.first_deliver + "\r\nSubmitSMCoefficient=" + this.config.submitRespRadix + "\r\nDeliverRptCoefficient="
                + this.config.deliverReptRadix + "\r\nMaxMessagePerSecond=" + this.config.nMsgPerSecond + "\r\nMaxSmsTextLength=" + this.config.max_sms_text
                + "\r\nSessions=" + sessions.size()
                + "\r\nSubmit:" + totalSubmit + ", Rate:" + (time == 0 ? 0 : (totalSubmit / time)) + " msg/s"
                + "\r\nSubmitResponse:" + this.totalSubmitResp + ", Rate:" + (time == 0 ? 0 : (totalSubmitResp / time)) + " msg/s"
                + "\r\nDeliver:" + totalDeliver + ", Rate:" + (time == 0 ? 0 : (totalDeliver / time)) + " msg/s"
                + "\r\n-------"
                + "SMSC " + this.name + " Session Details------");
        sb.append("\r\nThere are " + sessions.size() + "session(s) availale");
        for (int i = 0; i < sessions.size(); i++) {
            sb.append("\r\n-session-" + i);
            sb.append("\r\n" + sessions.get(i).getInfor());
            sb.append("\r\n--------");
        }
        return sb.toString();
    }

    /**
     * Returns whatever the chosen session's send returns. If no session is bound, it still tries
     * session 0, whether bound or not, without counting it. It returns 1 only when the vector is
     * empty.
     */
    public int send(SubmitSM smRequest) {
        SmppSession session = this.getSession();
        if (session != null) {
            this.totalSubmit = VaspUtils.increase(this.totalSubmit, 1);
            return session.send(smRequest);
        } else if (sessions.size() != 0) {
            logger.warn("no available smpp session, user default");
            session = sessions.elementAt(0);
            return session.send(smRequest);
        } else {
            logger.warn("no session, can't send SmsData");
            return 1;
        }

    }

    /**
     * Called from the sessions for each submit response; counts it, then passes the same wrapper
     * on to the SmppClient singleton.
     */
    void processResponse(SubmitSMResponseWrapper smRespW) {
        this.totalSubmitResp = VaspUtils.increase(this.totalSubmitResp, 1);
        SmppClient.getInstance().processResponse(smRespW);
    }

    /**
     * Same path for deliver PDUs: counts them in totalDeliver and forwards the wrapper.
     */
    void processResponse(DeliverSMWrapper dvSMW) {
        this.totalDeliver = VaspUtils.increase(this.totalDeliver, 1);
        SmppClient.getInstance().processResponse(dvSMW);
    }

    /**
     * Picks the bound session with the fewest submits, without taking the sessions lock. Because
     * the test is strictly less-than, ties go to the earlier session. For example, submits of 5
     * (unbound), 7 and 7 pick the second session. It returns null when no session is bound, which
     * sends send to its fallback.
     */
    private SmppSession getSession() {
        //find the best connected
        long s = Long.MAX_VALUE;
        SmppSession theBestSession = null;
        for (SmppSession session : sessions) {
            if (session.submits < s) {
                if (session.bound) {
                    s = session.submits;
                    theBestSession = session;
                }
            }
        }

        return theBestSession;
    }
}
