// Replacement for the maker's utils.ProcessorMX, which can't be had: a named processor with a life
// cycle, managed as a standard MBean on the platform MBean server.
package utils;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public abstract class ProcessorMX implements ProcessorMXMBean {

    protected String name;
    protected Logger logger;

    public ProcessorMX(String name) {
        this.name = name;
        logger = Logger.getLogger(name);
    }

    public String getName() {
        return name;
    }

    /**
     * A processor without a config file of its own has nothing to load.
     */
    public void loadConfig(String configFile) {
    }

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public abstract String getInfor();

    public void restart() {
        stop();
        start();
    }

    public void reload() {
        restart();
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
