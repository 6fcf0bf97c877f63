/*
 * Runs log collector tasks on background threads. validateAndExecuteTask checks the owner and
 * readiness of a task. A REQUEST is registered in running and started as collect on a shared
 * cached pool; any other action is queued as finishAbortOrPurge. collect runs writeBundle on its
 * own single-thread executor under a timeout and turns the outcome into a task state. record then
 * stores that state and registers the participant again, as BUSY or AVAILABLE depending on whether
 * running is empty.
 */
package com.solbevo.vdi.logcollector.core.task;

import com.solbevo.vdi.front.DctArchives;
import com.solbevo.vdi.logcollector.LogCollectorEntity;
import com.solbevo.vdi.logcollector.LogCollectorTrackerHelper;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskAction;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogCollectorTaskStateEnum;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogComponentType;
import com.solbevo.vdi.logcollector.constants.LogCollectorEnums.LogParticipantState;
import com.solbevo.vdi.logcollector.exception.LogCollectorException;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Carries out the log collector tasks this server owns. A collection zips this server's log files
 * (with crash dumps when the task's filter asks for them) into the archive folder the "dct" file
 * service hands out (DctArchives), as objectId.zip, within the collection timeout. An abort stops
 * a running collection; a purge or reset deletes the bundle. Each ends by writing the task's new
 * state to AD LDS. The log folder is the "vdi.log.dir" system property, else the VDM_LOG_DIR
 * environment variable, else "logs".
 */
public final class LogCollectorTaskManager {

    private static final Logger logger = Logger.getLogger(LogCollectorTaskManager.class);

    private static final LogCollectorTaskManager INSTANCE = new LogCollectorTaskManager();

    /**
     * Stored as the task's relative bundle path once a collection completes; object id "t1" gives
     * "/dct/t1", with no ".zip" suffix.
     */
    private static final String BUNDLE_PATH_PREFIX = "/dct/";

    /**
     * Collections in progress, keyed by task object id. putIfAbsent keeps at most one per id. An
     * entry leaves in collect's finally block or in finishAbortOrPurge. Whether the map is empty
     * decides the participant state.
     */
    private final Map<String, Future<?>> running = new ConcurrentHashMap<>();

    /**
     * Created lazily and only read or replaced under this instance's monitor, since both accessors
     * are synchronized.
     */
    private ExecutorService executor;

    private LogCollectorTaskManager() {
    }

    public static LogCollectorTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new pool is made if none exists or the old one was shut down, so work submitted after
     * shutdownExecutorService still runs. Daemon threads do not keep the JVM alive.
     */
    private synchronized ExecutorService executor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LogCollectorTask");
                t.setDaemon(true);
                return t;
            });
        }
        return executor;
    }

    /**
     * shutdownNow interrupts running collections. Clearing running makes the next registration
     * report AVAILABLE.
     */
    public synchronized void shutdownExecutorService() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        running.clear();
    }

    /**
     * Registers this server as a participant again: it collects its own logs always, and agent
     * logs unless remote collection is disabled on it; it is busy while a task of it runs. After
     * a task deletion the participants whose tasks are gone are made available again.
     */
    public void executeParticipantsValidatorTask(boolean taskDeleted) {
        // Runs asynchronously; a runtime failure is only logged and never reaches the caller.
        executor().submit(() -> {
            try {
                validateParticipants(taskDeleted);
            } catch (RuntimeException e) {
                logger.error("Failed to validate log collector participants: {}", e.getMessage());
            }
        });
    }

    void validateParticipants(boolean taskDeleted) {
        LogCollectorConfigAttributes config = LogCollectorConfigAttributes.getInstance();
        List<String> types = new ArrayList<>();
        types.add(LogComponentType.CS.name());
        if (!config.isDisableRemoteDCT()) {
            types.add(LogComponentType.AGENT.name());
        }
        // The state is read from running at the moment of the call: one registered collection
        // gives BUSY, none gives AVAILABLE.
        LogParticipantState state = running.isEmpty() ? LogParticipantState.AVAILABLE : LogParticipantState.BUSY;
        LogCollectorTrackerHelper.getInstance().registerParticipant(config.getNETBIOSName(), types, state);
        logger.debug("Log collector participant {} registered as {} for {} (task deleted: {})",
                config.getNETBIOSName(), state, types, taskDeleted);
    }

    /**
     * Starts the task when this server owns it and it waits to be carried out; an abort stops a
     * running collection at once.
     */
    public void validateAndExecuteTask(LogCollectorEntity task) {
        String me = LogCollectorConfigAttributes.getInstance().getNETBIOSName();
        // The owner comparison ignores case, and a task with a null owner is skipped.
        if (task.getTaskOwner() == null || !me.equalsIgnoreCase(task.getTaskOwner())) {
            logger.debug("Task {} is owned by {}, not by {}", task.getObjectId(), task.getTaskOwner(), me);
            return;
        }
        // A reset task passes this check even when it is not ready to run.
        if (!task.isReadyToRun() && !task.isResetTask()) {
            logger.debug("Task {} is not ready to run: {}", task.getObjectId(), task);
            return;
        }
        if (task.getTaskAction() == LogCollectorTaskAction.REQUEST) {
            // Wrapping the collection in a FutureTask makes the same object both the entry in
            // running and the thing executed. That lets finishAbortOrPurge cancel(true) it, which
            // interrupts the thread running collect.
            FutureTask<Void> collection = new FutureTask<Void>(() -> collect(task), null);
            // The task is registered before it executes, so a duplicate REQUEST for the same id
            // returns here. The participant also shows BUSY from this point on.
            if (running.putIfAbsent(task.getObjectId(), collection) != null) {
                logger.debug("Task {} is already running", task.getObjectId());
                return;
            }
            executor().execute(collection);
        } else {
            // ABORT and every other non-REQUEST action, such as purge or reset, go through
            // finishAbortOrPurge.
            executor().submit(() -> finishAbortOrPurge(task));
        }
    }

    /**
     * Collects and records the outcome; the task's state in AD LDS says how it ended.
     */
    void collect(LogCollectorEntity task) {
        LogCollectorTrackerHelper tracker = LogCollectorTrackerHelper.getInstance();
        LogCollectorConfigAttributes config = LogCollectorConfigAttributes.getInstance();
        task.setStartTimeInMillis(System.currentTimeMillis());
        tracker.updateTrackerFromADLDSObj(task, true);
        // A task whose filter enables dumps gets the longer configured timeout.
        int minutes = task.hasDumpsEnabledFilter() ? config.getLogCollectorTimeOutWithDumpsInMins()
                : config.getLogCollectorTimeOutDefaultInMins();
        Future<File> bundle = null;
        // Each collection gets its own writer thread so the timed get below can stop waiting for
        // it. Interrupting this thread, by abort or shutdown, shows up as an InterruptedException
        // from get.
        ExecutorService writer = Executors.newSingleThreadExecutor();
        try {
            // A non-CS task throws here before anything is submitted, so bundle stays null. The
            // generic catch records ERROR.
            if (!task.isCS()) {
                throw new LogCollectorException("Only connection server logs can be collected here, not "
                        + task.getComponentType());
            }
            bundle = writer.submit(() -> writeBundle(task));
            bundle.get(minutes, TimeUnit.MINUTES);
            task.setRelativeBundlePath(BUNDLE_PATH_PREFIX + task.getObjectId());
            task.setTaskState(LogCollectorTaskStateEnum.COLLECT_COMPLETE);
        } catch (TimeoutException e) {
            bundle.cancel(true);
            DctArchives.cleanUp(task.getObjectId());
            logger.error("Log collection {} timed out after {} minutes", task.getObjectId(), minutes);
            task.setTaskState(LogCollectorTaskStateEnum.COLLECT_TIMED_OUT);
        } catch (InterruptedException e) {
            if (bundle != null) {
                bundle.cancel(true);
            }
            DctArchives.cleanUp(task.getObjectId());
            logger.info("Log collection {} stopped", task.getObjectId());
            task.setTaskState(LogCollectorTaskStateEnum.ABORT_COMPLETE);
        } catch (Exception e) {
            DctArchives.cleanUp(task.getObjectId());
            logger.error("Log collection {} failed: {}", task.getObjectId(), e.getMessage());
            task.setTaskState(LogCollectorTaskStateEnum.ERROR);
        } finally {
            writer.shutdownNow();
            running.remove(task.getObjectId());
        }
        task.setEndTimeInMillis(System.currentTimeMillis());
        record(task);
    }

    private void finishAbortOrPurge(LogCollectorEntity task) {
        // The entry is removed first, so the later removal in collect's finally block finds
        // nothing. Once interrupted, collect takes its InterruptedException branch and records
        // ABORT_COMPLETE.
        Future<?> collection = running.remove(task.getObjectId());
        if (collection != null) {
            collection.cancel(true);
        }
        DctArchives.cleanUp(task.getObjectId());
        // An abort keeps the bundle path; every other action clears it and records PURGE_COMPLETE.
        if (task.getTaskAction() == LogCollectorTaskAction.ABORT) {
            task.setTaskState(LogCollectorTaskStateEnum.ABORT_COMPLETE);
        } else {
            task.setRelativeBundlePath(null);
            task.setTaskState(LogCollectorTaskStateEnum.PURGE_COMPLETE);
        }
        task.setEndTimeInMillis(System.currentTimeMillis());
        record(task);
    }

    /**
     * A failed write is only logged, so the tracker update and the participant registration still
     * happen.
     */
    private void record(LogCollectorEntity task) {
        try {
            task.write();
        } catch (RuntimeException e) {
            logger.error("Failed to store the state of log collector task {}: {}", task.getObjectId(), e.getMessage());
        }
        LogCollectorTrackerHelper.getInstance().updateTrackerFromADLDSObj(task, false);
        validateParticipants(false);
    }

    /**
     * Writes objectId.zip into the archive folder, through a temporary file so a half-written
     * bundle is never served.
     */
    File writeBundle(LogCollectorEntity task) throws IOException {
        File folder = DctArchives.getFolder();
        Files.createDirectories(folder.toPath());
        Path logDir = getLogDirectory().toPath();
        // The bundle is written to "id.zip.part" and then moved to "id.zip"; for "t1" that is
        // t1.zip.part, then t1.zip.
        File tmp = new File(folder, task.getObjectId() + ".zip.part");
        File bundle = new File(folder, task.getObjectId() + ".zip");
        boolean dumps = task.hasDumpsEnabledFilter();
        // Closing the zip writes its central directory before the move, so the moved file is
        // complete.
        try (OutputStream out = new FileOutputStream(tmp); ZipOutputStream zip = new ZipOutputStream(out)) {
            // A missing log folder still yields a valid but empty zip.
            if (Files.isDirectory(logDir)) {
                List<Path> files = new ArrayList<>();
                try (Stream<Path> walk = Files.walk(logDir)) {
                    // The paths are gathered and sorted first, so entry order follows path order.
                    // The walk stream is closed by its own try block.
                    walk.filter(Files::isRegularFile).filter(p -> isCollected(p, dumps)).sorted().forEach(files::add);
                }
                for (Path p : files) {
                    // This check is how cancel(true) stops the writer between files. It throws
                    // IOException so the temporary file gets deleted.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Collection interrupted");
                    }
                    // Entry names are relative to the log folder and use '/'; on Windows
                    // "sub\a.log" becomes "sub/a.log".
                    zip.putNextEntry(new ZipEntry(logDir.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, zip);
                    zip.closeEntry();
                }
            } else {
                logger.warn("Log folder {} not found; the bundle is empty", logDir);
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        // REPLACE_EXISTING overwrites an earlier bundle with the same id.
        Files.move(tmp.toPath(), bundle.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        logger.info("Log bundle {} written", bundle);
        return bundle;
    }

    private static boolean isCollected(Path p, boolean dumps) {
        // Names are lowercased first, so "debug.LOG.12" matches the rotated-log pattern. ".dmp"
        // and ".hprof" files are taken only when dumps is true.
        String name = p.getFileName().toString().toLowerCase();
        if (name.endsWith(".log") || name.endsWith(".txt") || name.matches(".*\\.log\\.\\d+")) {
            return true;
        }
        return dumps && (name.endsWith(".dmp") || name.endsWith(".hprof"));
    }

    static File getLogDirectory() {
        String dir = System.getProperty("vdi.log.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("VDM_LOG_DIR");
        }
        // An empty property or variable counts as unset. "logs" is resolved against the working
        // directory.
        return new File(dir == null || dir.isEmpty() ? "logs" : dir);
    }
}
