package com.solbevo.vdi.tracker.jms;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection of the trackers to the other nodes: it reports when the connection goes up or
 * down and carries the changes of tracker objects to the subscribers.
 */
public class JmsManager {

    /**
     * Told when the connection to the cluster goes up or down.
     */
    public interface ConnectionStatusListener {
        void connectionUp();

        void connectionDown();
    }

    /**
     * Receives the changes of tracker objects published on the connection.
     */
    public interface TrackerSubscriber {
        void objectChanged(String tracker, TrackerObject object, boolean removed);
    }

    private static final Logger log = Logger.getLogger(JmsManager.class);
    private static final JmsManager instance = new JmsManager();

    private final List<TrackerSubscriber> subscribers = new CopyOnWriteArrayList<>();
    private volatile ConnectionStatusListener listener;
    private volatile boolean connected;

    JmsManager() {
    }

    public static JmsManager getInstance() {
        return instance;
    }

    public void setConnectionStatusListener(ConnectionStatusListener listener) {
        this.listener = listener;
        if (listener != null && connected) {
            listener.connectionUp();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Marks the connection up and tells the listener.
     */
    public void connected() {
        connected = true;
        ConnectionStatusListener l = listener;
        if (l != null) {
            l.connectionUp();
        }
    }

    /**
     * Marks the connection down and tells the listener.
     */
    public void disconnected() {
        connected = false;
        ConnectionStatusListener l = listener;
        if (l != null) {
            l.connectionDown();
        }
    }

    public void addSubscriber(TrackerSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    /**
     * Publishes the change of a tracker object; nothing goes out while the connection is down.
     */
    public void publish(String tracker, TrackerObject object, boolean removed) {
        if (!connected) {
            return;
        }
        for (TrackerSubscriber s : subscribers) {
            try {
                s.objectChanged(tracker, object, removed);
            } catch (RuntimeException e) {
                log.warn("Tracker subscriber failed for " + tracker + "/" + object.getId(), e);
            }
        }
    }
}
