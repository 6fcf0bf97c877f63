/*
 * Collects a diagnostic bundle and uploads it to blob storage through one process-wide instance.
 * collectDct() claims the IN_PROGRESS status, runs the collection script in a fresh /tmp/agentdct
 * folder and zips the result, then starts an asynchronous upload of the zip. The upload callbacks
 * set DONE or FAILED and delete the folder, so getStatus() shows the outcome only after the upload
 * completes.
 */
package com.solbevo.vdi.agent.standalone.titan;

import com.azure.storage.blob.BlobAsyncClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.solbevo.vdi.agent.standalone.utility.LinuxUtilities;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class DctHandler {
    private static Logger log = Logger.getLogger(DctHandler.class);
    private static DctHandler mInstance = null;
    private AtomicReference<DctHandler.Status> mStatus;
    private static final String DCT_FOLDER = "/tmp/agentdct";
    private static final String SCRIPT_DCT_COLLECT = "/usr/lib/solbevo/viewagent/bin/dct-debug.sh";

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized DctHandler getInstance() {
        if (mInstance == null) {
            mInstance = new DctHandler();
        }
        return mInstance;
    }

    private DctHandler() {
        this.mStatus = new AtomicReference<>(Status.INIT);
    }

    public Status getStatus() {
        return this.mStatus.get();
    }

    public boolean collectDct(String urlToken) {
        if (StringUtils.isEmpty(urlToken)) {
            log.error("Empty urlToken is specified");
            return false;
        }

        // getAndSet claims the run atomically: a caller that finds INIT, FAILED or DONE proceeds,
        // so a finished or failed collection can be rerun while a running one cannot.
        if (this.mStatus.getAndSet(Status.IN_PROGRESS) == Status.IN_PROGRESS) {
            log.warn("DCT collection is already running");
            return false;
        }

        this.mStatus.set(Status.IN_PROGRESS);
        if (!this.createDct()) {
            log.error("Failed to create dctlog file");
            this.mStatus.set(Status.FAILED);
            return false;
        }

        if (!this.uploadDct(urlToken)) {
            log.error("Failed to upload dctlog file");
            this.mStatus.set(Status.FAILED);
            return false;
        }

        // True means the upload was started, not finished; the status stays IN_PROGRESS until a
        // callback fires.
        return true;
    }

    private boolean createDct() {
        File dctDir = new File("/tmp/agentdct");

        try {
            // Removing the old folder first keeps leftover files from a previous run out of the
            // new zip.
            Utils.deleteDirectory(dctDir);
            boolean result = dctDir.mkdir();
            log.trace("mkdir result is {}", new Object[]{result});
            // The zip step runs only if the script succeeds, and takes every file the script wrote
            // into the folder.
            String command = "cd /tmp/agentdct && " + "/usr/lib/solbevo/viewagent/bin/dct-debug.sh" + " && zip agentdct.zip *; cd -";
            List<String> params = new ArrayList<>();
            params.add("sh");
            params.add("-c");
            params.add(command);
            int waitSeconds = 60;
            // Waits up to 60 seconds (60000 ms); a false result is treated as a failed collection.
            if (!LinuxUtilities.runScript(params, "Create dctlog file", true, (long) waitSeconds * 1000L)) {
                log.error("Create dctlog file timeout");
                return false;
            }
        } catch (Exception e) {
            log.error("createDct exception: " + e.getMessage());
            return false;
        }

        if (!Utils.isFileExist("/tmp/agentdct/agentdct.zip")) {
            log.error("Failed to find dctlog file");
            return false;
        } else {
            log.info("Dctlog file is generated");
            return true;
        }
    }

    private boolean uploadDct(String urlToken) {
        log.info("Begin to upload dctlog file");

        try {
            // The urlToken is used as the whole blob endpoint URL.
            BlobAsyncClient client = (new BlobClientBuilder()).endpoint(urlToken).buildAsyncClient();
            // Passing true overwrites an existing blob; nothing is sent until subscribe(), which
            // starts the upload without blocking this call.
            client.uploadFromFile("/tmp/agentdct/agentdct.zip", true).doOnSuccess((success) -> {
                this.onSuccess();
            }).doOnError((throwable) -> {
                this.onError(throwable.getMessage());
            }).subscribe();
            return true;
        } catch (Exception e) {
            Utils.deleteDirectory(new File("/tmp/agentdct"));
            log.error("uploadDct exception: " + e.getMessage());
            return false;
        }
    }

    private void onSuccess() {
        // compareAndSet only moves IN_PROGRESS to DONE, leaving any other status unchanged.
        this.mStatus.compareAndSet(Status.IN_PROGRESS, Status.DONE);
        Utils.deleteDirectory(new File("/tmp/agentdct"));
        log.info("Succeed to upload dctlog file");
    }

    private void onError(String message) {
        this.mStatus.compareAndSet(Status.IN_PROGRESS, Status.FAILED);
        Utils.deleteDirectory(new File("/tmp/agentdct"));
        log.error("Failed to upload dctlog file due to " + message);
    }

    public enum Status {
        INIT,
        IN_PROGRESS,
        FAILED,
        DONE;

    }
}
