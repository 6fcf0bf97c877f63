package com.solbevo.vdi.servercommon.commonobjects;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the gateways a request passed through say about themselves, carried in request headers
 * whose value is "name=value" pairs separated by ';':
 * <ul>
 * <li>{@value #GATEWAY_HEADER}, one per gateway, in the order of the hops, the gateway nearest the
 * client first: {@code id=gw1;type=UAG;zone=External;addr=203.0.113.9;host=view.example.com}
 * (addr is the address the request came to that gateway from; host is the name the client
 * addressed, given by the first gateway);</li>
 * <li>{@value #HEALTH_HEADER}, the health a gateway reports: {@code id=gw1;...};</li>
 * <li>{@value #SIGNATURE_HEADER}, a gateway's signature of the request body:
 * {@code issuer=CN=ca;serial=1f;length=512;alg=SHA256withRSA;signature=<base64>}.</li>
 * </ul>
 * Each gateway reads the headers it received, adds its own entry and passes them on
 * ({@link #addGatewayHeader}, {@link #getNextHop}).
 */
public class GatewayInfo {

    public static final String GATEWAY_HEADER = "X-EUC-Gateway";
    public static final String HEALTH_HEADER = "X-EUC-Health";
    public static final String SIGNATURE_HEADER = "X-EUC-Signature";

    /** The names of every header this class reads. */
    public static final List<String> INTERESTING_HEADER_NAMES = Collections.unmodifiableList(
            Arrays.asList(GATEWAY_HEADER, HEALTH_HEADER, SIGNATURE_HEADER));

    /** Type or zone of a gateway that did not give a known one. */
    public static final String UNKNOWN = "unknown";

    /**
     * Kind of gateway.
     */
    public enum GatewayType {
        /** A connection server. */
        CS,
        /** A unified access gateway. */
        UAG,
        /** A security server. */
        SS,
        /** The remote connection service of a connection server. */
        RCX;

        /**
         * @return the type of this name (ignoring case), or null for an unknown name
         */
        static GatewayType fromName(String name) {
            for (GatewayType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Side of the network a gateway serves.
     */
    public enum GatewayZone {
        Internal, External;

        /**
         * @throws GatewayException for anything but the two zone names (ignoring case)
         */
        public static GatewayZone fromString(String zone) throws GatewayException {
            for (GatewayZone z : values()) {
                if (z.name().equalsIgnoreCase(zone)) {
                    return z;
                }
            }
            throw new GatewayException("Unknown gateway zone: " + zone);
        }
    }

    /**
     * A gateway header or value that cannot be read.
     */
    public static class GatewayException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public GatewayException(String message) {
            super(message);
        }
    }

    /**
     * One gateway header, as received or as to be sent.
     */
    public static class Header {
        private final String name;
        private final Map<String, String> values;

        Header(String name, Map<String, String> values) {
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the header value: the pairs joined again
         */
        public String getValue() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }

        String get(String key) {
            return values.get(key);
        }
    }

    /**
     * One gateway of the path.
     */
    public static class Gateway implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String id;
        private final String type;
        private final String zone;
        private final String addr;

        private List<String> flags = Collections.emptyList();

        Gateway(String id, String type, String zone, String addr) {
            this.id = id;
            this.type = type;
            this.zone = zone;
            this.addr = addr;
        }

        /**
         * @return the features the gateway announced in its "flags" value (comma separated, e.g.
         *         cred-protection); empty when it gave none
         */
        public List<String> getFlags() {
            return flags;
        }

        public String getId() {
            return id;
        }

        /**
         * @return the {@link GatewayType} name, or {@value GatewayInfo#UNKNOWN}
         */
        public String getType() {
            return type;
        }

        /**
         * @return the {@link GatewayZone} name, or {@value GatewayInfo#UNKNOWN}
         */
        public String getZone() {
            return zone;
        }

        /**
         * @return the address the request came to this gateway from
         */
        public String getAddr() {
            return addr;
        }
    }

    /**
     * The health a gateway reports with a request.
     */
    public static class GatewayHealth implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String id;
        private final Map<String, String> values;

        GatewayHealth(String id, Map<String, String> values) {
            this.id = id;
            this.values = values;
        }

        public String getId() {
            return id;
        }

        /**
         * @return what the gateway reported, by name
         */
        public Map<String, String> getValues() {
            return values;
        }

        /**
         * @return the seconds between the gateway's reports ("interval"), or null when not given
         */
        public Long getInterval() {
            String v = values.get("interval");
            try {
                return v == null ? null : Long.valueOf(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String getType() {
            return values.get("type");
        }

        public String getVersion() {
            return values.get("version");
        }

        public String getAddr() {
            return values.get("addr");
        }

        public String getZone() {
            return values.get("zone");
        }

        /**
         * @return true when the gateway reported no problem ("problem" absent or empty)
         */
        public boolean isOk() {
            String p = getProblem();
            return p == null || p.isEmpty();
        }

        public String getProblem() {
            return values.get("problem");
        }

        /**
         * @return the counters the gateway reported, the values named "stat-..." that are numbers
         */
        public Map<String, Integer> getStats() {
            Map<String, Integer> stats = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getKey().toLowerCase(Locale.ROOT).startsWith("stat-")) {
                    try {
                        stats.put(e.getKey(), Integer.valueOf(e.getValue().trim()));
                    } catch (NumberFormatException ignored) {
                        // not a counter
                    }
                }
            }
            return stats;
        }

        /**
         * @return the services in error, comma separated ("service-errors")
         */
        public String getServiceErrors() {
            return values.get("service-errors");
        }

        /**
         * @return the health of the gateway's TLS certificate, "status:details" ("tls-cert")
         */
        public String getTlsCertificateHealth() {
            return values.get("tls-cert");
        }
    }

    /**
     * A gateway's signature of the request body, and the certificate (issuer and serial number)
     * that verifies it.
     */
    public static class GatewaySignature {
        private final String issuer;
        private final String serialNumber;
        private final long contentLength;
        private final String hashAlgorithm;
        private final String signature;

        GatewaySignature(String issuer, String serialNumber, long contentLength, String hashAlgorithm,
                String signature) {
            this.issuer = issuer;
            this.serialNumber = serialNumber;
            this.contentLength = contentLength;
            this.hashAlgorithm = hashAlgorithm;
            this.signature = signature;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        /**
         * @return the length of the signed body
         */
        public long getContentLength() {
            return contentLength;
        }

        /**
         * @return the JCA name of the signature algorithm, e.g. SHA256withRSA
         */
        public String getHashAlgorithm() {
            return hashAlgorithm;
        }

        /**
         * @return the signature, Base64
         */
        public String getSignature() {
            return signature;
        }
    }

    private final List<Header> gatewayHeaders = new ArrayList<>();
    private final List<Header> otherHeaders = new ArrayList<>();
    private final List<Gateway> gateways = new ArrayList<>();
    private final List<GatewayHealth> healthReports = new ArrayList<>();
    private final List<GatewaySignature> signingHeaders = new ArrayList<>();
    private String host = UNKNOWN;

    /**
     * Reads gateway headers.
     *
     * @throws GatewayException if a gateway or health header has no id, or a signature header is
     *         incomplete
     */
    public GatewayInfo(List<Header> headers) {
        for (Header header : headers) {
            add(header);
        }
    }

    /**
     * Reads gateway headers and adds the name of each to aliasHeaders, so the caller can remove
     * them from a request it forwards and send {@link #getNextHop()} instead.
     */
    public GatewayInfo(List<Header> headers, List<String> aliasHeaders) {
        this(headers);
        for (Header header : headers) {
            if (!aliasHeaders.contains(header.getName())) {
                aliasHeaders.add(header.getName());
            }
        }
    }

    private void add(Header header) {
        if (SIGNATURE_HEADER.equalsIgnoreCase(header.getName())) {
            String length = header.get("length");
            if (header.get("issuer") == null || header.get("serial") == null || length == null
                    || header.get("alg") == null || header.get("signature") == null) {
                throw new GatewayException("Incomplete signature header");
            }
            try {
                signingHeaders.add(new GatewaySignature(header.get("issuer"), header.get("serial"),
                        Long.parseLong(length), header.get("alg"), header.get("signature")));
            } catch (NumberFormatException e) {
                throw new GatewayException("Invalid signed length: " + length);
            }
            otherHeaders.add(header);
            return;
        }
        String id = header.get("id");
        if (id == null || id.isEmpty()) {
            throw new GatewayException("Gateway header without id");
        }
        if (HEALTH_HEADER.equalsIgnoreCase(header.getName())) {
            healthReports.add(new GatewayHealth(id, header.values));
            otherHeaders.add(header);
            return;
        }
        GatewayType type = GatewayType.fromName(header.get("type"));
        String zone;
        try {
            zone = header.get("zone") == null ? UNKNOWN : GatewayZone.fromString(header.get("zone")).name();
        } catch (GatewayException e) {
            zone = UNKNOWN;
        }
        Gateway gateway = new Gateway(id, type == null ? UNKNOWN : type.toString(), zone, header.get("addr"));
        if (header.get("flags") != null) {
            gateway.flags = Arrays.asList(header.get("flags").trim().split("\\s*,\\s*"));
        }
        gateways.add(gateway);
        gatewayHeaders.add(header);
        // The host the client addressed is the one the first gateway reports.
        if (UNKNOWN.equals(host) && header.get("host") != null) {
            host = header.get("host");
        }
    }

    /**
     * @return true for the health header, and unless healthOnly for every header this class reads
     */
    public static boolean isInteresting(String headerName, boolean healthOnly) {
        if (healthOnly) {
            return HEALTH_HEADER.equalsIgnoreCase(headerName);
        }
        for (String name : INTERESTING_HEADER_NAMES) {
            if (name.equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws GatewayException if the value holds no "name=value" pair
     */
    public static Header makeHeader(String name, String value) {
        Map<String, String> values = new LinkedHashMap<>();
        if (value != null) {
            for (String pair : value.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim());
                }
            }
        }
        if (values.isEmpty()) {
            throw new GatewayException("No name=value pair in '" + value + "'");
        }
        return new Header(name, values);
    }

    /**
     * Reads the gateway headers of a request.
     *
     * @param peer address the request came from: the address of the last gateway when its header
     *        does not give one
     */
    public static GatewayInfo fromRequestHeaders(List<Header> headers, String peer) {
        GatewayInfo info = new GatewayInfo(headers);
        List<Gateway> list = info.gateways;
        if (!list.isEmpty() && list.get(list.size() - 1).getAddr() == null) {
            Gateway last = list.remove(list.size() - 1);
            Gateway withPeer = new Gateway(last.getId(), last.getType(), last.getZone(), peer);
            withPeer.flags = last.flags;
            list.add(withPeer);
        }
        return info;
    }

    /**
     * Adds this server as the next gateway of the path.
     *
     * @param name the gateway's name; when empty, serverId
     * @param publicAddr the address the request came to this server from
     * @param internalAddrs addresses of the internal network; a request from one of them makes
     *        this hop internal, whatever zone is configured
     * @param sslEnabled whether the request came over SSL
     */
    public void addGatewayHeader(String name, GatewayZone zone, GatewayType type, String serverId,
            InetAddress publicAddr, List<?> internalAddrs, boolean sslEnabled) {
        String id = (name == null || name.isEmpty()) ? serverId : name;
        if (id == null || id.isEmpty()) {
            throw new GatewayException("Gateway without name");
        }
        String addr = publicAddr == null ? null : publicAddr.getHostAddress();
        GatewayZone hopZone = zone;
        if (publicAddr != null && internalAddrs != null) {
            for (Object internal : internalAddrs) {
                if (publicAddr.equals(internal) || (addr != null && addr.equals(String.valueOf(internal)))) {
                    hopZone = GatewayZone.Internal;
                }
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("type", type.toString());
        values.put("zone", hopZone.name());
        if (addr != null) {
            values.put("addr", addr);
        }
        values.put("ssl", Boolean.toString(sslEnabled));
        add(new Header(GATEWAY_HEADER, values));
    }

    /**
     * @return the headers to send on: every gateway header including the ones added here, then
     *         the health and signature headers
     */
    public List<Header> getNextHop() {
        List<Header> next = new ArrayList<>(gatewayHeaders);
        next.addAll(otherHeaders);
        return next;
    }

    public List<GatewayHealth> getHealthReports() {
        return healthReports;
    }

    /**
     * @return the signatures the gateways sent, in the order received
     */
    public List<GatewaySignature> getSigningHeaders() {
        return signingHeaders;
    }

    /**
     * Adds the ids of the gateways (the path), the gateways and, if healthList is not null, the
     * health reports to the lists.
     *
     * @return the host the client addressed, or {@value #UNKNOWN}
     */
    public String getElements(List<String> path, List<Gateway> gatewayList, List<GatewayHealth> healthList) {
        for (Gateway gateway : gateways) {
            path.add(gateway.getId());
        }
        gatewayList.addAll(gateways);
        if (healthList != null) {
            healthList.addAll(healthReports);
        }
        return host;
    }
}
