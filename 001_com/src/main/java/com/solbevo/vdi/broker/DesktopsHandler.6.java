package com.solbevo.vdi.broker;

import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.filters.ServerConfiguration;
import com.solbevo.vdi.certssoutil.CertSsoDefs.CertSsoAuthSource;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktopcontroller.ScriptingEventHandler;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.SessionEventData.SessionState;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.ob.broker.SessionContextSource;
import com.solbevo.vdi.policylib.PolicyAttribute;
import com.solbevo.vdi.sessionclientapi.ApplicationSession;
import com.solbevo.vdi.sessionclientapi.MachineSelectionException.MachineNotFound;
import com.solbevo.vdi.sessionclientapi.RdsLicenseInfo;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.TunnelManager;
import com.solbevo.vdi.sessionclientapi.TunnelManager.TunnelManagerException;
import com.solbevo.vdi.sessionclientapi.launchcontext.SessionLaunchContext;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.LaunchTimingProfiler;

import jakarta.servlet.http.HttpServletRequest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.PortalTunnelManager;
import net.calvero.portal.filters.CalveroAuthFilter;
import org.apache.commons.lang3.StringUtils;

public class DesktopsHandler
{
    private static final Logger log = Logger.getLogger(DesktopsHandler.class);
    /**
     * In tunnel mode, these protocols bypass the tunnel and go through the co-manager when it is
     * available.
     */
    public static final String[] SUPPORTED_PROTOCOLS = {"PCOIP", "RGS", "BLAST"};
    private static Logger auditLog = Logger.getLogger("broker.Audit");

    private static List preferredProtocols = Arrays.asList("PCOIP", "BLAST");
    private static final String[] NAME_VALUE_PAIR_CLASSES = new String[] { "pae-NameValuePair" };
    private static final String[] blobAttrs = new String[]{"pae-Blob"};

    private static final PolicyAttribute[] clientPolicyAttributes = new PolicyAttribute[] {
            PolicyAttribute.VDM_MMR_ALLOWED,
            PolicyAttribute.VDM_USB_ACCESS_ALLOWED,
            PolicyAttribute.VDM_HOST_CARD_ACCELERATION
    };
    protected SessionContextSource brokerContext;
    protected HttpServletRequest request;
    private Map attributeMap;
    private int defaultTimeout = 358;
    private long cacheTimestamp = -1L; // default, expired
    private static final String brokerAddress;
    protected boolean nestedModeClient;

    @SneakyThrows
    private Map buildLaunchParameters(RemoteSession rs, SessionLaunchContext slc, String capId, Map clientPolicy, Map launchApp) {
        PAEContext paeContext = brokerContext.getPaeContext();

        Map<String, Object> startParameters = buildSessionMap(rs);
        startParameters.put("logOffAfterDisconnectTimeout", launchApp.get("logOffAfterDisconnectTimeout"));

        // This is set before the early return, so the launch context gets the map on both paths.
        slc.setStartParameterMap(startParameters);

        if (rs instanceof ApplicationSession) {
            ApplicationSession as = (ApplicationSession)rs;

            startParameters.put("staticApplicationSessionId", as.getStaticApplicationSessionId());
            String idleSessionTimeOut = (String)launchApp.get("idleSessionTimeOut");
            if (paeContext != null) {
                // idleSessionTimeOut is forwarded only when the context allows forever sessions.
                if (paeContext.isForeverSessionAllowed() &&idleSessionTimeOut != null) {
                    startParameters.put("idleSessionTimeOut", idleSessionTimeOut);
                    // An idle timeout of "0" marks a forever session. It is tracked only when both
                    // the cap id and the static session guid exist. A failure in either
                    // registration is logged and does not stop the launch.
                    if (("0").equals(idleSessionTimeOut)) {
                        String capID = getCapId();
                        String staticSessionGuid = rs.getStaticSessionGuid();
                        if (capID != null && staticSessionGuid != null) {
                            try {
                                DesktopTracker.getInstance().addToForeverContextMap(capID, paeContext);
                            } catch (IllegalArgumentException e) {
                                log.error("Error while adding capId {} to the foreverContextMap {}", Redact.renderID(capID),
                                        e.getMessage());
                            }
                            try {
                                paeContext.addForeverSession(staticSessionGuid, SessionState.TYPE_PENDING);
                            } catch (IllegalStateException e) {
                                log.error("staticGuid {} already present in foreverSessionMap", Redact.renderID(staticSessionGuid));
                            }
                        } else {
                            log.error("Cannot track this launch as a forever app");
                            log.debug("capId={}, staticGuid={}", Redact.renderID(capID), Redact.renderID(staticSessionGuid));
                        }
                    }
                }
            }
        }

        if (!rs.isNewConnectionRequired()) {
            return startParameters;
        }

        TimingProfiler broker = slc.getTimingProfiler()
                .addBreakdown("broker")
                .addBreakdown("brokerLaunch");
        LaunchTimingProfiler launchTimingProfiler = slc.getTimingProfiler();
        TimingProfiler tp = launchTimingProfiler.addBreakdown("broker")
                .addBreakdown("brokerLaunch")
                .addBreakdown("sessionScript");

        tp.setStart();
        // Scripting defaults to on and async scripting defaults to off when unset.
        boolean enableScripting = getCommonConfigBoolean("cs-enablesessionrequestscripting", true);
        boolean enableAsyncScripting = getCommonConfigBoolean("cs-enablesessionrequestscriptingasync", false);
        slc.setInitiatingScripts(enableScripting);

        if (!enableScripting) {
            log.trace("Scripts explicitly disabled");
        } else if (!ScriptingEventHandler.isEventEnabled("SessionRequested")) {
            log.trace("Scripts not configured");
        } else {
            PropertyBag env = new PropertyBag();
            MachineInformation mi = DesktopTracker.getInstance().getMachineInfoByDn(rs.getServerDn());
            ScriptingEventHandler.addSessionInfoToEnvironment(rs, env);
            ScriptingEventHandler.addMachineInfoToEnvironment(mi, env);
            // A false result from the SessionRequested event aborts the launch. The last argument
            // is true unless async scripting is enabled.
            if (!ScriptingEventHandler.callEvent("SessionRequested", env, !enableAsyncScripting)) {
                throw new ScriptedEventFailureException("Script run failure");
            }
            tp.setEnd();
        }

        AddressPair serverAddresses = new AddressPair(rs.getServerAddress(), rs.getProtocolServerAddress());

        // Overrides for this server DN must be applied before any address format is selected.
        applyAddressOverrides(rs.getServerDn(), serverAddresses);

        // An empty protocol address falls back to the server address for both entries. Overrides
        // are applied first, so the fallback uses the overridden server address.
        if (serverAddresses.getProtocolAddress().isEmpty()) {
            serverAddresses.setAddresses(serverAddresses.getServerAddress(), serverAddresses.getServerAddress());
        }

        applyLaunchSettings(startParameters, serverAddresses, rs);

        boolean preferDns = getPreferDNS();

        String protocol = rs.getServerProtocol();
        ClientAddressing clientAddressing = clientAddressing(protocol, preferDns);
        AddressFormatOptions gatewayAddressing = gatewayAddressing(preferDns);

        String serverIpAddress = serverAddresses.getServerAddress().selectFormat(gatewayAddressing.getSupportedFormats(), gatewayAddressing.getPreferredFormat());
        String protocolServerAddress = serverAddresses.getProtocolAddress().selectFormat(gatewayAddressing.getSupportedFormats(), gatewayAddressing.getPreferredFormat());

        String serverDnsName = serverAddresses.getServerAddress().getDnsName();
        String serverId = Util.nameFromDn(rs.getServerDn());
        String protocolServerDnsName = serverAddresses.getProtocolAddress().getDnsName();

        String protocolToken = rs.getProtocolServerToken();

        int serverPort = rs.getServerPort();

        boolean viaGateway = false;

        // PSG end point setup
        boolean psgAvailable = isDesktopAvailable(protocol);
        boolean isTunnelMode = isTunneled();
        boolean isLiteSessionMode = !isTunnelMode && psgAvailable;
        if (isTunnelMode || isLiteSessionMode) {
            boolean usingDisplayProtocolThroughTunnel = isTunnelMode;
            boolean usingDisplayProtocolThroughPSG = false;
            // In tunnel mode, protocols listed in SUPPORTED_PROTOCOLS are not carried through the
            // tunnel. Any other protocol keeps using the tunnel.
            if (usingDisplayProtocolThroughTunnel) {
                for (String str: DesktopsHandler.SUPPORTED_PROTOCOLS) {
                    if (str.equals(protocol)) {
                        usingDisplayProtocolThroughTunnel = false;
                        break;
                    }
                }
            }
            // A protocol taken off the tunnel, or any protocol in lite session mode, goes through
            // the co-manager only when isDesktopAvailable reported it as co-managed.
            if (!usingDisplayProtocolThroughTunnel && psgAvailable) {
                usingDisplayProtocolThroughPSG = true;
            }

            if (log.isTraceEnabled()) {
                log.trace("protocol = " + protocol + ", normal session = " + isTunnelMode
                          + ", lite session = " + isLiteSessionMode + ", tunnel display protocol = " + usingDisplayProtocolThroughTunnel
                          + ", co-manage display protocol = " + usingDisplayProtocolThroughPSG);
            }

            // When neither path applies, viaGateway stays false and the direct client addressing
            // below is used, even in tunnel mode.
            if (usingDisplayProtocolThroughTunnel || usingDisplayProtocolThroughPSG) {
                // A null here means the gateway supports no address format that the server or
                // protocol address offers.
                if (protocolServerAddress == null || serverIpAddress == null) {
                    throw new IncompatibleAddressingException("Incompatible gateway addressing features: " + gatewayAddressing, serverId, serverDnsName);
                }
                viaGateway = true;
                if (log.isDebugEnabled()) {
                    log.debug("Handling protocol " + protocol + (usingDisplayProtocolThroughTunnel ? " via tunnel": " via comanager"));
                }
                String incomingServer = request.getServerName();
                String protocolServer = protocolServerAddress;
                int protocolPort = serverPort;
                // Any state other than CONNECTED or DISCONNECTED, compared without case, is
                // reported to the tunnel manager as a restored session.
                boolean sessionRestored = !"CONNECTED".equalsIgnoreCase(rs.getState()) && !"DISCONNECTED".equalsIgnoreCase(rs.getState());
                String serviceInstanceId = paeContext.getServerIdentity();
                TunnelManager.PortReply reply = new TunnelManager.PortReply();

                try {
                    TimingProfiler raiseTunnel = broker
                            .addBreakdown("raiseTunnel");
                    // The raiseTunnel breakdown is ended only when the port is raised, so a failed
                    // attempt leaves it open.
                    raiseTunnel.setStart();
                    TunnelManager.raiseTunnelPort(getCapId(), protocol, protocolToken, protocolServer, serverPort, protocolServerDnsName, incomingServer,
                            clientAddressing.getClientFeatures(), null, sessionRestored, reply, serviceInstanceId, null);
                    raiseTunnel.setEnd();
                } catch (TunnelManagerException tunnelManagerException) {
                    tunnelManagerException.setServerId(serverId);
                    tunnelManagerException.setServerName(serverDnsName);
                    // On the co-manager path with a supported protocol, the server id and name are
                    // replaced with this broker's identity and incoming host name. The error is
                    // then wrapped as CoManagerRequiredException. All other tunnel failures keep
                    // the desktop's id and name.
                    if (usingDisplayProtocolThroughPSG && tunnelManagerException.isProtocolSupported()) {
                        log.error("No co-management availability for protocol " + protocol
                              + ": " + tunnelManagerException.getMessage());
                        tunnelManagerException.setServerId(serviceInstanceId);
                        tunnelManagerException.setServerName(incomingServer);
                        throw new CoManagerRequiredException(tunnelManagerException, protocol);

                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Cannot raise local port for key protocol " + protocol
                                      + ": " + tunnelManagerException);
                        }
                        throw tunnelManagerException;
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot raise local port for key protocol " + protocol, e);
                    }
                    throw e;
                }
                // Each reply field replaces the desktop's value only when present. A port of zero
                // or less keeps the desktop port, a null host falls back to the client's local
                // host, and a null token keeps the desktop's token.
                if (reply.getClientPort() > 0) {
                    serverPort = reply.getClientPort();
                }
                if (reply.getClientHost() != null) {
                    protocolServerAddress = reply.getClientHost();
                } else {
                    protocolServerAddress = clientAddressing.getLocalHost();
                }
                if (reply.getClientToken() != null) {
                    protocolToken = reply.getClientToken();
                }
                if (log.isDebugEnabled()) {
                    final StringBuilder b = new StringBuilder("Local port ");
                    b.append(NetworkAddressUtil.buildSocketAddressString(protocolServerAddress, serverPort));
                    b.append(" raised for key protocol port ");
                    // protocolPort still holds the desktop port taken before the reply overwrote
                    // serverPort, so this logs the local and the remote endpoint.
                    b.append(NetworkAddressUtil.buildSocketAddressString(protocolServer, protocolPort));
                    log.debug(b.toString());
                }
            }
        }

        // The direct path selects both addresses again using the client's formats, replacing the
        // gateway-format values chosen earlier. A null means the client supports no format the
        // server address offers.
        if (!viaGateway) {
            serverIpAddress = serverAddresses.getServerAddress().selectFormat(clientAddressing.getSupportedFormats(), clientAddressing.getPreferredFormat());
            protocolServerAddress = serverAddresses.getProtocolAddress().selectFormat(clientAddressing.getSupportedFormats(), clientAddressing.getPreferredFormat());

            if (protocolServerAddress == null || serverIpAddress == null) {
                throw new IncompatibleAddressingException("Incompatible client addressing features: " + clientAddressing, serverId, serverDnsName);
            }
            if (log.isDebugEnabled()) {
                log.debug("Bypassing gateway for protocol: " + protocol
                          + ". Using server address: " + serverIpAddress
                          + ". Using protocol address: " + NetworkAddressUtil.buildSocketAddressString(protocolServerAddress, serverPort));
            }
        }

        // Cloud sessions get no additionalListeners entry at all, not even an empty map.
        if (!paeContext.isCloudSession()) {
            Map<String, String> additionalListeners = null;
            if (!isTunnelMode) {
                // Send direct addresses to the client
                additionalListeners = rs.getAdditionalListeners();
                Map<String, String> newAdditionalListeners = new HashMap<>();

                if (additionalListeners != null) {
                    for (Map.Entry<String, String> entry: additionalListeners.entrySet()) {
                        String pathKey = entry.getKey();
                        String path = entry.getValue();
                        String address;
                        // A value with no ':' is a bare port and is paired with the server
                        // address. For example, "32111" becomes the server address with port
                        // 32111. Any other value is a template in which %server% becomes the
                        // URI-ready server address. An unparseable port skips only that listener.
                        if (path.indexOf(':') < 0) {
                            int port;
                            try {
                                port = Integer.parseInt(path);
                            } catch (NumberFormatException e) {
                                log.warn("Unable to parse port for listener " + pathKey + ". Value was: " + path);
                                continue;
                            }
                            address = NetworkAddressUtil.buildSocketAddressString(serverIpAddress, port);
                        } else {
                            address = StringUtils.replace(path, "%server%", NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverIpAddress));
                        }
                        newAdditionalListeners.put(pathKey, address);
                        if (log.isDebugEnabled()) {
                            log.debug("Passing direct address to client for " + pathKey + " for port: " + address);
                        }
                    }
                }
                additionalListeners = newAdditionalListeners;
            } else {
                // tunneled, use the local address
                additionalListeners = rs.getAdditionalListeners();
                Map<String, String> localListeners = new HashMap<>();
                if (additionalListeners != null) {
                    for (Map.Entry<String, String> entry: additionalListeners.entrySet()) {
                        String pathKey = entry.getKey();
                        String path = entry.getValue();
                        String host = clientAddressing.getLocalHost();
                        int port;
                        // When tunneled, a bare port gets a local tunnel port to the server at
                        // that port. A template is raised as a whole path. A failure to raise
                        // drops only that listener, and the launch continues without it.
                        if (path.indexOf(':') < 0) {
                            int realPort;
                            try {
                                realPort = Integer.parseInt(path);
                            } catch (NumberFormatException e) {
                                log.warn("Unable to parse port for listener " + pathKey + ". Value was: " + path);
                                continue;
                            }
                            try {
                                port = TunnelManager.raiseTunnelPort(getCapId(), serverIpAddress, realPort, null, 0);
                            } catch (Exception e) {
                                log.warn("Cannot raise local port for " + pathKey + ", some functionality may not be available");
                                if (log.isDebugEnabled()) {
                                    log.debug("Cannot raise simple port " + realPort, e);
                                }
                                continue;
                            }
                        } else {
                            path = StringUtils.replace(path, "%server%", NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverIpAddress));
                            TunnelManager.PortReply reply = new TunnelManager.PortReply();
                            try {
                                TunnelManager.raiseTunnelPort(getCapId(), path, null, reply);
                            } catch (Exception e) {
                                log.warn("Cannot raise local port for " + pathKey + ", some functionality may not be available");
                                if (log.isDebugEnabled()) {
                                    log.debug("Cannot raise cs port " + path, e);
                                }
                                continue;
                            }
                            if (reply.getClientHost() != null) {
                                host = reply.getClientHost();
                            }
                            // The host stays the client's local host unless the reply names one.
                            // The port always comes from the reply.
                            port = reply.getClientPort();
                        }
                        localListeners.put(pathKey, NetworkAddressUtil.buildSocketAddressString(host, port));
                        if (log.isDebugEnabled()) {
                            log.debug("Local port " + port + " raised for additional listener " + pathKey + " for port: " + path);
                        }
                    }
                }
                additionalListeners = localListeners;
            }

            startParameters.put("additionalListeners", additionalListeners);
        }

        startParameters.put("serverAddress", serverIpAddress);
        startParameters.put("localServer", protocolServerAddress);
        startParameters.put("localPort", serverPort);
        startParameters.put("enableUsb", clientPolicy.get(PolicyAttribute.VDM_USB_ACCESS_ALLOWED.getXmlApiName()));
        startParameters.put("enableMmr", clientPolicy.get(PolicyAttribute.VDM_MMR_ALLOWED.getXmlApiName()));

        // The token is encrypted only for non-LMV sessions with a non-empty token when encryption
        // is enabled and a key is present. Try-with-resources destroys the DestroyableString once
        // its cipher text is taken.
        if (!isLMVBrokeringSession()
            && StringUtils.isNotEmpty(protocolToken)
            && Utils.isTokenEncryptionEnabled(request) && Utils.hasTokenEncryptionKey(request)) {
            try (DestroyableString token = Utils.encryptToken(request, protocolToken)) {
                protocolToken = token.getCipherString();
            }
        }
        startParameters.put("protocolToken", protocolToken);

        startParameters.put("usbVirtualChannelEnabled", rs.isUsbVirtualChannelEnabled());

        RdsLicenseInfo rdsLicense = rs.getRdsLicenseInfo();
        if (rdsLicense != null) {
            rdsLicense.storeLicense(startParameters);
        }
        startParameters.put("sessionId", rs.getSessionId());

        if (StringUtils.isNotBlank(rs.getEntraAuthData())) {
            startParameters.put("entraLoginId", paeContext.getEntraLoginId());
            startParameters.put("entraAuthData", rs.getEntraAuthData());
            String entraSSOResourceUri = CommonConfiguration.getCommonConfiguration().getEntraSSOResourceUri();
            startParameters.put("entraResourceUri", entraSSOResourceUri);
        }
        return startParameters;
    }

    final ClientAddressing clientAddressing(String protocol, boolean preferDns)
    {
        Set clientFeatures = getClientFeaturesFromSession();

        if (log.isTraceEnabled()) {
            log.trace("Client features: " + clientFeatures
                        + ", protocol=" + protocol
                        + ", preferDNS=" + preferDns);
        }

        ClientAddressing ca = new ClientAddressing(clientFeatures, protocol, preferDns);

        if (log.isDebugEnabled()) {
            log.debug("Client addressing features: " + ca);
        }
        return ca;
    }

    /**
     * Returns null when reading the session attribute throws IllegalStateException.
     * ClientAddressing then receives a null feature set.
     */
    private Set getClientFeaturesFromSession() {
        Set clientFeatures = null;

        try {
            clientFeatures = (Set<String>)getSessionAttribute(CalveroAuthFilter.clientSupportedXmlApiFeaturesKey);
        } catch (IllegalStateException e) {
            log.warn("Cannot get client addressing features: " + e.getMessage());
        }
        return clientFeatures;
    }

    /**
     * A null gateway feature string is logged as "[]" and passed to AddressFormatOptions
     * unchanged.
     */
    final AddressFormatOptions gatewayAddressing(boolean preferDns)
    {
        String gwFeatures = brokerContext.getGatewayFeatures();

        if (log.isTraceEnabled()) {
            log.trace("Gateway features: " + (gwFeatures != null ? gwFeatures : "[]")
                        + ", preferDNS=" + preferDns);
        }

        AddressFormatOptions ga = new AddressFormatOptions(gwFeatures, preferDns);

        if (log.isDebugEnabled()) {
            log.debug("Gateway addressing features: " + ga);
        }
        return ga;
    }

    /**
     * Every existing key starting with "Broker_", ignoring case, is removed first. Only the values
     * set below can then carry that prefix; for example, "broker_url" from the caller is dropped.
     */
    private Map addBrokerHeaders(Map headers, Map launchApp) {
        if (headers == null) {
            headers = new HashMap();
        }

        // remove old Broker headers
        for (Iterator i = headers.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            // 7 is the length of "Broker_", so only the key prefix is compared.
            if (key.regionMatches(true, 0, "Broker_", 0, 7)) {
                i.remove();
            }
        }

        headers.put("Broker_URL", getBrokerUrl());
        headers.put("Broker_Tunneled", Boolean.toString(isTunneled()));
        if (isTunneled()) {
            PortalTunnelManager tm = (PortalTunnelManager)getSessionAttribute("net.calvero.TunnelManager");
            if (tm != null) {
                headers.put("Broker_Tunnel_URL", tm.getTunnelUrl());
            }
        }
        ServerConfiguration serverConfiguration = ServerConfiguration.getServerConfiguration();
        // Broker and pool tags are sent only for non-LMV sessions.
        if (!isLMVBrokeringSession()) {
            Set tags = serverConfiguration.getBrokerTags();
            if (tags != null && tags.size() > 0) {
                // Tags are joined with ';', so the set {a, b} gives "a;b". Iteration order follows
                // the set.
                StringBuilder tagString = new StringBuilder();
                for (Iterator i = tags.iterator(); i.hasNext();) {
                    String tag = (String)i.next();
                    if (tagString.length() > 0) {
                        tagString.append(';');
                    }
                    tagString.append(tag);
                }
                headers.put("Broker_Tags", tagString.toString());
            }
            List poolTags = (List)launchApp.get("entitlementsTags");
            if (poolTags != null && poolTags.size() > 0) {
                StringBuilder tagString = new StringBuilder();
                for (Iterator i = poolTags.iterator(); i.hasNext();) {
                    String tag = (String)i.next();
                    if (tagString.length() > 0) {
                        tagString.append(';');
                    }
                    tagString.append(tag);
                }
                headers.put("Broker_Pool_Tags", tagString.toString());
            }
        }

        PAEContext paeContext = brokerContext != null ? brokerContext.getPaeContext() : null;
        List gatewayIpAddresses = paeContext != null ? paeContext.getRequestPath() : null;
        // Without a request path, the remote IP comes from the servlet request. Otherwise the
        // list's toString has its brackets stripped, so [gw1, gw2] becomes "gw1, gw2". The first
        // entry is used as the remote IP.
        if (gatewayIpAddresses == null || gatewayIpAddresses.isEmpty()) {
            if (paeContext == null) {
                log.error("No user context!");
            } else {
                log.warn("No gateway info - probably old CPA partner");
            }
            headers.put("Broker_Remote_IP_Address", request.getRemoteAddr());
        } else {
            String sGatewayPath = gatewayIpAddresses.toString();
            // remove braces
            headers.put("Broker_Request_Path", sGatewayPath.substring(1, sGatewayPath.length() - 1));
            headers.put("Broker_Remote_IP_Address", (String)gatewayIpAddresses.get(0));
        }
        headers.put("Broker_DNS_Name", serverConfiguration.getLocalComputerName());
        headers.put("Broker_UserName", getUserName());
        headers.put("Broker_DomainName", getUserDomain());
        String farmDn = (String)launchApp.get("serverGroup");
        // The farm id is the CN of the serverGroup DN. The directory context is closed by
        // try-with-resources.
        if (StringUtils.isNotEmpty(farmDn)) {
            try (VDIContext context = VDIContextFactory.defaultVDIContextUnchecked()) {
                headers.put("Broker_Farm_ID", AdamPoolManager.getInstance().getCN(context, farmDn));
            }
        }
        return headers;
    }

    public String getBrokerUrl() {
        return NetworkAddressUtil.buildURIString(request.getScheme(), request.getServerName(), request.getServerPort());
    }

    public CertSsoAuthSource getCertSsoAuthenticatorSource() {
        return brokerContext.getPaeContext().getCertSsoAuthenticatorSource();
    }

    public boolean isPasswordAvailable() {
        return brokerContext.getPaeContext().isPasswordAvailable();
    }

    public boolean isTunneled() {
        return brokerContext.isTunneled();
    }

    /**
     * Always false when PCoIP requires the PSG for this protocol. Otherwise this follows the
     * context's co-management state.
     */
    public final boolean isDesktopAvailable(String protocol) {
        if (isPcoipPsgRequired(protocol)) {
            return false;
        }
        return brokerContext.isProtocolCoManaged(protocol);
    }

    /**
     * Returns null, not an exception, when the launch app lookup throws or finds nothing.
     */
    public final String getServerGroupForDesktop(String serverDn) {
        Map desktopLaunchApp = null;
        try {
            desktopLaunchApp = brokerContext.getLaunchApp(serverDn);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to get pool from launchApp.");
            }

            return null;
        }
        if (desktopLaunchApp == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to get launchApp for desktopDN: " + serverDn);
            }
            return null;
        }
        return (String) desktopLaunchApp.get("serverGroup");
    }

    protected boolean isLaunchAllowed(Map launchApp) {
        // A launch is refused only for a cloud-managed entry outside a cloud session.
        return ! (isCloudManaged(launchApp) && !isCloudSession());
    }

    /**
     * Returns the normalized DN of the first machine in the pool whose ipHostNumber matches,
     * ignoring case. Throws MachineNotFound when none matches.
     */
    protected static String findMachineDnByIp(String sessionIp, String poolDn) {
        DesktopTracker tracker = DesktopTracker.getInstance();
        PoolInformation pi = tracker.getPoolInformation(poolDn);
        Optional<MachineInformation> machineInfo = pi.getAllMachines().stream()
            .filter(mi -> sessionIp.equalsIgnoreCase(mi.getIpHostNumber()))
            .findFirst();
        if (machineInfo.isEmpty()) {
            throw new MachineNotFound(sessionIp);
        }
        return machineInfo.get().getNormalizedItemDn();
    }

}
