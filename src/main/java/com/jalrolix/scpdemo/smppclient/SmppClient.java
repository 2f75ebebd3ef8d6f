/*
 * Keeps one process-wide set of SMPP sessions, which SmppLoader builds and rebuilds from a config
 * file, and routes submits and responses through them. The singleton is created eagerly and
 * registers itself as a JMX agent in its constructor. lock guards the session list and the config
 * path, so loading, starting, stopping, destroying, reporting and sending wait for one another.
 * Submits go to the first available session, and responses are handed to every registered
 * listener.
 */
package com.jalrolix.scpdemo.smppclient;

import com.jalrolix.scpdemo.common.ClientListener;
import com.jalrolix.scpdemo.common.DeliverSMWrapper;
import com.jalrolix.scpdemo.common.SmppClientInterface;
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

import vasp.utils.CommandUtils;

public class SmppClient extends ProcessorMX implements SmppClientInterface {

    private String configFile = "";
    /**
     * SmppLoader fills this in place, adding and removing entries on this same Vector.
     */
    protected Vector<SmppProxy> sessions;
    Object lock = new Object();
    private static SmppClient instance = new SmppClient();
    /**
     * Not guarded by lock; adds and removes go through Vector's own synchronized methods.
     */
    private Vector<ClientListener> listenerList = new Vector<ClientListener>();

    private SmppClient() {
        super("SmppClient");
        sessions = new Vector<SmppProxy>();
        logger = Logger.getLogger(SmppClient.class);
        try {
            // Registration failures are logged and construction continues without rethrowing.
            registerAgent("SmppClient:type=SmppClient");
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

    @Override
    public void loadConfig(String filename) {
        // The loader compares the sessions already in the list with the file's sections and keeps,
        // reloads, creates or destroys them to match. configFile is kept for reload().
        SmppLoader loader = new SmppLoader("SmppClient", sessions);
        synchronized (lock) {
            configFile = filename;
            loader.loadConfig(filename);
        }
    }

    public static SmppClient getInstance() {
        return instance;
    }

    @Override
    public void start() {
        synchronized (lock) {
            for (SmppProxy session : sessions) {
                session.start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            for (SmppProxy session : sessions) {
                session.stop();
            }
        }
    }

    @Override
    public void destroy() {
        synchronized (lock) {
            for (SmppProxy session : sessions) {
                session.destroy();
            }
        }

        try {
            unregisterAgent("smpp:type=SmppClient,name=SmppClient");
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

    @Override
    public void restart() {
        
        // stop() and start() each take lock on their own, so another locked call can run between
        // them.
        stop();
        start();
    }

    @Override
    public void reload() {
        // The lock is reentrant, so the nested stop(), destroy() and start() calls take it again
        // without blocking. sessions is emptied before loading, so the loader finds no earlier
        // session to reuse and builds every one anew. destroy() here also unregisters the JMX
        // agent.
        synchronized (lock) {        
            stop();
            destroy();
            sessions.removeAllElements();
            SmppLoader loader = new SmppLoader("SmppProxy", sessions);
            loader.loadConfig(configFile);
            start();

        }
    }

    @Override
    public String getInfor() {
        StringBuffer buf = new StringBuffer();

        // Writes one line per session: its name, the word smpp and whether it is available, each
        // passed through CommandUtils.format with widths 24, 12 and 12.
        synchronized (lock) {
            for (SmppProxy session : sessions) {
                buf.append("\n");
                buf.append(CommandUtils.format(session.getName(), 1, 24));
                buf.append(CommandUtils.format("smpp", 1, 12));
                buf.append(CommandUtils.format("" + session.available(), 1, 12));
            }
            
        }
        return buf.toString();
    }

    public int send(SubmitSM smRequest) {
        synchronized (lock) {            
            // Picks the first session in list order that reports available and returns its result;
            // 1 means no session was available.
            for (SmppProxy session : sessions) {
                if (session.available()) {
                    return session.send(smRequest);
                }
            }
        }
        return 1;
    }

    public void addHandle(ClientListener smppClientListener) {
        logger.info("Add SmppClientListener : " + smppClientListener.toString());
        listenerList.add(smppClientListener);
    }

    public void removeHandle(ClientListener smppClientListener) {
        logger.debug("Remove SmppClientListener : " + smppClientListener.toString());
        listenerList.remove(smppClientListener);
    }

    void processResponse(SubmitSMResponseWrapper smRespW) {
        // Each listener gets the response in registration order, on the caller's thread.
        for (ClientListener listener : listenerList) {
            listener.receiver(smRespW);
        }
    }

    void processResponse(DeliverSMWrapper dvSMW) {
        for (ClientListener listener : listenerList) {
            listener.receiver(dvSMW);
        }
    }

    /**
     * Matches on the proxy's id field and returns null when none matches.
     */
    private SmppProxy getProxy(String id){
        for (SmppProxy proxy : sessions) {
            if (id.equals(proxy.id)) {
                return proxy;
            }
        }
        return null;
    }


    /**
     * Falls back to 16, the same default SmppConfig uses, when no proxy has that id; the
     * deliver-report variant below falls back to 10 in the same way.
     */
    public int getProxySubmitRespRadix(String proxyId) {
        SmppProxy proxy = getProxy(proxyId);
        if (proxy != null) {
            return proxy.config.submitRespRadix;
        } else {
            logger.warn("Can't find proxy with id = " + proxyId);
            return 16;
        }
    }

    public int getProxyDeliverReportRadix(String proxyId) {
        SmppProxy proxy = getProxy(proxyId);
        if (proxy != null) {
            return proxy.config.deliverReptRadix;
        } else {
            logger.warn("Can't find proxy with id = " + proxyId);
            return 10;
        }
    }

}
