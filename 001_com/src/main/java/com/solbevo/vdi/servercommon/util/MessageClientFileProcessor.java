package com.solbevo.vdi.servercommon.util;

import com.solbevo.vdi.ldapcontextpool.MessageClientLDAPAccess;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.swiftmq.MessageClientPrefix;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is a singleton class providing access to message client status
 * properties file. It introduces synchronization to fetch client properties from the file.
 *
 * Reader type provides the capability for tracking the property files using WatchService API.
 * When the file is modified, the class updates the current properties.
 *
 * Writer type run a fixed delay executor service to write property updates to disk. All concurrent updates from callers
 * is honored.
 */
public class MessageClientFileProcessor {
    public static final int MAX_RETRY_COUNT = 5;
    public static final int SLEEP_TIME_MS = 2000;
    private static final Logger log = Logger.getLogger(MessageClientFileProcessor.class);
    private static final String COMMENT = "Auto-generated file, do not edit.";
    private static final String MESSAGE_ROUTER_FOLDER = MessageClientLDAPAccess.getMessageRouterFolder();
    private static final String FILE_NAME = "message_client_status.properties";
    private static final Path PROP_FILE_PATH = Paths.get(MESSAGE_ROUTER_FOLDER, FILE_NAME);
    private static final int INITIAL_DELAY_SECONDS = 5;
    private static final int DELAY_SECONDS = 5;
    private static volatile MessageClientFileProcessor processor;
    private final InstanceType instanceType;
    private volatile Properties clientStatusProperties;
    private volatile boolean isDirty = false;
    private volatile boolean watch = true;

    /**
     * Private constructor for singleton
     * @param type of file processor
     */
    private MessageClientFileProcessor(InstanceType type) {
        this.log.debug("Initializing MessageClientFileProcessor, Instance type: {}", type.name());
        this.instanceType = type;
        this.clientStatusProperties = readPropertiesFile(new Properties());

        switch (type) {
            case READER:
                this.isDirty = true;
                Thread thread = new Thread("MessageClientFileProcessor-WatchService") {
                    public void run() {
                        try {
                            watchMessageRouterFolder();
                        } catch (Exception e) {
                            MessageClientFileProcessor.log.fatal("MessageClientFileProcessor-WatchService thread terminating: {}", e.getMessage());
                        }
                    }
                };
                thread.start();
                break;
            case WRITER:
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleWithFixedDelay(this::overwritePropertiesFile, INITIAL_DELAY_SECONDS, DELAY_SECONDS,
                        TimeUnit.SECONDS);
                break;
            default:
                break;
        }
    }

    /**
     * @param type of file processor
     * @return the instance of message client file processor
     */
    public static MessageClientFileProcessor getInstance(InstanceType type) {
        if (null == processor) {
            synchronized (MessageClientFileProcessor.class) {
                // double checking Singleton instance
                if (null == processor) {
                    processor = new MessageClientFileProcessor(type);
                }
            }
        }
        return processor;
    }

    /**
     * @param updatedProps the properties to be updated
     * @param deleteProps the properties to be deleted
     */
    public synchronized void writeProperties(Properties updatedProps, Set<String> deleteProps) {
        if (this.instanceType != InstanceType.WRITER) {
            throw new RuntimeException("Cannot write to a READER instance type file processor");
        }

        this.clientStatusProperties.putAll(updatedProps);

        if (null != deleteProps && !deleteProps.isEmpty()) {
            for (String deleteEntry : deleteProps) {
                Object prevVal = this.clientStatusProperties.remove(deleteEntry);
                if (null == prevVal) {
                    log.debug("Key \"{}\" to delete doesn't exist", deleteEntry);
                }
            }
        }

        this.isDirty = true;
    }

    /**
     * @param mcTracker the message client tracker to be updated
     */
    public synchronized void readAndUpdateTracker(MessageClientTrackerInterface mcTracker) {
        log.trace("File modified since last check: {}", this.isDirty);
        if (this.isDirty && mcTracker.updateTracker(this.clientStatusProperties)) {
            this.isDirty = false;
        }
    }

    /**
     * @param key to query the property name
     * @return whether the property name exists
     */
    public boolean propertyExists(String key) {
        return this.clientStatusProperties.containsKey(key);
    }

    /**
     * @return list of the keys where mark for delete is set
     */
    public synchronized Set<String> getMarkDeleteKeys() {
        Set<String> markDeleteKey = new HashSet<>();
        for (Object key : this.clientStatusProperties.keySet()) {
            String strKey = String.valueOf(key);
            if (strKey.startsWith(MessageClientPrefix.MARKDELETE.name())) {
                markDeleteKey.add(strKey);
            }
        }
        return markDeleteKey;
    }

    /**
     * Update properties after the WatchService trigger
     */
    private synchronized void updateProperties() {
        Properties currentProperties = readPropertiesFile(null);
        if (null != currentProperties) {
            this.clientStatusProperties = currentProperties;
            this.isDirty = true;
        }
    }

    /**
     * Reads properties file and returns default value if fails (race, lock timeout etc)
     * @param defaultValue in case of an error
     * @return read properties from file or default value if error
     */
    synchronized private Properties readPropertiesFile(Properties defaultValue) {
        Properties prop = new Properties();
        int retryCount = 0;
        FileLock lock = null;

        try (FileChannel channel = FileChannel.open(PROP_FILE_PATH, StandardOpenOption.READ)) {
            while (true) {
                try {
                    lock = channel.lock(0, Long.MAX_VALUE, true);
                    break;
                } catch (Exception e) {
                    if (++retryCount >= MAX_RETRY_COUNT) {
                        log.error("Error fetching lock, exception: {}", e.getMessage());
                        return defaultValue;
                    }
                    try {
                        Thread.sleep(SLEEP_TIME_MS);
                    } catch (InterruptedException e1) {
                        //retry
                    }
                }
            }
            log.trace("Fetching client status from: {}", PROP_FILE_PATH);
            try(InputStream inputStream = Channels.newInputStream(channel)) {
                prop.load(inputStream);
            }
        } catch (Exception e) {
            log.debug("Error fetching client status from: {}", PROP_FILE_PATH, e);
            return defaultValue;
        }

        return prop;
    }

    /**
     * Write to the file if dirty
     */
    synchronized private void overwritePropertiesFile() {
        if (!this.isDirty) {
            return;
        }

        log.debug("Updating Message Client properties file");
        try (FileChannel channel = FileChannel.open(PROP_FILE_PATH, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
             FileLock lock = channel.lock();) {
            channel.truncate(0);
            try (OutputStream outputStream = Channels.newOutputStream(channel)) {
                this.clientStatusProperties.store(outputStream, COMMENT);
            }
            this.isDirty = false;
        } catch (Exception e) {
            log.debug("Error updating client status", e);
        }
    }

    /**
     * Watch service to detect the file system changes
     * @throws Exception if it fails to create the watch service
     */
    private void watchMessageRouterFolder() throws Exception {
        int retryCount = 0;
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // Register the folder with the watch service
            Path path = Paths.get(MESSAGE_ROUTER_FOLDER);

            // Poll until the watch service is stopped
            while (this.watch) {
                try {
                    path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
                    log.trace("Watch Service started on directory: {}", MESSAGE_ROUTER_FOLDER);
                    while (this.watch) {
                        WatchKey key = watchService.poll(DELAY_SECONDS, TimeUnit.SECONDS);

                        if (key != null) {
                            // Retrieve the events and process them
                            for (WatchEvent<?> event : key.pollEvents()) {
                                if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                                    // The filename is the context of the event
                                    @SuppressWarnings("unchecked")
                                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                                    Path file = ev.context();
                                    // Check if the modified file is the one we're interested in
                                    if (file.equals(PROP_FILE_PATH.getFileName())) {
                                        log.trace("message_client_status.properties file updated");
                                        // Update the properties in memory
                                        updateProperties();
                                    }
                                }
                            }
                            // Reset the key to receive further events
                            key.reset();
                        }
                    }
                } catch (Exception e) {
                    if (++retryCount >= MAX_RETRY_COUNT) {
                        log.error("Exception watching Message Router Folder: {}", e.getMessage());
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Exception creating watch service: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Stop the file watch service
     */
    synchronized public void stopWatchService() {
        this.watch = false;
    }

    /**
     * Type of instances. Either run as a reader or run as a writer.
     */
    public enum InstanceType {
        READER, WRITER
    }
}
