// Replacement for the maker's vasp.utils.ConfigParser, which can't be had: reads a sectioned text
// file and calls the subclass for each part of it. The format:
//   # a comment
//   [section]
//   key = value
//   key = {a, b, c}
package vasp.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ConfigParser {

    protected Logger logger;

    public ConfigParser(String name) {
        logger = Logger.getLogger(name);
    }

    public void parser(String fileName) throws FileNotFoundException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    onTag(line.substring(1, line.length() - 1).trim());
                } else if (eq > 0) {
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    if (value.startsWith("{") && value.endsWith("}")) {
                        String[] list = value.substring(1, value.length() - 1).split(",");
                        for (int i = 0; i < list.length; i++) {
                            list[i] = list[i].trim();
                        }
                        onValue(key, list);
                    } else {
                        onValue(key, value);
                    }
                } else {
                    logger.warn(fileName + ": line skipped: " + line);
                }
            }
        } finally {
            reader.close();
        }
        onEndFile();
    }

    protected void onTag(String name) {
        logger.debug("[" + name + "]");
    }

    protected void onValue(String name, String value) {
        logger.debug(name + " = " + value);
    }

    protected void onValue(String name, String[] value) {
        logger.debug(name + " = " + java.util.Arrays.toString(value));
    }

    protected void onEndFile() {
    }

    /**
     * Decimal, or hexadecimal with 0x; the default for a missing or malformed value.
     */
    protected int getInt(String value, int defaultValue) {
        try {
            return Integer.decode(value.trim());
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    protected byte getByte(String value, byte defaultValue) {
        return (byte) getInt(value, defaultValue);
    }
}
