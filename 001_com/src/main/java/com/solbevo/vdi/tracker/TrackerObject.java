package com.solbevo.vdi.tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One object of a tracker: an id and named attributes. Attributes change only through an
 * {@link Updater}: its changes are collected and applied together by {@link #pushUpdates}, and
 * for an object held by a {@link TrackerInstance} the instance then publishes the new state.
 */
public class TrackerObject {

    /**
     * A name-value pair, the element of an NVP list attribute.
     */
    public static class NVP {
        public final String name;
        public final String value;

        public NVP(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NVP)) {
                return false;
            }
            NVP other = (NVP) o;
            return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(name, value);
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }

    /**
     * Collects changes to the attributes of its object; nothing changes until they are pushed.
     * Setting null removes the attribute.
     */
    public class Updater {
        private final Map<String, Object> changes = new LinkedHashMap<>();

        public void setString(String attr, String value) {
            changes.put(attr, value);
        }

        public void setLong(String attr, Long value) {
            changes.put(attr, value);
        }

        public void setInteger(String attr, Integer value) {
            changes.put(attr, value);
        }

        public void setStringList(String attr, List<String> value) {
            changes.put(attr, value == null ? null : Collections.unmodifiableList(new ArrayList<>(value)));
        }

        public void setMap(String attr, Map<?, ?> value) {
            changes.put(attr, value == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(value)));
        }

        public void setNVPList(String attr, List<NVP> value) {
            changes.put(attr, value == null ? null : Collections.unmodifiableList(new ArrayList<>(value)));
        }

        /**
         * Applies the collected changes to the object.
         */
        public void pushUpdates() throws UpdateException {
            TrackerObject.this.pushUpdates(this);
        }

        TrackerObject owner() {
            return TrackerObject.this;
        }
    }

    private final String id;
    private final Map<String, Object> attributes = new HashMap<>();
    private volatile TrackerInstance instance;

    public TrackerObject(String id) {
        if (id == null) {
            throw new IllegalArgumentException("a tracker object needs an id");
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Updater getUpdater() {
        return new Updater();
    }

    /**
     * Applies the changes of an updater of this object; an object held by a tracker then has its
     * new state published.
     *
     * @throws UpdateException when the updater belongs to another object, or the tracker holding
     *                         this object no longer holds it
     */
    public void pushUpdates(Updater updater) throws UpdateException {
        if (updater.owner() != this) {
            throw new UpdateException("updater of " + updater.owner().id + " pushed to " + id, true);
        }
        TrackerInstance holder = instance;
        if (holder != null && holder.getTrackerObject(id) != this) {
            throw new UpdateException("object " + id + " was removed from tracker " + holder.getName(), true);
        }
        synchronized (attributes) {
            for (Map.Entry<String, Object> e : updater.changes.entrySet()) {
                if (e.getValue() == null) {
                    attributes.remove(e.getKey());
                } else {
                    attributes.put(e.getKey(), e.getValue());
                }
            }
        }
        updater.changes.clear();
        if (holder != null) {
            holder.objectUpdated(this);
        }
    }

    /**
     * @return the attribute as text (numbers in decimal), or null when not set
     */
    public String getString(String attr) {
        Object v = get(attr);
        return v == null ? null : v.toString();
    }

    /**
     * @return the attribute as a number, or null when not set or not a number
     */
    public Long getLong(String attr) {
        Object v = get(attr);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? null : Long.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the attribute as a number, or null when not set or not a number
     */
    public Integer getInteger(String attr) {
        Long v = getLong(attr);
        return v == null ? null : Integer.valueOf(v.intValue());
    }

    /**
     * @return the list attribute, or null when not set
     */
    @SuppressWarnings("unchecked")
    public List<String> getStringList(String attr) {
        Object v = get(attr);
        return v instanceof List ? (List<String>) v : null;
    }

    /**
     * @return the map attribute, or null when not set
     */
    @SuppressWarnings("rawtypes")
    public Map getMap(String attr) {
        Object v = get(attr);
        return v instanceof Map ? (Map) v : null;
    }

    /**
     * @return the NVP list attribute, or null when not set
     */
    @SuppressWarnings("unchecked")
    public List<NVP> getNVPList(String attr) {
        Object v = get(attr);
        return v instanceof List ? (List<NVP>) v : null;
    }

    void setInstance(TrackerInstance instance) {
        this.instance = instance;
    }

    private Object get(String attr) {
        synchronized (attributes) {
            return attributes.get(attr);
        }
    }

    @Override
    public String toString() {
        synchronized (attributes) {
            return "TrackerObject[" + id + " " + attributes + "]";
        }
    }
}
