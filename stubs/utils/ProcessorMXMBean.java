// Replacement for the maker's utils.ProcessorMXMBean, which can't be had: the operations a
// ProcessorMX offers over JMX.
package utils;

public interface ProcessorMXMBean {

    String getName();

    void loadConfig(String configFile);

    void start();

    void stop();

    void destroy();

    void restart();

    void reload();

    String getInfor();
}
