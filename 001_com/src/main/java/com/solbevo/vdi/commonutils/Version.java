package com.solbevo.vdi.commonutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product version and build number, read from the resource {@value #RESOURCE} (keys
 * "version" and "build"), else from the jar manifest.
 */
public final class Version {

    public static final String RESOURCE = "/version.properties";
    private static final String UNKNOWN_VERSION = "0.0.0";
    private static final String UNKNOWN_BUILD = "0";

    private static final Properties props = load();

    private Version() {
    }

    public static String getVersion() {
        String v = props.getProperty("version");
        if (v == null) {
            v = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
        }
        return v == null ? UNKNOWN_VERSION : v;
    }

    public static String getBuild() {
        return props.getProperty("build", UNKNOWN_BUILD);
    }

    private static Properties load() {
        Properties p = new Properties();
        try (InputStream in = Version.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            // no version resource: the defaults apply
        }
        return p;
    }
}
