/*
 * A single shared instance, made on first getInstance, holds each feature's level.
 * setFeatureLogLevels validates the request, builds the wanted levels, pushes each one to its
 * logger through apply, and records it in levels only after apply succeeds. It then updates
 * lastModifiedTime and answers with getFeatureLogLevels. A validation error returns before
 * anything is changed. An apply failure stops the loop, leaving features applied before it changed
 * and lastModifiedTime as it was.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.agent.standalone.blastServer.BlastIPCHandler;
import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.impl.LoggerConfigMgr;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Keeps the log level of each agent feature as set by the broker: "agent" is this Java agent,
 * "blast" the Blast server, told over IPC. "all" sets every feature; reset returns to the default.
 * Answers are the XML "<lastModifiedTime>..</lastModifiedTime><Features><VALUE NAME=..>level
 * </VALUE>..</Features>"; anything else returned is an error text.
 */
public class LogLevelHandler {
    private static Logger log = Logger.getLogger(LogLevelHandler.class);
    public static final String FEATURE_ALL = "all";
    public static final String FEATURE_AGENT = "agent";
    public static final String FEATURE_BLAST = "blast";
    private static final String AGENT_LOGGER = "com.solbevo.vdi.agent";
    /**
     * Used both at construction and on reset.
     */
    private static final LogLevel DEFAULT_LEVEL = LogLevel.DEBUG;
    private static LogLevelHandler instance = null;

    /**
     * Insertion order, agent then blast, fixes the order of features in the XML answer and the
     * order in which "all" applies them.
     */
    private final Map<String, LogLevel> levels = new LinkedHashMap<String, LogLevel>();
    /**
     * Set at construction, so the first answer carries a time before any change; milliseconds
     * since the epoch.
     */
    private long lastModifiedTime;

    private LogLevelHandler() {
        levels.put(FEATURE_AGENT, DEFAULT_LEVEL);
        levels.put(FEATURE_BLAST, DEFAULT_LEVEL);
        lastModifiedTime = System.currentTimeMillis();
    }

    public static synchronized LogLevelHandler getInstance() {
        if (instance == null) {
            instance = new LogLevelHandler();
        }
        return instance;
    }

    public synchronized String getFeatureLogLevels() {
        StringBuilder sb = new StringBuilder();
        sb.append("<lastModifiedTime>").append(lastModifiedTime).append("</lastModifiedTime>");
        sb.append("<Features>");
        for (Map.Entry<String, LogLevel> e : levels.entrySet()) {
            // Only the feature name is escaped; the level is an enum constant name, which needs
            // none.
            sb.append("<VALUE NAME=\"").append(StringEscapeUtils.escapeXml10(e.getKey())).append("\">")
                    .append(e.getValue().name()).append("</VALUE>");
        }
        sb.append("</Features>");
        return sb.toString();
    }

    /**
     * Sets one feature's level, every feature's for "all", or the defaults when reset. Returns
     * the new levels, or an error text for an unknown feature or level.
     */
    public synchronized String setFeatureLogLevels(boolean reset, String feature, String logLevel) {
        Map<String, LogLevel> wanted = new LinkedHashMap<String, LogLevel>();
        // A reset ignores feature and logLevel and puts every known feature back to DEBUG.
        if (reset) {
            for (String f : levels.keySet()) {
                wanted.put(f, DEFAULT_LEVEL);
            }
        } else {
            if (StringUtils.isEmpty(feature)) {
                return "Missing feature";
            }
            LogLevel level;
            try {
                // " info " becomes INFO. A null or unknown level makes valueOf throw
                // IllegalArgumentException, which is answered as an invalid level.
                level = LogLevel.valueOf(StringUtils.trimToEmpty(logLevel).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return "Invalid log level " + logLevel;
            }
            // Feature names match case-insensitively, so "Blast" selects blast; Locale.ROOT keeps
            // the lowering independent of the default locale.
            String name = feature.toLowerCase(Locale.ROOT);
            if (FEATURE_ALL.equals(name)) {
                for (String f : levels.keySet()) {
                    wanted.put(f, level);
                }
            } else if (levels.containsKey(name)) {
                wanted.put(name, level);
            } else {
                return "Unsupported feature " + feature;
            }
        }
        for (Map.Entry<String, LogLevel> e : wanted.entrySet()) {
            if (!apply(e.getKey(), e.getValue())) {
                return "Failed to set log level of " + e.getKey();
            }
            levels.put(e.getKey(), e.getValue());
        }
        lastModifiedTime = System.currentTimeMillis();
        return getFeatureLogLevels();
    }

    /**
     * The agent level is set on the agent's package logger through the logger configuration. The
     * Blast level goes out as an IPC request whose outcome is not checked here, so blast always
     * counts as applied.
     */
    private boolean apply(String feature, LogLevel level) {
        if (FEATURE_AGENT.equals(feature)) {
            Map<ConfigAttributes, String> props = new LinkedHashMap<ConfigAttributes, String>();
            props.put(ConfigAttributes.LOGGER_NAME, AGENT_LOGGER);
            props.put(ConfigAttributes.LOGGER_LEVEL, level.name());
            try {
                LoggerConfigMgr.configure(ConfigType.LEVEL, props);
            } catch (Exception e) {
                log.error("Failed to set agent log level: " + e.getMessage());
                return false;
            }
        } else if (FEATURE_BLAST.equals(feature)) {
            BlastIPCHandler.sendSetLogLevelRequest(0, level.name());
        }
        log.info("Log level of " + feature + " set to " + level);
        return true;
    }
}
