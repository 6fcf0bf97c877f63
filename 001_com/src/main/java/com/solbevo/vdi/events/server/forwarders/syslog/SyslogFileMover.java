/*
 * Runs one background thread that, after each pause, moves the day-stamped files written by
 * SyslogFileLogger to the share path read from SyslogConfiguration. It skips today's file, which
 * is still being appended to. The synchronized runTask and stopTask guard the single executor
 * field.
 */
package com.solbevo.vdi.events.server.forwarders.syslog;

import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.logger.Logger;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Moves finished event files (those of earlier days) from the local event folder to the file
 * share of {@link SyslogConfiguration}, every {@value #PERIOD_MINUTES} minutes. Without a share
 * the files stay where they are.
 */
public class SyslogFileMover {

    private static final Logger log = Logger.getLogger(SyslogFileMover.class);

    static final long PERIOD_MINUTES = 15;

    private static final SyslogFileMover INSTANCE = new SyslogFileMover();

    private ScheduledExecutorService executor;

    private SyslogFileMover() {
    }

    public static SyslogFileMover getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the periodic move, once.
     *
     * @return true if it runs
     */
    public synchronized boolean runTask() {
        // A second call while running starts no second schedule.
        if (executor != null) {
            return true;
        }
        try {
            executor = Executors.newSingleThreadScheduledExecutor(ThreadUtils.namedThreadFactory("SyslogFileMover"));
            // With a fixed delay the next run starts fifteen minutes after the previous one ends,
            // so runs never overlap; the first comes fifteen minutes after start.
            executor.scheduleWithFixedDelay(this::moveFiles, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
            return true;
        } catch (RuntimeException e) {
            log.error("Cannot start the event file mover: " + e.getMessage());
            executor = null;
            return false;
        }
    }

    public synchronized void stopTask() {
        if (executor != null) {
            // shutdownNow interrupts a move in progress; files not yet moved stay for a later run.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * @return how many files were moved
     */
    int moveFiles() {
        String share = SyslogConfiguration.getInstance().getRemoteDirPath();
        File[] files = SyslogFileLogger.getDirectory().listFiles();
        // The share is read on every run, so a changed setting applies from the next run;
        // listFiles gives null when the folder is missing or unreadable.
        if (share == null || share.isEmpty() || files == null) {
            return 0;
        }
        // Built by the logger's own fileFor, so the name always matches the file still being
        // written, e.g. events-<day>.log for today.
        String current = SyslogFileLogger.fileFor(new Date()).getName();
        int moved = 0;
        for (File file : files) {
            String name = file.getName();
            if (!name.startsWith(SyslogFileLogger.FILE_PREFIX) || !name.endsWith(SyslogFileLogger.FILE_SUFFIX)
                    || name.equals(current)) {
                continue;
            }
            try {
                // REPLACE_EXISTING overwrites a same-named file on the share; a failed move leaves
                // the file in place for the next run.
                Files.move(file.toPath(), new File(share, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                moved++;
            } catch (IOException e) {
                log.warn("Cannot move event file " + name + " to " + share + ": " + e.getMessage());
            }
        }
        return moved;
    }
}
