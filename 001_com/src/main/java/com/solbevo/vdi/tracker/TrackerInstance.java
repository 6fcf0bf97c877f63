package com.solbevo.vdi.tracker;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named tracker: the objects of one kind (e.g. "BrokerHealth") that the nodes of the cluster
 * share, by id. Adding, updating and removing an object publishes it through the manager; an
 * object removed (or replaced) takes no more updates.
 */
public class TrackerInstance {

    private static final Logger log = Logger.getLogger(TrackerInstance.class);

    private final String name;
    private final TrackerManager manager;
    private final Map<String, TrackerObject> objects = new ConcurrentHashMap<>();
    private final List<TrackerChangeListener> listeners = new CopyOnWriteArrayList<>();

    TrackerInstance(String name, TrackerManager manager) {
        this.name = name;
        this.manager = manager;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the object with this id, or null
     */
    public TrackerObject getTrackerObject(String id) {
        return id == null ? null : objects.get(id);
    }

    /**
     * @return the ids of the objects held, in no particular order
     */
    public List<String> getTrackerObjectIds() {
        return new ArrayList<>(objects.keySet());
    }

    /**
     * @return the objects held, in no particular order
     */
    public Set<TrackerObject> getTrackerObjects() {
        return new HashSet<>(objects.values());
    }

    /**
     * Adds an object.
     *
     * @param replace true to replace an object of the same id
     * @throws AddException (permanent) when an object of this id is held and replace is false
     */
    public void addTrackerObject(TrackerObject object, boolean replace) throws AddException {
        if (object == null) {
            throw new AddException("no object to add to tracker " + name, true);
        }
        if (replace) {
            objects.put(object.getId(), object);
        } else if (objects.putIfAbsent(object.getId(), object) != null) {
            throw new AddException("tracker " + name + " already holds " + object.getId(), true);
        }
        object.setInstance(this);
        log.trace("Added {} to tracker {}", object.getId(), name);
        manager.publish(this, object, false);
        notifyListeners(object, false);
    }

    /**
     * Removes the object with this id.
     *
     * @throws RemoveException (permanent) when no object of this id is held
     */
    public void removeTrackerObject(String id) throws RemoveException {
        TrackerObject removed = id == null ? null : objects.remove(id);
        if (removed == null) {
            throw new RemoveException("tracker " + name + " holds no " + id, true);
        }
        log.trace("Removed {} from tracker {}", id, name);
        manager.publish(this, removed, true);
        notifyListeners(removed, true);
    }

    void objectUpdated(TrackerObject object) {
        manager.publish(this, object, false);
        notifyListeners(object, false);
    }

    /**
     * Registers a listener told of every change of this instance's objects on this node.
     */
    public void registerChangeListener(TrackerChangeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void unregisterChangeListener(TrackerChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(TrackerObject object, boolean removed) {
        for (TrackerChangeListener l : listeners) {
            try {
                l.trackerObjectChanged(this, object, removed);
            } catch (RuntimeException e) {
                log.warn("Tracker change listener failed for " + name + "/" + object.getId(), e);
            }
        }
    }

    /**
     * Removes every object, as when the node leaves the cluster.
     */
    void clear() {
        objects.clear();
    }
}
