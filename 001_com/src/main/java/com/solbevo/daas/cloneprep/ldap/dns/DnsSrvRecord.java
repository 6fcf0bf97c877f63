package com.solbevo.daas.cloneprep.ldap.dns;

/**
 * A DNS SRV record: a host offering a service, with its priority and weight.
 */
public class DnsSrvRecord implements Comparable<DnsSrvRecord> {
    private final int priority;
    private final int weight;
    private final int port;
    private final String host;

    public DnsSrvRecord(int priority, int weight, int port, String host) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.host = host;
    }

    /**
     * Parses the text of a SRV record: "priority weight port host". A trailing dot of the host is
     * dropped.
     */
    public static DnsSrvRecord parse(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not a SRV record: " + text);
        }
        String host = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
        return new DnsSrvRecord(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), host);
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

    public String getHost() {
        return host;
    }

    /** Lower priority first; within a priority, higher weight first. */
    @Override
    public int compareTo(DnsSrvRecord other) {
        if (priority != other.priority) {
            return Integer.compare(priority, other.priority);
        }
        return Integer.compare(other.weight, weight);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
