// Replacement for the maker's utils.QueuingProcessThreadMX, which can't be had: a ProcessThread
// that works off queues, managed as a standard MBean on the platform MBean server.
package utils;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public abstract class QueuingProcessThreadMX extends ProcessThread implements QueuingProcessThreadMXMBean {

    /**
     * Notified after work is queued.
     */
    protected final Object lock = new Object();
    protected Logger logger;

    public QueuingProcessThreadMX(String threadName) {
        super(threadName);
        logger = Logger.getLogger(threadName);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public abstract int queueSize();

    protected void dumpQueue(String name, Queue queue) {
        logger.info(getThreadName() + " " + name + " queue (" + queue.size() + "): " + queue);
    }

    protected void registerAgent(String objectName) throws MalformedObjectNameException,
            InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objectName));
    }

    protected void unregisterAgent(String objectName) throws MalformedObjectNameException,
            InstanceNotFoundException, MBeanRegistrationException {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(objectName));
    }
}
