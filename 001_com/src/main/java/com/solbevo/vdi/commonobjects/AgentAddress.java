package com.solbevo.vdi.commonobjects;

import java.util.Objects;

/**
 * The addresses an agent machine is reached at: its DNS name and its IPv4 and IPv6 address,
 * each possibly unknown (null).
 */
public class AgentAddress {

    private final String dnsName;
    private final String ipv4Address;
    private final String ipv6Address;

    public AgentAddress() {
        this(null, null, null);
    }

    public AgentAddress(String dnsName, String ipv4Address, String ipv6Address) {
        this.dnsName = blankToNull(dnsName);
        this.ipv4Address = blankToNull(ipv4Address);
        this.ipv6Address = blankToNull(ipv6Address);
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getIpv4Address() {
        return ipv4Address;
    }

    public String getIpv6Address() {
        return ipv6Address;
    }

    /**
     * @return true when no address is known
     */
    public boolean isEmpty() {
        return dnsName == null && ipv4Address == null && ipv6Address == null;
    }

    /**
     * Chooses the address to connect to.
     *
     * @param dnsFirst      true to take the DNS name when known
     * @param ipv6Preferred true to take the IPv6 address before the IPv4 one
     * @return the chosen address; null when no address of the allowed kinds is known
     */
    public String selectFormat(boolean dnsFirst, boolean ipv6Preferred) {
        if (dnsFirst && dnsName != null) {
            return dnsName;
        }
        String first = ipv6Preferred ? ipv6Address : ipv4Address;
        String second = ipv6Preferred ? ipv4Address : ipv6Address;
        return first != null ? first : second;
    }

    /**
     * @return the address in the given format, or null when it is not known
     */
    public String getAddress(AddressFormat format) {
        if (format == null) {
            return null;
        }
        switch (format) {
            case DNS:
                return dnsName;
            case IPV4:
                return ipv4Address;
            default:
                return ipv6Address;
        }
    }

    /**
     * Chooses the address in the first of the two formats that is known.
     *
     * @param secondary may be null
     * @return null when neither is known
     */
    public String selectFormat(AddressFormat primary, AddressFormat secondary) {
        String a = getAddress(primary);
        return a != null ? a : getAddress(secondary);
    }

    /**
     * Chooses the address in the preferred format, else in another supported one (DNS, then
     * IPv4, then IPv6).
     *
     * @return null when no supported format is known
     */
    public String selectFormat(java.util.Set<AddressFormat> supported, AddressFormat preferred) {
        if (supported == null) {
            return null;
        }
        if (preferred != null && supported.contains(preferred) && getAddress(preferred) != null) {
            return getAddress(preferred);
        }
        for (AddressFormat f : AddressFormat.values()) {
            if (supported.contains(f) && getAddress(f) != null) {
                return getAddress(f);
            }
        }
        return null;
    }

    /**
     * @return the override when it holds any address, else the address the agent reported
     */
    public static AgentAddress getOverriddenAddress(AgentAddress reported, AgentAddress override) {
        if (override != null && !override.isEmpty()) {
            return override;
        }
        return reported != null ? reported : new AgentAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentAddress)) {
            return false;
        }
        AgentAddress a = (AgentAddress) o;
        return equalsIgnoreCase(dnsName, a.dnsName) && Objects.equals(ipv4Address, a.ipv4Address)
                && equalsIgnoreCase(ipv6Address, a.ipv6Address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dnsName == null ? null : dnsName.toLowerCase(), ipv4Address,
                ipv6Address == null ? null : ipv6Address.toLowerCase());
    }

    @Override
    public String toString() {
        return "[dns=" + dnsName + ", ipv4=" + ipv4Address + ", ipv6=" + ipv6Address + "]";
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
