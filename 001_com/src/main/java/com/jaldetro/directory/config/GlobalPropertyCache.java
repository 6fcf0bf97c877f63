package com.jaldetro.directory.config;

import com.jaldetro.directory.api.AdService;
import com.jaldetro.directory.service.AdServiceFactory;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GlobalPropertyCache {

    private class GlobalProperty<T> {
        private String key;
        private T value;
        /**
         * Expiry is fixed when the entry is built, so every put restarts the window, including
         * puts that cache a default.
         */
        private Date validUntil = new Date(new Date().getTime() + refreshInterval);

        public GlobalProperty<T> setKey(String key) {
            this.key = key;
            return this;
        }

        public T getValue() {
            return this.value;
        }

        public GlobalProperty<T> setValue(T value) {
            this.value = value;
            return this;
        }

        public Date getValidUntil() {
            return this.validUntil;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("GlobalProperty [key=");
            builder.append(key);
            builder.append(", value=");
            builder.append(value);
            builder.append(", validUntil=");
            builder.append(validUntil);
            builder.append("]");
            return builder.toString();
        }
    }

    private static final Logger logger = LogManager.getLogger();
    private final AdService adService = AdServiceFactory.getInstance().getAdService();
    /**
     * 5 minutes, which is 300000 ms.
     */
    private static final long refreshInterval = TimeUnit.MINUTES.toMillis(5);
    private final Map<String, GlobalProperty<?>> propertyMap = new ConcurrentHashMap<>();

    private static final GlobalPropertyCache INSTANCE = new GlobalPropertyCache();

    public static GlobalPropertyCache getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so code outside this package uses the shared INSTANCE.
     */
    GlobalPropertyCache() {
    }

    /**
     * Get a cached global property from the Ad global config callback and update the cached value if it is stale
     *
     * @param <T>          Type of the global property
     * @param key          The key of property
     * @param defaultValue The initial default value of the property
     * @return The cached value of the property
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defaultValue) {

        boolean isRefreshRequired = false;
        GlobalProperty<?> entry = propertyMap.get(key);
        if (entry != null) {
            Date now = new Date();
            // An entry is still fresh at exactly its validUntil instant; only a later time
            // triggers a refresh.
            isRefreshRequired = now.after(entry.getValidUntil());
            if (!isRefreshRequired) {
                return (T) entry.getValue();
            }

        }

        // Callers that see the same stale or missing entry at the same time each query the
        // callback, and the last put wins.
        AdGlobalConfigCallback cb = adService.getAdGlobalConfigCallback();

        try {
            // The default reaches the callback as text: an Integer 30 is sent as "30", and a null
            // default as "null".
            String value = cb.getValue(key, String.valueOf(defaultValue));
            if (null == value) {
                propertyMap.put(key, new GlobalProperty<T>().setKey(key).setValue(defaultValue));
            } else {
                // A null default fails here and ends in the outer catch, which caches null for the
                // key.
                Class<T> clazz = (Class<T>) defaultValue.getClass();
                if (clazz.equals(String.class)) {
                    propertyMap.put(key, new GlobalProperty<String>().setKey(key).setValue(value));
                } else {
                    // We use the static valueOf(String) method of the default value's class to convert the property.
                    // If it is nonexistent, treat the property as invalid and use the default value
                    try {
                        // getDeclaredMethod finds only methods that clazz declares itself, so a
                        // type must declare its own static valueOf(String), as Integer and Boolean
                        // do.
                        Method valueOfMethod = clazz.getDeclaredMethod("valueOf",
                                Class.forName("java.lang.String"));
                        // A parse failure inside valueOf, such as "abc" for Integer, comes back
                        // wrapped in an exception that the outer catch handles.
                        Object returnVal = valueOfMethod.invoke(clazz, value);
                        propertyMap.put(key, new GlobalProperty<T>().setKey(key).setValue((T) returnVal));
                    } catch (NoSuchMethodException e) {
                        logger.error("valueOf method does not exist for class {}", clazz.getCanonicalName());
                        propertyMap.put(key, new GlobalProperty<T>().setKey(key).setValue(defaultValue));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to use reflection to fetch the value for {}", key);
            logger.debug("Exception details:", e);
            // Caching the default after a failure means a failing callback is not queried again
            // until this entry expires.
            propertyMap.put(key, new GlobalProperty<T>().setKey(key).setValue(defaultValue));
        }

        try {
            // Read back from the map because another thread may have stored its own entry in the
            // meantime.
            GlobalProperty<?> newEntry = propertyMap.get(key);
            if (newEntry == null) {
                return defaultValue;
            }
            // TRACE is kept only when a refresh leaves the value unchanged.
            Level logLevel = Level.TRACE;

            // If newEntry is different from entry, changes should be logged at INFO level
            if (entry == null) {
                // If newEntry is different from default value, log at Info level, else at Debug level.
                if (!Objects.equals(defaultValue, newEntry.getValue())) {
                    logLevel = Level.INFO;
                } else {
                    logLevel = Level.DEBUG;
                }
            } else {
                if (!Objects.equals(entry.getValue(), newEntry.getValue())) {
                    logLevel = Level.INFO;
                }
            }

            logger.log(logLevel, "Updating {} from {} -> {}", key, entry != null ? entry.getValue() : "null",
                newEntry.getValue());

            // The cast is unchecked, so if one key is read with defaults of different types, the
            // ClassCastException appears at the caller.
            return (T) newEntry.getValue();
        } catch (Exception e) {
            logger.error("Exception while attempting to get value for {}", key);
            logger.debug("Exception details:", e);
            return defaultValue;
        }
    }
}
