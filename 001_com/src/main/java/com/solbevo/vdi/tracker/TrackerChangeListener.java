package com.solbevo.vdi.tracker;

/**
 * Told when an object of a tracker instance is added, updated or removed on this node.
 */
public interface TrackerChangeListener {

    /**
     * @param removed true when the object was removed
     */
    void trackerObjectChanged(TrackerInstance instance, TrackerObject object, boolean removed);
}
