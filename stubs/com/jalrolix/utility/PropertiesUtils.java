// Replacement for the maker's com.jalrolix.utility.PropertiesUtils, which can't be had: reads a
// Java properties file.
package com.jalrolix.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

    private final Properties properties = new Properties();

    public void loadProperties(String fileName) throws IOException {
        InputStream in = new FileInputStream(fileName);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
