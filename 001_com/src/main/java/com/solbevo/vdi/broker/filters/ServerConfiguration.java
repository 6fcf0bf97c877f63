package com.solbevo.vdi.broker.filters;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration data from the server, held in a single shared instance.
 *
 */
public class ServerConfiguration {

    /**
     * Local computer name.
     */
    private String localComputerName;

    /**
     * Net BIOS computer name.
     */
    private String netBIOSComputerName;

    /**
     * Pairing password.
     */
    private String ssPairingPassword;

    /**
     * Pairing password expiration date.
     */
    private Calendar ssPairingPasswordExpires;

    /**
     * If client authentication is enabled.
     */
    private boolean clientAuthEnabled = false;

    /**
     * If client authentication password is required.
     */
    private boolean clientAuthPasswordRequired = false;

    /**
     * Server RDN.
     */
    private String serverRdn;

    /**
     * Server DN.
     */
    private String serverDn;

    /**
     * Broker tags.
     */
    private Set brokerTags;

    /**
     * Gateway parameters.
     */
    private Map gatewayParams;

    /**
     * If logout on certificate removal is enabled.
     */
    private boolean logoutOnCertRemoval = false;

    /**
     * If PAE CertAuth is enabled.
     */
    private String paeCertAuth;

    /**
     * If PAE CertAuth is enabled for Admin.
     */
    private String paeCertAuthAdmin;

    /**
     * If PAE SAML is enabled.
     */
    private String paeSAMLEnabled;

    /**
     * The Ssl cert thumbprint.
     */
    private String paeSslCertThumbprint;

    /**
     * The Ssl cert thumbprint algorithm.
     */
    private String paeSslCertThumbprintAlgorithm;

    /**
     * if tunnel is bypassed.
     */
    private Boolean bypassTunnel;

    /**
     * If PSG is bypassed.
     */
    private Boolean bypassPSG;

    /**
     * If ABSG is bypassed.
     */
    private Boolean bypassABSG;

    /**
     * Timing Profiler Events enabled flag.
     */
    private Boolean timingProfilerEventsEnabled;

    /**
     * Portal path.
     */
    private String portalPath;

    /**
     * DNS name.
     */
    private String agentConnectToFQHN;

    /**
     * if HTML access is enabled (absg).
     */
    private Boolean directHTMLAccessABSG;

    /**
     * The gateway selector used for node selection.
     */
    private GatewaySelector gatewaySelector = new GatewaySelector((String) null);

    /**
     * client config.
     */
    private Map clientConfig = new HashMap();

    /**
     * Flag that indicates whether to send the Broker Service Principal.
     */
    private boolean sendBrokerServicePrincipal;

    /**
     * The log storage location.
     */
    private String logStorageLocation;

    /**
     * The rcx server host.
     */
    private String rcxServerHost;

    /**
     * The rcx server port.
     */
    private int rcxServerPort;

    /**
     * Indicates if host redirection is enabled.
     */
    private boolean hostRedirectionEnabled;

    /**
     * The dynamic saml configuration.
     */
    private String dynamicSamlConfiguration;

    /**
     * List of idp hosts.
     */
    private List idpHosts;

    /**
     * The single instance.
     */
    private static ServerConfiguration instance = new ServerConfiguration();

    /**
     * Get the local computer name.
     *
     * @return the local computer name
     */
    public String getLocalComputerName() {
        // No method or field here is synchronized or volatile. Every caller shares the one
        // instance from getServerConfiguration.
        return localComputerName;
    }

    /**
     * Set the local computer name.
     *
     * @param lcn
     *            the local computer name
     */
    public void setLocalComputerName(final String lcn) {
        localComputerName = lcn;
    }

    /**
     * Get the Net BIOS computer name.
     *
     * @return the Net BIOS computer name
     */
    public String getNetBIOSComputerName() {
        return netBIOSComputerName;
    }

    /**
     * Set the Net BIOS computer name.
     *
     * @param nbcn
     *            the Net BIOS computer name
     */
    public void setNetBIOSComputerName(final String nbcn) {
        netBIOSComputerName = nbcn;
    }

    /**
     * Get the pairing password.
     *
     * @return the pairing password
     */
    public String getSsPairingPassword() {
        // Returned as held, and null until set.
        return ssPairingPassword;
    }

    /**
     * Get the pairing password expiration date.
     *
     * @return ssPairingPasswordExpires
     */
    public Calendar getSsPairingPasswordExpires() {
        // A clone is returned, so callers cannot change the stored expiry. The result is null
        // until an expiry is set.
        if (ssPairingPasswordExpires == null) {
            return null;
        } else {
            return (Calendar) ssPairingPasswordExpires.clone();
        }
    }

    /**
     * Set the pairing password.
     *
     * @param pp
     *            ssPairingPassword
     */
    public void setSsPairingPassword(final String pp) {
        ssPairingPassword = pp;
    }

    /**
     * Set the pairing password expiration date.
     *
     * @param ppe
     *            ssPairingPasswordExpires
     */
    public void setSsPairingPasswordExpires(final Calendar ppe) {
        if (ppe != null) {
            // A null argument is ignored, so once an expiry is set it cannot be cleared through
            // this setter. A copy is stored to keep the caller's Calendar independent.
            ssPairingPasswordExpires = (Calendar) ppe.clone();
        }
    }

    /**
     * Get is client authentication enabled.
     *
     * @return is client authentication enabled
     */
    public boolean getClientAuthEnabled() {
        // Defaults to false until set, like clientAuthPasswordRequired and logoutOnCertRemoval.
        return clientAuthEnabled ;
    }

    /**
     * Set client authentication enabled.
     *
     * @param cae
     *            is client authentication enabled
     */
    public void setClientAuthEnabled(final boolean cae) {
        clientAuthEnabled = cae;
    }

    /**
     * Get is client authentication password required.
     *
     * @return clientAuthPasswordRequired
     */
    public boolean getClientAuthPasswordRequired() {
        return clientAuthPasswordRequired;
    }

    /**
     * Set is client authentication password required.
     *
     * @param cap
     *            clientAuthPasswordRequired
     */
    public void setClientAuthPasswordRequired(final boolean cap) {
        clientAuthPasswordRequired = cap;
    }

    /**
     * Get the server Rdn.
     *
     * @return the server Rdn
     */
    public String getServerRdn() {
        return serverRdn;
    }

    /**
     * Set the server Rdn.
     *
     * @param sr
     *            the server Rdn
     */
    public void setServerRdn(final String sr) {
        serverRdn = sr;
    }

    /**
     * Get the server Dn.
     *
     * @return the server Dn
     */
    public String getServerDn() {
        return serverDn;
    }

    /**
     * Set the server Dn.
     *
     * @param sd
     *            serverDn
     */
    public void setServerDn(final String sd) {
        serverDn = sd;
    }

    /**
     * Get broker tags.
     *
     * @return broker tags
     */
    public Set getBrokerTags() {
        // Null until setBrokerTags is called. Afterwards this is a read-only view, and mutators
        // throw UnsupportedOperationException.
        return brokerTags;
    }

    /**
     * Set broker tags.
     *
     * @param t
     *            broker tags
     */
    public void setBrokerTags(final Set t) {
        // The wrapper is a view, not a copy: later changes to t still show through. Passing null
        // throws NullPointerException.
        brokerTags = Collections.unmodifiableSet(t);
    }

    /**
     * Get is log out on certification removal enabled.
     *
     * @return logoutOnCertRemoval enabled
     */
    public boolean getLogoutOnCertRemoval() {
        return logoutOnCertRemoval;
    }

    /**
     * Set log out on certification removal enabled.
     *
     * @param cor
     *            logoutOnCertRemoval enabled
     */
    public void setLogoutOnCertRemoval(final boolean cor) {
        logoutOnCertRemoval = cor;
    }

    /**
     * Get is PAE CertAuth enabled.
     *
     * @return paeCertAuth
     */
    public String getPaeCertAuth() {
        // Held as a String rather than a boolean. This class does not interpret the value; the
        // same holds for the admin and SAML flags.
        return paeCertAuth;
    }

    /**
     * Set is PAE CertAuth enabled.
     *
     * @param cau
     *            paeCertAuth
     */
    public void setPaeCertAuth(final String cau) {
        paeCertAuth = cau;
    }

    /**
     * Get is PAE CertAuthAdmin enabled.
     *
     * @return paeCertAuthAdmin
     */
    public String getPaeCertAuthAdmin() {
        return paeCertAuthAdmin;
    }

    /**
     * Set is PAE CertAuthAdmin enabled.
     *
     * @param cau
     *            paeCertAuthAdmin
     */
    public void setPaeCertAuthAdmin(final String cau) {
        paeCertAuthAdmin = cau;
    }

    /**
     * Get is SAML enabled.
     *
     * @return paeSAMLEnabled
     */
    public String getPaeSAMLEnabled() {
        return paeSAMLEnabled;
    }

    /**
     * Set is SAML enabled.
     *
     * @param se
     *            paeSAMLEnabled
     */
    public void setPaeSAMLEnabled(final String se) {
        paeSAMLEnabled = se;
    }

    /**
     * Get Ssl cert thumbprint.
     *
     * @return paeSslCertThumbprint
     */
    public String getPaeSslCertThumbprint() {
        return paeSslCertThumbprint;
    }

    /**
     * Set Ssl cert thumbprint.
     *
     * @param st
     *            paeSslCertThumbprint
     */
    public void setPaeSslCertThumbprint(final String st) {
        paeSslCertThumbprint = st;
    }

    /**
     * Get Ssl cert thumbprint algorithm.
     *
     * @return paeSslCertThumbprintAlgorithm
     */
    public String getPaeSslCertThumbprintAlgorithm() {
        return paeSslCertThumbprintAlgorithm;
    }

    /**
     * Set Ssl cert thumbprint algorithm.
     *
     * @param ta
     *            paeSslCertThumbprintAlgorithm
     */
    public void setPaeSslCertThumbprintAlgorithm(final String ta) {
        paeSslCertThumbprintAlgorithm = ta;
    }

    /**
     * Get gateway parameters.
     *
     * @return gatewayParams
     */
    public Map getGatewayParams() {
        // Null until set, then a read-only view of the map that was passed in.
        return gatewayParams;
    }

    /**
     * Set gateway parameters.
     *
     * @param gp
     *            gatewayParams
     */
    public void setGatewayParams(final Map gp) {
        // As with broker tags, the map is wrapped but not copied, and null throws
        // NullPointerException.
        gatewayParams = Collections.unmodifiableMap(gp);
    }

    /**
     * @return bypassTunnel
     */
    public Boolean getBypassTunnel() {
        // The bypass flags are Boolean wrappers that start as null. Unboxing an unset flag throws
        // NullPointerException.
        return bypassTunnel;
    }

    /**
     * @return bypassPSG
     */
    public Boolean getBypassPSG() {
        return bypassPSG;
    }

    /**
     * @return bypassABSG
     */
    public Boolean getBypassABSG() {
        return bypassABSG;
    }

    /**
     * @param bpt
     *            bypassTunnel
     */
    public void setBypassTunnel(final Boolean bpt) {
        bypassTunnel = bpt;
    }

    /**
     * @param bpp
     *            bypassPSG
     */
    public void setBypassPSG(final Boolean bpp) {
        bypassPSG = bpp;
    }

    /**
     * @param bpa
     *            bypassABSG
     */
    public void setBypassABSG(final Boolean bpa) {
        bypassABSG = bpa;
    }

    /**
     * Get Timing Profiler Events enabled flag.
     *
     * @return Timing profiler events enabled flag
     */
    public Boolean getTimingProfilerEventsEnabled() {
        // Null until set, so callers must handle the unset case before unboxing.
        return timingProfilerEventsEnabled;
    }

    /**
     * Set Timing Profiler Events enabled flag.
     *
     * @param timingProfilerEventsEnabled
     *                the Timing profiler events
     */
    public void setTimingProfilerEventsEnabled(final Boolean timingProfilerEventsEnabled) {
        this.timingProfilerEventsEnabled = timingProfilerEventsEnabled;
    }

    /**
     * Get the server configuration.
     *
     * @return ServerConfiguration.instance
     */
    public static ServerConfiguration getServerConfiguration() {
        // Created once at class load and never replaced. Every setter changes state that all
        // callers see.
        return instance;
    }

    /**
     * Get portal path.
     *
     * @return portalPath
     */
    public String getPortalPath() {
        return portalPath;
    }

    /**
     * Set portal path.
     *
     * @param pathName
     *               portal path name
     */
    public void setPortalPath(final String pathName) {
        this.portalPath = pathName;
    }

    /**
     * Get DNS name.
     *
     * @return agentConnectToFQHN
     */
    public String getAgentConnectToFQHN() {
        return agentConnectToFQHN;
    }

    /**
     * Set DNS name.
     *
     * @param agentConnection
     *                agentConnectToFQHN
     *
     */
    public void setAgentConnectToFQHN(final String agentConnection) {
        this.agentConnectToFQHN = agentConnection;
    }

    /**
     * Get client configuration.
     *
     * @return Client configuration
     */
    public Map getClientConfig() {
        // Defaults to an empty HashMap and is returned without a copy. Changes by callers alter
        // the shared configuration.
        return clientConfig;
    }

    /**
     * Set client configuration.
     *
     * @param clientConfig
     *              Client configuration.
     */
    public void setClientConfig(final Map clientConfig) {
        // Stored as given, with no copy or wrapping. Null replaces the default empty map.
        this.clientConfig = clientConfig;
    }

    /**
     * @return directHTMLAccessABSG.
     */
    public Boolean getDirectHTMLAccessABSG() {
        // Null until set, like the other Boolean flags.
        return directHTMLAccessABSG;
    }

    /**
     * @param directHtmlAccessAbsg.
     */
    public void setDirectHTMLAccessABSG(final Boolean directHtmlAccessAbsg) {
        this.directHTMLAccessABSG = directHtmlAccessAbsg;
    }

    /**
     * Set the gateway selector.
     *
     * @param gatewaySelector
     *                GatewaySelector.
     */
    public void setGatewaySelector(final GatewaySelector gatewaySelector) {
        // Replaces the default selector, which was built with a null String. Null is accepted.
        this.gatewaySelector = gatewaySelector;
    }

    /**
     * Get the gateway selector.
     *
     * @return GatewaySelector
     */
    public GatewaySelector getGatewaySelector() {
        return gatewaySelector;
    }

    /**
     * Return the flag indicating whether to send the Broker Service Principal.
     *
     * @return sendBrokerServicePrincipal
     */
    public boolean getSendBrokerServicePrincipal() {
        return sendBrokerServicePrincipal;
    }

    /**
     * Set the flag indicating whether to send the Broker Service Principal.
     *
     * @param isEnabled
     *                  sendBrokerServicePrincipal
     */
    public void setSendBrokerServicePrincipal(final boolean isEnabled) {
        this.sendBrokerServicePrincipal = isEnabled;
    }

    /**
     * Get the log storage location.
     *
     * @return log storage location
     */
    public String getLogStorageLocation() {
        return logStorageLocation;
    }

    /**
     * Set the log storage location.
     *
     * @param unput
     *            log storage location
     */
    public void setLogStorageLocation(final String unput) {
        this.logStorageLocation = unput;
    }

    /**
     * Get the host name of rcx server.
     *
     * @return the hostname for rcx server
     */
    public String getRcxServerHost() {
        return rcxServerHost;
    }

    /**
     * Sets the host name of rcx server.
     *
     * @param rcxServerHost
     *              the hostname for rcx server
     */
    public void setRcxServerHost(final String rcxServerHost) {
        this.rcxServerHost = rcxServerHost;
    }

    /**
     * Gets the port number of rcx server.
     *
     * @return the configured port of the rcx server
     */
    public int getRcxServerPort() {
        // 0 until set. The setter accepts any int without a range check.
        return rcxServerPort;
    }

    /**
     * Sets the port number of rcx server.
     *
     * @param rcxServerPort
     *              the port number of rcx server
     */
    public void setRcxServerPort(final int rcxServerPort) {
        this.rcxServerPort = rcxServerPort;
    }

    /**
     * @return true if the redirection is enabled, false otherwise
     */
    public boolean isHostRedirectionEnabled() {
        // The getter's property is "hostRedirectionEnabled" but the setter's is "hostRedirection",
        // so bean introspection does not pair them.
        return hostRedirectionEnabled;
    }

    /**
     * @param redirection
     *          set the host redirection
     */
    public void setHostRedirection(final boolean redirection) {
        hostRedirectionEnabled = redirection;
    }

    /**
     * The dynamic saml configuration.
     * @return dynamic saml configuration
     */
    public String getDynamicSamlConfiguration() {
        return dynamicSamlConfiguration;
    }

    /**
     * Set the dynamic saml configuration.
     * @param dynamicSamlConfiguration dynamic saml configuration
     */
    public void setDynamicSamlConfiguration(final String dynamicSamlConfiguration) {
        this.dynamicSamlConfiguration = dynamicSamlConfiguration;
    }

    /**
     * Get the list of idp hosts.
     *
     * @return the list of idp host names
     */
    public List getIdpHosts() {
        // Null until set. The list is returned as stored.
        return idpHosts;
    }

    /**
     * Set the list of idp host names.
     *
     * @param idpHosts list of idp hosts
     */
    public void setIdpHosts(final List idpHosts) {
        // Kept by reference, so later changes by the caller are visible to every reader.
        this.idpHosts = idpHosts;
    }

}
