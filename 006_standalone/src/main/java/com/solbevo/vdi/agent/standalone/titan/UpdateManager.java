/*
 * Carries out agent update requests from MQTT on a background worker thread. The worker downloads
 * the package into a folder under DOWNLOAD_DIR, hashing it as it goes, checks its size and
 * checksum, then runs the update script with a timeout. Each status change is logged and published
 * as a JSON event through the MQTT handler, and a timer task republishes the current status at a
 * fixed interval while the worker is alive. start, stop, startAgentUpdate, cancelAgentUpdate and
 * isRunning synchronize on the instance, and the worker shares updateId, status and cancelled with
 * them through volatile fields.
 */
package com.solbevo.vdi.agent.standalone.titan;

import com.solbevo.vdi.agent.common.message.titan.CancelAgentUpdateRequest;
import com.solbevo.vdi.agent.common.message.titan.StartAgentUpdateRequest;
import com.solbevo.vdi.agent.standalone.titan.mqtt.MqttHandler;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs one agent update at a time as the broker asks over MQTT: downloads the package, checks its
 * size and SHA-256 checksum, and hands it to the update script with the given options. Its state
 * is published as an event when it changes and again at every interval while it runs; a cancel
 * with the update's id stops it before the install.
 */
public class UpdateManager {
    private static Logger log = Logger.getLogger(UpdateManager.class);
    public static final String UPDATE_SCRIPT = "/usr/lib/solbevo/viewagent/bin/AgentUpdate.sh";
    public static final String DOWNLOAD_DIR = "/var/tmp/solbevo/agentupdate";
    /**
     * Thirty minutes, 1,800,000 ms, which still fits in the int passed to the script runner.
     */
    private static final long INSTALL_TIMEOUT_MS = 30 * 60 * 1000;

    /**
     * The stages of an update.
     */
    public enum Status {
        DOWNLOADING, VERIFYING, INSTALLING, DONE, FAILED, CANCELLED
    }

    private final MqttHandler mqttHandler;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Non-null while the periodic report is scheduled; start and stop use it to schedule once and
     * cancel once.
     */
    private TimerTask reportTask = null;
    /**
     * The current or last update thread. An update counts as running only while this thread is
     * alive, so a finished worker lets a new request start.
     */
    private Thread worker = null;
    private volatile String updateId = null;
    private volatile Status status = null;
    /**
     * Set by cancelAgentUpdate and read by the worker between steps and before each downloaded
     * chunk.
     */
    private volatile boolean cancelled = false;

    public UpdateManager(MqttHandler mqttHandler) {
        this.mqttHandler = mqttHandler;
    }

    public synchronized void start(Timer timer, int intervalSec) {
        if (reportTask != null) {
            // A second start is ignored, so the timer never holds two report tasks.
            return;
        }
        reportTask = new TimerTask() {
            @Override
            public void run() {
                // Between updates the task publishes nothing.
                if (isRunning()) {
                    publish(null);
                }
            }
        };
        // Example: intervalSec 30 first runs after 30,000 ms and then every 30,000 ms. An
        // intervalSec of 0 gives period 0, which Timer.schedule rejects with
        // IllegalArgumentException.
        timer.schedule(reportTask, intervalSec * 1000L, intervalSec * 1000L);
    }

    public synchronized void stop() {
        if (reportTask != null) {
            reportTask.cancel();
            reportTask = null;
        }
    }

    public synchronized boolean isRunning() {
        return worker != null && worker.isAlive();
    }

    public synchronized void startAgentUpdate(final StartAgentUpdateRequest request) {
        if (isRunning()) {
            // A request that arrives while another update runs is only logged; no status event is
            // published for it.
            log.warn("Agent update " + updateId + " is running, ignoring update " + request.updateId);
            return;
        }
        if (StringUtils.isEmpty(request.url) || StringUtils.isEmpty(request.packageFileName)) {
            log.error("Agent update " + request.updateId + " has no package");
            // The rejected request becomes the current update, so the FAILED event carries its id.
            updateId = request.updateId;
            setStatus(Status.FAILED, "No package given");
            return;
        }
        updateId = request.updateId;
        // Reset for each new update, so a cancel from an earlier update cannot stop this one.
        cancelled = false;
        worker = new Thread(() -> runUpdate(request), "AgentUpdate-" + request.updateId);
        // A daemon thread, so a running update does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void cancelAgentUpdate(CancelAgentUpdateRequest request) {
        if (!isRunning() || !StringUtils.equals(request.updateId, updateId)) {
            log.warn("No running agent update " + request.updateId + " to cancel");
            return;
        }
        // Once installing, the script is left to finish. runUpdate moves to INSTALLING under this
        // same lock after its last cancel check, so the check and the move cannot interleave with
        // a cancel.
        if (status == Status.INSTALLING) {
            log.warn("Agent update " + updateId + " is installing, it can no longer be cancelled");
            return;
        }
        cancelled = true;
        // The interrupt wakes blocking waits in the worker. The flag lets the worker report
        // CANCELLED even when the interrupt surfaces as a different exception.
        worker.interrupt();
    }

    private void runUpdate(StartAgentUpdateRequest request) {
        Path pkg = null;
        try {
            setStatus(Status.DOWNLOADING, null);
            // A null relative folder becomes empty, so the package then lands directly in
            // DOWNLOAD_DIR.
            Path dir = Paths.get(DOWNLOAD_DIR, StringUtils.defaultString(request.relativeFolderPath));
            Files.createDirectories(dir);
            // Only the last path element of the package name is kept. Example: a/b/pkg.bin is
            // saved as pkg.bin in dir.
            pkg = dir.resolve(new File(request.packageFileName).getName());
            String sha256 = download(request.url, pkg);
            // Catches a cancel that arrived after the last chunk was read, before verifying
            // starts.
            checkCancelled();

            setStatus(Status.VERIFYING, null);
            // Checked only when fileSize is given; a non-numeric value throws
            // NumberFormatException and fails the update.
            if (StringUtils.isNotEmpty(request.fileSize) && Files.size(pkg) != Long.parseLong(request.fileSize.trim())) {
                throw new IllegalStateException("Package size " + Files.size(pkg) + " is not " + request.fileSize);
            }
            if (StringUtils.isNotEmpty(request.checksum)
                    && !request.checksum.trim().toLowerCase(Locale.ROOT).equals(sha256)) {
                throw new IllegalStateException("Package checksum does not match");
            }
            // A cancel either wins before this block or is refused by cancelAgentUpdate's
            // INSTALLING check.
            synchronized (this) {
                checkCancelled();
                status = Status.INSTALLING;
            }
            // Sets the same status again so that it is logged and published; the locked block only
            // recorded it.
            setStatus(Status.INSTALLING, null);
            List<String> params = new ArrayList<String>();
            params.add(UPDATE_SCRIPT);
            params.add("-p");
            params.add(pkg.toString());
            // Example command: the script, then -p with the package path, then -o with the
            // options. -o is left out when the options are blank.
            if (StringUtils.isNotBlank(request.options)) {
                params.add("-o");
                params.add(request.options);
            }
            if (!LinuxUtilities.runScriptWithRC(params, "AgentUpdate", null, (int) INSTALL_TIMEOUT_MS)) {
                throw new IllegalStateException("Update script failed");
            }
            setStatus(Status.DONE, null);
        } catch (InterruptedException e) {
            // Thrown by checkCancelled, or by a blocking call interrupted through
            // cancelAgentUpdate.
            setStatus(Status.CANCELLED, null);
        } catch (Exception e) {
            // Any other exception after a cancel is still reported as CANCELLED, not FAILED.
            if (cancelled) {
                setStatus(Status.CANCELLED, null);
            } else {
                log.error("Agent update " + updateId + " failed: " + Utils.printExceptionStack(e));
                setStatus(Status.FAILED, e.getMessage());
            }
        } finally {
            // Every outcome but DONE deletes the partial or rejected package; a package whose
            // install succeeded stays on disk.
            if (pkg != null && status != Status.DONE) {
                pkg.toFile().delete();
            }
        }
    }

    private void checkCancelled() throws InterruptedException {
        // Checks the interrupt flag without clearing it.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("cancelled");
        }
    }

    /**
     * Saves the URL's content to the file and returns its SHA-256 digest in hex.
     */
    private String download(String url, Path target) throws Exception {
        // Each download builds its own client with a 30-second connect timeout that follows
        // redirects, except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Only status 200 is accepted; any other, including 206, fails the update.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Download answered " + response.statusCode());
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(target)) {
            // Reads in 64 KiB chunks; each chunk is hashed and written after a cancel check.
            byte[] buf = new byte[64 * 1024];
            int n;
            // With a non-empty buffer, read blocks until at least one byte is available and
            // returns -1 only at end of stream, so the loop ends at the end of the body.
            while ((n = in.read(buf)) > 0) {
                checkCancelled();
                digest.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        }
        // The 32-byte digest as 64 lower-case hex characters.
        return Hex.encodeHexString(digest.digest());
    }

    private void setStatus(Status newStatus, String message) {
        // Written without the lock; because the field is volatile, the report task and
        // cancelAgentUpdate see the new value.
        status = newStatus;
        log.info("Agent update " + updateId + ": " + newStatus + (message == null ? "" : ", " + message));
        publish(message);
    }

    private void publish(String message) {
        // Example event: TYPE AgentUpdateStatus, UPDATEID u1, STATUS DOWNLOADING, with MESSAGE
        // present only when one is given.
        ObjectNode node = mapper.createObjectNode();
        node.put("TYPE", "AgentUpdateStatus");
        node.put("UPDATEID", updateId);
        node.put("STATUS", String.valueOf(status));
        if (message != null) {
            node.put("MESSAGE", message);
        }
        try {
            // A publish failure is logged and swallowed, so reporting never breaks or ends an
            // update.
            mqttHandler.publishEvent(mapper.writeValueAsString(node));
        } catch (Exception e) {
            log.error("Failed to publish agent update status: " + e.getMessage());
        }
    }
}
