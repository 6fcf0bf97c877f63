package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Config event that carries agent-supplied unmanaged config alongside the common config inherited
 * from EventData.
 */
public class ConfigEventData extends EventData {
    /**
     * Legacy set of parameters that are copied from the message to maintain
     * backward compatability
     */
    private static final String[] LEGACY_PARAMS = new String[]{
        "SERVERDN",
        "POOLDN",
        "BROKERS",
        "DISCONNECTTIMEOUT",
        "MSMODE",
        "BROKERPUBLICKEY"
    };

    private static final Logger log = Logger.getLogger(ConfigEventData.class);

    // Unmanaged config from an agent
    public final Map<String, String> unmanagedConfig;

    /**
     * Only the event type is set here; every other field keeps its EventData default.
     */
    public ConfigEventData(String eventType) {
        this.eventType = eventType;
        this.unmanagedConfig = new HashMap<>();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(eventType);
        result.append(" - ServerDn:");
        result.append(serverDn);
        result.append(";ServerPoolDn:");
        result.append(serverPoolDn);
        result.append(";ServerAddress:");
        result.append(serverAddress);
        result.append(";Id:");
        result.append(eventId);
        result.append(";UnmanagedConfig:dynamic");
        for (Map.Entry<String, String> e : unmanagedConfig.entrySet()) {
            result.append(';').append(e.getKey());
            result.append(':').append(e.getValue());
        }
        result.append(";CommonConfig:dynamic");
        for (Map.Entry<String, String> e : commonConfig.entrySet()) {
            result.append(';').append(e.getKey());
            result.append(':').append(e.getValue());
        }
        return result.toString();
    }

    /**
     * Add unmanaged config parsed from the message. If the message lists its
     * parameters, those are read; otherwise the fixed legacy parameters are
     * read for backward compatibility.
     *
     * @param msg
     * @throws JMSException
     */
    public void addUnmanagedConfig(Message msg) throws JMSException {

        String configParams = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "UNMANAGEDCONFIGPARAMS");

        // Only a null list selects the legacy path. Any other value is split and read as a list,
        // unlike the common config, which skips empty lists.
        if (null != configParams) {
            // If presented with a list of parms, read just them
            String[] params = configParams.split(";");

            for (String param : params) {
                // Example: UNMANAGEDCONFIGPARAMS "A;B" reads UNMANAGEDCONFIG_A and
                // UNMANAGEDCONFIG_B and stores them under the keys A and B.
                String value = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "UNMANAGEDCONFIG_" + param);
                addUnmanagedConfig(param, value);
            }
        } else {
            // fall back to picking select standalone parms
            for (String param : LEGACY_PARAMS) {
                // Legacy values are read from properties with their bare names, with no
                // UNMANAGEDCONFIG_ prefix.
                String value = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, param);
                addUnmanagedConfig(param, value);
            }

        }
    }

    private void addUnmanagedConfig(String param, String value) {
        // Null values are logged and skipped, so unmanagedConfig never holds a null value.
        if (null == value) {
            log.warn("Missing expected unmanaged configuration parameter, skipping: " + param);
        } else {
            this.unmanagedConfig.put(param, value);
        }
    }
}
