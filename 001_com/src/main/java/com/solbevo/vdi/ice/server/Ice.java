/*
 * Starts, reports on and stops one tunnel server per instance, with engine as the running flag: it
 * is non-null only between a successful startServer and stopServer. startServer reads the
 * properties file, loads each listed service in order into a fresh LoaderEngine with shared
 * settings added, links its paths, then binds. Any failure closes that loader and shuts down the
 * queues made so far. The queues list and forwarderMonitor are shared by start, statistics,
 * session listing and stop.
 */
package com.solbevo.vdi.ice.server;

import com.solbevo.vdi.front.ConnectionPool;
import com.solbevo.vdi.front.ForwarderMonitor;
import com.solbevo.vdi.front.RequestQueue;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import simple.http.load.LoaderEngine;
import simple.http.load.Service;
import simple.http.serve.Context;

/**
 * The tunnel server MBean: loads the front services the local configuration lists (see
 * ServerConfig) into a simple.http LoaderEngine and serves them on the configured address.
 * Settings that name objects are turned into them: "nh" names a service loaded before (a
 * HandlerConfig), "queue" gives the worker threads of a RequestQueue, "pool" the connect timeout
 * (ms) of a ConnectionPool.
 */
public class Ice implements IceMBean {

    private static final Logger log = Logger.getLogger(Ice.class);

    /**
     * System property naming the configuration file; "ice.properties" in the working folder when
     * unset.
     */
    public static final String CONFIG_PROPERTY = "ice.config";

    private static final String DEFAULT_CONFIG = "ice.properties";

    /**
     * Null while stopped; it also blocks a second start.
     */
    private LoaderEngine engine;
    private InetSocketAddress boundAddress;
    private Shutdown shutdownHook;
    /**
     * Every RequestQueue made by toObjects for the current start, so stopServer or a failed start
     * can shut them down.
     */
    private final List<RequestQueue> queues = new ArrayList<>();
    /**
     * One instance is handed to every service as "forwarderMonitor" and read by getStats; being
     * final, it is kept across restarts.
     */
    private final ForwarderMonitor forwarderMonitor = new ForwarderMonitor();
    /**
     * Volatile because its getter and setter are not synchronized.
     */
    private volatile boolean trackResources;
    private long startTime;
    private String logDirectory;

    public Ice() {
    }

    /**
     * @throws IOException when the configuration file cannot be read
     */
    public static ServerConfig loadLocalConfig() throws IOException {
        // A relative name resolves against the working folder; a missing file surfaces as an
        // IOException from the stream.
        File file = new File(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG));
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        log.debug("Loaded configuration from {}", file.getPath());
        return new ServerConfig(props);
    }

    @Override
    public synchronized void startServer(String logDirectory) {
        // A second start while running only warns; the configuration is not read again.
        if (engine != null) {
            log.warn("Ice server already started");
            return;
        }
        this.logDirectory = logDirectory;
        try {
            ServerConfig config = loadLocalConfig();
            // An absent or blank server.id clears any earlier id, so ServerInfo falls back to the
            // host name.
            ServerInfo.setServerId(config.getProperty("server.id"));
            LoaderEngine loader = new LoaderEngine(new Context(new File(config.getProperty("server.root", "."))));
            String address = config.getProperty("server.address");
            // A missing or empty server.port gives 0, and every service is told "0" as its
            // listenPort.
            int port = config.getIntProperty("server.port", 0);
            try {
                // Order matters: toObjects resolves "nh" with lookup, so a service can only name
                // one loaded earlier in the list.
                for (String name : config.getServiceNames()) {
                    Map<String, Object> settings = config.getServiceSettings(name);
                    // Removing class and path leaves only the service's own settings plus the
                    // shared ones added below.
                    String className = (String) settings.remove("class");
                    String path = (String) settings.remove("path");
                    if (className == null) {
                        throw new IllegalArgumentException("No class for service " + name);
                    }
                    // These four entries overwrite any same-named service setting; externalUrl
                    // alone keeps a value the service set itself.
                    settings.put("serviceName", name);
                    settings.put("listenAddress", address);
                    settings.put("listenPort", String.valueOf(port));
                    settings.put("sslEnabled", "false");
                    settings.put("forwarderMonitor", forwarderMonitor);
                    String externalUrl = config.getProperty("server.externalUrl");
                    if (externalUrl != null && !settings.containsKey("externalUrl")) {
                        settings.put("externalUrl", externalUrl);
                    }
                    // Runs before load so the service receives objects, not text, for nh, queue
                    // and pool.
                    toObjects(loader, settings);
                    loader.load(name, className, new Object[] {settings});
                    if (path != null) {
                        for (String p : path.split(",")) {
                            loader.link(p.trim(), name);
                        }
                    }
                    log.debug("Loaded service {} ({}) at {}", name, className, path);
                }
                // A null or empty address listens on all addresses.
                InetSocketAddress listen = address == null || address.isEmpty()
                        ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
                boundAddress = loader.connect(listen, null);
            } catch (IOException | RuntimeException e) {
                loader.close();
                stopQueues();
                throw e;
            }
            // Set only after binding succeeds, so a failed start leaves the server stopped and
            // startable again.
            engine = loader;
            startTime = System.currentTimeMillis();
            shutdownHook = new Shutdown(this);
            log.info("Ice server listening on {}", boundAddress);
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the Ice server: " + e.getMessage(), e);
        }
    }

    /**
     * Only String values are converted, so an object already in place is left alone; for example
     * queue=4 gives a RequestQueue with 4 worker threads and pool=5000 a ConnectionPool with a
     * 5000 ms timeout, and a non-number aborts the start with NumberFormatException.
     */
    private void toObjects(LoaderEngine loader, Map<String, Object> settings) {
        Object nh = settings.get("nh");
        if (nh instanceof String name) {
            Service next = loader.lookup(name);
            if (next == null) {
                throw new IllegalArgumentException("Service " + name + " must be listed before its user");
            }
            settings.put("nh", new HandlerConfig(name, next));
        }
        Object queue = settings.get("queue");
        if (queue instanceof String threads) {
            RequestQueue q = new RequestQueue(Integer.parseInt(threads));
            // Recorded before the service loads, so a later failure still shuts it down.
            queues.add(q);
            settings.put("queue", q);
        }
        Object pool = settings.get("pool");
        if (pool instanceof String timeout) {
            settings.put("pool", new ConnectionPool(Integer.parseInt(timeout)));
        }
    }

    private void stopQueues() {
        for (RequestQueue q : queues) {
            q.shutdown();
        }
        // Cleared so the next start, querySessions and displayAllocatedResources see no queues of
        // an earlier run.
        queues.clear();
    }

    /**
     * @return the address the server listens on, or null when it is not running
     */
    public synchronized InetSocketAddress getBoundAddress() {
        // boundAddress is not cleared on stop; the engine check hides the old value.
        return engine == null ? null : boundAddress;
    }

    @Override
    public synchronized String statusServer() {
        return engine == null ? "STOPPED" : "RUNNING on " + boundAddress;
    }

    /**
     * Stops serving. Called from the shutdown hook as well; there the hook stays registered.
     */
    @Override
    public synchronized void stopServer() {
        if (engine == null) {
            return;
        }
        engine.close();
        // Cleared at once so a repeated call returns early.
        engine = null;
        stopQueues();
        // The hook runs stopServer on its own thread, which is why the current thread is compared
        // with it.
        if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
            try {
                shutdownHook.deregisterHook();
            } catch (IllegalStateException e) {
                // the JVM is already shutting down
            }
        }
        shutdownHook = null;
        log.info("Ice server stopped");
    }

    @Override
    public synchronized String getStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("status=").append(engine == null ? "STOPPED" : "RUNNING");
        if (engine != null) {
            // Uptime counts from the last successful start.
            sb.append(", uptimeMs=").append(System.currentTimeMillis() - startTime);
        }
        // This counter is static and not reset by stop or start.
        sb.append(", unrecognizedRequests=").append(TunnelStatistics.getUnrecognizedRequestCount());
        sb.append(", forwarderQueue=").append(forwarderMonitor.getForwarderQueueCount());
        sb.append(", forwarderQueueHigh=").append(forwarderMonitor.getForwarderQueueHighWater());
        return sb.toString();
    }

    /**
     * The front services keep no tunnel sessions of their own, so the list is that of the queued
     * forwards.
     */
    @Override
    public synchronized String querySessions() {
        int queued = 0;
        for (RequestQueue q : queues) {
            // Zero when stopped, since stopQueues empties the list.
            queued += q.size();
        }
        return "sessions=0, queuedForwards=" + queued;
    }

    @Override
    public void killSession(String viewId) {
        // No sessions are kept, so this only logs.
        log.warn("No tunnel session {} to kill", viewId);
    }

    @Override
    public String broadcastMessage(String messageString) {
        log.info("Broadcast to 0 sessions: {}", messageString);
        return "Message sent to 0 sessions";
    }

    @Override
    public String forceGC() {
        Runtime rt = Runtime.getRuntime();
        // Used memory is total minus free heap; System.gc is only a request, so the second figure
        // need not be lower.
        long before = rt.totalMemory() - rt.freeMemory();
        System.gc();
        long after = rt.totalMemory() - rt.freeMemory();
        return "Used memory before GC: " + before + " bytes, after: " + after + " bytes";
    }

    @Override
    public String displayAllocatedResources() {
        if (!trackResources) {
            return "Resource tracking is disabled";
        }
        Runtime rt = Runtime.getRuntime();
        return "threads=" + Thread.activeCount() + ", usedMemory=" + (rt.totalMemory() - rt.freeMemory())
                + ", requestQueues=" + queues.size() + ", logDirectory=" + logDirectory;
    }

    @Override
    public Boolean getTrackResources() {
        return trackResources;
    }

    @Override
    public void setTrackResources(Boolean trackResourcesEnabled) {
        // Null counts as false.
        trackResources = Boolean.TRUE.equals(trackResourcesEnabled);
    }
}
