package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the agent's helper scripts and system tools: script launch with or without waiting, exit
 * code checks, the user id lookup, and the Linux key retention service through the keyctl tool.
 */
public class LinuxUtilities {
    private static Logger log = Logger.getLogger(LinuxUtilities.class);
    private static final String KEYCTL = "keyctl";
    private static final String USER_KEYRING = "@u";
    private static final long KEYCTL_TIMEOUT_MS = 10000;

    /**
     * Logs every line a child process writes, prefixed with an id, on its own daemon thread until
     * the stream ends or stop() is called.
     */
    public static class StreamLogger implements Runnable {
        private final String id;
        private final InputStream stream;
        private final List<String> lines = new ArrayList<String>();
        private Thread thread;
        private volatile boolean stopped = false;

        public StreamLogger(String id, InputStream stream) {
            this.id = id;
            this.stream = stream;
        }

        public synchronized void start() {
            if (thread != null) {
                return;
            }
            thread = new Thread(this, "StreamLogger-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Ends the reading: the stream is closed so a blocked read returns.
         */
        public synchronized void stop() {
            stopped = true;
            try {
                stream.close();
            } catch (IOException e) {
                log.debug("Failed to close stream of " + id + ": " + e.getMessage());
            }
        }

        /**
         * Waits up to timeoutMs for the stream to end, so the output read so far is complete.
         */
        public void join(long timeoutMs) throws InterruptedException {
            Thread t;
            synchronized (this) {
                t = thread;
            }
            if (t != null) {
                t.join(timeoutMs);
            }
        }

        public synchronized List<String> getLines() {
            return new ArrayList<String>(lines);
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while (!stopped && (line = reader.readLine()) != null) {
                    synchronized (this) {
                        lines.add(line);
                    }
                    log.info("[" + id + "] " + line);
                }
            } catch (IOException e) {
                if (!stopped) {
                    log.debug("Output of " + id + " ended: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Starts the script without waiting for it. True when it started.
     */
    public static boolean runScript(List<String> params, String id) throws IOException, InterruptedException {
        return runScript(params, id, false, 0);
    }

    /**
     * Starts the script with its output logged under id. Without wait this returns true once it
     * has started. With wait it returns true when the script ended within timeoutMs, whatever its
     * exit code; on timeout the script is killed and false is returned.
     */
    public static boolean runScript(List<String> params, String id, boolean wait, long timeoutMs)
            throws IOException, InterruptedException {
        Process process = startProcess(params, id);
        StreamLogger sl = new StreamLogger(id, process.getInputStream());
        sl.start();
        if (!wait) {
            return true;
        }
        if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            log.debug("Script " + id + " finished with exit code " + process.exitValue());
            return true;
        }
        log.error("Script " + id + " did not finish within " + timeoutMs + " ms, killing it");
        process.destroyForcibly();
        sl.stop();
        return false;
    }

    /**
     * Runs the script, writes each stdinParams entry as one line to its input, and waits up to
     * timeoutMs. True only for exit code 0; a timeout kills the script and gives false.
     */
    public static boolean runScriptWithRC(List<String> params, String id, List<String> stdinParams, int timeoutMs)
            throws IOException, InterruptedException {
        return runForOutput(params, id, stdinParams, timeoutMs) != null;
    }

    /**
     * The output lines of a command that exited with 0 within the timeout, else null.
     */
    private static List<String> runForOutput(List<String> params, String id, List<String> stdinParams, long timeoutMs)
            throws IOException, InterruptedException {
        return runForOutput(params, id, stdinParams, timeoutMs, "\n");
    }

    /**
     * As above, with each stdinParams entry followed by lineEnd instead of a newline.
     */
    private static List<String> runForOutput(List<String> params, String id, List<String> stdinParams, long timeoutMs,
            String lineEnd) throws IOException, InterruptedException {
        Process process = startProcess(params, id);
        StreamLogger sl = new StreamLogger(id, process.getInputStream());
        sl.start();
        try (OutputStream stdin = process.getOutputStream()) {
            if (stdinParams != null) {
                for (String line : stdinParams) {
                    stdin.write((line + lineEnd).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            log.error("Script " + id + " did not finish within " + timeoutMs + " ms, killing it");
            process.destroyForcibly();
            sl.stop();
            return null;
        }
        sl.join(1000);
        int rc = process.exitValue();
        if (rc != 0) {
            log.error("Script " + id + " failed with exit code " + rc);
            return null;
        }
        return sl.getLines();
    }

    private static Process startProcess(List<String> params, String id) throws IOException {
        if (params == null || params.isEmpty()) {
            throw new IllegalArgumentException("No command given for " + id);
        }
        log.debug("Run script " + id + ": " + params.get(0));
        ProcessBuilder pb = new ProcessBuilder(params);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /**
     * The numeric user id of a local account as text, or null when it cannot be found.
     */
    public static String GetUserUid(String userName) {
        try {
            List<String> out = runForOutput(Arrays.asList("id", "-u", "--", userName), "GetUserUid", null, 5000);
            if (out != null && !out.isEmpty()) {
                return out.get(0).trim();
            }
        } catch (Exception e) {
            log.error("Failed to get uid of user " + userName + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Makes the user keyring reachable from this process's session keyring, so keys added to it
     * can be found by the Blast processes of the same user.
     */
    public static boolean init_keyrings() {
        return keyctl(null, "link", USER_KEYRING, "@s") != null;
    }

    /**
     * Adds or updates a key of the given type in the user keyring; the data goes through stdin so
     * it never shows on a command line.
     */
    public static boolean add_key(String type, String description, String data) {
        return keyctl(Arrays.asList(data), "padd", type, description, USER_KEYRING) != null;
    }

    public static boolean keyctl_setperm(String type, String description, long mask) {
        String keyId = searchKey(type, description);
        return keyId != null && keyctl(null, "setperm", keyId, "0x" + Long.toHexString(mask)) != null;
    }

    public static boolean keyctl_revoke(String type, String description) {
        String keyId = searchKey(type, description);
        return keyId != null && keyctl(null, "revoke", keyId) != null;
    }

    private static String searchKey(String type, String description) {
        List<String> out = keyctl(null, "search", USER_KEYRING, type, description);
        return out == null || out.isEmpty() ? null : out.get(0).trim();
    }

    private static List<String> keyctl(List<String> stdin, String... args) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(KEYCTL);
        cmd.addAll(Arrays.asList(args));
        try {
            return runForOutput(cmd, "keyctl " + args[0], stdin, KEYCTL_TIMEOUT_MS, "");
        } catch (Exception e) {
            log.error("keyctl " + args[0] + " failed: " + e.getMessage());
            return null;
        }
    }
}
