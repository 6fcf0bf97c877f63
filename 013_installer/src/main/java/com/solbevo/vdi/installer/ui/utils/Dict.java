package com.solbevo.vdi.installer.ui.utils;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A dictionary of portal settings or texts read from a properties file. The name is a path
 * without the ".properties" extension, either a file on disk (e.g. the portal customization file)
 * or a class path resource (e.g. "portal-version"). A locale-specific file
 * (name_locale.properties) is preferred when a locale is given. A dictionary that cannot be read
 * is empty, so every lookup gives its default.
 */
public class Dict {

    private static final Logger log = Logger.getLogger(Dict.class);

    private static final String EXTENSION = ".properties";

    /**
     * Generation of the dictionaries in use; a cached dictionary of another generation is stale.
     */
    public static volatile int currentGeneration = 0;

    private final Properties properties;
    private final int generation;

    private Dict(final Properties properties) {
        this.properties = properties;
        this.generation = currentGeneration;
    }

    /**
     * @param name   file path or class path resource name, without extension
     * @param locale locale suffix such as "en_US", or null
     * @param loader class loader for class path resources, or null for this class's loader
     */
    public static Dict getInstance(final String name, final String locale, final ClassLoader loader) {
        final Properties properties = new Properties();
        if (name != null) {
            if (locale == null || !load(properties, name + "_" + locale + EXTENSION, loader)) {
                load(properties, name + EXTENSION, loader);
            }
        }
        return new Dict(properties);
    }

    private static boolean load(final Properties properties, final String path, final ClassLoader loader) {
        final File file = new File(path);
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    loadProperties(properties, in);
                }
                return true;
            }
            final ClassLoader cl = loader != null ? loader : Dict.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
                if (in == null) {
                    return false;
                }
                loadProperties(properties, in);
                return true;
            }
        } catch (IOException e) {
            log.warn("Cannot read dictionary " + path + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads properties text in UTF-8 (not the ISO-8859-1 of Properties.load(InputStream)).
     */
    public static void loadProperties(final Properties properties, final InputStream in) throws IOException {
        properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public int getGeneration() {
        return generation;
    }

    public String get(final String key) {
        return properties.getProperty(key);
    }

    public String get(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * @return the entries whose keys start with the prefix, keyed by their full keys
     */
    public Map<String, String> matchPrefix(final String prefix) {
        final Map<String, String> matches = new LinkedHashMap<>();
        for (final String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                matches.put(key, properties.getProperty(key));
            }
        }
        return matches;
    }
}
