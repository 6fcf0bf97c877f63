/*
 * Watches a single file by registering its parent directory with a WatchService and filtering
 * events by file name, then calls a handler on each create or modify. start registers the
 * directory and launches a daemon thread that executes run. stop closes the service, which makes
 * the blocked take in run throw and ends the thread.
 */
package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches one file and runs a handler each time the file is created or changed, on a daemon
 * thread of its own. The file's directory must exist.
 */
public class FileMonitor implements Runnable {
    private static Logger log = Logger.getLogger(FileMonitor.class);

    private Path file;
    private Runnable handler;
    private WatchService watchService;
    private Thread thread;

    /**
     * Starts watching. With runAtStart the handler also runs once at once when the file exists
     * already. A directory that cannot be watched is logged and nothing is watched.
     */
    public synchronized void start(Path file, Runnable handler, boolean runAtStart) {
        this.file = file;
        this.handler = handler;
        // A WatchService watches directories, not files, hence the parent. A missing directory
        // makes register throw, and start gives up.
        Path dir = file.toAbsolutePath().getParent();
        try {
            watchService = FileSystems.getDefault().newWatchService();
            dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            log.error("Failed to monitor " + file + ": " + e.getMessage());
            // Closes the service that was just created, so a failed start leaves no open watcher.
            stop();
            return;
        }
        thread = new Thread(this, "FileMonitor-" + file.getFileName());
        thread.setDaemon(true);
        thread.start();
        // This runs on the caller's thread while the monitor thread is already waiting, so the
        // handler can overlap with a run triggered by an event.
        if (runAtStart && file.toFile().exists()) {
            handler.run();
        }
    }

    public synchronized void stop() {
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                log.debug("Failed to close file monitor of " + file + ": " + e.getMessage());
            }
            watchService = null;
        }
    }

    @Override
    public void run() {
        WatchService ws;
        synchronized (this) {
            ws = watchService;
        }
        if (ws == null) {
            return;
        }
        try {
            while (true) {
                // Blocks until the directory has events. A closed service throws
                // ClosedWatchServiceException, which ends the loop.
                WatchKey key = ws.take();
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    Object context = event.context();
                    // Event contexts are paths relative to the directory, so only the file name is
                    // compared, and events for other files are ignored.
                    if (context instanceof Path && file.getFileName().equals(context)) {
                        changed = true;
                    }
                }
                // Without a reset the key is not queued again, and no further events arrive.
                key.reset();
                // Several events in one key, e.g. a create followed by modifies, lead to a single
                // handler call.
                if (changed) {
                    log.debug("File " + file + " changed");
                    try {
                        handler.run();
                    } catch (RuntimeException e) {
                        log.error("File monitor handler failed: " + Utils.printExceptionStack(e));
                    }
                }
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            log.debug("File monitor of " + file + " stopped");
        }
    }
}
