/*
 * Lazily creates, once per JVM, a temporary file that holds a single JAAS login entry, and returns
 * its absolute path. Double-checked locking on a volatile field ensures that concurrent first
 * calls write exactly one file. The file is marked for deletion at JVM exit. If writing fails, the
 * field stays null, so a later call starts over with a new temp file.
 */
package com.jaldetro.directory.krb5;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The JaasConfig class is used to generate the JaaS config file.
 */
public class JaasConfig {

    private static final String JAAS_CONFIG_FILE_PREFIX = "Horizon-JaaS-Config-";
    private static final String JAAS_CONFIG_FILE_EXT = ".conf";

    private static final Logger log = LogManager.getLogger();

    /**
     * Guards the create-and-write sequence so that only one thread builds the file.
     */
    private static final Object lock = new Object();

    /**
     * Must be volatile for the double-checked read outside the lock to see a fully assigned
     * reference.
     */
    private static volatile File jaasConfigFile;

    public static String getJaasConfigFile() throws Exception {
        if (jaasConfigFile == null) {
            synchronized (lock) {
                if (jaasConfigFile == null) {
                    File file;
                    try {
                        file = File.createTempFile(JAAS_CONFIG_FILE_PREFIX, JAAS_CONFIG_FILE_EXT);
                    } catch (Exception  e) {
                        throw new Exception("Unable to create JaaS config file", e);
                    }
                    log.info("Created JaaS config file: {}", file.getAbsolutePath());
                    // Registered before writing, so even a file that fails to write is removed at
                    // exit.
                    file.deleteOnExit();
                    try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
                        writeJaaSConfig(writer);
                    } catch (Exception  e) {
                        String failedPath = file.getAbsolutePath();
                        // reset so that the next call tries to create the file again
                        jaasConfigFile = null;
                        throw new Exception("Unable to write JaaS config file: " + failedPath);
                    }

                    // Published only after the try-with-resources block has closed the writer, so
                    // other threads never receive the path of a partly written file.
                    jaasConfigFile = file;
                    log.info("Generated JaaS config file: {}", jaasConfigFile.getAbsolutePath());
                }
            }
        }
        return jaasConfigFile.getAbsolutePath();
    }

    private static void writeJaaSConfig(PrintWriter writer) throws Exception {
        // Writes one entry, named GSSAPIBindRequest, that requires Krb5LoginModule as a client and
        // stops it from reading the Kerberos ticket cache.
        writer.println("GSSAPIBindRequest {");
        writer.println("  com.sun.security.auth.module.Krb5LoginModule required");
        writer.println("  client=true");
        writer.println("  useTicketCache=false");
        writer.println("  ;");
        writer.println("};");
    }
}
