package com.solbevo.vdi.broker.rcx;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.rcx.security.RcxCertificateGeneration;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.rcx.api.RcxServer;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide owner of the RCX server lifecycle. Start and stop run on separate threads, and the
 * synchronized start4 and stop serialize them.
 */
public class ViewRcxServer {
    private static final Logger logger = Logger.getLogger(ViewRcxServer.class);
    // single instance to maintain single overall state of remotable container
    private static final ViewRcxServer instance = new ViewRcxServer();

    /**
     * These are volatile so that reconcile and stopAsync can read state without the lock. start4
     * and stop check running again under the lock, so a redundant thread does nothing.
     */
    private volatile boolean running;
    private volatile RcxServer server;

    public static ViewRcxServer getInstance() {
        return instance;
    }

    private ViewRcxServer() {
    }

    /**
     * Ensures the current state of RCX server is updated based on current enablement and runtime information
     */
    final public void reconcile() {
        // If not managed by cloud, then make sure remotable container is stopped.
        if (!CommonConfiguration.getCommonConfiguration().getCloudManaged()) {
            if (running) {
                logger.debug("Creating a new thread to stop the RCX server");
                new StopOnUnmanagedThread(this).start();
            }
            return;
        }

        ViewRcxServerConfiguration serverConfiguration = ViewRcxServerConfiguration.getInstance();
        // The server is enabled only when the port is not -1 and the host is non-empty.
        boolean isEnabled = serverConfiguration.getPort() != -1 &&
                !StringUtils.isEmpty(serverConfiguration.getHost());

        // If remotable container is disabled, then stop the running service.
        if (!isEnabled) {
            if (running) {
                logger.debug("Creating a new thread to stop the RCX server");
                new StopOnDisabledThread(this).start();
            }
            return;
        }

        // If remotable container is running, then do nothing
        if (running) {
            return;
        }

        logger.debug("Creating a new thread to start the RCX server");
        new StartThread(this).start();
    }

    final public void stopAsync() {
        if (!running) {
            return;
        }

        logger.debug("Creating a new thread to stop the RCX server");
        new StopThread(this).start();
    }

    /**
     * Returns false when the server is not running, has no dispatcher, or the dispatcher throws.
     * It never propagates an error.
     */
    final public synchronized boolean dispatchEvent(ViewRcxEvent event) {
        if (!this.running) {
            return false;
        }

        try {
            logger.debug("Sending {} event to RCX server", event.getType());
            Consumer podEventDispatcher = null;
            if (server == null || (podEventDispatcher = server.getPodEventDispatcher()) == null) {
                return false;
            }
            podEventDispatcher.accept(event);
        } catch (Throwable t) {
            logger.error("Failed to send {} event to RCX server: {}", event.getType(), t.getMessage());
            logger.debug("Exception details:", t);
            return false;
        }

        return true;
    }

    final synchronized void start4() {
        // Don't start remotable container, if it is already running
        if (this.running) {
            return;
        }

        try {
            logger.info("Loading RCX server...");
            // Reflectively load the RCX implementation
            this.server = getRcxServerInstance();

            logger.debug("Initializing RCX server...");
            // Initialization, certificates and the lock listener all come before start.
            server.initialize(ViewRcxServerConfiguration.getInstance(), new ViewRcxRequestProcessor());

            // Generate or load RCX specific certificates
            RcxCertificateGeneration.getInstance().prepare();

            // Listen for desktop lock events
            DesktopTracker.getInstance().addEventListener(RcxDesktopLockHandler.getInstance());

            logger.debug("Starting RCX server...");
            server.start();
            logger.info("Successfully started RCX server.");
            // running is set only after start succeeds. Any failure leaves it false, so a later
            // reconcile can try again.
            this.running = true;
        } catch (Throwable t) {
            logger.error("Failed to start RCX server: {}", t.getMessage());
            logger.debug("Exception details:", t);
        }
    }

    final synchronized void stop() {
        // Don't stop remotable container, if it was never started
        if (!this.running) {
            return;
        }

        try {
            logger.debug("Stopping RCX server");
            if (server != null) {
                server.stop();
                server = null;
            }
        } catch (Throwable t) {
            logger.error("Failed to stop RCX server: {}", t.getMessage());
            logger.debug("Exception details:", t);
        }

        // running is cleared even when stop throws, so a failed stop never leaves the state marked
        // as running.
        this.running = false;
    }

    // Dynamically load the RCX server implementation class
    private RcxServer getRcxServerInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The class must be on the runtime classpath with a public no-argument constructor.
        // Otherwise the failure is caught and logged in start4.
        return (RcxServer) Class.forName("com.solbevo.hcs.broker.rcx.hze.ViewRcxServerWrapper").newInstance();
    }

    /**
     * Starts the RCX server off the caller's thread.
     */
    private static final class StartThread extends Thread {
        private final ViewRcxServer server;

        StartThread(ViewRcxServer server) {
            super("RcxServerStart");
            setDaemon(true);
            this.server = server;
        }

        @Override
        public void run() {
            server.start4();
        }
    }

    /**
     * Stops the RCX server off the caller's thread.
     */
    private static class StopThread extends Thread {
        private final ViewRcxServer server;

        StopThread(ViewRcxServer server) {
            this(server, "RcxServerStop");
        }

        StopThread(ViewRcxServer server, String name) {
            super(name);
            setDaemon(true);
            this.server = server;
        }

        @Override
        public void run() {
            server.stop();
        }
    }

    /**
     * Stops the RCX server because the pod is no longer cloud managed.
     */
    private static final class StopOnUnmanagedThread extends StopThread {
        StopOnUnmanagedThread(ViewRcxServer server) {
            super(server, "RcxServerStopUnmanaged");
        }

        @Override
        public void run() {
            logger.info("Pod is not cloud managed; stopping RCX server");
            super.run();
        }
    }

    /**
     * Stops the RCX server because its endpoint was disabled.
     */
    private static final class StopOnDisabledThread extends StopThread {
        StopOnDisabledThread(ViewRcxServer server) {
            super(server, "RcxServerStopDisabled");
        }

        @Override
        public void run() {
            logger.info("RCX endpoint is disabled; stopping RCX server");
            super.run();
        }
    }
}
