/*
 * Checks the logger end to end: one test sets up file logging at INFO through LoggerConfigMgr and
 * reads the written file back, and the other shows the FILE configuration refused when its file
 * name attribute is missing.
 */
package com.solbevo.vdi.logger;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    /**
     * JUnit gives each test a fresh temporary directory, so every run writes its own log file.
     */
    @TempDir
    Path dir;

    @Test
    void messageAtEnabledLevelReachesTheFileAndOneBelowDoesNot() throws Exception {
        Path file = dir.resolve("agent.log");
        // Configured as StandaloneAgent.configureLogging configures it, at INFO.
        Map<ConfigAttributes, String> props = new HashMap<>();
        props.put(ConfigAttributes.LOGGER_LEVEL, LogLevel.INFO.name());
        props.put(ConfigAttributes.CONVERSION_PATTERN, "%p %m%n");
        props.put(ConfigAttributes.LOG_FILE_NAME, file.toString());
        props.put(ConfigAttributes.APPEND_TO_FILE, "true");
        LoggerConfigMgr.configure(ConfigType.FILE, props);

        Logger log = Logger.getLogger(LoggerTest.class);
        // The two arguments fill the two {} placeholders in order, giving "connected to broker on
        // port 4001".
        log.info("connected to {} on port {}", "broker", 4001);
        log.debug("not written");
        // A Throwable as second argument selects error(Object, Throwable), since fixed-arity
        // overloads win over varargs, so the exception is logged rather than formatted into the
        // message.
        log.error("failed", new IllegalStateException("boom"));

        String text = Files.readString(file);
        assertTrue(text.contains("INFO connected to broker on port 4001"), text);
        assertTrue(text.contains("ERROR failed") && text.contains("IllegalStateException: boom"), text);
        assertFalse(text.contains("not written"), text);
        assertFalse(log.isDebugEnabled());
    }

    @Test
    void missingMandatoryAttributeIsRefused() {
        Map<ConfigAttributes, String> props = new HashMap<>();
        props.put(ConfigAttributes.LOGGER_LEVEL, LogLevel.INFO.name());
        // Only the level is set, so configuring must fail with a message naming the absent file
        // attribute.
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> LoggerConfigMgr.configure(ConfigType.FILE, props));
        assertTrue(e.getMessage().contains("LOG_FILE_NAME"), e.getMessage());
    }
}
