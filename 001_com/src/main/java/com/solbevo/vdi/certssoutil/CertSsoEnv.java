/*
 * Keeps an in-memory copy of the certificate SSO configuration read from the directory and uses it
 * to send certificate requests to enrollment servers. init records the pod and broker name and
 * loads the configuration. Every lookup afterwards calls refreshIfStale, which re-reads the
 * configuration through reload once more than a minute has passed. stop clears the maps. reload
 * builds new maps on the side and then merges them into the shared concurrent maps, so readers
 * that do not take the class lock see old or new entries. sendCertgenReq resolves the user's
 * domain to a connector, builds one JSON body and tries each of its enrollment servers in turn.
 */
package com.solbevo.vdi.certssoutil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * The certificate single sign-on (True SSO) environment of this broker: the connectors configured
 * per domain (pae-CertSsoConnector entries under OU=CertificateSSOConnector,OU=Properties) and the
 * enrollment servers that issue the short-lived user certificates.
 *
 * A connector entry names its domain (pae-CertSsoDomainFqdn and the NetBIOS name
 * pae-CertSsoDomainNetBios), its template (pae-CertSsoTemplateName, pae-CertSsoTemplateMinKeyLength,
 * pae-CertSsoTemplateHashAlgorithm), its enrollment servers (pae-CertSsoEnrollmentServer1/2,
 * "host[:port]") and whether it is enabled (pae-Enabled). The global entry
 * (cn=common,ou=global,ou=properties) enables it for password logons (pae-CertSsoForUserPassword) and
 * for unauthenticated access (pae-CertSsoForUnauthenticatedAccess).
 *
 * A certificate request goes to the primary enrollment server, then the secondary, as an HTTPS
 * POST of JSON to /certgen; the answer carries the certificate (base64 DER).
 */
public final class CertSsoEnv {

    private static final Logger logger = Logger.getLogger(CertSsoEnv.class);

    static final String CONNECTOR_BASE = "OU=CertificateSSOConnector,OU=Properties";
    static final String GLOBAL_RDN = "cn=common,ou=global,ou=properties";
    static final String CERTGEN_PATH = "/certgen";
    static final int DEFAULT_ES_PORT = 443;
    static final long RELOAD_INTERVAL_MS = 60000L;

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Connectors keyed by lower-cased FQDN. The map is concurrent because lookups read it without
     * the class lock while reload, holding the lock, rewrites it.
     */
    private static final Map<String, Connector> connectorsByFqdn = new ConcurrentHashMap<>();
    /**
     * Maps a lower-cased NetBIOS name to the FQDN as the connector entry spells it.
     */
    private static final Map<String, String> fqdnByNetBios = new ConcurrentHashMap<>();

    private static volatile String podId;
    private static volatile String brokerName;
    private static volatile boolean enabledForUserPassword;
    private static volatile boolean enabledForUnauthenticatedAccess;
    /**
     * Time of the last read attempt, whether or not it succeeded; 0 after stop.
     */
    private static volatile long loadedAt;
    private static volatile boolean started;

    /**
     * Replaced on each reload that reads the global entry, from pae-CertSsoCertgenTimeoutMs with a
     * default of 30000. Every certgen call uses it as both its connect timeout and its request
     * timeout.
     */
    private static int certgenTimeoutMs = 30000;
    private static int certgenServiceThreadCount = 10;
    private static int certgenServiceQueueSize = 1000;

    /**
     * A domain's connector.
     */
    static final class Connector {
        final String domainFqdn;
        final boolean enabled;
        /**
         * Null when the connector entry has no template name.
         */
        final TemplateInfo template;
        /**
         * Primary then secondary, trimmed, with blank values dropped and the list unmodifiable. It
         * may be empty.
         */
        final List<String> enrollmentServers;

        Connector(String domainFqdn, boolean enabled, TemplateInfo template, List<String> enrollmentServers) {
            this.domainFqdn = domainFqdn;
            this.enabled = enabled;
            this.template = template;
            this.enrollmentServers = enrollmentServers;
        }
    }

    private CertSsoEnv() {
    }

    /**
     * Starts the environment for this broker and reads the configuration.
     *
     * @param localPodId      the pod the broker belongs to
     * @param netBiosName     the broker's computer name, which enrollment servers see as requester
     */
    public static synchronized void init(String localPodId, String netBiosName) {
        podId = localPodId;
        brokerName = netBiosName;
        // started must be true before refreshIfStale will reload. The reload here also stamps
        // loadedAt, so lookups within the next minute use this read.
        started = true;
        reload();
        logger.info("CertSso: environment started for {} with {} connector(s)", netBiosName, connectorsByFqdn.size());
    }

    public static synchronized void stop() {
        // With started false and the maps cleared, lookups through refreshIfStale find no
        // connector. Only getESConnectivityStatus(true) repopulates the maps, because it calls
        // reload directly.
        started = false;
        connectorsByFqdn.clear();
        fqdnByNetBios.clear();
        loadedAt = 0L;
    }

    public static boolean isEnabledForUserPassword() {
        refreshIfStale();
        return enabledForUserPassword;
    }

    public static boolean isEnabledForUnauthenticatedAccess() {
        refreshIfStale();
        return enabledForUnauthenticatedAccess;
    }

    /**
     * @param domainName a domain's NetBIOS name or FQDN
     * @return the domain's FQDN when a connector is configured for it, else null
     */
    public static String getDomainFqdn(String domainName) {
        if (domainName == null) {
            return null;
        }
        refreshIfStale();
        // Tried first as an FQDN, then as a NetBIOS name. For example, "CORP" misses
        // connectorsByFqdn, finds "corp" in fqdnByNetBios and returns "corp.example.com". Only
        // domains that have a connector entry resolve.
        String key = domainName.toLowerCase(Locale.ROOT);
        Connector c = connectorsByFqdn.get(key);
        if (c != null) {
            return c.domainFqdn;
        }
        return fqdnByNetBios.get(key);
    }

    /**
     * @return whether the domain has an enabled connector with an enrollment server
     */
    public static boolean hasActiveConnector(String domainFqdn) {
        Connector c = connector(domainFqdn);
        return c != null && c.enabled && !c.enrollmentServers.isEmpty();
    }

    /**
     * @return the template of the domain's connector, or null
     */
    public static TemplateInfo getTemplateInfo(String domainFqdn) {
        Connector c = connector(domainFqdn);
        return c == null ? null : c.template;
    }

    public static int getCertgenTimeoutMs() {
        return certgenTimeoutMs;
    }

    public static int getCertgenServiceThreadCount() {
        return certgenServiceThreadCount;
    }

    public static int getCertgenServiceQueueSize() {
        return certgenServiceQueueSize;
    }

    /**
     * @param refresh true to read the configuration again first
     * @return each enrollment server ("host[:port]") with "CONNECTED" or "DISCONNECTED"
     */
    public static Map<String, String> getESConnectivityStatus(boolean refresh) {
        if (refresh) {
            reload();
        }
        Map<String, String> status = new LinkedHashMap<>();
        // A server named by several connectors is probed once. Each probe may block for up to 5 s,
        // so every unreachable server adds several seconds to this call.
        for (Connector c : connectorsByFqdn.values()) {
            for (String es : c.enrollmentServers) {
                if (!status.containsKey(es)) {
                    status.put(es, reachable(es) ? "CONNECTED" : "DISCONNECTED");
                }
            }
        }
        return status;
    }

    /**
     * Has a user certificate issued for the CSR by the domain's enrollment servers.
     *
     * @return the certificate, base64 DER
     */
    public static String sendCertgenReq(String username, String userDomain, String pkcs10Csr, long startTimestampMs,
                                        String algorithmId, int keyLength)
            throws CertificateGenerationError, ConnectorDataException {
        // A null or unknown domain resolves to null, so connector returns null and the call ends
        // in ConnectorDataException without any request being sent.
        String fqdn = getDomainFqdn(userDomain);
        Connector c = connector(fqdn);
        if (c == null || !c.enabled) {
            throw new ConnectorDataException("No active certificate SSO connector for domain " + userDomain);
        }
        if (c.enrollmentServers.isEmpty()) {
            throw new ConnectorDataException("No enrollment server configured for domain " + fqdn);
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("user", username);
        body.put("domain", fqdn);
        // Jackson writes an explicit JSON null when the connector has no template.
        body.put("template", c.template == null ? null : c.template.name);
        body.put("csr", pkcs10Csr);
        body.put("algorithm", algorithmId);
        body.put("keyLength", keyLength);
        body.put("notBefore", startTimestampMs);
        body.put("requester", brokerName);
        body.put("pod", podId);
        Exception last = null;
        // Servers are tried in list order, and the first certificate returned ends the loop. Each
        // failure, including an HTTP error or a missing certificate, is logged and kept, so the
        // final error carries the last one as its cause.
        for (String es : c.enrollmentServers) {
            try {
                return request(es, body);
            } catch (Exception e) {
                logger.warn("CertSso: enrollment server {} failed: {}", es, e.getMessage());
                last = e;
            }
        }
        throw new CertificateGenerationError("No enrollment server issued a certificate for " + username + "@" + fqdn, last);
    }

    private static String request(String es, ObjectNode body) throws IOException, InterruptedException, CertificateGenerationError {
        // A new client is built for each request, with certgenTimeoutMs as both the connect
        // timeout and the response timeout.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(certgenTimeoutMs)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://" + withPort(es) + CERTGEN_PATH))
                .timeout(Duration.ofMillis(certgenTimeoutMs))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body))).build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Integer division accepts any 2xx status: 201/100 = 2 passes, while 302/100 = 3 throws.
        if (resp.statusCode() / 100 != 2) {
            throw new CertificateGenerationError("Enrollment server " + es + " answered HTTP " + resp.statusCode());
        }
        JsonNode reply = mapper.readTree(resp.body());
        // A missing certificate field yields null here. Any error text the server sent goes into
        // the exception message.
        String cert = reply.path("certificate").asText(null);
        if (cert == null || cert.isEmpty()) {
            throw new CertificateGenerationError("Enrollment server " + es + " returned no certificate: "
                    + reply.path("error").asText(""));
        }
        return cert;
    }

    private static boolean reachable(String es) {
        String hp = withPort(es);
        // The port follows the last colon, and withPort guarantees there is one. Any failure,
        // including an unresolvable host or a bad port number, reports false.
        int colon = hp.lastIndexOf(':');
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(hp.substring(0, colon), Integer.parseInt(hp.substring(colon + 1))), 5000);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String withPort(String es) {
        // Appends 443 only when the text does not already end in a colon and digits: "es1.corp"
        // becomes "es1.corp:443", while "es1.corp:8443" stays as it is.
        return es.matches(".*:\\d+$") ? es : es + ":" + DEFAULT_ES_PORT;
    }

    private static Connector connector(String domainFqdn) {
        if (domainFqdn == null) {
            return null;
        }
        refreshIfStale();
        // Keys are lower-cased both when stored and when looked up, so the case of the FQDN does
        // not matter.
        return connectorsByFqdn.get(domainFqdn.toLowerCase(Locale.ROOT));
    }

    private static void refreshIfStale() {
        // Before init, or after stop, nothing reloads. Otherwise the first call more than 60000 ms
        // after the last attempt reloads inline, under the class lock, on the caller's thread.
        if (started && System.currentTimeMillis() - loadedAt > RELOAD_INTERVAL_MS) {
            reload();
        }
    }

    /**
     * Reads the connectors and global switches; on failure the previous configuration stays.
     */
    static synchronized void reload() {
        LdapContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            Map<String, Connector> byFqdn = new LinkedHashMap<>();
            Map<String, String> byNetBios = new LinkedHashMap<>();
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            try {
                // Searches only one level below the connector container. If the container is
                // missing, the NameNotFoundException branch leaves both new maps empty, and those
                // empty maps still replace the old connectors.
                NamingEnumeration<SearchResult> res = ctx.search(CONNECTOR_BASE, "(objectClass=pae-CertSsoConnector)", sc);
                while (res.hasMore()) {
                    Attributes a = res.next().getAttributes();
                    String fqdn = Util.processStringAttr(a, "pae-CertSsoDomainFqdn");
                    // An entry without a domain FQDN cannot be looked up, so it is skipped.
                    if (fqdn == null) {
                        continue;
                    }
                    List<String> servers = new ArrayList<>();
                    for (String attr : new String[] {"pae-CertSsoEnrollmentServer1", "pae-CertSsoEnrollmentServer2"}) {
                        String v = Util.processStringAttr(a, attr);
                        if (v != null && !v.isBlank()) {
                            servers.add(v.trim());
                        }
                    }
                    String template = Util.processStringAttr(a, "pae-CertSsoTemplateName");
                    // No template name means no TemplateInfo at all. Otherwise the minimum key
                    // length defaults to 2048 and the hash algorithm to SHA256.
                    TemplateInfo ti = template == null ? null : new TemplateInfo(template,
                            Util.parseIntAttr(a, "pae-CertSsoTemplateMinKeyLength", 2048),
                            defaultIfNull(Util.processStringAttr(a, "pae-CertSsoTemplateHashAlgorithm"), "SHA256"));
                    // The connector is enabled unless the attribute reads "0" or "false" in any
                    // case. A missing pae-Enabled counts as enabled.
                    boolean enabled = !"0".equals(Util.processStringAttr(a, "pae-Enabled"))
                            && !"false".equalsIgnoreCase(Util.processStringAttr(a, "pae-Enabled"));
                    Connector c = new Connector(fqdn, enabled, ti, Collections.unmodifiableList(servers));
                    // A later entry for the same FQDN, in any case, replaces the earlier one.
                    byFqdn.put(fqdn.toLowerCase(Locale.ROOT), c);
                    String netBios = Util.processStringAttr(a, "pae-CertSsoDomainNetBios");
                    if (netBios != null) {
                        byNetBios.put(netBios.toLowerCase(Locale.ROOT), fqdn);
                    }
                }
            } catch (javax.naming.NameNotFoundException e) {
                logger.debug("CertSso: no connectors configured");
            }
            Attributes g = ctx.getAttributes(GLOBAL_RDN, new String[] {"pae-CertSsoForUserPassword",
                "pae-CertSsoForUnauthenticatedAccess", "pae-CertSsoCertgenTimeoutMs"});
            // Only the exact value "1" switches these on. An absent attribute or any other value
            // means off.
            enabledForUserPassword = "1".equals(Util.processStringAttr(g, "pae-CertSsoForUserPassword"));
            enabledForUnauthenticatedAccess = "1".equals(Util.processStringAttr(g, "pae-CertSsoForUnauthenticatedAccess"));
            certgenTimeoutMs = Util.parseIntAttr(g, "pae-CertSsoCertgenTimeoutMs", 30000);
            // putAll runs before retainAll so that entries present in both readings stay visible
            // throughout. Removed domains disappear only in the second step.
            connectorsByFqdn.putAll(byFqdn);
            connectorsByFqdn.keySet().retainAll(byFqdn.keySet());
            fqdnByNetBios.putAll(byNetBios);
            fqdnByNetBios.keySet().retainAll(byNetBios.keySet());
        } catch (Exception e) {
            logger.warn("CertSso: cannot read the configuration: {}", e.getMessage());
        } finally {
            // Stamped even after a failure, so a failed read is retried only after the next
            // interval, not on every lookup.
            loadedAt = System.currentTimeMillis();
            Util.closeContext(ctx, false);
        }
    }

    private static String defaultIfNull(String v, String d) {
        return v == null ? d : v;
    }
}
