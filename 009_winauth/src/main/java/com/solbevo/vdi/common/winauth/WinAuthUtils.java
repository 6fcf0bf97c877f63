package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Windows authentication and domain lookups, done by the WinAuth service of this machine
 * (queue {@value #WINAUTH_QUEUE}). A failed lookup throws {@link WinAuthCodifiedException} with
 * the service's code.
 */
public final class WinAuthUtils {

    public static final String WINAUTH_QUEUE = "WinAuth";

    private static final Logger log = Logger.getLogger(WinAuthUtils.class);
    private static volatile DomainConfigListener domainConfigListener;
    private static volatile Map<String, String> lastDomainMap;

    private WinAuthUtils() {
    }

    /**
     * Sends a request to the WinAuth service.
     *
     * @return 0 on success, else the framework's result code
     */
    public static int SendWinAuthMsg(String operation, PropertyBag request, PropertyBag response) {
        return MessageHandler.SendMsg(WINAUTH_QUEUE, operation, request, response);
    }

    /**
     * Sends a request and returns the answer.
     *
     * @param failure what the exception says when the request fails
     */
    public static PropertyBag call(String operation, PropertyBag request, String failure)
            throws WinAuthCodifiedException {
        PropertyBag resp = new PropertyBag();
        if (SendWinAuthMsg(operation, request, resp) != 0) {
            throw WinAuthCodifiedException.fromResponse(resp, failure);
        }
        return resp;
    }

    /**
     * Starts the WinAuth service inside this process, for tools run without the host.
     *
     * @param libraryPath folder of the service's native library
     */
    public static void initiateStandaloneWinAuth(String libraryPath) {
        PropertyBag req = new PropertyBag();
        req.add("path", libraryPath);
        PropertyBag resp = new PropertyBag();
        int rc = SendWinAuthMsg("initStandalone", req, resp);
        if (rc != 0) {
            log.error("Cannot start WinAuth from {}: {}", libraryPath, resp.formatError(rc));
        }
    }

    /**
     * Stops the WinAuth service started in this process by {@link #initiateStandaloneWinAuth}.
     */
    public static void shutdown() {
        SendWinAuthMsg("shutdown", new PropertyBag(), new PropertyBag());
    }

    // ------------------------------------------------------------------ this machine

    /**
     * @return the names of the signed-in user and of this computer as the service knows them
     *         (e.g. "samName", "upn", "computerName"), as text by name
     */
    public static Map<String, String> getUserComputerNames() throws WinAuthException {
        return call("getUserComputerNames", new PropertyBag(), "Cannot read user and computer names").toStringMap(false);
    }

    /**
     * @return the NetBIOS name of this computer (upper case, at most 15 characters)
     */
    public static String getNetBIOSComputerName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isEmpty()) {
            name = hostName();
            int dot = name.indexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }
        name = name.toUpperCase(Locale.ROOT);
        return name.length() > 15 ? name.substring(0, 15) : name;
    }

    /**
     * @return the fully qualified DNS name of this computer
     */
    public static String getLocalComputerName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return hostName();
        }
    }

    /**
     * @return the product's folder of application data on this machine, or null when it cannot
     *         be found
     */
    public static String getAppdataLocation() {
        String base = System.getenv("ProgramData");
        if (base == null || base.isEmpty()) {
            PropertyBag resp = new PropertyBag();
            return SendWinAuthMsg("getAppdataLocation", new PropertyBag(), resp) == 0 ? resp.get("path", null) : null;
        }
        return base + java.io.File.separator + "Solbevo" + java.io.File.separator + "Horizon";
    }

    /**
     * @return the principal name of the service on this computer, "service/fqdn"
     */
    public static String getLocalSPN(String service) throws WinAuthException {
        String fqdn = getLocalComputerName();
        if (fqdn == null || fqdn.isEmpty()) {
            throw new WinAuthException("Cannot determine the name of this computer");
        }
        return service + "/" + fqdn;
    }

    /**
     * @return true when NTLM authentication of incoming requests is restricted on this machine
     */
    public static boolean restrictReceivingNTLM() throws WinAuthException {
        return call("getNtlmPolicy", new PropertyBag(), "Cannot read the NTLM policy").getBool("restrictReceiving",
                false);
    }

    /**
     * Records the cluster on this broker's computer object in the directory.
     */
    public static void updateBrokerADComputer(String clusterName, String clusterGuid) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("clusterName", clusterName);
        req.add("clusterGuid", clusterGuid);
        call("updateBrokerADComputer", req, "Cannot update the broker's computer object");
    }

    // ------------------------------------------------------------------ domains

    /**
     * @return the DNS name of this machine's domain, or null when it cannot be read
     */
    public static String getPrimaryDomainDnsName() {
        return quiet("getPrimaryDomain", new PropertyBag()).get("dns", null);
    }

    public static boolean isMixedModeDomain() throws WinAuthException {
        return call("getPrimaryDomain", new PropertyBag(), "Cannot read the primary domain").getBool("mixedMode", false);
    }

    /**
     * @return the NetBIOS name of the domain, or null when it is not known
     */
    public static String getDomainNetBiosName(String dnsDomainName) {
        PropertyBag req = new PropertyBag();
        req.add("dns", dnsDomainName);
        return quiet("getDomainNetBiosName", req).get("netbios", null);
    }

    /**
     * @param refresh true to read the domains again rather than use the service's cache
     * @return the trusted domains, a bag "domain" each (netbios, dns, sid, ...), none when they
     *         cannot be read; a change since the last call is reported to the domain
     *         configuration listener
     */
    public static PropertyBag getDomainMap(boolean refresh) {
        PropertyBag req = new PropertyBag();
        req.addBool("refresh", refresh);
        PropertyBag map = new PropertyBag();
        int rc = SendWinAuthMsg("getDomainMap", req, map);
        if (rc != 0) {
            log.warn("WinAuth {} failed: {}", "getDomainMap", map.formatError(rc));
            return new PropertyBag();
        }
        Map<String, String> names = domainMap(map, "netbios", "dns");
        Map<String, String> previous = lastDomainMap;
        lastDomainMap = names;
        DomainConfigListener l = domainConfigListener;
        if (previous != null && !previous.equals(names) && l != null) {
            l.trustedDomainListChanged();
        }
        return map;
    }

    public static Map<String, String> getNetbiosToDnsDomainNameMap() {
        return domainMap(getDomainMap(false), "netbios", "dns");
    }

    public static Map<String, String> getDnsDomainNameToNetbiosMap() {
        return domainMap(getDomainMap(false), "dns", "netbios");
    }

    public static Map<String, String> getNetbiosNameToDomainSidMap() {
        return domainMap(getDomainMap(false), "netbios", "sid");
    }

    /**
     * @return the health of each domain, a bag "domain" each; the error text is set when it could
     *         not be read
     */
    public static PropertyBag getDomainHealth(boolean refresh) {
        PropertyBag req = new PropertyBag();
        req.addBool("refresh", refresh);
        PropertyBag resp = new PropertyBag();
        int rc = SendWinAuthMsg("getDomainHealth", req, resp);
        if (rc != 0 && resp.getErrorText() == null) {
            resp.setError(rc, resp.formatError(rc));
        }
        return resp;
    }

    public static void setDomainConfigListener(DomainConfigListener listener) {
        domainConfigListener = listener;
    }

    // ------------------------------------------------------------------ users

    public static String upnToSID(String upn) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("upn", upn);
        return call("upnToSid", req, "Cannot find user " + upn).get("sid", null);
    }

    public static WinAuthUserInfo getUserInformationFromSid(String sid) throws WinAuthException {
        return getUserInformationFromSid(sid, null, null, false, false);
    }

    /**
     * @param domain      domain to ask, or null for any
     * @param server      domain controller to ask, or null for any
     * @param includeAttrs true to also read the name attributes (cn, sn, mail, ...)
     * @param includeFlags true to also read the account state
     */
    public static WinAuthUserInfo getUserInformationFromSid(String sid, String domain, String server,
                                                            boolean includeAttrs, boolean includeFlags)
            throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("sid", sid);
        if (domain != null) {
            req.add("domain", domain);
        }
        if (server != null) {
            req.add("server", server);
        }
        req.addBool("attributes", includeAttrs);
        req.addBool("flags", includeFlags);
        return new WinAuthUserInfo(call("getUserInformation", req, "Cannot find user " + sid));
    }

    /**
     * @param includeGroups true to also read the user's groups
     */
    public static WinAuthUserInfo getUserContextFromSid(String sid, boolean includeGroups) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("sid", sid);
        req.addBool("groups", includeGroups);
        return new WinAuthUserInfo(call("getUserContext", req, "Cannot find user " + sid));
    }

    public static WinAuthUserInfo getUserContextFromUpn(Set<String> upns, Set<String> subjectDNs, Set<String> issuerDNs,
                                                        boolean retryIfNotFoundByUpn) throws WinAuthException {
        return getUserContextFromUpn(upns, subjectDNs, issuerDNs, retryIfNotFoundByUpn, null);
    }

    /**
     * Finds the user of a certificate: by its UPNs, else (when retrying) by its subject and
     * issuer names.
     */
    public static WinAuthUserInfo getUserContextFromUpn(Set<String> upns, Set<String> subjectDNs, Set<String> issuerDNs,
                                                        boolean retryIfNotFoundByUpn, String userNameHint)
            throws WinAuthException {
        PropertyBag req = new PropertyBag();
        addAll(req, "upn", upns);
        addAll(req, "subject", subjectDNs);
        addAll(req, "issuer", issuerDNs);
        req.addBool("retry", retryIfNotFoundByUpn);
        if (userNameHint != null) {
            req.add("hint", userNameHint);
        }
        return new WinAuthUserInfo(call("getUserContext", req, "Cannot find user of " + upns));
    }

    public static WinAuthUserInfo getUserContextFromAltSecIds(Set<String> altSecIds, boolean includeSid,
                                                              String userNameHint) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        addAll(req, "altSecurityIdentity", altSecIds);
        req.addBool("groups", includeSid);
        if (userNameHint != null) {
            req.add("hint", userNameHint);
        }
        return new WinAuthUserInfo(call("getUserContext", req, "Cannot find user by alternative security ids"));
    }

    /**
     * @return the SIDs of the groups that entitle the user (domain local groups included)
     */
    public static String[] getEntitlementGroups(String sid, boolean includeSelf) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("sid", sid);
        req.addBool("includeSelf", includeSelf);
        return strings(call("getEntitlementGroups", req, "Cannot read groups of " + sid).getAll("group"));
    }

    /**
     * @return the SIDs in the user's token groups
     */
    public static String[] getUserTokenGroups(String sid, String upn, boolean includeSelf) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("sid", sid);
        if (upn != null) {
            req.add("upn", upn);
        }
        req.addBool("includeSelf", includeSelf);
        return strings(call("getTokenGroups", req, "Cannot read token groups of " + sid).getAll("group"));
    }

    // ------------------------------------------------------------------ internals

    private static PropertyBag quiet(String operation, PropertyBag request) {
        PropertyBag resp = new PropertyBag();
        int rc = SendWinAuthMsg(operation, request, resp);
        if (rc != 0) {
            log.warn("WinAuth {} failed: {}", operation, resp.formatError(rc));
            return new PropertyBag();
        }
        return resp;
    }

    private static Map<String, String> domainMap(PropertyBag domains, String keyName, String valueName) {
        Map<String, String> map = new LinkedHashMap<>();
        for (PropertyBag d : domains.getBags("domain")) {
            String k = d.get(keyName, null);
            if (k != null) {
                map.put(k, d.get(valueName, null));
            }
        }
        return map;
    }

    private static void addAll(PropertyBag bag, String name, Set<String> values) {
        if (values != null) {
            for (String v : values) {
                bag.add(name, v);
            }
        }
    }

    private static String[] strings(List<Object> values) {
        String[] out = new String[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = String.valueOf(values.get(i));
        }
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.debug("No host name: " + e.getMessage());
            return "localhost";
        }
    }

}
