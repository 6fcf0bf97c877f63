package com.solbevo.vdi.ice.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The local configuration of the tunnel server, a properties file:
 * <pre>
 * server.address=127.0.0.1        listen address (all addresses when absent)
 * server.port=8443                listen port (0 picks a free one)
 * server.externalUrl=https://...  the URL clients reach this server by
 * server.id=...                   server id (the host name when absent)
 * services=files,health           services in load order
 * service.NAME.class=...          the service class
 * service.NAME.path=/files/*      the path it answers (a prefix when it ends in *)
 * service.NAME.SETTING=value      its settings
 * winauthDLLDir=...               where the winauth libraries are
 * </pre>
 */
public class ServerConfig {

    private final Properties properties;

    public ServerConfig(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        String value = properties.getProperty(name);
        return value == null ? null : value.trim();
    }

    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number for " + name + ": " + value);
        }
    }

    public List<String> getServiceNames() {
        List<String> names = new ArrayList<>();
        for (String name : getProperty("services", "").split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * @return the settings of the service (the keys after "service.NAME."), class and path
     *     included
     */
    public Map<String, Object> getServiceSettings(String serviceName) {
        String prefix = "service." + serviceName + ".";
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                settings.put(key.substring(prefix.length()), getProperty(key));
            }
        }
        return settings;
    }
}
