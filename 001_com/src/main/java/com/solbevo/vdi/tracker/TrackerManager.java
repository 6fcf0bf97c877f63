package com.solbevo.vdi.tracker;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.jms.JmsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the trackers of this node and its membership of the cluster. The node joins once
 * started and its connection to the other nodes is up ({@link JmsManager}); peers are known from
 * their heartbeats and dropped after missing more than the allowed number.
 */
public class TrackerManager implements JmsManager.ConnectionStatusListener {

    /**
     * Membership of this node in the cluster.
     */
    public enum State {
        /** Not started, or stopped. */
        OFFLINE,
        /** Started, waiting for the connection to the cluster. */
        JOINING,
        /** A member of the cluster. */
        ONLINE
    }

    /** Period of the heartbeats, ms. */
    public static final long HEARTBEAT_PERIOD_MILLIS = 10_000L;
    /** How long {@link #waitTillOnline()} waits, ms. */
    public static final long JOIN_TIMEOUT_MILLIS = 60_000L;

    private static final Logger log = Logger.getLogger(TrackerManager.class);
    private static final TrackerManager instance = new TrackerManager();
    private static volatile int allowedLostHeartbeats = 3;

    private final Map<String, TrackerInstance> trackers = new ConcurrentHashMap<>();
    private final Map<String, Long> peerHeartbeats = new ConcurrentHashMap<>();
    private final String nodeName = localNodeName();
    private State state = State.OFFLINE;
    private boolean started;
    private boolean connected;

    TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return instance;
    }

    /**
     * @param count heartbeats a peer may miss before it counts as gone
     */
    public static void setAllowedLostHeartbeats(int count) {
        allowedLostHeartbeats = Math.max(1, count);
    }

    /**
     * @return the tracker of this name, made on first use
     */
    public TrackerInstance getTrackerInstance(String name) {
        return trackers.computeIfAbsent(name, n -> new TrackerInstance(n, this));
    }

    /**
     * Starts joining the cluster; the node is online as soon as its connection is up.
     *
     * @throws JoinException when the manager is already online under another start
     */
    public synchronized void startManager() throws JoinException {
        if (started && state == State.ONLINE) {
            return;
        }
        started = true;
        setState(connected ? State.ONLINE : State.JOINING);
    }

    /**
     * Waits until this node is online.
     *
     * @throws JoinException (transient) when it is not online within {@value #JOIN_TIMEOUT_MILLIS}
     *                       ms, or the manager is not started
     */
    public synchronized void waitTillOnline() throws JoinException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(JOIN_TIMEOUT_MILLIS);
        while (state != State.ONLINE) {
            if (!started) {
                throw new JoinException("tracker manager is not started", false);
            }
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                throw new JoinException("not connected to the cluster within " + JOIN_TIMEOUT_MILLIS + " ms", false);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JoinException("interrupted while joining the cluster", e, false);
            }
        }
    }

    /**
     * Leaves the cluster; the trackers are emptied.
     */
    public synchronized void stopManager() {
        started = false;
        setState(State.OFFLINE);
        for (TrackerInstance t : trackers.values()) {
            t.clear();
        }
        peerHeartbeats.clear();
    }

    public synchronized State getCurrentState() {
        return state;
    }

    /**
     * @return this node and the peers whose heartbeats are current, sorted
     */
    public Set<String> getAllNodeNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.add(nodeName);
        long oldest = System.currentTimeMillis() - HEARTBEAT_PERIOD_MILLIS * (allowedLostHeartbeats + 1);
        peerHeartbeats.entrySet().removeIf(e -> e.getValue() < oldest);
        names.addAll(peerHeartbeats.keySet());
        return Collections.unmodifiableSet(names);
    }

    /**
     * Records a heartbeat received from a peer node.
     */
    public void heartbeatReceived(String node) {
        if (node != null && !node.equalsIgnoreCase(nodeName)) {
            peerHeartbeats.put(node, System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void connectionUp() {
        connected = true;
        if (started) {
            setState(State.ONLINE);
        }
    }

    @Override
    public synchronized void connectionDown() {
        connected = false;
        if (started) {
            setState(State.JOINING);
        }
        peerHeartbeats.clear();
    }

    void publish(TrackerInstance tracker, TrackerObject object, boolean removed) {
        JmsManager.getInstance().publish(tracker.getName(), object, removed);
    }

    private void setState(State newState) {
        if (state != newState) {
            log.info("Tracker manager {} -> {}", state, newState);
            state = newState;
            notifyAll();
        }
    }

    private static String localNodeName() {
        try {
            return InetAddress.getLocalHost().getHostName().toUpperCase();
        } catch (UnknownHostException e) {
            return "LOCALHOST";
        }
    }
}
