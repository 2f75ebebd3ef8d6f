// Replacement for the maker's utils.QueuingProcessThreadMXMBean, which can't be had: the
// operations a QueuingProcessThreadMX offers over JMX.
package utils;

public interface QueuingProcessThreadMXMBean {

    String getInfor();

    int queueSize();

    void dumpQueue();

    void start();

    void stop();
}
