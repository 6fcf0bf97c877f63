package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.CertificateId;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Handles certificate-related LDAP operations directly against the LDAP
 * directory: certificate data bytes, node attributes, server params, and
 * server certId tracking.
 */
class CertLdapHandler {

    private static final Logger log = Logger.getLogger(CertLdapHandler.class);
    private static final LdapContextManager ldap = LdapContextManager.getInstance();

    private final CertLdapConfig config;

    /**
     * Tracks whether the target certificate node is known to exist. Set once
     * the node has been found or created; stays false when creation fails so
     * the next write retries.
     */
    private final AtomicBoolean certNodeVerified = new AtomicBoolean(false);

    CertLdapHandler(CertLdapConfig config) {
        this.config = config;
    }

    // ════════════════════════════════════════════════════════════════════
    // Certificate data (single byte-array attribute on the cert node)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Writes certificate bytes to the certificate node LDAP attribute.
     */
    void updateCertData(CertificateData data) throws NamingException {
        byte[] certs = data.getCertificates();

        if (certs == null) {
            log.debug("Certificate doesn't exist for RDN={}, attrData={}",
                    config.targetRdn(), config.attrData());
        }

        // Null certs are only logged; the write below still runs.
        beforeWrite();

        modifyRdn(config.targetRdn(), new ModificationItem[]{ new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(config.attrData(), certs)) });
    }

    // ════════════════════════════════════════════════════════════════════
    // Certificate parameters (NVP attribute: certId, certIssuer, etc.)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Writes certificate parameters (cert ID, issuer, lifetime, etc.) to the
     * NVP attribute on the certificate node.
     */
    void updateCertParams(CertificateData data) throws NamingException {
        beforeWrite();
        modifyRdn(config.targetRdn(), new ModificationItem[]{ new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, buildCertParamsAttribute(data, config.attrParams())) });
    }

    // ════════════════════════════════════════════════════════════════════
    // Combined write (cert bytes + NVP params in one LDAP modification)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Writes both certificate bytes and NVP parameters in a single LDAP
     * modification.
     */
    void updateCertDataAndParams(CertificateData data) throws NamingException {
        byte[] certs = data.getCertificates();

        if (certs == null) {
            log.debug("Certificate doesn't exist for RDN={}, attrData={}",
                    config.targetRdn(), config.attrData());
        }

        beforeWrite();

        // Both replacements go in one modifyAttributes call, so LDAP applies them to the entry
        // together or not at all.
        modifyRdn(config.targetRdn(),
                new ModificationItem[]{
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute(config.attrData(), certs)),
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, buildCertParamsAttribute(data, config.attrParams()))
                });
    }

    // ════════════════════════════════════════════════════════════════════
    // Rekey trigger (uses attrParams — NVP 'rekey' field)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Removes the {@code rekey} entry from the NVP params, if the
     * certificate node exists.
     */
    void removeRekey() throws NamingException {
        // With no node there is no rekey entry to remove, so nothing is written and the node is
        // not created.
        if (certNodeAbsent()) {
            return;
        }
        Map<String, String> params = readNvpParams(config.targetRdn(), config.attrParams());
        params.remove("rekey");
        // beforeWrite does nothing here: the check above has set the flag, or the target is the
        // common node.
        beforeWrite();
        writeNvpParams(config.targetRdn(), config.attrParams(), params);
    }

    /**
     * Triggers a rekey on the target certificate node by writing the rekey
     * server name to the NVP params.
     */
    void triggerRekey(String serverName) throws NamingException {
        // This must come before the read, because reading a missing node throws
        // NameNotFoundException.
        beforeWrite();
        Map<String, String> params = readNvpParams(config.targetRdn(), config.attrParams());
        params.put("rekey", serverName);
        writeNvpParams(config.targetRdn(), config.attrParams(), params);
    }

    // ════════════════════════════════════════════════════════════════════
    // Current certId (uses attrParams — certId / certIssuer)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Reads the current certificate ID from the target certificate node.
     * Returns null if not set.
     */
    CertificateId getCurrentCertId() throws NamingException {
        // A missing node returns null without logging. Blank params below return null with a
        // warning.
        if (certNodeAbsent()) {
            return null;
        }
        Map<String, String> params = readNvpParams(config.targetRdn(), config.attrParams());
        String certID = params.get("certId");
        String certIssuer = params.get("certIssuer");

        if (StringUtils.isBlank(certID) || StringUtils.isBlank(certIssuer)) {
            log.warn("No certificate parameters found at DN={}", config.targetRdn());
            return null;
        }

        return new CertificateId(certIssuer, certID);
    }

    // ════════════════════════════════════════════════════════════════════
    // Server CertId tracking (server RDN params)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Writes the server's current certificate ID to the server RDN params.
     */
    void updateServerCertParams(CertificateId certId) throws NamingException {
        // Server params live on the server entry, not the cert node, so beforeWrite is not called
        // and that entry is not created here.
        String serverRdn = Util.determineServerRdn();
        Map<String, String> params = readNvpParams(serverRdn, config.serverParamsAttr());
        params.put(config.serverCertIdKey(), certId.serialAsString());
        params.put(config.serverCertIssuerKey(), certId.issuerAsString());
        writeNvpParams(serverRdn, config.serverParamsAttr(), params);
    }

    /**
     * Reads the server's current certificate ID from the server RDN params.
     * Returns null if not set.
     */
    CertificateId getServerCertId() throws NamingException {
        String serverRdn = Util.determineServerRdn();
        Map<String, String> params = readNvpParams(serverRdn, config.serverParamsAttr());
        String certID = params.get(config.serverCertIdKey());
        String certIssuer = params.get(config.serverCertIssuerKey());

        if (StringUtils.isBlank(certID) || StringUtils.isBlank(certIssuer)) {
            return null;
        }

        return new CertificateId(certIssuer, certID);
    }

    /**
     * Retrieves cert IDs from all connection servers (security servers and
     * gateways excluded). Returns an empty set if any server has incomplete
     * cert data (missing serial/issuer).
     */
    Set<CertificateId> getAllServerCertIds() throws NamingException {
        List<Map<String, String>> allParams = searchAllServerParams(config.serverParamsAttr());
        Set<CertificateId> result = new HashSet<>();

        for (Map<String, String> params : allParams) {
            String certID = params.get(config.serverCertIdKey());
            String certIssuer = params.get(config.serverCertIssuerKey());

            // if incomplete — return empty so caller knows consensus not reached
            if (StringUtils.isBlank(certID) || StringUtils.isBlank(certIssuer)) {
                // One incomplete server empties the whole result rather than skipping that server,
                // so no consensus can be claimed while any server lacks an id.
                return Set.of();
            }

            result.add(new CertificateId(certIssuer, certID));
        }

        return result;
    }

    /**
     * Checks whether ALL connection servers publish the same non-blank cert ID.
     * <p>
     * Returns {@code Pair<Boolean, CertificateId>}:
     * <ul>
     *   <li>{@code (true, certId)} — every server has identical non-blank cert ID</li>
     *   <li>{@code (false, null)} — servers differ, have blank certs, or LDAP search failed</li>
     * </ul>
     */
    Pair<Boolean, CertificateId> checkAllServersHaveSameCertId() {
        try {
            Set<CertificateId> ids = getAllServerCertIds();

            // An empty set means either an incomplete server or no servers found. For example,
            // three servers all reporting (I1, S1) collapse to one entry and give true; a second
            // distinct id gives size 2 and false.
            if (ids.isEmpty()) {
                return Pair.of(false, null);
            }

            if (ids.size() == 1) {
                CertificateId consensusId = ids.iterator().next();
                return Pair.of(true, consensusId);
            }

            return Pair.of(false, null);
        } catch (NamingException e) {
            log.warn("Failed to check server cert consensus: {}", e.getMessage());
            return Pair.of(false, null);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Reset operations (clear LDAP values)
    // ════════════════════════════════════════════════════════════════════

    /**
     * Removes certId and certIssuer from NVP attributes.
     */
    void resetCurrentCertId() throws NamingException {
        // An absent node has nothing to clear, so there is no write and no node creation.
        if (certNodeAbsent()) {
            return;
        }
        Map<String, String> params = readNvpParams(config.targetRdn(), config.attrParams());
        params.remove("certId");
        params.remove("certIssuer");
        writeNvpParams(config.targetRdn(), config.attrParams(), params);
    }

    /**
     * Removes cert id/issuer from server params.
     */
    void resetServerCertId() throws NamingException {
        String serverRdn = Util.determineServerRdn();
        Map<String, String> params = readNvpParams(serverRdn, config.serverParamsAttr());
        params.remove(config.serverCertIdKey());
        params.remove(config.serverCertIssuerKey());
        writeNvpParams(serverRdn, config.serverParamsAttr(), params);
    }

    // ════════════════════════════════════════════════════════════════════
    // Promote certId to current
    // ════════════════════════════════════════════════════════════════════

    /**
     * Promotes a certificate ID to the current (active) certificate
     * for this certificate node. Writes certId + certIssuer to
     * NVP params.
     */
    void promoteCertIdAsCurrent(CertificateId certId) throws NamingException {
        // This comes before the read, since a missing node would make readNvpParams throw.
        beforeWrite();
        Map<String, String> params = readNvpParams(config.targetRdn(), config.attrParams());
        params.put("certId", certId.serialAsString());
        params.put("certIssuer", certId.issuerAsString());
        writeNvpParams(config.targetRdn(), config.attrParams(), params);
    }

    // ════════════════════════════════════════════════════════════════════
    // Attribute reading / resolution
    // ════════════════════════════════════════════════════════════════════

    /**
     * Reads all certificate-related attributes from the certificate node.
     * Returns an empty {@link BasicAttributes} if the node is absent.
     */
    Attributes fetchCertAttributes() throws NamingException {
        if (certNodeAbsent()) {
            return new BasicAttributes(true);
        }
        // The verified flag is not cleared here. A node deleted after verification reaches this
        // call and its NameNotFoundException is handled as absent.
        try {
            return fetchAttributes(config.targetRdn(), new String[] { config.attrData(), config.attrParams() });
        } catch (NameNotFoundException e) {
            log.trace("Certificate node {} does not exist yet", config.targetRdn());
            return new BasicAttributes(true);
        }
    }

    /**
     * Resolves the attributes to use for native certificate construction.
     * <ul>
     *   <li>Common node → use the shared attributes as-is.</li>
     *   <li>Specific cert node → re-read attributes from LDAP.</li>
     * </ul>
     */
    Attributes resolveCertAttributes(Attributes sharedAttrs) throws NamingException {
        // This literal must match the one in requiresDedicatedNode. The comparison is exact and
        // case-sensitive, so the common node written any other way is re-read as a dedicated node.
        if (config.targetRdn().equals("cn=common,ou=global,ou=properties")) {
            return sharedAttrs;
        }
        return fetchCertAttributes();
    }

    /** Returns the cert node configuration (RDN, attrData, attrParams). */
    CertLdapConfig getConfig() {
        return config;
    }

    // ════════════════════════════════════════════════════════════════════
    // Node-absence handling
    // ════════════════════════════════════════════════════════════════════

    /**
     * Returns {@code true} unless the target is the common node
     * ({@code cn=common,…}), which is treated as always present.
     */
    private boolean requiresDedicatedNode() {
        return !config.targetRdn().equals("cn=common,ou=global,ou=properties");
    }

    /**
     * Returns {@code true} if the target certificate node does not exist
     * in LDAP yet.
     */
    private boolean certNodeAbsent() throws NamingException {
        // The common node is assumed to exist and is never queried.
        if (!requiresDedicatedNode()) {
            return false;
        }
        // Only presence is cached. An absent node is looked up again on every call, so a node
        // created by a later write is picked up.
        if (certNodeVerified.get()) {
            return false;
        }
        LdapContext ctx = ldap.getLdapContext();
        try {
            // Only cn is requested; any returned entry counts as present.
            ctx.getAttributes(config.targetRdn(), new String[] { "cn" });
            certNodeVerified.set(true);
            return false;
        } catch (NameNotFoundException e) {
            log.trace("Certificate node {} does not exist yet", config.targetRdn());
            return true;
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * Ensures the certificate node exists before any write operation.
     * Returns immediately if already verified/created or for the common node.
     * On failure, resets the flag so a subsequent write retries creation.
     */
    private void beforeWrite() throws NamingException {
        // One caller at a time runs the existence check while the flag is false; callers arriving
        // meanwhile wait for it, and the flag is set only once the node exists. certNodeAbsent also
        // sets the flag, after which this call does nothing.
        if (requiresDedicatedNode() && !certNodeVerified.get()) {
            synchronized (certNodeVerified) {
                if (certNodeVerified.get()) {
                    return;
                }
                try {
                    ensureCertNodeExists();
                    certNodeVerified.set(true);
                } catch (NamingException e) {
                    // A failure leaves the flag false, so the next write retries creation.
                    certNodeVerified.set(false);
                    throw e;
                }
            }
        }
    }

    /**
     * Checks if the certificate node (e.g. {@code cn=Client,ou=Certificates,…})
     * exists. If not, creates it with the {@code pae-Certificate} objectClass.
     */
    private void ensureCertNodeExists() throws NamingException {
        String dn = config.targetRdn();
        String cnName = extractCnFromRdn(dn);
        LdapContext ctx = ldap.getLdapContext();
        try {
            // Check if node already exists
            ctx.getAttributes(dn, new String[] { "cn" });
        } catch (NameNotFoundException e) {
            log.info("Creating certificate node CN={} under OU=Certificates", cnName);
            Attributes attrs = new BasicAttributes(true);
            Attribute objectClass = new BasicAttribute("objectClass");
            objectClass.add("top");
            objectClass.add("pae-Certificate");
            attrs.put(objectClass);
            attrs.put(new BasicAttribute("cn", cnName));
            try {
                // The check and the create are separate calls. If the node appears between them,
                // NameAlreadyBoundException is taken as success.
                ctx.createSubcontext(dn, attrs);
                log.info("Created certificate node CN={}", cnName);
            } catch (NameAlreadyBoundException alreadyBound) {
                log.trace("Certificate node {} already exists", dn);
            }
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * Extracts the CN value from a simple RDN like "cn=Client,ou=Certificates,..."
     */
    private static String extractCnFromRdn(String dn) {
        String upper = dn.toUpperCase();
        if (upper.startsWith("CN=")) {
            int comma = dn.indexOf(',');
            // For example, "cn=Client,ou=Certificates" gives "Client", and "cn=Client" with no
            // comma also gives "Client". The prefix check ignores case, and a DN not starting with
            // cn= is returned whole.
            return comma > 3 ? dn.substring(3, comma) : dn.substring(3);
        }
        return dn;
    }

    // ════════════════════════════════════════════════════════════════════
    // Private helpers
    // ════════════════════════════════════════════════════════════════════

    private static Attributes fetchAttributes(String dn, String[] attrIds) throws NamingException {
        LdapContext ctx = ldap.getLdapContext();
        try {
            return ctx.getAttributes(dn, attrIds);
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    private static void modifyRdn(String dn, ModificationItem[] mods) throws NamingException {
        // Every caller here passes one or two items; the guard only covers empty input.
        if (mods == null || mods.length == 0) {
            return;
        }
        LdapContext ctx = ldap.getLdapContext();
        try {
            ctx.modifyAttributes(dn, mods);
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    private static Map<String, String> readNvpParams(String dn, String attrName) throws NamingException {
        LdapContext ctx = ldap.getLdapContext();
        try {
            // A missing DN throws NameNotFoundException here, which is why writers call
            // beforeWrite before reading.
            Attributes attrs = ctx.getAttributes(dn, new String[] { attrName });
            if (attrs != null) {
                // The map is copied so callers can put and remove keys before writing it back.
                return new HashMap<>(Util.processNameValuePairsAttr(attrs, null, attrName, false));
            }
            return new HashMap<>();
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    private static void writeNvpParams(String dn, String attrName,
            Map<String, String> paramsMap) throws NamingException {

        // An empty map gives an attribute with no values, and an LDAP replace with no values
        // deletes the attribute.
        Attribute attr = new BasicAttribute(attrName);

        for (String pair : Util.nameValuePairAttrAsStringList(paramsMap)) {
            attr.add(pair);
        }
        // REPLACE overwrites every value, so each key to keep must come from a prior
        // readNvpParams.
        modifyRdn(dn, new ModificationItem[]{ new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, attr) });
    }

    /**
     * Builds an {@link Attribute} containing certificate parameters
     * (certId, certIssuer, pendingCertId, certLifetime, sanIndex, rekey, …).
     */
    private static Attribute buildCertParamsAttribute(CertificateData data, String attrName) {
        // The map is built from the data alone. The callers' REPLACE therefore drops any NVP key
        // not set here, such as rekey when getRekeyNode() is null.
        Map<String, String> pairs = new HashMap<>();

        CertificateId certId = data.getCertificateId();
        if (certId != null && certId.issuerAsString() != null) {
            pairs.put("certIssuer", certId.issuerAsString());
            pairs.put("certId", certId.serialAsString());
        }

        CertificateId pendingId = data.getPendingCertId();
        if (pendingId != null && pendingId.issuerAsString() != null) {
            pairs.put("pendingCertIssuer", pendingId.issuerAsString());
            pairs.put("pendingCertID", pendingId.serialAsString());
        }

        // certLifetime is always written. Null ids and a sanIndex of 0 are left out.
        pairs.put("certLifetime", String.valueOf(data.getCertLifetime()));

        int sanIndex = data.getSanIndex();
        if (sanIndex != 0) {
            pairs.put("sanIndex", Integer.toString(sanIndex));
        }

        String rekeyNode = data.getRekeyNode();
        if (rekeyNode != null) {
            pairs.put("rekey", rekeyNode);
        }

        Attribute attr = new BasicAttribute(attrName);
        for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
            attr.add(pair);
        }
        return attr;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Low-level server-node helpers
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Searches the {@code ou=server,ou=properties} container for all
     * connection-server entries and returns their parameter attributes.
     *
     * <p>The search filter excludes:
     * <ul>
     *   <li>{@code pae-VDMSecurityServer=1} — security servers</li>
     *   <li>{@code pae-VDMGateway=1}        — gateways</li>
     * </ul>
     */
    private static List<Map<String, String>> searchAllServerParams(String attrName) throws NamingException {
        List<Map<String, String>> result = new ArrayList<>();
        LdapContext ctx = ldap.getLdapContext();
        try {
            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(new String[]{ attrName });
            // ONELEVEL scope returns only direct children of the container, not the container
            // entry itself.
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            // objectclass=* matches every entry; the two negations then drop security servers and
            // gateways.
            NamingEnumeration<SearchResult> ne = ctx.search(
                    "ou=server,ou=properties",
                    "(&(objectclass=*)" + "(&(!(pae-VDMSecurityServer=1))" + "(!(pae-VDMGateway=1))))",
                    controls);
            while (ne.hasMoreElements()) {
                SearchResult res = ne.nextElement();
                result.add(new HashMap<>(Util.processNameValuePairsAttr(res.getAttributes(), null, attrName, false)));
            }
            ne.close();
        } finally {
            Util.closeContext(ctx, false);
        }
        return result;
    }

}
