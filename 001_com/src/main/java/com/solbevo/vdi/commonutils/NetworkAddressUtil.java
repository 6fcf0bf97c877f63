package com.solbevo.vdi.commonutils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Address helpers that treat IPv4 and IPv6 alike: IPv6 literals are bracketed where a port or
 * URI follows them, and IP literals are recognised without any name lookup.
 */
public final class NetworkAddressUtil {

    /**
     * A network lookup (interface, address, MAC) failed.
     */
    public static class VDINetworkException extends Exception {
        private static final long serialVersionUID = 1L;

        public VDINetworkException(String message) {
            super(message);
        }

        public VDINetworkException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+(%[\\w.]+)?");

    private NetworkAddressUtil() {
    }

    // ---- literals

    public static boolean isIPv4Address(String address) {
        return address != null && IPV4.matcher(address.trim()).matches();
    }

    /**
     * @return true for an IPv6 literal, with or without brackets and zone
     */
    public static boolean isIPv6Address(String address) {
        if (address == null) {
            return false;
        }
        String a = stripBrackets(address.trim());
        if (a.indexOf(':') < 0 || !IPV6_CHARS.matcher(a).matches()) {
            return false;
        }
        try {
            return InetAddress.getByName(a) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * @return the address of an IP literal; no name is looked up
     * @throws IllegalArgumentException when the text is no IP literal
     */
    public static InetAddress addrToInetAddress(String address) {
        if (!isIPv4Address(address) && !isIPv6Address(address)) {
            throw new IllegalArgumentException("not an IP address: " + address);
        }
        try {
            return InetAddress.getByName(stripBrackets(address.trim()));
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + address, e);
        }
    }

    public static boolean isLoopback(String address) {
        if (address == null) {
            return false;
        }
        if ("localhost".equalsIgnoreCase(address.trim())) {
            return true;
        }
        try {
            return addrToInetAddress(address).isLoopbackAddress();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- building strings

    /**
     * @return the host, with an IPv6 literal bracketed
     */
    public static String prepareAddressStringForInclusionInURI(String host) {
        if (host == null) {
            return null;
        }
        String h = host.trim();
        if (isIPv6Address(h) && !h.startsWith("[")) {
            return "[" + h + "]";
        }
        return h;
    }

    /**
     * @return "host:port" ("[v6]:port" for IPv6); just the host when port is null
     */
    public static String buildSocketAddressString(String host, Integer port) {
        String h = prepareAddressStringForInclusionInURI(host);
        return port == null ? h : h + ":" + port;
    }

    /**
     * @return "address:port" for logs; an InetAddress is shown by its IP
     */
    public static String buildDisplayString(Object address, int port) {
        String host;
        if (address == null) {
            host = "*";
        } else if (address instanceof InetAddress) {
            host = ((InetAddress) address).getHostAddress();
        } else {
            host = address.toString();
        }
        return buildSocketAddressString(host, port);
    }

    public static String buildURIString(String scheme, String host, int port) {
        return buildURIString(scheme, host, port, null);
    }

    /**
     * @param port a port below 1 is left out
     * @param path appended after a '/' when not empty
     * @return "scheme://host:port/path"
     */
    public static String buildURIString(String scheme, String host, int port, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(prepareAddressStringForInclusionInURI(host));
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (path != null && !path.isEmpty()) {
            if (!path.startsWith("/")) {
                sb.append('/');
            }
            sb.append(path);
        }
        return sb.toString();
    }

    // ---- parsing and normalising

    /**
     * @return the port in the text, or defaultPort when it is missing or no port number
     */
    public static int getPortFromString(String port, int defaultPort) {
        if (port == null) {
            return defaultPort;
        }
        try {
            int p = Integer.parseInt(port.trim());
            return p > 0 && p <= 65535 ? p : defaultPort;
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    /**
     * @return the host of the URI without brackets, or null
     */
    public static String getHostStringFromURI(URI uri) {
        return uri == null || uri.getHost() == null ? null : stripBrackets(uri.getHost());
    }

    public static String getHostStringFromURL(URL url) {
        return url == null || url.getHost() == null ? null : stripBrackets(url.getHost());
    }

    /**
     * @return the host lower-cased and without brackets
     */
    public static String normalizeHostString(String host) {
        return normalizeHostString(host, false);
    }

    /**
     * @param canonicalIp true to also write an IP literal in its canonical form (e.g.
     *                    "0:0:0:0:0:0:0:1" as "::1")
     */
    public static String normalizeHostString(String host, boolean canonicalIp) {
        if (host == null) {
            return null;
        }
        String h = stripBrackets(host.trim()).toLowerCase(Locale.ROOT);
        if (canonicalIp && isIPv6Address(h)) {
            try {
                return compress(addrToInetAddress(h).getHostAddress());
            } catch (IllegalArgumentException e) {
                return h;
            }
        }
        return h;
    }

    /**
     * @return the URL with scheme and host lower-cased and an IPv6 host bracketed; text that is
     *         no URI comes back unchanged
     */
    public static String normalizeURIString(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI u = new URI(url.trim());
            if (u.getScheme() == null || u.getHost() == null) {
                return url.trim();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(u.getScheme().toLowerCase(Locale.ROOT)).append("://");
            if (u.getRawUserInfo() != null) {
                sb.append(u.getRawUserInfo()).append('@');
            }
            sb.append(prepareAddressStringForInclusionInURI(stripBrackets(u.getHost()).toLowerCase(Locale.ROOT)));
            if (u.getPort() > 0) {
                sb.append(':').append(u.getPort());
            }
            if (u.getRawPath() != null) {
                sb.append(u.getRawPath());
            }
            if (u.getRawQuery() != null) {
                sb.append('?').append(u.getRawQuery());
            }
            if (u.getRawFragment() != null) {
                sb.append('#').append(u.getRawFragment());
            }
            return sb.toString();
        } catch (java.net.URISyntaxException e) {
            return url.trim();
        }
    }

    // ---- this host

    /**
     * @return the IP of this host: the local host address when it is no loopback, else the first
     *         address of a running non-loopback interface (IPv6 only when preferred)
     */
    public static String getIPAddress() throws UnknownHostException {
        InetAddress local = InetAddress.getLocalHost();
        if (!local.isLoopbackAddress()) {
            return local.getHostAddress();
        }
        boolean v6 = isIPv6Preferred();
        InetAddress fallback = null;
        for (InetAddress a : localAddresses()) {
            if (a.isLoopbackAddress() || a.isLinkLocalAddress()) {
                continue;
            }
            if ((a instanceof Inet6Address) == v6) {
                return a.getHostAddress();
            }
            if (fallback == null) {
                fallback = a;
            }
        }
        return (fallback != null ? fallback : local).getHostAddress();
    }

    public static String getLoopbackAddressString() {
        return isIPv6Only() ? "::1" : "127.0.0.1";
    }

    /**
     * @return true when this host has no usable IPv6 address or IPv4 is forced
     */
    public static boolean isIPv4Only() {
        if (Boolean.getBoolean("java.net.preferIPv4Stack")) {
            return true;
        }
        return !hasAddress(true) && hasAddress(false);
    }

    /**
     * @return true when this host has IPv6 but no usable IPv4 address
     */
    public static boolean isIPv6Only() {
        if (Boolean.getBoolean("java.net.preferIPv4Stack")) {
            return false;
        }
        return hasAddress(true) && !hasAddress(false);
    }

    public static boolean isIPv6Preferred() {
        return isIPv6Only() || Boolean.getBoolean("java.net.preferIPv6Addresses");
    }

    // ---- interfaces

    /**
     * @param cidr an address range such as "10.1.0.0/16" or "fd00::/8"
     * @return the first running interface with an address in the range
     * @throws VDINetworkException when the range is invalid or no interface is in it
     */
    public static NetworkInterface getNetworkInterface(String cidr) throws VDINetworkException {
        byte[][] range = parseCidr(cidr);
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (inRange(ni, range)) {
                    return ni;
                }
            }
        } catch (SocketException e) {
            throw new VDINetworkException("cannot list network interfaces", e);
        }
        throw new VDINetworkException("no network interface in " + cidr);
    }

    /**
     * @param mac  the hardware address, any separators and case
     * @param cidr when not null, the interface must also have an address in this range
     * @throws VDINetworkException when no such interface exists
     */
    public static NetworkInterface getNetworkInterfaceFromMacAddress(String mac, String cidr) throws VDINetworkException {
        if (mac == null) {
            throw new VDINetworkException("no MAC address given");
        }
        String wanted = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        byte[][] range = cidr == null ? null : parseCidr(cidr);
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw != null && hex(hw, "").equals(wanted) && (range == null || inRange(ni, range))) {
                    return ni;
                }
            }
        } catch (SocketException e) {
            throw new VDINetworkException("cannot list network interfaces", e);
        }
        throw new VDINetworkException("no network interface with MAC " + mac);
    }

    /**
     * @return the hardware address as "AA-BB-CC-DD-EE-FF"
     * @throws VDINetworkException when the interface has none
     */
    public static String getMacAddressStringFromNetworkInterface(NetworkInterface ni) throws VDINetworkException {
        try {
            byte[] hw = ni == null ? null : ni.getHardwareAddress();
            if (hw == null) {
                throw new VDINetworkException("no MAC address for " + (ni == null ? "null" : ni.getName()));
            }
            return hex(hw, "-");
        } catch (SocketException e) {
            throw new VDINetworkException("cannot read the MAC address of " + ni.getName(), e);
        }
    }

    // ---- internals

    private static String stripBrackets(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    private static String compress(String v6) {
        String s = v6.replaceAll("(^|:)0+(?=[0-9a-f])", "$1");
        String best = null;
        int bestAt = -1;
        java.util.regex.Matcher m = Pattern.compile("(^|:)(0(:0)+)(:|$)").matcher(s);
        while (m.find()) {
            if (best == null || m.group(2).length() > best.length()) {
                best = m.group(2);
                bestAt = m.start(2);
            }
        }
        if (best == null) {
            return s;
        }
        int i = bestAt;
        String head = s.substring(0, i);
        String tail = s.substring(i + best.length());
        if (head.endsWith(":")) {
            head = head.substring(0, head.length() - 1);
        }
        if (tail.startsWith(":")) {
            tail = tail.substring(1);
        }
        return head + "::" + tail;
    }

    private static java.util.List<InetAddress> localAddresses() {
        java.util.List<InetAddress> out = new java.util.ArrayList<>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (ni.isUp()) {
                    out.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: none are reported
        }
        return out;
    }

    private static boolean hasAddress(boolean v6) {
        for (InetAddress a : localAddresses()) {
            if (!a.isLoopbackAddress() && !a.isLinkLocalAddress() && (a instanceof Inet6Address) == v6) {
                return true;
            }
        }
        return false;
    }

    /** @return {network address bytes, {prefix length}} */
    private static byte[][] parseCidr(String cidr) throws VDINetworkException {
        if (cidr == null) {
            throw new VDINetworkException("no address range given");
        }
        int slash = cidr.indexOf('/');
        String addr = slash < 0 ? cidr.trim() : cidr.substring(0, slash).trim();
        try {
            byte[] bytes = addrToInetAddress(addr).getAddress();
            int prefix = slash < 0 ? bytes.length * 8 : Integer.parseInt(cidr.substring(slash + 1).trim());
            if (prefix < 0 || prefix > bytes.length * 8) {
                throw new VDINetworkException("invalid prefix length in " + cidr);
            }
            return new byte[][] {bytes, {(byte) prefix}};
        } catch (IllegalArgumentException e) {
            throw new VDINetworkException("invalid address range " + cidr, e);
        }
    }

    private static boolean inRange(NetworkInterface ni, byte[][] range) {
        byte[] net = range[0];
        int prefix = range[1][0] & 0xff;
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
            byte[] a = ia.getAddress().getAddress();
            if (a.length != net.length) {
                continue;
            }
            boolean match = true;
            for (int bit = 0; bit < prefix && match; bit++) {
                int mask = 0x80 >> (bit % 8);
                match = (a[bit / 8] & mask) == (net[bit / 8] & mask);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static String hex(byte[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

}
