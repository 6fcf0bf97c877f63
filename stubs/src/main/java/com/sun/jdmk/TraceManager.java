// Stand-in for com.sun.jdmk.TraceManager of the Java Dynamic Management Kit, which no registry
// serves: reads the trace settings of the JMX agent from the system properties.
package com.sun.jdmk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Trace settings of the JMX agent. "com.sun.jdmk.TraceProperties" may name a properties file
 * whose entries are added to the system properties; "com.sun.jdmk.TraceLevel" then gives the
 * level (an integer, 0 = off).
 */
public final class TraceManager {

    public static final String TRACE_PROPERTIES = "com.sun.jdmk.TraceProperties";
    public static final String TRACE_LEVEL = "com.sun.jdmk.TraceLevel";

    private static volatile int level;

    private TraceManager() {
    }

    /**
     * @throws IOException when the named trace properties file cannot be read
     */
    public static void parseTraceProperties() throws IOException {
        String file = System.getProperty(TRACE_PROPERTIES);
        if (file != null && !file.isEmpty()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
            for (String name : props.stringPropertyNames()) {
                System.setProperty(name, props.getProperty(name));
            }
        }
        try {
            level = Integer.parseInt(System.getProperty(TRACE_LEVEL, "0").trim());
        } catch (NumberFormatException e) {
            level = 0;
        }
    }

    public static int getLevel() {
        return level;
    }
}
