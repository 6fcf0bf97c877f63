/*
 * Value type for one parsed SRV record. It keeps the raw text for display, and its numbers and
 * target for ordering. Ordering, equality and hash all use the target without its trailing dot, so
 * dc1.example.com. and dc1.example.com are the same server.
 */
package com.jaldetro.directory.dns;

import java.util.Comparator;

/**
 * One SRV record. Records sort by priority (lowest first), then weight (highest first), then
 * target and port, so distinct servers never compare equal.
 */
public class DnsSrvRecord implements Comparable<DnsSrvRecord> {

    /**
     * Example: priority 0 weight 100 sorts before priority 0 weight 10, which sorts before
     * priority 1 weight 100.
     */
    private static final Comparator<DnsSrvRecord> ORDER = Comparator
            .comparingInt(DnsSrvRecord::getPriority)
            .thenComparing(Comparator.comparingInt(DnsSrvRecord::getWeight).reversed())
            .thenComparing(DnsSrvRecord::getAddress, String.CASE_INSENSITIVE_ORDER)
            .thenComparingInt(DnsSrvRecord::getPort);

    private final String record;
    private final int priority;
    private final int weight;
    private final int port;
    private final String target;

    public DnsSrvRecord(String record, int priority, int weight, int port, String target) {
        this.record = record;
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    /**
     * The target host name without the trailing root dot.
     */
    public String getAddress() {
        return target != null && target.endsWith(".") ? target.substring(0, target.length() - 1) : target;
    }

    @Override
    public int compareTo(DnsSrvRecord other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DnsSrvRecord && compareTo((DnsSrvRecord) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Records that are equal share their target, ignoring case, and their port, so a hash
        // built only from those two stays consistent with equals.
        return getAddress() == null ? port : getAddress().toLowerCase().hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        // The text given to the constructor, with its trailing dot if it had one.
        return record;
    }
}
