// Replacement for the maker's utils.Config, which can't be had: the folders the program reads its
// configuration from and writes its logs to.
package utils;

public class Config {

    private static String configDir = "etc";

    /**
     * The log folder is handed to log.conf as the system property log.dir.
     */
    public static void config(String configDir, String logDir) {
        Config.configDir = configDir;
        System.setProperty("log.dir", logDir);
    }

    public static String getConfigDir() {
        return configDir;
    }
}
