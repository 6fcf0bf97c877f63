/*
 * Pairs a server's IP address with the host name it was found under. The pairs are built from DNS
 * lookup results, from resolved InetAddress arrays or from AdAddress entries. Each factory keeps
 * input order and returns an empty list for null input. The matching methods compare a configured
 * entry against both the IP and the host name, ignoring case, so a preferred list may name a
 * server either way.
 */
package com.jaldetro.directory.model;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A server's IP address with the host name it was found under (null when it was configured or
 * resolved as a bare IP).
 */
public class AdHostNameIpPair {

    private final String ipAddress;
    private final String hostName;

    public AdHostNameIpPair(String ipAddress, String hostName) {
        this.ipAddress = ipAddress;
        this.hostName = hostName;
    }

    /**
     * Every pair gets the same host name; two IPs found for "dc1.corp.example.com" give two pairs
     * that both name that host.
     */
    public static List<AdHostNameIpPair> fromDnsLookup(List<String> ipAddresses, String hostName) {
        List<AdHostNameIpPair> pairs = new ArrayList<>();
        if (ipAddresses != null) {
            ipAddresses.forEach(ip -> pairs.add(new AdHostNameIpPair(ip, hostName)));
        }
        return pairs;
    }

    public static List<AdHostNameIpPair> fromInetAddresses(InetAddress[] addresses) {
        if (addresses == null) {
            return new ArrayList<>();
        }
        // The host name is left null, so toString shows only the bare address and matching works
        // by IP alone.
        return Arrays.stream(addresses).map(a -> new AdHostNameIpPair(a.getHostAddress(), null))
                .collect(Collectors.toList());
    }

    public static List<AdHostNameIpPair> fromAdAddresses(List<AdAddress> addresses) {
        if (addresses == null) {
            return new ArrayList<>();
        }
        // The IP and DNS host name are taken from each AdAddress as they are; either may be null.
        return addresses.stream().map(a -> new AdHostNameIpPair(a.getIPAddress(), a.getDnsHostName()))
                .collect(Collectors.toList());
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * True when the list names this server by IP address or host name, ignoring case.
     */
    public boolean isContainedIn(List<String> ipsOrHostNames) {
        // A null list gives false, and so does an empty one, since anyMatch finds nothing.
        return ipsOrHostNames != null && ipsOrHostNames.stream().anyMatch(this::hostnameOrIpEquals);
    }

    public boolean hostnameOrIpEquals(String ipOrHostName) {
        // equalsIgnoreCase returns false for a null argument, so a pair without a host name
        // matches by IP only.
        return ipOrHostName != null
                && (ipOrHostName.equalsIgnoreCase(ipAddress) || ipOrHostName.equalsIgnoreCase(hostName));
    }

    @Override
    public String toString() {
        return hostName == null ? ipAddress : hostName + "/" + ipAddress;
    }
}
