/*
 * Describes one directory server of a domain and how it answered a probe. getURI builds the
 * connection string from protocol, host and port, and the flag tests read single bits of dsFlags.
 * The comparator orders addresses for selection. Identity (equals, hashCode, isContainedIn) rests
 * on the IP address, and equals and hashCode add protocol and port, so one server reported under
 * two host names counts once, while one IP on two ports counts as two addresses. clone gives a
 * shallow copy that shares certPath with the original.
 */
package com.jaldetro.directory.model;

import com.jaldetro.directory.util.ActiveDirectoryUtil;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * One directory server (DC or GC) of a domain, with what its LDAP ping told about it: the
 * DS_* flags, forest, sites and naming contexts, and the probe's response time and result.
 * Addresses sort active first, then preferred, then by response time.
 */
public class AdAddress implements Comparable<AdAddress>, Cloneable {

    /** Flags from the netlogon response (DS_*_FLAG). */
    public static final int DS_GC_FLAG = 0x00000004;
    public static final int DS_CLOSEST_FLAG = 0x00000080;
    public static final int DS_WRITABLE_FLAG = 0x00000100;

    private String protocol;
    private String ipAddress;
    private String port;
    private String dnsHostName;
    private String dnsDomainName;
    private String dnsForestName;
    private String netbiosDomainName;
    private String dcSiteName;
    private String clientSiteName;
    private String nextClosestSiteName;
    private String configurationNamingContext;
    private String defaultNamingContext;
    private int dsFlags;
    /** Null until the port answered. */
    private Long responseTime;
    private long lastUpdated;
    private long clockSkew;
    private boolean active;
    private boolean preferred;
    private AdCertificatePath certPath;

    /**
     * protocol://host:port with the server's DNS host name, as Kerberos service names need it;
     * the IP address (IPv6 in brackets) until a host name is known.
     */
    public String getURI() {
        // Prefers the host name and falls back to the IP address. If both are null, string
        // concatenation puts the text "null" where the host goes.
        String host = dnsHostName != null ? dnsHostName : ipAddress;
        if (host != null && host.contains(":")) {
            host = "[" + host + "]";
        }
        return protocol + "://" + host + ":" + port;
    }

    public boolean isLdaps() {
        return ActiveDirectoryUtil.isLdaps(protocol);
    }

    public boolean isGC() {
        // Each test masks one bit, so the three are independent. For example, dsFlags 0x104 makes
        // isGC and isWritable true and isClosest false.
        return (dsFlags & DS_GC_FLAG) != 0;
    }

    public boolean isWritable() {
        return (dsFlags & DS_WRITABLE_FLAG) != 0;
    }

    public boolean isClosest() {
        return (dsFlags & DS_CLOSEST_FLAG) != 0;
    }

    /**
     * True when the list holds an address with the same IP address.
     */
    public boolean isContainedIn(List<AdAddress> addresses) {
        // Matching uses only the IP address, ignoring case (which matters for hex digits in IPv6),
        // so an entry with another protocol or port still counts. An entry with a null IP never
        // matches, and neither does anything when this address's IP is null; a null list gives
        // false.
        return addresses != null && addresses.stream().anyMatch(a -> a.ipAddress != null && a.ipAddress.equalsIgnoreCase(ipAddress));
    }

    /**
     * false sorts before true, so negating active and preferred puts active addresses first and
     * preferred ones next. A missing response time counts as Long.MAX_VALUE and so sorts last in
     * its group. For example, an active, unpreferred address with response time 20 sorts before an
     * inactive, preferred one with 5.
     */
    private static final Comparator<AdAddress> ORDER = Comparator
            .comparing((AdAddress a) -> !a.active)
            .thenComparing(a -> !a.preferred)
            .thenComparing(a -> a.responseTime == null ? Long.MAX_VALUE : a.responseTime);

    /**
     * This order is not consistent with equals: two different servers with the same flags and
     * response time compare as 0. A sorted set or map keyed by this order would keep only one of
     * them.
     */
    @Override
    public int compareTo(AdAddress other) {
        return ORDER.compare(this, other);
    }

    @Override
    public AdAddress clone() {
        try {
            // super.clone copies the fields one by one, so the copy and the original share the
            // same certPath object.
            return (AdAddress) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is wrapped unchecked so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two addresses are equal when protocol, IP address and port match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AdAddress)) {
            return false;
        }
        AdAddress o = (AdAddress) obj;
        // Host name, flags, state and timings are left out, so refreshing probe results does not
        // change an address's identity in sets or maps. hashCode uses the same three fields, so
        // equal addresses hash alike.
        return Objects.equals(protocol, o.protocol) && Objects.equals(ipAddress, o.ipAddress) && Objects.equals(port, o.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, ipAddress, port);
    }

    @Override
    public String toString() {
        return "AdAddress [uri=" + getURI() + ", dnsHostName=" + dnsHostName + ", active=" + active + ", preferred="
                + preferred + ", dsFlags=0x" + Integer.toHexString(dsFlags) + ", responseTime=" + responseTime
                + ", dcSiteName=" + dcSiteName + ", clientSiteName=" + clientSiteName + "]";
    }

    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getIPAddress() { return ipAddress; }
    public void setIPAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getDnsHostName() { return dnsHostName; }
    public void setDnsHostName(String dnsHostName) { this.dnsHostName = dnsHostName; }
    public String getDnsDomainName() { return dnsDomainName; }
    public void setDnsDomainName(String dnsDomainName) { this.dnsDomainName = dnsDomainName; }
    public String getDnsForestName() { return dnsForestName; }
    public void setDnsForestName(String dnsForestName) { this.dnsForestName = dnsForestName; }
    public String getNetbiosDomainName() { return netbiosDomainName; }
    public void setNetbiosDomainName(String netbiosDomainName) { this.netbiosDomainName = netbiosDomainName; }
    public String getDcSiteName() { return dcSiteName; }
    public void setDcSiteName(String dcSiteName) { this.dcSiteName = dcSiteName; }
    public String getClientSiteName() { return clientSiteName; }
    public void setClientSiteName(String clientSiteName) { this.clientSiteName = clientSiteName; }
    public String getNextClosestSiteName() { return nextClosestSiteName; }
    public void setNextClosestSiteName(String nextClosestSiteName) { this.nextClosestSiteName = nextClosestSiteName; }
    public String getConfigurationNamingContext() { return configurationNamingContext; }
    public void setConfigurationNamingContext(String configurationNamingContext) { this.configurationNamingContext = configurationNamingContext; }
    public String getDefaultNamingContext() { return defaultNamingContext; }
    public void setDefaultNamingContext(String defaultNamingContext) { this.defaultNamingContext = defaultNamingContext; }
    public int getDsFlags() { return dsFlags; }
    public void setDsFlags(int dsFlags) { this.dsFlags = dsFlags; }
    public Long getResponseTime() { return responseTime; }
    /**
     * This setter takes a primitive, so it can never put the time back to null. getResponseTime
     * still returns null for an address whose port never answered, and the ordering treats that as
     * slowest.
     */
    public void setResponseTime(long responseTime) { this.responseTime = responseTime; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
    public long getClockSkew() { return clockSkew; }
    public void setClockSkew(long clockSkew) { this.clockSkew = clockSkew; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isPreferred() { return preferred; }
    public void setPreferred(boolean preferred) { this.preferred = preferred; }
    public AdCertificatePath getCertPath() { return certPath; }
    public void setCertPath(AdCertificatePath certPath) { this.certPath = certPath; }
}
