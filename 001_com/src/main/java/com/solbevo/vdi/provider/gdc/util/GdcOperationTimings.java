/*
 * Builds five fixed timing profiles, each a timeout and a poll interval, once when the class is
 * first initialised. Values come from a packaged classpath properties file. An optional override
 * file named by a JVM property replaces or adds entries, and then per-key JVM properties replace
 * individual values. Each profile reads two ISO-8601 duration keys under its prefix and must be
 * strictly positive. Any missing, malformed or non-positive value throws an invalid-configuration
 * ProviderException during static initialisation.
 */
package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Properties;

/**
 * Loads externalized timeout and poll-interval values for long-running GDC orchestration operations.
 *
 * <p>The packaged defaults live in {@code gdc-operation-timings.properties}. A deployment can override
 * values with either {@code gdc.operation.timings.file=/path/to/file.properties} or individual
 * {@code gdc.operation.timings.<property-name>} JVM properties.</p>
 */
public final class GdcOperationTimings {

    private static final Logger log = Logger.getLogger(GdcOperationTimings.class);

    private static final String DEFAULT_PROPERTIES_RESOURCE = "gdc-operation-timings.properties";

    /** Prefix for individual JVM property overrides, e.g. {@code gdc.operation.timings.clone.vm.timeout}. */
    public static final String TIMINGS_PROPERTY_PREFIX = "gdc.operation.timings.";

    /** Optional JVM property containing a filesystem path to a timing override properties file. */
    public static final String TIMINGS_FILE_PROPERTY = TIMINGS_PROPERTY_PREFIX + "file";

    /**
     * The static fields initialise in textual order, so the file path and merged properties must
     * stay above the profile fields that read them.
     */
    private static final String TIMINGS_FILE = System.getProperty(TIMINGS_FILE_PROPERTY);
    /**
     * An exception thrown here surfaces as ExceptionInInitializerError on first use of the class,
     * and later uses fail with NoClassDefFoundError, so a bad configuration disables every profile
     * at once.
     */
    private static final Properties PROPERTIES = loadProperties(TIMINGS_FILE);

    /** Clone VM operation. */
    public static final TimingProfile CLONE_VM = timingProfile(PROPERTIES, "clone.vm");

    /** In-place VM power-state changes. */
    public static final TimingProfile VM_POWER_STATE_CHANGE = timingProfile(PROPERTIES, "vm.power-state-change");

    /** Disk creation readiness. */
    public static final TimingProfile DISK_CREATION = timingProfile(PROPERTIES, "disk.creation");

    /** Image import completion. */
    public static final TimingProfile IMAGE_IMPORT = timingProfile(PROPERTIES, "image.import");

    /** VM deletion visibility. */
    public static final TimingProfile VM_DELETION = timingProfile(PROPERTIES, "vm.deletion");

    static {
        // This block sits after all profile fields, so it logs values that are already resolved
        // and validated.
        log.trace("Loaded GDC operation timings (overrideFile={}): cloneVm={}, vmPowerStateChange={}, diskCreation={}, imageImport={}, vmDeletion={}",
                TIMINGS_FILE == null ? "<packaged defaults>" : TIMINGS_FILE,
                CLONE_VM,
                VM_POWER_STATE_CHANGE,
                DISK_CREATION,
                IMAGE_IMPORT,
                VM_DELETION);
    }

    private GdcOperationTimings() {
    }

    /**
     * Precedence is default resource, then override file, then JVM properties. A null or blank
     * path skips the file step.
     */
    static Properties loadProperties(String overrideFile) {
        Properties properties = loadDefaultProperties();
        if (overrideFile != null && !overrideFile.isBlank()) {
            properties = loadOverrideProperties(overrideFile, properties);
        }
        return applySystemPropertyOverrides(properties);
    }

    private static Properties loadDefaultProperties() {
        Properties properties = new Properties();
        // A missing resource makes getResourceAsStream return null, which try-with-resources
        // accepts. The explicit null check therefore reports the missing resource instead of a
        // NullPointerException.
        try (InputStream defaults = GdcOperationTimings.class.getClassLoader()
                .getResourceAsStream(DEFAULT_PROPERTIES_RESOURCE)) {
            if (defaults == null) {
                throw invalidConfiguration("Missing GDC operation timings resource: " + DEFAULT_PROPERTIES_RESOURCE);
            }
            properties.load(defaults);
        } catch (IOException | IllegalArgumentException e) {
            // Properties.load throws IllegalArgumentException on a malformed unicode escape, so
            // that case is reported as bad configuration too.
            throw invalidConfiguration("Unable to load GDC operation timing defaults.", e);
        }
        return properties;
    }

    private static Properties loadOverrideProperties(String overrideFile, Properties properties) {
        try {
            Path path = Path.of(overrideFile);
            try (InputStream overrides = Files.newInputStream(path)) {
                Properties runtimeProperties = new Properties();
                runtimeProperties.load(overrides);
                // The file's entries overwrite matching defaults and add any new keys into the
                // same Properties instance that is returned.
                properties.putAll(runtimeProperties);
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            throw invalidConfiguration("Unable to load GDC operation timings override file: " + overrideFile, e);
        }
        return properties;
    }

    private static Properties applySystemPropertyOverrides(Properties properties) {
        try {
            // Only keys that already exist in the defaults or the override file are checked. A JVM
            // property for an unknown key is ignored, and a profile key absent from both files
            // cannot be supplied this way alone.
            for (String key : properties.stringPropertyNames()) {
                String override = System.getProperty(TIMINGS_PROPERTY_PREFIX + key);
                if (override != null) {
                    properties.setProperty(key, override);
                }
            }
        } catch (SecurityException e) {
            throw invalidConfiguration("Unable to read GDC operation timing JVM properties.", e);
        }
        return properties;
    }

    /**
     * For prefix "clone.vm" this reads "clone.vm.timeout" and "clone.vm.poll-interval".
     */
    static TimingProfile timingProfile(Properties properties, String prefix) {
        return new TimingProfile(
                positiveDuration(properties, prefix + ".timeout"),
                positiveDuration(properties, prefix + ".poll-interval"));
    }

    private static Duration positiveDuration(Properties properties, String key) {
        Duration duration = parseDuration(properties, key);
        // A value such as PT0S or -PT5S passes parsing but is rejected here, since a zero interval
        // would make polling spin and a zero timeout ends at once.
        if (duration.isZero() || duration.isNegative()) {
            throw invalidConfiguration("GDC operation timing must be greater than zero for " + key);
        }
        return duration;
    }

    private static Duration parseDuration(Properties properties, String key) {
        String value = requiredProperty(properties, key);
        try {
            // Values must use ISO-8601 duration syntax: "PT2M" parses to two minutes, while "2m"
            // throws.
            return Duration.parse(value);
        } catch (DateTimeParseException e) {
            throw invalidConfiguration("Invalid GDC operation duration for " + key + ": " + value, e);
        }
    }

    private static String requiredProperty(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw invalidConfiguration("Missing GDC operation timing property: " + key);
        }
        // Surrounding whitespace is trimmed, so " PT30S " still parses.
        return value.trim();
    }

    private static ProviderException invalidConfiguration(String message) {
        // No provider instance exists at class-load time, so the provider id is null.
        return new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, null, message);
    }

    private static ProviderException invalidConfiguration(String message, Throwable cause) {
        return new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, null, message, cause);
    }

    /**
     * Timeout and poll interval pair for one long-running GDC operation category.
     *
     * @param timeout      Maximum wait duration; must not be {@code null}.
     * @param pollInterval Poll interval; must not be {@code null}.
     */
    public record TimingProfile(Duration timeout, Duration pollInterval) {

        /** Creates a timing profile. */
        public TimingProfile {
            Objects.requireNonNull(timeout, "timeout cannot be null");
            Objects.requireNonNull(pollInterval, "pollInterval cannot be null");
        }

        /** Returns the timeout in whole seconds; throws if the duration cannot fit in {@code int}. */
        public int timeoutSeconds() {
            // Fractions are truncated, so PT90.9S gives 90. Math.toIntExact throws
            // ArithmeticException beyond int range.
            return Math.toIntExact(timeout.toSeconds());
        }

        /** Returns the timeout in whole minutes; throws if the duration cannot fit in {@code int}. */
        public int timeoutMinutes() {
            // Truncates toward zero, so PT90S gives 1 and PT59S gives 0.
            return Math.toIntExact(timeout.toMinutes());
        }
    }
}
