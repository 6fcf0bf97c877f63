/*
 * Keeps the broker's in-memory configuration in step with the LDAP directory and pushes it out to
 * the rest of the system. At start-up, init reads the server RDNs, message security, SSL,
 * linked-mode, common, SAML, license, gateway and per-server entries in a fixed order, starts the
 * broker lifecycle, publishes the security-server configuration over JMS, and then hands itself to
 * TomcatWorkItem so that later changes arrive through onReconfigure. onReconfigure re-reads only
 * the branch whose DN matches the notification target. The loaders write into the shared singleton
 * configuration objects and into static SslUtils and JMSUtil settings, and they swap gateway
 * selectors under selectorLock. On each HTTP request, doFilter marks a disabled broker, handles
 * gateway headers and health reports, and then continues the chain.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.broker.BrokerLifecycle;
import com.solbevo.vdi.broker.CloudBrokerTasksManager;
import com.solbevo.vdi.broker.GatewayCertificateKey;
import com.solbevo.vdi.broker.LinkedModeServerUtils;
import com.solbevo.vdi.broker.health.GWHealth;
import com.solbevo.vdi.broker.messagesecurity.BrokerMessageSecurity;
import com.solbevo.vdi.broker.messagesecurity.PairingSignatureManager;
import com.solbevo.vdi.broker.util.SamlCache;
import com.solbevo.vdi.broker.xml.DuplicateRequestChecker;
import com.solbevo.vdi.broker.xml.securityserver.ProcessorSSConfiguration;
import com.solbevo.vdi.common.saml.AdminSamlConfiguration;
import com.solbevo.vdi.common.saml.SamlIdentity;
import com.solbevo.vdi.common.saml.SamlLdapUtil;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.common.winauth.util.ProductPaths;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.SslUtils.sslRole;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.CPAKeyPairRotationManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecLevel;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
import com.solbevo.vdi.messagesecurity.WrappedMessageSecurityHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.auth.CertificateAuthUtil;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import net.calvero.portal.TunnelManager;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.vcsupport25.DatastoreSelectorCached25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.modules.jms.JMSCluster;
import net.calvero.modules.jms.TopicConfig;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;
import net.calvero.workspace.windowsagent.properties.WSProperties;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as a servlet filter on the request path and as a reconfigure listener for directory
 * changes. Much of its state is static, so several instances share the server RDNs, the
 * initialised flag and the LDAP context manager.
 */
public class ServerConfigurationFilter implements Filter, IReconfigureNotification {
   /**
    * Builds the partition suffix by asking LdapPartitionUtil to append the application partition
    * after a leading comma. It runs during class loading for the DN constants below and again in
    * init to form the full server DN.
    */
   private static String getDnSuffix() {
      return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
   }
   
/**
 * This is the full DN of the common properties entry, including the partition suffix.
 * onReconfigure compares it case-insensitively with the normalised notification target to decide
 * whether to reload common configuration.
 */
public static final String commonDn = "cn=common,ou=global,ou=properties" + getDnSuffix();
/**
 * These DNs are computed once when the class loads, so they carry the partition suffix that was in
 * effect at that time. Each one is matched against reconfigure targets to choose which loader to
 * run.
 */
private static String commonLmvDn = "cn=common,ou=global,ou=lmv,ou=properties" + getDnSuffix();
private static String gatewayDn = "cn=gateway,ou=global,ou=properties" + getDnSuffix();
private static final String licenseDn = "cn=license,ou=global,ou=properties" + getDnSuffix();
// LDAP attribute names and the names under which they are sent to security servers.
private static final String[][] attributeMappings = {{"pae-CertAuth", "pae-CertAuth"}, {"pae-CertAuthAdmin", "pae-CertAuthAdmin"},
        {"pae-ClusterName", "pae-ClusterName"}, {"pae-GUID", "pae-GUID"},
        {SecurityConfigurations.MSG_SEC_MODE.ldapField, "pae-MsgSecMode"},
        {SecurityConfigurations.MSG_SEC_LEVEL.ldapField, "pae-MsgSecLevel"},
        {SecurityConfigurations.MSG_SEC_OPTIONS.ldapField, "pae-MsgSecOptions"},
        {SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, "pae-MsgSecPublicKey"},
        {"pae-DisallowObjectMessageReplies", "disallowObjectMessageReplies"}, {"pae-HostRedirect", "hostRedirect"},
        {"gw-allowAutoReconnection", "allowAutoReconnection"}, {"gw-clientHost", "clientHost"},
        {"gw-clientPort", "clientPort"}, {"gw-clientProtocol", "clientProtocol"},
        {"gw-appblastClientHost", "appblastClientHost"}, {"gw-appblastClientPort", "appblastClientPort"},
        {"gw-appblastClientProtocol", "appblastClientProtocol"},
        {"gw-pcoipClientIPAddress", "pcoipClientIPAddress"},
        {"gw-pcoipClientAuxIPv4Address", "pcoipClientLegacyAddress"},
        {"gw-pcoipClientTCPPort", "pcoipClientTCPPort"}, {"gw-pcoipClientUDPPort", "pcoipClientUDPPort"},
        {"gw-serverHost", "serverHost"}, {"gw-serverPort", "serverPort"}, {"gw-serverProtocol", "serverProtocol"},
        {"gw-balancedHosts", "balancedHost"},
        {SecurityConfigurations.SERVER_PREFERRED_PROTOCOL.ldapField, "preferredSecureProtocol"},
        {SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField, "secureProtocols"},
        {SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField, "enabledCipherSuite"},
        {SecurityConfigurations.SERVER_HONOR_CLIENT_ORDER.ldapField, "honorClientOrder"},
        {SecurityConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLLOVER.ldapField,
        SecurityConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLLOVER.ldapField},
        {"pae-logStorageLocation", "dctRoot"},
        {SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField, "secureClientProtocols"},
        {SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField, "enabledClientCipherSuite"},
        {SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField, "certificateSignatureAlgorithm"},
        {SecurityConfigurations.THUMBPRINT_ALGORITHMS.ldapField, "thumbprintAlgorithms"},
        {SecurityConfigurations.PREFERRED_THUMBPRINT_ALGORITHM.ldapField, "preferredThumbprintAlgorithm"},
        {SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField, "serverSignatureSchemes"},
        {SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField, "clientSignatureSchemes"},
        {SecurityConfigurations.NAMED_GROUPS.ldapField, "namedGroups"},
        {"pae-SwiftmqRouterSSLThumbprints", "routerThumbprints"},
        {SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, "noManagedCertificate"},
        {SecurityConfigurations.MINIMUM_RSA_KEY_LENGTH.ldapField, "minimumRsaKeyLength"},
        {SecurityConfigurations.SELF_SIGNED_CERT_RSA_KEY_LENGTH.ldapField, "selfSignedCertRsaKeyLength"},
        {"certMappingTemplates", "certMappingTemplates"}, {"certMappingMarkers", "certMappingMarkers"},
        {"pae-CertAuthMappingControl", "certMappingControl"}, {"dynamicCSP-saml", "dynamicCSP-saml"},
        {"dynamicCSP-auth-saml", "dynamicCSP-auth-saml"}, {"idpHost", "idpHost"}};
/**
 * Lists the only attributes requested when reading the per-server and common linked-mode entries,
 * which keeps those LDAP reads narrow.
 */
private static final String[] linkedModeAttributes = {"pae-LinkedModeEnabled", "pae-CPAKeyParams", "pae-CPARekeyParams"};
/**
 * Parses the "updated" value in pae-CPAKeyParams, for example "2 digit groups separated by dots"
 * for the time part. A single shared SimpleDateFormat instance is used, and it is only called from
 * updateLmvConfiguration.
 */
private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
/**
 * loadServerConfiguration resets this flag to false on each run and then sets it from
 * pae-Disabled. doFilter reads it to block new logins.
 */
private boolean brokerDisabled = false;
/**
 * Every build-and-install of a GatewaySelector in loadServerConfiguration and in
 * loadCommonConfiguration happens under this lock. As a result, a server reload and a common
 * reload cannot interleave their choice between the local selector and the common selector.
 */
private Object selectorLock = new Object();
/**
 * Set once by initServerRdns and never cleared afterwards. onReconfigure uses it as a prefix, so
 * any change at or below this server's entry triggers a server reload.
 */
private static String serverRdn = null;
private static String serverLmvRdn = null;
private static LdapContextManager ldapContextManager = LdapContextManager.getInstance();
private static Logger logger = Logger.getLogger(ServerConfigurationFilter.class);
private static final EventLogger eventLogger = new EventLogger();
private FilterConfig filterConfig = null;
/**
 * Because this flag is static, only the first filter instance whose init reaches the configuration
 * phase loads the per-server entry and the computer names. Later instances skip that block.
 */
private static boolean configInitialized = false;
private final BrokerLifecycle brokerLifecycle = new BrokerLifecycle();
private static final String dctFolder;
private static final CPAKeyPairRotationManager cpaKeyPairRotationManager;
/**
 * Holds 1000, which is assigned in the static initialiser. It is the fallback for
 * pae-MaxMessagesInXMLRequest when that attribute is absent.
 */
private static int defaultMaxMessagesInXmlRequest;
/**
 * A one-element set containing "false". It is stored as the sortDomainList client setting whenever
 * prioritised client domains are configured.
 */
private static final Set<String> falseValues = Set.of(Boolean.FALSE.toString());

    /**
     * Stops the broker lifecycle when the container removes the filter. Any failure is logged and
     * swallowed, so the shutdown of the container continues.
     */
    public void destroy() {
        try {
            this.brokerLifecycle.stopBroker();
        } catch (Exception e) {
            logger.warn("Broker failed to shutdown correctly: " + e.getMessage(), e);
        }

    }

    /**
     * Synchronised and guarded by the null check, so the RDNs are resolved only once even when
     * several threads or instances call it. Both loadServerConfiguration and
     * updateLmvConfiguration depend on serverRdn and serverLmvRdn being set first.
     */
    private synchronized void initServerRdns() {
        if (serverRdn == null) {
            String baseIdentity = Util.determineServerRdn();
            // The linked-mode identity takes this server's RDN relative to
            // "ou=server,ou=properties" and re-roots it under "ou=server,ou=lmv,ou=properties".
            // Both results are then normalised, so they compare consistently with normalised
            // notification targets.
            String serverLmvIdentity = Util.dnToRdn(baseIdentity, "ou=server,ou=properties") + ",ou=server,ou=lmv,ou=properties";
            serverRdn = Util.normaliseDN(baseIdentity);
            serverLmvRdn = Util.normaliseDN(serverLmvIdentity);
            logger.debug("This server's RDNs: " + serverRdn + " + " + serverLmvRdn);
        }

    }

    /**
     * Only requests and responses that are both HTTP are inspected and passed down the chain. A
     * request for which no PAEContext exists yet is rejected at the authentication stage when the
     * broker is disabled; requests that already carry a context pass through normally.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest sreq = (HttpServletRequest)request;
            PAEContext ctx = PAEContext.fromRequest(sreq);
            // A localised message and a flag are placed on the request so the login page can
            // explain the refusal. stopAuthChain then ends authentication, while gateway header
            // handling still runs below.
            if (ctx == null && this.brokerDisabled) {
                String msg = LocalizedMessageSource.forRequest(sreq).getMessage("login.broker.disabled.message");
                request.setAttribute("brokerIsDisabled", true);
                request.setAttribute("message", msg);
                CalveroAuthFilter.stopAuthChain(sreq);
            }

            HttpServletRequest sreq1 = sreq;
            // This value is read after the possible stop above, so handleGatewayHeaders sees a
            // chain that this filter has just halted.
            boolean authChainStopped = CalveroAuthFilter.isAuthChainStopped(sreq);
            logger.trace("Handling gateway headers");
            ServletRequestHandler.handleGatewayHeaders(sreq1, authChainStopped);
            // Health reports are forwarded to GWHealth only when the attribute holds a non-empty
            // list. A missing or empty list skips that step.
            List gwHealthInfo = (List)sreq1.getAttribute("euc.health.info");
            if (gwHealthInfo != null && !gwHealthInfo.isEmpty()) {
                logger.trace("Handling health reports");
                GWHealth.updateGatewayHealth(gwHealthInfo);
            }

            logger.trace("Gateway header handling complete");
            chain.doFilter(request, response);
        }

    }

    /**
     * Translates an LDAP attribute name into the key used in the security-server message. It does
     * a case-insensitive linear scan of attributeMappings and returns the first match, so
     * "PAE-GUID" maps to "pae-GUID". Blank names and names not in the table return null, and
     * populateConfigMessage then drops that entry.
     */
    private static String mapAttributeName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        } else {
            String[][] mappings;
            int count = (mappings = attributeMappings).length;

            for(int index = 0; index < count; ++index) {
                String[] mapping = mappings[index];
                if (name.equalsIgnoreCase(mapping[0])) {
                    return mapping[1];
                }
            }

            logger.trace("Skipping unmapped attribute: {}", new Object[]{name});
            return null;
        }
    }

    /**
     * Turns the pae-NameValuePair values into a map keyed by the lower-cased name. A null
     * attribute set or a missing attribute yields an empty map, never null, so callers can putAll
     * or store the result without a check.
     */
    private static Map parseGatewayParams(Attributes attrs) {
        Map<String, String> gatewayParams = new HashMap();
        if (attrs != null) {
            List<String> nameValuePairs = Util.processMultiStringAttr(attrs, null, "pae-NameValuePair", true);
            if (nameValuePairs != null) {
                Iterator iterator = nameValuePairs.iterator();

                while(iterator.hasNext()) {
                    String str = (String)iterator.next();
                    String nameValuePair = str;
                    String[] parts;
                    // The split uses a limit of 2, so only the first '=' separates name and value.
                    // For example, "Port=a=b" becomes "port" mapped to "a=b". A value with no '='
                    // is logged and skipped. When a name repeats, the later pair overwrites the
                    // earlier one.
                    if ((parts = str.split("=", 2)).length == 2) {
                        gatewayParams.put(parts[0].toLowerCase(), parts[1]);
                    } else {
                        logger.error("Invalid name-value pair: " + nameValuePair);
                    }
                }
            }
        }

        return gatewayParams;
    }

    /**
     * Rebuilds the servlet-context attributes that the web tier reads, combining common and
     * per-server settings. It is called after both loadCommonConfiguration and
     * loadServerConfiguration, so the context reflects whichever entry changed last.
     */
    private void updateServletContextAttributes() {
        Map<String, Set<String>> clientConfig = new HashMap();
        CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
        Map<String, Set<String>> commonClientConfig = commonConfiguration.getClientConfig();
        ServerConfiguration serverConfig = ServerConfiguration.getServerConfiguration();
        Map<String, Set<String>> serverClientConfig = serverConfig.getClientConfig();
        ServletContext ctx = this.filterConfig.getServletContext();
        ctx.setAttribute("brokerGUID", commonConfiguration.getBrokerGUID());
        ctx.setAttribute("sendDomainList", commonConfiguration.getSendDomainList());
        ctx.setAttribute("sendBrokerServicePrincipal", serverConfig.getSendBrokerServicePrincipal());
        // Common settings are copied first and per-server settings second. A key present in both
        // therefore keeps the per-server value set.
        if (commonClientConfig != null) {
            clientConfig.putAll(commonClientConfig);
        }

        if (serverClientConfig != null) {
            clientConfig.putAll(serverClientConfig);
        }

        // When prioritised client domains are configured, sortDomainList is forced to false,
        // overriding any value that came from either configuration.
        if (!commonConfiguration.getPrioritizedClientDomains().isEmpty()) {
            clientConfig.put("sortDomainList", falseValues);
        }

        ctx.setAttribute("clientConfig", clientConfig);
        // Only the first element of the value set is used. For a set with more than one value,
        // which element comes first depends on the set's iteration order.
        Set<String> ttlVals = (Set)clientConfig.get("clientCredentialCacheTimeout");
        String timeoutValue = null;
        if (ttlVals != null && !ttlVals.isEmpty()) {
            timeoutValue = ttlVals.iterator().next();
        }

        // A missing or invalid timeout becomes 0 through parseClientCredentialCacheTimeout, so the
        // attribute is always stored as an int.
        int credentialCacheTimeout = parseClientCredentialCacheTimeout(timeoutValue);
        ctx.setAttribute("clientCredentialCacheTimeout", credentialCacheTimeout);
    }

    /**
     * Reads this server's own entry and copies every value into the ServerConfiguration singleton.
     * It then picks the gateway selector and refreshes the servlet context. Naming errors are
     * logged and rethrown after the context is closed. A blank serverRdn leaves the broker enabled
     * and changes nothing else.
     */
    private void loadServerConfiguration() throws NamingException, URISyntaxException {
        boolean prevBrokerDisabled = this.brokerDisabled;
        // The disabled flag is cleared before the read. If the attribute is absent, or the entry
        // cannot be found, the broker therefore ends up enabled.
        this.brokerDisabled = false;
        if (!StringUtils.isBlank(serverRdn)) {
            LdapContext ldapContext = null;

            try {
                ldapContext = ldapContextManager.getLdapContext();
                Attributes attrs = ldapContext.getAttributes(serverRdn, null);
                // When there are no attributes, the method returns here. Only the disabled flag
                // has been reset at that point, the context is still closed by the finally block,
                // and the enabled or disabled transition is not logged.
                if (attrs == null) {
                    return;
                }

                // A null result means the attribute is absent, and in that case brokerDisabled
                // keeps the false value set above.
                Boolean disabled = Util.processBooleanAttr(attrs, null, "pae-Disabled", false);
                if (disabled != null) {
                    this.brokerDisabled = disabled;
                }

                Boolean bypassTunnel = Util.processBooleanAttr(attrs, null, "pae-BypassTunnel", false);
                Boolean bypassPSG = Util.processBooleanAttr(attrs, null, "pae-BypassPCoIPSecureGateway", false);
                Boolean bypassABSG = Util.processBooleanAttr(attrs, null, "pae-BypassAppBlastSecureGateway", false);
                Boolean directHTMLAccessABSG = Util.processBooleanAttr(attrs, null, "pae-ABSGDirectHTMLAccessOnly", false);
                Boolean clientAuthEnabled = Util.processBooleanAttr(attrs, null, "pae-ClientAuthEnabled", false);
                Boolean clientAuthPasswordRequired = Util.processBooleanAttr(attrs, null, "pae-ClientAuthPasswordRequired", false);
                boolean timingProfilerEventsEnabled = Util.parseBooleanAttr(attrs, null, "pae-TimingProfilerEventsEnabled", false, false);
                boolean sendBrokerServicePrincipal = Util.parseBooleanAttr(attrs, null, "pae-SendBrokerServicePrincipal", false, false);
                String paePairingPassword = Util.processStringAttr(attrs, null, "pae-SecurityServerPairingPassword", false);
                String logStorageLocation = resolveLogStorageLocation(attrs);
                // The expiry calendar is cleared so that any field not set below is undefined
                // rather than the current time. With no last-change value, the result is therefore
                // the epoch plus the timeout.
                Calendar paePairingPasswordExpires = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                paePairingPasswordExpires.clear();
                // Last change time is stored as yyyyMMddHHmmss in GMT.
                String lastChange = Util.processStringAttr(attrs, null, "pae-SecurityServerPairingPasswordLastChangedTime", false);
                // Assumes a 14-character yyyyMMddHHmmss value in GMT. Characters 0-4 give the
                // year, 4-6 the month, 6-8 the day, 8-10 the hour, 10-12 the minutes and 12-14 the
                // seconds. A shorter or non-numeric value throws from substring or parseInt.
                if (lastChange != null) {
                    paePairingPasswordExpires.set(1, Integer.parseInt(lastChange.substring(0, 4)));
                    // Calendar months are zero-based, so a stored month of "01" is set as 0.
                    paePairingPasswordExpires.set(2, Integer.parseInt(lastChange.substring(4, 6)) - 1);
                    paePairingPasswordExpires.set(5, Integer.parseInt(lastChange.substring(6, 8)));
                    paePairingPasswordExpires.set(11, Integer.parseInt(lastChange.substring(8, 10)));
                    paePairingPasswordExpires.set(12, Integer.parseInt(lastChange.substring(10, 12)));
                    paePairingPasswordExpires.set(13, Integer.parseInt(lastChange.substring(12, 14)));
                }

                String paePairingPasswordTimeout = Util.processStringAttr(attrs, null, "pae-SecurityServerPairingPasswordTimeout", false);
                // The timeout is added as seconds. For example, "3600" moves the expiry one hour
                // past the last-change time.
                if (paePairingPasswordTimeout != null) {
                    paePairingPasswordExpires.add(13, Integer.parseInt(paePairingPasswordTimeout));
                }

                // A TreeSet keeps the entitlement tags sorted and removes duplicates.
                Set<String> paeEntitlementTagString = new TreeSet();
                List<String> tagList = Util.processMultiStringAttr(attrs, null, "pae-EntitlementsTagString", false);
                if (tagList != null) {
                    paeEntitlementTagString.addAll(tagList);
                }

                Boolean logoutOnCertRemoval = Util.processBooleanAttr(attrs, null, "pae-SmartCardRemovePolicy", false);
                String paeCertAuth = Util.processStringAttr(attrs, null, "pae-CertAuth", false);
                String paeCertAuthAdmin = Util.processStringAttr(attrs, null, "pae-CertAuthAdmin", false);
                String paeSAMLEnabled = Util.processStringAttr(attrs, null, "pae-SAMLEnabled", false);
                String paeSslCertThumbprint = Util.processStringAttr(attrs, null, "pae-SslCertThumbprint", false);
                String paeSslCertThumbprintAlgorithm = Util.processStringAttr(attrs, null, "pae-SslCertThumbprintAlgorithm", false);
                String paePortalPath = Util.processStringAttr(attrs, null, "pae-PortalPath", false);
                String paeAgentConnectToFQHN = Util.processStringAttr(attrs, null, "pae-AgentConnectToFQHN", false);
                // These three settings use Boolean so that an absent attribute can be detected.
                // Here absence is turned into false before being stored. The bypass flags above
                // are stored as read, nulls included.
                if (clientAuthEnabled == null) {
                    clientAuthEnabled = false;
                }

                if (clientAuthPasswordRequired == null) {
                    clientAuthPasswordRequired = false;
                }

                if (logoutOnCertRemoval == null) {
                    logoutOnCertRemoval = false;
                }

                Map<String, Set<String>> clientConfig = Util.processNameValuePairsWithDuplicatesAttr(attrs, null, "pae-ClientConfig", false);
                String rcxHost = Util.processStringAttr(attrs, null, "pae-RCXServerHost", false);
                // The RCX port falls back to -1 when the attribute is absent.
                int rcxPort = Util.parseIntAttr(attrs, "pae-RCXServerPort", -1);
                boolean hostRedirection = Util.parseBooleanAttr(attrs, null, "pae-HostRedirect", false);
                String samlAuthRedirectionUrl = Util.processStringAttr(attrs, null, "pae-SAMLAuthRedirection", false);
                String idpUrl = null;

                // If no handoff URL can be derived from the SAML redirection setting, the error is
                // logged and idpUrl stays null. That clears the IdP hosts and the dynamic SAML
                // policy below instead of failing the whole reload.
                try {
                    idpUrl = SamlUtil.getIdpHandoffUrl(samlAuthRedirectionUrl);
                } catch (Exception e) {
                    logger.debug("Error obtaining SAML IdP handoff URL: ", e);
                }

                ServerConfiguration serverConfiguration = ServerConfiguration.getServerConfiguration();
                serverConfiguration.setSsPairingPassword(paePairingPassword);
                serverConfiguration.setSsPairingPasswordExpires(paePairingPasswordExpires);
                serverConfiguration.setBrokerTags(paeEntitlementTagString);
                serverConfiguration.setLogoutOnCertRemoval(logoutOnCertRemoval);
                serverConfiguration.setPaeCertAuth(paeCertAuth);
                serverConfiguration.setPaeCertAuthAdmin(paeCertAuthAdmin);
                serverConfiguration.setPaeSAMLEnabled(paeSAMLEnabled);
                serverConfiguration.setPaeSslCertThumbprint(paeSslCertThumbprint);
                serverConfiguration.setPaeSslCertThumbprintAlgorithm(paeSslCertThumbprintAlgorithm);
                serverConfiguration.setClientAuthEnabled(clientAuthEnabled);
                serverConfiguration.setClientAuthPasswordRequired(clientAuthPasswordRequired);
                Map<String, String> gatewayParams = parseGatewayParams(attrs);
                serverConfiguration.setGatewayParams(gatewayParams);
                serverConfiguration.setBypassTunnel(bypassTunnel);
                serverConfiguration.setBypassPSG(bypassPSG);
                serverConfiguration.setBypassABSG(bypassABSG);
                serverConfiguration.setDirectHTMLAccessABSG(directHTMLAccessABSG);
                serverConfiguration.setPortalPath(paePortalPath);
                serverConfiguration.setAgentConnectToFQHN(paeAgentConnectToFQHN);
                serverConfiguration.setClientConfig(clientConfig);
                serverConfiguration.setTimingProfilerEventsEnabled(timingProfilerEventsEnabled);
                serverConfiguration.setSendBrokerServicePrincipal(sendBrokerServicePrincipal);
                serverConfiguration.setLogStorageLocation(logStorageLocation);
                serverConfiguration.setRcxServerHost(rcxHost);
                serverConfiguration.setRcxServerPort(rcxPort);
                serverConfiguration.setHostRedirection(hostRedirection);
                if (idpUrl != null) {
                    // The IdP host is taken from the handoff URL and stored as a single-element
                    // list. A malformed URL throws URISyntaxException out of this method.
                    URI idpUri = new URI(idpUrl);
                    String serverHost = NetworkAddressUtil.getHostStringFromURI(idpUri);
                    ArrayList<String> idpHosts = new ArrayList();
                    idpHosts.add(serverHost);
                    serverConfiguration.setIdpHosts(idpHosts);
                    // Builds a content-security-policy fragment that lets forms post to the IdP.
                    // Commas are percent-encoded as %2C, so the fragment contains no comma
                    // characters.
                    String dynamicSamlConfiguration = "form-action 'self' " + idpUrl + ";" + "script-src 'self' 'unsafe-inline'";
                    dynamicSamlConfiguration = dynamicSamlConfiguration.replace(",", "%2C");
                    serverConfiguration.setDynamicSamlConfiguration(dynamicSamlConfiguration);
                } else {
                    serverConfiguration.setDynamicSamlConfiguration(null);
                    serverConfiguration.setIdpHosts(null);
                }

                // A selector built from this server's entry wins when it has values. Otherwise the
                // server falls back to the selector from the common configuration.
                synchronized(this.selectorLock) {
                    GatewaySelector localSelector = new GatewaySelector(attrs);
                    if (!localSelector.isUnset()) {
                        serverConfiguration.setGatewaySelector(localSelector);
                    } else {
                        CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
                        serverConfiguration.setGatewaySelector(commonConfiguration.getGatewaySelector());
                    }
                }

                // This runs after setClientConfig and setSendBrokerServicePrincipal so that the
                // servlet context is rebuilt from the new per-server values.
                this.updateServletContextAttributes();
                if (logger.isDebugEnabled()) {
                    // An empty pairing password is reported as cleared. Otherwise the computed
                    // expiry is formatted in full.
                    if (StringUtils.isEmpty(paePairingPassword)) {
                        logger.debug("Security Server pairing password cleared");
                    } else {
                        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                        logger.debug("Security Server pairing password expires " + fmt.format(paePairingPasswordExpires.getTime()));
                    }
                }
            } catch (NamingException e) {
                logger.error("Error reading server's configuration: " + e.getMessage());
                throw e;
            } finally {
                Util.closeContext(ldapContext, true);
            }

            // The new flag is compared with the value before the reload, so the enabled or
            // disabled transition is logged only when it changes.
            if (this.brokerDisabled != prevBrokerDisabled) {
                logger.info("Horizon Server is now " + (this.brokerDisabled ? "disabled" : "enabled"));
            }

        }
    }

    /**
     * Returns the configured log storage folder when it names an existing directory. Otherwise it
     * returns the default product DCT folder. Log messages in this method are tagged with the
     * LOG_COLLECTOR context, which is pushed here and popped in finally.
     */
    private static String resolveLogStorageLocation(Attributes attrs) {
        boolean defaultLocation = false;
        String dctLocation = null;

        NDC.push("LOG_COLLECTOR");
        try {
            dctLocation = Util.processStringAttr(attrs, null, "pae-logStorageLocation", false);
            // A blank value goes straight to the default. A value that is not an existing
            // directory is logged as an error and also falls through to the default.
            if (!StringUtils.isBlank(dctLocation)) {
                Path dctTargetLocation = Paths.get(dctLocation);
                if (Files.isDirectory(dctTargetLocation)) {
                    return dctLocation;
                }

                logger.error("Invalid directory is set as log storage location in local AD LDS - {}", new Object[]{dctLocation});
            }

            defaultLocation = true;
        } catch (Throwable e) {
            // Any failure, including an invalid path, returns the default folder at once. The
            // finally block still logs the default and pops the context.
            defaultLocation = true;
            logger.error("Unable to get DCT storage location from AD LDS: {}", new Object[]{e.getMessage()});
            return dctFolder;
        } finally {
            // Both the fall-through path and the exception path set defaultLocation, so the
            // default is logged and assigned here in both cases.
            if (defaultLocation) {
                dctLocation = dctFolder;
                logger.debug("Using default DCT storage location {}", new Object[]{dctLocation});
            }

            NDC.pop();
        }

        return dctLocation;
    }

    /**
     * Reloads the linked-mode settings and the CPA key-pair schedule into LmvConfiguration and the
     * rotation manager. The reload happens only when forced by updateLinkedModeServerEnabled or
     * when the target is the common or per-server linked-mode entry. When updateLinkedModeServer
     * is true, it also pushes the combined enabled state to LinkedModeServerUtils.
     */
    private static void updateLmvConfiguration(String target, boolean updateLinkedModeServer, boolean updateLinkedModeServerEnabled) throws NamingException {
        LmvConfiguration lmvConfiguration = LmvConfiguration.getLmvConfiguration();
        // The automatic-rotation check runs on every call, before any re-read. It uses the enabled
        // state left by the previous update.
        if (lmvConfiguration.isCommonEnabled() && lmvConfiguration.isServerEnabled()) {
            cpaKeyPairRotationManager.checkForAutomaticRotation();
        }

        // Callers that pass a null target must pass updateLinkedModeServerEnabled as true.
        // Short-circuit evaluation then skips the target comparisons, which would otherwise be
        // evaluated on null.
        if (updateLinkedModeServerEnabled || commonLmvDn.equalsIgnoreCase(target) || target.startsWith(serverLmvRdn)) {
            logger.info("Updating common LMV configuration.");
            if (StringUtils.isBlank(serverLmvRdn)) {
                logger.error("No value configured for server LMV RDN");
                return;
            }

            boolean lmvEnabled = false;
            boolean commonEnabled = false;
            // Without a parsable retainLatestKeyPair value, two key pairs are retained.
            int paeRetainLatestKeyPair = 2;
            Integer paeRekey = null;
            Timestamp cpaKeyPairUpdatedTimestamp = null;
            LdapContext ldapContext = null;

            try {
                ldapContext = ldapContextManager.getLdapContext();
                Attributes serverAttrs = ldapContext.getAttributes(serverLmvRdn, linkedModeAttributes);
                Attributes commonAttrs = ldapContext.getAttributes("cn=common,ou=global,ou=lmv,ou=properties", linkedModeAttributes);
                // Linked mode counts as enabled only when the attribute is exactly 1. An absent
                // value defaults to 0, and any other number is treated as disabled.
                int pae_LinkedModeEnabledPerServer = Util.parseIntAttr(serverAttrs, "pae-LinkedModeEnabled", 0);
                int pae_LinkedModeEnabled = Util.parseIntAttr(commonAttrs, "pae-LinkedModeEnabled", 0);
                Map<String, String> paeCpaKeyParamMap = Util.processNameValuePairAttr(commonAttrs, null, "pae-CPAKeyParams", false);
                // The "updated" timestamp is optional. If it cannot be parsed, a warning is logged
                // and the timestamp stays null, which later clears the expiry time.
                if (paeCpaKeyParamMap != null && paeCpaKeyParamMap.get("updated") != null) {
                    String updatedCpaKeyPairTimeStamp = paeCpaKeyParamMap.get("updated");

                    try {
                        Date tempCpaKeyPairDateUpdateTime = timestampFormat.parse(updatedCpaKeyPairTimeStamp);
                        cpaKeyPairUpdatedTimestamp = new Timestamp(tempCpaKeyPairDateUpdateTime.getTime());
                    } catch (ParseException e) {
                        logger.warn("Cannot parse 'updated': {}", new Object[]{e.getMessage()});
                    }
                }

                Map<String, String> paeCpaRekeyParamMap = Util.processNameValuePairAttr(commonAttrs, null, "pae-CPARekeyParams", false);
                if (paeCpaRekeyParamMap != null) {
                    String paeCpaKeyRetainLatestKeyPair = paeCpaRekeyParamMap.get("retainLatestKeyPair");
                    String paeCpaRekey = paeCpaRekeyParamMap.get("rekey");
                    if (paeCpaKeyRetainLatestKeyPair != null) {
                        try {
                            paeRetainLatestKeyPair = Integer.parseInt(paeCpaKeyRetainLatestKeyPair);
                        } catch (NumberFormatException e) {
                            logger.warn("Cannot parse retainLatestKeyPair: {}, using {}", new Object[]{e.getMessage(), 2});
                        }
                    }

                    if (paeCpaRekey != null) {
                        try {
                            // A rekey value that cannot be parsed is logged and left null, so no
                            // on-demand rotation is started for it.
                            paeRekey = Integer.parseInt(paeCpaRekey);
                        } catch (NumberFormatException e) {
                            logger.error("Cannot parse rekey: {}, correct and retry", new Object[]{e.getMessage()});
                        }
                    }
                }

                lmvEnabled = pae_LinkedModeEnabledPerServer == 1;
                commonEnabled = pae_LinkedModeEnabled == 1;
            } catch (NamingException e) {
                logger.error("Error reading LMV configuration: " + e.getMessage());
                throw e;
            } finally {
                Util.closeContext(ldapContext, true);
            }

            // The new values are applied only after a successful read. A NamingException is
            // rethrown before this point and leaves the previous settings in place.
            lmvConfiguration.setServerEnabled(lmvEnabled);
            lmvConfiguration.setCommonEnabled(commonEnabled);
            logger.debug("CPA Key Pair configuration updated: cpaKeyPairUpdateTimestamp={}", new Object[]{cpaKeyPairUpdatedTimestamp});
            cpaKeyPairRotationManager.setCpaKeyPairUpdateTime(cpaKeyPairUpdatedTimestamp);
            // The expiry is 90 days after the last update: 90 × 24 × 60 × 60 × 1000 =
            // 7,776,000,000 ms. The long suffixes keep this product from overflowing an int.
            if (cpaKeyPairUpdatedTimestamp != null) {
                // Key pair expires 90 days after its last update.
                cpaKeyPairRotationManager.setCpaKeyPairExpiryTime(new Timestamp(cpaKeyPairUpdatedTimestamp.getTime() + 90L * 24L * 60L * 60L * 1000L));
            } else {
                cpaKeyPairRotationManager.setCpaKeyPairExpiryTime(null);
            }

            logger.debug("CPA Key Pair configuration updated: retainLatestKeyPair={} ", new Object[]{paeRetainLatestKeyPair});
            cpaKeyPairRotationManager.setRetainLatestKeyPair(paeRetainLatestKeyPair);
            // On-demand rotation is requested only when the rekey parameter was present and
            // numeric.
            if (paeRekey != null) {
                logger.debug("CPA Key Pair configuration updated: rekey={} ", new Object[]{paeRekey});
                cpaKeyPairRotationManager.onDemandRotation(paeRekey);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("LMV configuration updated: commonEnabled=" + commonEnabled + ", serverEnabled=" + lmvEnabled);
            }

            // The LinkedModeServerUtils instance is obtained first. The server is then marked
            // enabled only when linked mode is on both in the common entry and for this server.
            if (updateLinkedModeServer) {
                LinkedModeServerUtils.getInstance();
                boolean vipaServerEnabled = lmvConfiguration.isCommonEnabled() && lmvConfiguration.isServerEnabled();
                LinkedModeServerUtils.setVipaServerEnabled(vipaServerEnabled);
            }

        }
    }

    /**
     * Reads the TLS-related attributes from the common entry, stores them in CommonConfiguration,
     * and applies them to SslUtils. Client-side settings are always applied. Server-side cipher
     * suites, protocols, client-order honouring and signature schemes reach SslUtils only when
     * handleServerConfig is true, as in init. A reconfigure passes false, which only records them
     * in CommonConfiguration.
     */
    private void applySslConfiguration(boolean handleServerConfig) throws NamingException {
        LdapContext ldapContext = null;

        try {
            ldapContext = ldapContextManager.getLdapContext();
            Attributes attrs = ldapContext.getAttributes("cn=common,ou=global,ou=properties", new String[]{SecurityConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLLOVER.ldapField, SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField, SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField, SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField, SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField, SecurityConfigurations.SERVER_HONOR_CLIENT_ORDER.ldapField, SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField, SecurityConfigurations.THUMBPRINT_ALGORITHMS.ldapField, SecurityConfigurations.PREFERRED_THUMBPRINT_ALGORITHM.ldapField, SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField, SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField, SecurityConfigurations.NAMED_GROUPS.ldapField, SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, SecurityConfigurations.MINIMUM_RSA_KEY_LENGTH.ldapField, "pae-CertGenerationDefaults"});
            CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
            // An absent advance-rollover setting is applied as 0.
            int managedCertificateAdvanceRollOver = Util.parseIntAttr(attrs, SecurityConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLLOVER.ldapField, 0);
            logger.trace("Configured managedCertificateAdvanceRollOver : {}", new Object[]{managedCertificateAdvanceRollOver});
            SslUtils.setManagedCertificateAdvanceRollOver(managedCertificateAdvanceRollOver);
            List<String> clientCipherSuiteList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField, false);
            commonConfiguration.setClientSSLCipherSuites(clientCipherSuiteList);
            // Each setting is round-tripped through CommonConfiguration before being applied. A
            // null array tells SslUtils to reset to its defaults instead of overriding them.
            String[] clientCipherSuites = RenderList.stringListToArray(commonConfiguration.getClientSSLCipherSuites());
            if (clientCipherSuites == null) {
                logger.debug("Resetting SSL client enabled cipherSuites");
            } else {
                logger.debug("Overriding SSL client enabled cipherSuites: {}", clientCipherSuites);
            }

            SslUtils.setCipherSuites(sslRole.CLIENT, clientCipherSuites);
            List serverCipherSuiteList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField, false);
            commonConfiguration.setServerSSLCipherSuites(serverCipherSuiteList);
            if (handleServerConfig) {
                String[] serverCipherSuites = RenderList.stringListToArray(commonConfiguration.getServerSSLCipherSuites());
                if (serverCipherSuites == null) {
                    logger.debug("Resetting SSL server enabled cipherSuites");
                } else {
                    logger.debug("Overriding SSL server enabled cipherSuites: {}", serverCipherSuites);
                }

                SslUtils.setCipherSuites(sslRole.SERVER, serverCipherSuites);
            }

            List<String> clientSecureProtocolsList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField, false);
            commonConfiguration.setClientSSLSecureProtocols(clientSecureProtocolsList);
            String[] clientSecureProtocols = RenderList.stringListToArray(commonConfiguration.getClientSSLSecureProtocols());
            if (clientSecureProtocols == null) {
                logger.debug("Resetting SSL client enabled protocols");
            } else {
                logger.debug("Overriding SSL client enabled protocols: {}", clientSecureProtocols);
            }

            SslUtils.setSecureProtocols(sslRole.CLIENT, clientSecureProtocols);
            // The first protocol in the configured list becomes the preferred one. For example,
            // ["TLSv1.3", "TLSv1.2"] gives "TLSv1.3". A null list makes the preference null as
            // well.
            String PreferredClientSecureProtocol = clientSecureProtocols == null ? null : clientSecureProtocols[0];
            SslUtils.setPreferredProtocol(sslRole.CLIENT, PreferredClientSecureProtocol);
            List serverSecureProtocolsList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField, false);
            commonConfiguration.setServerSSLSecureProtocols(serverSecureProtocolsList);
            if (handleServerConfig) {
                String[] serverSecureProtocols = RenderList.stringListToArray(commonConfiguration.getServerSSLSecureProtocols());
                if (serverSecureProtocols == null) {
                    logger.debug("Resetting SSL server enabled protocols");
                } else {
                    logger.debug("Overriding SSL server enabled protocols: {}", serverSecureProtocols);
                }

                SslUtils.setSecureProtocols(sslRole.SERVER, serverSecureProtocols);
                String PreferredServerSecureProtocol = serverSecureProtocols == null ? null : serverSecureProtocols[0];
                SslUtils.setPreferredProtocol(sslRole.SERVER, PreferredServerSecureProtocol);
            }

            Boolean serverSSLHonorClientOrder = Util.processBooleanAttr(attrs, null, SecurityConfigurations.SERVER_HONOR_CLIENT_ORDER.ldapField, false);
            commonConfiguration.setServerSSLHonorClientOrder(serverSSLHonorClientOrder);
            if (handleServerConfig) {
                // The value applied is the one read back from CommonConfiguration, not the raw
                // attribute. A null value means the honouring setting is reset.
                serverSSLHonorClientOrder = commonConfiguration.getServerSSLHonorClientOrder();
                if (logger.isDebugEnabled()) {
                    if (serverSSLHonorClientOrder == null) {
                        logger.debug("Resetting SSL server honoring of client order");
                    } else {
                        logger.debug("Overriding SSL server honoring of client order: honor = " + serverSSLHonorClientOrder);
                    }
                }

                SslUtils.setServerHonorsClientOrder(serverSSLHonorClientOrder);
            }

            String certificateSignatureAlgorithm = Util.processStringAttr(attrs, null, SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField, false);
            commonConfiguration.setCertificateSignatureAlgorithm(certificateSignatureAlgorithm);
            SslUtils.setCertificateSignatureAlgorithm(commonConfiguration.getCertificateSignatureAlgorithm());
            List<String> thumbprintAlgorithms = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.THUMBPRINT_ALGORITHMS.ldapField, false);
            commonConfiguration.setThumbprintAlgorithms(thumbprintAlgorithms);
            SslUtils.setThumbprintAlgorithms(commonConfiguration.getThumbprintAlgorithms());
            String preferredThumbprintAlgorithm = Util.processStringAttr(attrs, null, SecurityConfigurations.PREFERRED_THUMBPRINT_ALGORITHM.ldapField, false);
            commonConfiguration.setPreferredThumbprintAlgorithm(preferredThumbprintAlgorithm);
            SslUtils.setPreferredThumbprintAlgorithm(commonConfiguration.getPreferredThumbprintAlgorithm());
            List<String> clientSignatureSchemesList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField, false);
            commonConfiguration.setSSLClientSignatureSchemes(clientSignatureSchemesList);
            SslUtils.setSignatureSchemes(sslRole.CLIENT, commonConfiguration.getSSLClientSignatureSchemes());
            List<String> serverSignatureSchemesList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField, false);
            commonConfiguration.setServerSignatureSchemes(serverSignatureSchemesList);
            if (handleServerConfig) {
                SslUtils.setSignatureSchemes(sslRole.SERVER, commonConfiguration.getServerSignatureSchemes());
            }

            List<String> namedGroupsList = Util.processStringAttrAsList(attrs, null, SecurityConfigurations.NAMED_GROUPS.ldapField, false);
            commonConfiguration.setNamedGroups(namedGroupsList);
            SslUtils.setNamedGroups(commonConfiguration.getNamedGroups());
            // The no-managed-certificate policy is compared with the current SslUtils value, so
            // the WSProperties entries are written only when the policy actually changes.
            boolean oldNoManagedCertificatePolicy = SslUtils.isNoManagedCertificate();
            boolean newNoManagedCertificatePolicy = Util.parseBooleanAttr(attrs, null, SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, false, false);
            if (oldNoManagedCertificatePolicy != newNoManagedCertificatePolicy) {
                WSProperties props = new WSProperties("", false);
                props.setProperty("Security", "NoManagedCertificate", newNoManagedCertificatePolicy ? "1" : "0");
                // Both persisted flags follow the same policy, written as "1" when set and "0"
                // when not.
                props.setProperty("", "CertSsl_EnableClientCheckOfServerCert", newNoManagedCertificatePolicy ? "1" : "0");
                SslUtils.setNoManagedCertificate(newNoManagedCertificatePolicy);
            }

            // An absent minimum RSA key length defaults to 2048 bits. As with the policy above,
            // the persisted property and SslUtils change only when the value differs from the
            // current one.
            int MinimumRsaKeyLength = Util.parseIntAttr(attrs, SecurityConfigurations.MINIMUM_RSA_KEY_LENGTH.ldapField, 2048);
            if (MinimumRsaKeyLength != SslUtils.getMinimumRsaKeyLengthBits()) {
                WSProperties props = new WSProperties("", false);
                props.setProperty("Security", "MinimumRsaKeyLength", String.valueOf(MinimumRsaKeyLength));
                SslUtils.setMinimumRsaKeyLengthBits(MinimumRsaKeyLength);
            }

            Map<String, String> certGenerationDefaults = Util.processNameValuePairAttr(attrs, null, "pae-CertGenerationDefaults", false);
            Map certDefaults = certGenerationDefaults;
            if (certGenerationDefaults != null) {
                // The self-signed key length is read from the certificate generation name-value
                // pairs. A non-numeric value is logged and ignored, and an unchanged value writes
                // nothing.
                String sso_key_length = (String)certDefaults.get("CertGeneration-sso-key-length");
                if (sso_key_length != null) {
                    try {
                        int keyLength = Integer.parseInt(sso_key_length);
                        if (keyLength != SslUtils.getSelfSignedCertRsaKeyLengthBits()) {
                            WSProperties props = new WSProperties("", false);
                            props.setProperty("Security", "SelfSignedCertRsaKeyLength", sso_key_length);
                            SslUtils.setSelfSignedCertRsaKeyLengthBits(keyLength);
                        }
                    } catch (NumberFormatException e) {
                        logger.warn("Invalid CertGeneration-sso-key-length: {}", new Object[]{sso_key_length});
                    }
                }
            }
        } catch (NamingException e) {
            logger.error("Error reading SSL configuration: " + e.getMessage());
            throw e;
        } finally {
            Util.closeContext(ldapContext, true);
        }

    }

    /**
     * Reads the whole common entry into CommonConfiguration, several static helpers and the
     * servlet context. It covers timeouts, credential caching, cert-auth mapping, gateway
     * parameters, selector and certificates, and heartbeat limits. Naming errors and
     * IllegalStateException are logged and rethrown after the context is closed.
     */
    private void loadCommonConfiguration() throws NamingException {
        LdapContext ldapContext = null;

        try {
            String commonDN = "cn=common,ou=global,ou=properties";
            ldapContext = ldapContextManager.getLdapContext();
            Attributes attrs = ldapContext.getAttributes(commonDN, null);
            CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
            String pae_GUID = null;
            String pae_AdminSharedEntityId = null;
            List<String> pae_ClientAuthPrefix = null;
            Map<String, String> commonConfig = new HashMap();
            // When the entry has no attributes, only the block after this one runs. The GUID,
            // shared entity ID and prefix list are then stored as null, and the name-value pairs
            // as an empty map.
            if (attrs != null) {
                pae_GUID = Util.processStringAttr(attrs, null, "pae-GUID", false);
                pae_AdminSharedEntityId = Util.processStringAttr(attrs, null, "pae-AdminSharedEntityId", false);
                List<String> pae_ClusterKeyParams = Util.processMultiStringAttr(attrs, null, "pae-ClusterKeyParams", false);
                commonConfiguration.setClusterKeyParams(pae_ClusterKeyParams);
                pae_ClientAuthPrefix = Util.processMultiStringAttr(attrs, null, "pae-ClientAuthPrefix", false);
                String pae_ClusterName = Util.processStringAttr(attrs, null, "pae-ClusterName", false);
                // The cluster name is only overwritten when present, so an absent attribute keeps
                // the earlier name.
                if (pae_ClusterName != null) {
                    commonConfiguration.setBrokerClusterName(pae_ClusterName);
                }

                List<String> pae_ClientDomainsOrdering = Util.processStringAttrAsList(attrs, null, "pae-ClientDomainsOrdering", false);
                commonConfiguration.setPrioritizedClientDomains(pae_ClientDomainsOrdering);
                // Each numeric setting falls back to the default passed here when absent: 36000,
                // 60000, 4000, 0, 60, 15, -1, -1, 3, -1 and 72000 respectively.
                int pae_MaxSessionTime = Util.parseIntAttr(attrs, "pae-MaxSessionTime", 36000);
                commonConfiguration.setMaxSessionTime(pae_MaxSessionTime);
                int pae_MaxDelayForLogonFailure = Util.parseIntAttr(attrs, "pae-MaxDelayForLogonFailure", 60000);
                commonConfiguration.setMaxDelayForLogonFailure(pae_MaxDelayForLogonFailure);
                int pae_IncrementalDelayForLogonFailure = Util.parseIntAttr(attrs, "pae-IncrementalDelayForLogonFailure", 4000);
                commonConfiguration.setIncrementalDelay(pae_IncrementalDelayForLogonFailure);
                int pae_DisconnectWarningTime = Util.parseIntAttr(attrs, "pae-DisconnectWarningTime", 0);
                commonConfiguration.setDisconnectWarningTime(pae_DisconnectWarningTime);
                String pae_DisconnectWarningMessage = Util.processStringAttr(attrs, null, "pae-DisconnectWarningMessage", false);
                commonConfiguration.setDisconnectWarningMessage(pae_DisconnectWarningMessage);
                String pae_DisconnectMessage = Util.processStringAttr(attrs, null, "pae-DisconnectMessage", false);
                commonConfiguration.setDisconnectMessage(pae_DisconnectMessage);
                String pae_PasswordPolicyErrorMessage = Util.processStringAttr(attrs, null, "pae-ResetPasswordPolicyErrorMessage", false);
                commonConfiguration.setPasswordPolicyErrorMessage(pae_PasswordPolicyErrorMessage);
                int pae_StartSessionTimeOut = Util.parseIntAttr(attrs, "pae-StartSessionTimeOut", 60);
                commonConfiguration.setStartSessionTimeOut(pae_StartSessionTimeOut);
                int pae_SSOCredentialCacheTimeout = Util.parseIntAttr(attrs, "pae-SSOCredentialCacheTimeout", 15);
                commonConfiguration.setSsoCredentialCacheTimeout(pae_SSOCredentialCacheTimeout);
                int pae_ApplicationSSOCredentialCacheTimeout = Util.parseIntAttr(attrs, "pae-ApplicationSSOCredentialCacheTimeout", -1);
                commonConfiguration.setApplicationSsoCredentialCacheTimeout(pae_ApplicationSSOCredentialCacheTimeout);
                int pae_SSOCredentialDiscardTimeout = Util.parseIntAttr(attrs, "pae-SSOCredentialDiscardTimeout", -1);
                commonConfiguration.setSsoCredentialTimeout(pae_SSOCredentialDiscardTimeout);
                int pae_SSOCredentialDiscardConnectionType = Util.parseIntAttr(attrs, "pae-SSOCredentialDiscardConnectionType", 3);
                commonConfiguration.setSsoCredsDiscardConnectionType(pae_SSOCredentialDiscardConnectionType);
                int pae_UserIdleTimeout = Util.parseIntAttr(attrs, "pae-UserIdleTimeout", -1);
                commonConfiguration.setUserIdleTimeout(pae_UserIdleTimeout);
                int pae_SessionTimeout = Util.parseIntAttr(attrs, "pae-SessionTimeout", 72000);
                commonConfiguration.setSessionTimeout(pae_SessionTimeout);
                Map<String, Set<String>> pae_ClientConfig = Util.processNameValuePairsWithDuplicatesAttr(attrs, null, "pae-ClientConfig", false);
                commonConfiguration.setClientConfig(pae_ClientConfig);
                Boolean paeEnableMultiFactorReAuth = Util.processBooleanAttr(attrs, null, "pae-EnableMultiFactorReAuth", false);
                if (paeEnableMultiFactorReAuth != null) {
                    commonConfiguration.setEnableMultiFactorReAuth(paeEnableMultiFactorReAuth);
                }

                boolean enforceCsrfProtection = Util.parseBooleanAttr(attrs, null, "pae-EnforceCsrfProtection", false, false);
                commonConfiguration.setEnforceCsrfProtection(enforceCsrfProtection);
                boolean enforceE2EEncryption = Util.parseBooleanAttr(attrs, null, "pae-EnforceE2EEncryption", false, false);
                commonConfiguration.setEnforceE2EEncryption(enforceE2EEncryption);
                int maxMessagesInXMLRequest = Util.parseIntAttr(attrs, "pae-MaxMessagesInXMLRequest", defaultMaxMessagesInXmlRequest);
                commonConfiguration.setMaxMessagesInXMLRequest(maxMessagesInXMLRequest);
                // If the client config has no alwaysSendRdsLicense entry, the setting defaults to
                // "true" in the map that CommonConfiguration already holds.
                if (!pae_ClientConfig.containsKey("alwaysSendRdsLicense")) {
                    pae_ClientConfig.put("alwaysSendRdsLicense", Collections.singleton("true"));
                }

                // A client config entry takes precedence over the dedicated attribute.
                String timeoutValue = null;
                // When both are set, a clientCredentialCacheTimeout entry in the client config
                // wins over the dedicated attribute. Otherwise a non-blank attribute value is
                // copied into the client config, so updateServletContextAttributes finds it there.
                if (pae_ClientConfig.containsKey("clientCredentialCacheTimeout")) {
                    Set<String> ttlVals = (Set)pae_ClientConfig.get("clientCredentialCacheTimeout");
                    timeoutValue = ttlVals.iterator().next();
                } else {
                    timeoutValue = Util.processStringAttr(attrs, null, "pae-ClientCredentialCacheTimeout", false);
                    if (StringUtils.isNotBlank(timeoutValue)) {
                        pae_ClientConfig.put("clientCredentialCacheTimeout", Collections.singleton(timeoutValue));
                    }
                }

                int credentialCacheTimeout = parseClientCredentialCacheTimeout(timeoutValue);
                // An event is sent only when the timeout actually changes. -1 records "no
                // timeout", 0 records "disabled", and any other value, such as 30, records that
                // value as the new setting.
                if (credentialCacheTimeout != commonConfiguration.getClientCredentialCacheTimeout()) {
                    commonConfiguration.setClientCredentialCacheTimeout(credentialCacheTimeout);
                    Event event;
                    switch(credentialCacheTimeout) {
                    case -1:
                        event = eventLogger.create(EventType.BROKER_CONFIGURATION_CLIENT_CREDENTIAL_CACHING_NO_TIMEOUT);
                        break;
                    case 0:
                        event = eventLogger.create(EventType.BROKER_CONFIGURATION_CLIENT_CREDENTIAL_CACHING_DISABLED);
                        break;
                    default:
                        event = eventLogger.create(EventType.BROKER_CONFIGURATION_CLIENT_CREDENTIAL_CACHING_TIMEOUT);
                        event.put(EventAttribute.PROP_ATTR_VALUE_NEW, "" + credentialCacheTimeout);
                    }

                    eventLogger.send(event);
                }

                Boolean bypassTunnel = Util.processBooleanAttr(attrs, null, "pae-BypassTunnel", false);
                if (bypassTunnel != null) {
                    commonConfiguration.setBypassTunnel(bypassTunnel);
                }

                boolean sendDomainList = Util.parseBooleanAttr(attrs, null, "pae-SendDomainList", false, false);
                commonConfiguration.setSendDomainList(sendDomainList);
                boolean replaceDummyDomainWithNull = Util.parseBooleanAttr(attrs, null, "pae-ReplaceDummyDomainWithNull", false, false);
                commonConfiguration.setReplaceDummyDomainWithNull(replaceDummyDomainWithNull);
                boolean cloudManaged = Util.parseBooleanAttr(attrs, null, "pae-CloudManaged", false, false);
                commonConfiguration.setCloudManaged(cloudManaged);
                String paeProtectionLevel = Util.processStringAttr(attrs, null, "pae-ProtectionLevel", false);
                // A non-numeric protection level leaves the current SecurityManagerUtil level in
                // place and logs it.
                if (paeProtectionLevel != null) {
                    try {
                        int protLevel = Integer.parseInt(paeProtectionLevel);
                        SecurityManagerUtil.setProtectionLevel(protLevel);
                    } catch (NumberFormatException e) {
                        int protLevel = SecurityManagerUtil.getProtectionLevel();
                        logger.warn("Invalid value for protection level: '" + paeProtectionLevel + "'. Protection level currently set to: " + protLevel);
                    }
                }

                int cmsg = commonConfiguration.getCmsGeneration();
                // The CMS generation flows from CommonConfiguration into SecurityManagerUtil on
                // every reload.
                SecurityManagerUtil.setCmsGeneration(cmsg);
                String certExpireWarningValue = Util.processStringAttr(attrs, null, "pae-CertExpireWarning", false);
                if (certExpireWarningValue != null) {
                    try {
                        // A non-numeric warning period keeps the existing value, which is logged
                        // as the default in use.
                        int certExpireWarning = Integer.parseInt(certExpireWarningValue);
                        commonConfiguration.setCertExpireWarning(certExpireWarning);
                    } catch (NumberFormatException e) {
                        int certExpireWarning = commonConfiguration.getCertExpireWarning();
                        logger.warn("Invalid certExpireWarning: " + certExpireWarningValue + ", using default: " + certExpireWarning);
                    }
                }

                boolean disableBrokerUI = Util.parseBooleanAttr(attrs, "pae-DisableBrokerUI", false);
                commonConfiguration.setDisableBrokerUI(disableBrokerUI);
                boolean preferDNS = Util.parseBooleanAttr(attrs, "pae-PreferDNS", false);
                commonConfiguration.setPreferDNS(preferDNS);
                Map<String, String> clientRestriction = Util.processNameValuePairAttr(attrs, null, "pae-clientRestrictionPolicy", false, true, false);
                commonConfiguration.setClientRestrictionPolicyMap(clientRestriction);
                String clientRestrictionMessage = Util.parseStringAttr(attrs, "pae-clientRestrictionMessage", null);
                commonConfiguration.setClientRestrictionMessage(clientRestrictionMessage);
                List<String> clientTypes = Util.processMultiStringAttr(attrs, null, "pae-AdditionalClientTypes", false);
                commonConfiguration.setAdditionalClientTypes(clientTypes);
                String clientRestrictionWarningMessage = Util.parseStringAttr(attrs, "pae-clientRestrictionWarningMessage", null);
                commonConfiguration.setClientRestrictionWarningMessage(clientRestrictionWarningMessage);
                boolean disallowAutoReconnectNestedSession = Util.parseBooleanAttr(attrs, null, "pae-DisallowAutoReconnectNestedSession", false, false);
                commonConfiguration.setDisallowAutoReconnectNestedSession(disallowAutoReconnectNestedSession);
                CertificateAuthUtil cau = CertificateAuthUtil.getInstance();

                try {
                    // The cert-auth mapping settings change only while holding the shared
                    // configLock. If the lock is not obtained within one second, or the wait is
                    // interrupted, these settings are left unchanged for this reload and an error
                    // is logged.
                    if (cau.configLock.tryLock(1L, TimeUnit.SECONDS)) {
                        try {
                            int certMapControl = Util.parseIntAttr(attrs, "pae-CertAuthMappingControl", 0);
                            commonConfiguration.setCertMappingControl(certMapControl);
                            cau.setFlags(commonConfiguration.getCertMappingControl(), true, true);
                            // Mapping templates are loaded only when the current flags include
                            // custom strings. The markers and templates are passed on only if at
                            // least one marker results.
                            if (cau.includeCustomStrings()) {
                                String certMapAttrName = "pae-CertAuthMapping";
                                Set<String> allMaps = Util.processMultiStringAttrToSet(attrs, certMapAttrName, certMapAttrName, false);
                                if (allMaps != null) {
                                    CertificateAuthHelper.setTemplates(allMaps);
                                    List<String> markers = CertificateAuthHelper.getMarkers();
                                    if (!markers.isEmpty()) {
                                        cau.setTemplates(markers, CertificateAuthHelper.getTemplates());
                                    }
                                }
                            }
                        } finally {
                            cau.configLock.unlock();
                        }
                    } else {
                        logger.error("ConfigLock not available to set certAuthMappingControl and certAuthMappingTemplates");
                    }
                } catch (InterruptedException e) {
                    logger.error("ConfigLock not available to set certAuthMappingControl and certAuthMappingTemplates");
                }

                // The common entry's gateway name-value pairs become CommonConfiguration's NVPs,
                // which the SAML, datastore and VM controller readers consume later.
                Map<String, String> gatewayParams = parseGatewayParams(attrs);
                commonConfig.putAll(gatewayParams);
                Map<String, String> gatewayCerts = Util.processNameValuePairAttr(attrs, null, "pae-GatewayPublicCertificates", false, false, false);
                synchronized(this.selectorLock) {
                    // The common selector is always replaced. A non-empty common selector is also
                    // given to the server configuration, but only if the server has no selector of
                    // its own.
                    GatewaySelector localSelector = new GatewaySelector(attrs);
                    commonConfiguration.setGatewaySelector(localSelector);
                    ServerConfiguration serverConfiguration;
                    if (!localSelector.isUnset()) {
                        serverConfiguration = ServerConfiguration.getServerConfiguration();
                        if (serverConfiguration.getGatewaySelector().isUnset()) {
                            serverConfiguration.setGatewaySelector(localSelector);
                        }
                    }
                }

                // Each PEM value is parsed into an X509Certificate and keyed by issuer name plus
                // serial number. A certificate that fails to parse is logged and left out. An
                // empty attribute clears the map to null.
                if (!gatewayCerts.isEmpty()) {
                    HashMap gatewayCertificatesMap = new HashMap();
                    gatewayCerts.forEach((alias, certPem) -> {
                        try {
                            X509Certificate certificate = Utility.convertBase64PemToX509Certificate(certPem);
                            gatewayCertificatesMap.put(new GatewayCertificateKey(certificate.getIssuerX500Principal().toString(), certificate.getSerialNumber()), certificate);
                        } catch (CertificateException e) {
                            logger.error("Exception while reading certificate {} from LDAP: {}", new Object[]{alias, e.getMessage()});
                            logger.debug("Exception while reading certificate from LDAP, certficate content: {}", new Object[]{certPem});
                        }

                    });
                    commonConfiguration.setGatewayCertificatesMap(gatewayCertificatesMap);
                } else {
                    commonConfiguration.setGatewayCertificatesMap(null);
                }

                boolean clientFoldersEnabled = Util.parseBooleanAttr(attrs, "pae-ClientFoldersEnabled", true);
                commonConfiguration.setClientFoldersEnabled(clientFoldersEnabled);
                int duplicateRequestCheckMode = Util.parseIntAttr(attrs, "pae-DuplicateRequestCheckMode", 0);
                commonConfiguration.setDuplicateRequestCheckMode(duplicateRequestCheckMode);
                int paeSessionCleanupDuration = Util.parseIntAttr(attrs, "pae-SessionRequestCleanupDelay", 0);
                commonConfiguration.setSessionCleanupDuration(paeSessionCleanupDuration);
                boolean paeEnforceAccessPathRestriction = Util.parseBooleanAttr(attrs, "pae-EnforceAccessPathRestriction", false);
                commonConfiguration.setEnforceAccessPathRestriction(paeEnforceAccessPathRestriction);
                boolean paeRemoteAppInfoDisabled = Util.parseBooleanAttr(attrs, "pae-DisallowRemoteAppInfo", false);
                commonConfiguration.setRemoteAppInfoDisabled(paeRemoteAppInfoDisabled);
                boolean enforceStrongAuth = Util.parseBooleanAttr(attrs, "pae-EnforceStrongAuth", false);
                commonConfiguration.setEnforceStrongAuth(enforceStrongAuth);
                Set<String> strongAuthTypes = Util.processMultiStringAttrToSetNonNull(attrs, null, "pae-StrongAuthTypes", false);
                commonConfiguration.setStrongAuthTypes(strongAuthTypes);
                String paeEntraSSOResourceUri = Util.parseStringAttr(attrs, "pae-EntraSSOResourceUri", "ms-device-service://vendor.example/00000000-0000-0000-0000-000000000000");
                commonConfiguration.setEntraSSOResourceUri(paeEntraSSOResourceUri);
            }

            commonConfiguration.setBrokerGUID(pae_GUID);
            commonConfiguration.setAdminSharedEntityId(pae_AdminSharedEntityId);
            commonConfiguration.setClientAuthPrefixList(pae_ClientAuthPrefix);
            commonConfiguration.setNVPs(commonConfig);
            // An absent cs-AllowedLostHeartbeats setting sets the limit to 6. A non-numeric value
            // leaves the current limit unchanged.
            String allowedTimeStamps = commonConfiguration.getStringNvp("cs-AllowedLostHeartbeats");
            int maxTimeSeries;
            if (!StringUtils.isBlank(allowedTimeStamps)) {
                try {
                    maxTimeSeries = Integer.parseInt(allowedTimeStamps);
                    TrackerManager.setAllowedLostHeartbeats(maxTimeSeries);
                } catch (NumberFormatException e) {
                    // Invalid value: the current setting is kept.
                }
            } else {
                maxTimeSeries = 6;
                TrackerManager.setAllowedLostHeartbeats(maxTimeSeries);
            }

            Map<String, String> desiredConfigs = Util.processNameValuePairAttr(attrs, null, "pae-ClientDesiredConfig", false);
            commonConfiguration.setServerConfiguredPolicies(desiredConfigs);
            // The admin SAML settings refresh from LDAP. If that configuration is unavailable,
            // which shows up as IllegalStateException, the event is traced and the reload still
            // finishes.
            try {
                AdminSamlConfiguration.refreshFromLdap();
            } catch (IllegalStateException e) {
                logger.trace("Admin SAML configuration is unavailable: {}", new Object[]{e.getMessage()});
            }
            // The servlet context is refreshed last, after every value it reads has been stored.
            this.updateServletContextAttributes();
        } catch (IllegalStateException e) {
            logger.error("Error reading common configuration: " + e.getMessage());
            throw e;
        } catch (NamingException e) {
            logger.error("Error reading common configuration: " + e.getMessage());
            throw e;
        } finally {
            Util.closeContext(ldapContext, true);
        }

    }

    /**
     * Loads the cluster message-security settings from the common entry into JMSUtil. Mode and
     * level are applied together and only when both are present. A value that cannot be parsed is
     * logged and leaves both unchanged. The options, public key and the two boolean flags are set
     * on every call, null or false when absent.
     */
    private static void loadMessageSecurityConfiguration() throws NamingException {
        LdapContext ldapContext = null;

        try {
            ldapContext = ldapContextManager.getLdapContext();
            Attributes attrs = ldapContext.getAttributes("cn=common,ou=global,ou=properties", new String[]{SecurityConfigurations.MSG_SEC_MODE.ldapField, SecurityConfigurations.MSG_SEC_LEVEL.ldapField, SecurityConfigurations.MSG_SEC_OPTIONS.ldapField, SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, SecurityConfigurations.ALLOW_ANONYMOUS_MESSAGES.ldapField, SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField});
            String modeString = Util.processStringAttr(attrs, SecurityConfigurations.MSG_SEC_MODE.ldapField);
            String levelString = Util.processStringAttr(attrs, SecurityConfigurations.MSG_SEC_LEVEL.ldapField);
            if (modeString != null && levelString != null) {
                try {
                    JMSUtil.setMsgSecMode(MSSecMode.getValueOf(modeString));
                    JMSUtil.setMsgSecLevel(MSSecLevel.getValueOf(levelString));
                    logger.debug("Cluster Mode and Level: {} {}", new Object[]{modeString, levelString});
                } catch (IllegalArgumentException e) {
                    logger.error("Cannot parse message security mode or level: {}", new Object[]{e.getMessage()});
                }
            } else {
                logger.debug("Cluster Mode and Level are not ready: mode={}, level={}", new Object[]{modeString, levelString});
            }

            List<String> secOptionsList = Util.processMultiStringAttr(attrs, null, SecurityConfigurations.MSG_SEC_OPTIONS.ldapField, false);
            JMSUtil.setMsgSecOptions(secOptionsList);
            String publicKey = Util.processStringAttr(attrs, null, SecurityConfigurations.MSG_SEC_PUBLIC_KEY.ldapField, false);
            JMSUtil.setMsgSecPublicKey(publicKey);
            boolean b = Util.parseBooleanAttr(attrs, SecurityConfigurations.ALLOW_ANONYMOUS_MESSAGES.ldapField, false);
            JMSUtil.setAllowAnonymousMessages(b);
            b = Util.parseBooleanAttr(attrs, SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField, false);
            JMSUtil.setDisallowEnhancedSecurityMode(b);
        } catch (NamingException e) {
            NamingException ne = new NamingException("Cannot query message security configuration from LDAP");
            ne.setRootCause(e);
            throw ne;
        } finally {
            Util.closeContext(ldapContext, true);
        }

    }

    /**
     * Returns 0 for a blank, non-numeric or below -1 value. Otherwise it returns the parsed
     * number. For example, "30" gives 30, "-1" gives -1, "-5" gives 0 with a warning, and "abc"
     * gives 0.
     */
    private static int parseClientCredentialCacheTimeout(String attr) {
        int credentialCacheTimeout = 0;
        if (StringUtils.isNotBlank(attr)) {
            try {
                int timeout = Integer.parseInt(attr);
                if (timeout >= -1) {
                    credentialCacheTimeout = timeout;
                } else {
                    logger.warn("Invalid pae-ClientCredentialCacheTimeout: " + attr + ", using default: " + 0);
                }
            } catch (NumberFormatException e) {
                logger.warn("Invalid pae-ClientCredentialCacheTimeout: " + attr + ", using default: " + credentialCacheTimeout);
            }
        }

        return credentialCacheTimeout;
    }

    /**
     * Configures cloud trust and then reads the license key over the same LDAP context, storing
     * the key in LicenseConfiguration. Either failure is logged and rethrown after the context is
     * closed.
     */
    private static void loadLicenseConfiguration() throws NamingException, WinAuthException {
        logger.debug("Updating license configuration");
        LdapContext ldapContext = null;

        try {
            ldapContext = ldapContextManager.getLdapContext();
            LicenseConfiguration licenseConfiguration = LicenseConfiguration.getLicenseConfiguration();
            WinAuthLicenseUtils.configureCloudTrust(ldapContext, null);
            String licenseKey = WinAuthLicenseUtils.getLicenseKey(ldapContext, null);
            licenseConfiguration.setLicenseKey(licenseKey);
        } catch (WinAuthException | NamingException e) {
            logger.error("Error reading license configuration: " + e.getMessage());
            throw e;
        } finally {
            Util.closeContext(ldapContext, true);
        }

    }

    /**
     * Replaces the gateway parameters with the name-value pairs of the global gateway entry. An
     * entry with no attributes leaves the previous parameters in place.
     */
    private void loadGatewayConfiguration() throws NamingException {
        LdapContext ldapContext = null;

        try {
            ldapContext = ldapContextManager.getLdapContext();
            Attributes attrs = ldapContext.getAttributes("cn=gateway,ou=global,ou=properties", null);
            if (attrs != null) {
                GatewayConfiguration gatewayConfiguration = GatewayConfiguration.getGatewayConfiguration();
                Map<String, String> params = parseGatewayParams(attrs);
                gatewayConfiguration.setParams(params);
            }
        } catch (NamingException e) {
            logger.error("Error reading gateway configuration: " + e.getMessage());
            throw e;
        } finally {
            Util.closeContext(ldapContext, true);
        }

    }

    /**
     * Depends on CommonConfiguration's NVPs, so it must run after loadCommonConfiguration. At
     * start-up it calls init; on a reconfigure it calls reconfigureSaml with the refreshed values.
     */
    private static void loadSamlConfiguration(boolean reconfigure) {
        CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
        Map<String, String> nvps = commonConfiguration.getNVPs();
        SamlLdapUtil.readGlobalSamlConfig(nvps, reconfigure);
        if (reconfigure) {
            SamlIdentity.reconfigureSaml(commonConfiguration.getNVPs());
        } else {
            SamlIdentity.init(commonConfiguration.getNVPs());
        }

    }

    /**
     * Like the VM controller reader below, this takes its settings from the NVPs stored by
     * loadCommonConfiguration and must follow it.
     */
    private static void readDatastoreConfiguration() {
        CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
        Map<String, String> nvps = commonConfiguration.getNVPs();
        DatastoreSelectorCached25.readConfiguration(nvps);
    }

    private static void readVmControllerConfiguration() {
        CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
        Map<String, String> nvps = commonConfiguration.getNVPs();
        VmController25.readConfiguration(nvps);
    }

    /**
     * Runs start-up in phases. A SAML cache load failure is only logged. A failure in security,
     * SSL or linked-mode set-up, in broker start, or in the configuration and publishing phase is
     * logged as fatal and rethrown as ServletException, which stops the filter. On success it
     * broadcasts start-up and registers for reconfigure callbacks.
     */
    public void init(FilterConfig config) throws ServletException {
        this.filterConfig = config;
        this.filterConfig.getServletContext().setAttribute("brokerXmlApiVersion", 15.0F);
        if (JCA.isFips()) {
            logger.debug("Broker starting in FIPS mode...");
        } else {
            logger.debug("Broker starting...");
        }

        // The server RDNs must exist before the linked-mode and server loaders below, which use
        // them as lookup keys.
        this.initServerRdns();

        StringBuilder msgBuilder;
        try {
            SamlCache.getInstance();
            SamlCache.loadSamlSettings();
        } catch (Exception e) {
            msgBuilder = new StringBuilder();
            msgBuilder.append("Problem populating SAML configuration on startup;");
            msgBuilder.append(" continuing broker startup with SAML unconfigured.");
            msgBuilder.append(" SAML settings will be retried on the next");
            msgBuilder.append(" configuration refresh. ");
            logger.error("{} {}", new Object[]{msgBuilder.toString(), e.getMessage()});
            // If the SAML load was interrupted, the thread's interrupt flag is restored before
            // start-up continues.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(msgBuilder.toString(), e);
            }
        }

        try {
            // The pairing master key and message security are in place before the broker starts.
            // The linked-mode update here does not touch LinkedModeServerUtils yet, and its forced
            // flag allows the null target.
            PairingSignatureManager.getInstance().ensureMasterKey();
            BrokerMessageSecurity.getInstance();
            loadMessageSecurityConfiguration();
            this.applySslConfiguration(true);
            updateLmvConfiguration(null, false, true);
        } catch (Throwable e) {
            msgBuilder = new StringBuilder();
            msgBuilder.append("Problem reading/initializing configuration on startup");
            logger.fatal(msgBuilder.toString());
            logger.debug(msgBuilder.toString(), e);
            throw new ServletException(msgBuilder.toString(), e);
        }

        try {
            this.brokerLifecycle.startBroker();
        } catch (Throwable e) {
            msgBuilder = new StringBuilder();
            msgBuilder.append("Broker failed to start up");
            logger.fatal(msgBuilder.toString());
            logger.debug(msgBuilder.toString(), e);
            throw new ServletException(msgBuilder.toString(), e);
        }

        try {
            ServletContext servletContext = config.getServletContext();
            ServerConfiguration serverConfiguration = ServerConfiguration.getServerConfiguration();
            // The two configuration singletons are exposed to the web tier under their
            // class-qualified attribute names.
            servletContext.setAttribute("com.solbevo.vdi.broker.filters.ServerConfiguration", serverConfiguration);
            CommonConfiguration commonConfiguration = CommonConfiguration.getCommonConfiguration();
            servletContext.setAttribute("com.solbevo.vdi.broker.filters.CommonConfiguration", commonConfiguration);
            // Message security is loaded a second time, now that the broker has started. It is
            // followed by common configuration, which SAML, the datastore and the VM controller
            // readers depend on.
            loadMessageSecurityConfiguration();
            loadCommonConfiguration();
            loadSamlConfiguration(false);
            loadLicenseConfiguration();
            loadGatewayConfiguration();
            if (!configInitialized) {
                serverConfiguration.setServerRdn(serverRdn);
                // The full server DN is the RDN with the partition suffix appended. It is stored
                // before the per-server entry is read.
                serverConfiguration.setServerDn(serverRdn + getDnSuffix());
                this.loadServerConfiguration();
                serverConfiguration.setLocalComputerName(WinAuthUtils.getLocalComputerName());
                serverConfiguration.setNetBIOSComputerName(WinAuthUtils.getNetBIOSComputerName());
                configInitialized = true;
            }

            // Pairing, caches and SAML key generation start only after all configuration is
            // loaded. The security-server configuration is then published.
            this.brokerLifecycle.startPairingAndCaches();
            this.brokerLifecycle.startSamlKeyGeneration();
            publishSecurityServerConfig();
            readDatastoreConfiguration();
            // This second linked-mode update passes true for updateLinkedModeServer, so
            // LinkedModeServerUtils now learns the combined enabled state.
            updateLmvConfiguration(null, true, true);
            readVmControllerConfiguration();
        } catch (Throwable e) {
            msgBuilder = new StringBuilder();
            msgBuilder.append("Problem configuring broker on startup");
            logger.fatal(msgBuilder.toString());
            logger.debug(msgBuilder.toString(), e);
            throw new ServletException(msgBuilder.toString(), e);
        }

        if (JCA.isFips()) {
            logger.info("Broker started in FIPS mode");
        } else {
            logger.info("Broker started");
        }

        // Start-up is announced to the tunnel and session managers, with the local computer name
        // read during the configuration phase. The filter, an IReconfigureNotification, is then
        // handed to TomcatWorkItem.
        TunnelManager.broadcastBrokerStartup();
        SDMessageManager.broadcastBrokerStartup(ServerConfiguration.getServerConfiguration().getLocalComputerName());
        TomcatWorkItem.AddClient(this);
    }

    /**
     * Handles a configuration change notification. The linked-mode update runs for every
     * notification and checks the target itself. Only "Properties" notifications then dispatch on
     * the target DN. Each branch logs its failures instead of throwing, so one bad reload does not
     * block the others.
     */
    public void onReconfigure(String notificationType, PropertyBag props) {
        // The target is normalised the same way as the stored RDNs. A missing target becomes the
        // normalised empty string, which matches none of the DNs below.
        String target = Util.normaliseDN(props.get("Target", ""));

        try {
            updateLmvConfiguration(target, true, false);
        } catch (Exception e) {
            logger.error("Problem reading/updating common LMV configuration.");
            logger.debug("Problem reading/updating common LMV configuration.", e);
        }

        String category = props.get("Category", "");
        if ("Properties".equalsIgnoreCase(category)) {
            logger.trace("Configuration change: {} : {}", new Object[]{category, target});
            // A prefix match means that a change to this server's entry, or to anything whose DN
            // starts with that RDN, reloads the server configuration and republishes it.
            if (target.startsWith(serverRdn)) {
                logger.info("Updating server configuration.");

                try {
                    this.loadServerConfiguration();
                    publishSecurityServerConfig();
                    CloudBrokerTasksManager.refreshRcxServer();
                } catch (Exception e) {
                    logger.error("Problem reading/updating server configuration.");
                    logger.debug("Problem reading/updating server configuration.", e);
                }
            } else if (commonDn.equalsIgnoreCase(target)) {
                logger.info("Updating common configuration.");

                // The order matters. Message security and client-side SSL come before the common
                // reload, and SAML, datastore and VM controller settings are read only after the
                // NVPs are refreshed. Cloud tasks, the duplicate-request checker and the pairing
                // key pair are refreshed last.
                try {
                    loadMessageSecurityConfiguration();
                    this.applySslConfiguration(false);
                    this.loadCommonConfiguration();
                    publishSecurityServerConfig();
                    loadSamlConfiguration(true);
                    readDatastoreConfiguration();
                    readVmControllerConfiguration();
                    CloudBrokerTasksManager.startCloudTasks();
                    DuplicateRequestChecker.getInstance().updateConfiguration();
                    PairingSignatureManager.getInstance().refreshKeyPair();
                } catch (Exception e) {
                    logger.error("Problem reading/updating common configuration.");
                    logger.debug("Problem reading/updating common configuration.", e);
                }
            } else if (licenseDn.equalsIgnoreCase(target)) {
                try {
                    loadLicenseConfiguration();
                } catch (Exception e) {
                    logger.error("Problem reading/updating license configuration.");
                    logger.debug("Problem reading/updating license configuration.", e);
                }
            } else if (gatewayDn.equalsIgnoreCase(target)) {
                try {
                    // A gateway entry change is republished, because the security-server message
                    // includes gateway settings.
                    this.loadGatewayConfiguration();
                    publishSecurityServerConfig();
                } catch (Exception e) {
                    logger.error("Problem reading/updating gateway configuration.");
                    logger.debug("Problem reading/updating gateway configuration.", e);
                }
            }

        }
    }

    /**
     * Builds the security-server configuration and publishes it only when the result is a
     * non-empty map.
     */
    private static void publishSecurityServerConfig() {
        Map<String, Object> ssConfig = ProcessorSSConfiguration.buildSSConfig();
        if (ssConfig != null && !ssConfig.isEmpty()) {
            publishConfigUpdate(ssConfig);
        }

    }

    /**
     * Sends one configuration message on the IceTunnelTopic. Each call creates its own session and
     * publisher and closes both in finally. The cached connection inside the TopicConfig is not
     * closed here. Failures are logged and never thrown to the caller.
     */
    public static void publishConfigUpdate(Map ssConfig) {
        JMSCluster jmsCluster = null;
        TopicConfig topicConfig = null;
        TopicSession topicSession = null;
        TopicPublisher topicPublisher = null;

        try {
            jmsCluster = JMSCluster.getInstance();
            topicConfig = jmsCluster.getTopicConfig("topic/IceTunnelTopic");

            try {
                // The session is non-transacted, and acknowledge mode 1 is JMS AUTO_ACKNOWLEDGE.
                // If creating it fails, the cached topic config is invalidated and the session is
                // retried once on a fresh config. A second failure falls through to the outer
                // catch.
                topicSession = topicConfig.connection.createTopicSession(false, 1);
            } catch (Exception e) {
                // The cached connection is stale: drop it and retry once with a fresh one.
                logger.debug("Cached jms connection invalid");
                jmsCluster.invalTopicConfig(topicConfig);
                topicConfig = jmsCluster.getTopicConfig("topic/IceTunnelTopic");
                logger.debug("Created new cached jms connection");
                topicSession = topicConfig.connection.createTopicSession(false, 1);
            }

            topicPublisher = topicSession.createPublisher(topicConfig.topic);
            MapMessage message = topicSession.createMapMessage();
            populateConfigMessage(ssConfig, message);
            topicPublisher.publish(message);
            logger.debug(message);
        } catch (Exception e) {
            // After any failure, the topic config in use is invalidated so the next publish starts
            // with a fresh connection. Errors from the invalidation itself are ignored.
            if (jmsCluster != null && topicConfig != null) {
                try {
                    jmsCluster.invalTopicConfig(topicConfig);
                } catch (Exception ignored) {
                }
            }

            logger.error("Unable to notify Security Server(s) of configuration update.");
            logger.debug("Unable to notify Security Server(s) of configuration update.", e);
        } finally {
            // The publisher is closed before its session, and close errors are ignored, so cleanup
            // always finishes.
            if (topicPublisher != null) {
                try {
                    topicPublisher.close();
                } catch (JMSException ignored) {
                }
            }

            if (topicSession != null) {
                try {
                    topicSession.close();
                } catch (JMSException ignored) {
                }
            }

        }

    }

    /**
     * Stamps the message with the SecurityServerConfig type and the server's name. It copies only
     * entries whose key is in attributeMappings and whose value is non-null, under their mapped
     * names, and then tries to sign the message.
     */
    private static void populateConfigMessage(Map<String, Object> ssConfig, MapMessage message) throws JMSException {
        message.setStringProperty("Type", "SecurityServerConfig");
        message.setStringProperty("Server", (String)ssConfig.get("name"));
        Set<Entry<String, Object>> entries = ssConfig.entrySet();

        for (Entry<String, Object> entry : entries) {
            String mapName = mapAttributeName(entry.getKey());
            Object value = entry.getValue();
            if (mapName != null && value != null) {
                message.setObject(mapName, value);
            }
        }

        try {
            // If signing with the broker handler fails, the failure is logged at debug and the
            // message is left unsigned. publishConfigUpdate still publishes it.
            JMSMessageSecurity.signWithHandler(message, new WrappedMessageSecurityHandler(BrokerMessageSecurity.getInstance()), true);
        } catch (Exception e) {
            logger.debug("Cannot sign with broker handler: {}", new Object[]{e.getMessage()});
        }

    }

    static {
        // The default DCT folder, the shared rotation manager and the default of 1000 XML messages
        // are fixed when the class loads. They are used before any instance method runs.
        dctFolder = ProductPaths.productDataFolder(new String[]{"DCT"});
        cpaKeyPairRotationManager = CPAKeyPairRotationManager.getInstance();
        defaultMaxMessagesInXmlRequest = 1000;
    }
}
