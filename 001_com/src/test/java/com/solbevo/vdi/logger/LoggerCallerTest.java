/*
 * Points the logger configuration at a new file at INFO level, logs two lines through the
 * framework's Logger and checks that each carries this test class's name in brackets before its
 * message.
 */
package com.solbevo.vdi.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A line logged through the framework's Logger names, in the default layout, the class that logged it. */
class LoggerCallerTest {

    @Test
    void lineNamesTheLoggingClass(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("caller.log");
        Map<ConfigAttributes, String> config = new EnumMap<>(ConfigAttributes.class);
        config.put(ConfigAttributes.LOG_FILE_NAME, file.toString());
        // The file is overwritten rather than appended to, so only this run's lines are read.
        config.put(ConfigAttributes.APPEND_TO_FILE, "false");
        config.put(ConfigAttributes.LOGGER_LEVEL, "INFO");
        LoggerConfigMgr.configure(ConfigType.FILE, config);
        Logger.getLogger("some.logger").info("plain");
        // The {} placeholder is replaced by the argument, giving "with argument".
        Logger.getLogger("some.logger").warn("with {}", "argument");
        String text = Files.readString(file);
        assertTrue(text.contains("[" + LoggerCallerTest.class.getName() + "] plain")
                && text.contains("[" + LoggerCallerTest.class.getName() + "] with argument"), text);
    }
}
