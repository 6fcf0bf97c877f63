/*
 * Holds the settings of one connection server as plain values: an identifier fixed at construction
 * and mutable fields for authentication, gateway bypass, smart card, LDAP backup, pairing, version
 * and protocol settings. Every field but the identifier starts at the Java default (false, 0 or
 * null) and changes only through its setter. Each setter stores its argument with no check or
 * conversion. Nothing ties one field to another, so callers may fill and read the object in any
 * order.
 */
package com.solbevo.vdi.adamwrapper.objects;

/**
 * A connection server of the pod (an entry under the server container of the properties): its
 * type and version and its authentication, gateway and backup settings.
 */
public class ConnectionBroker {

    /**
     * Set once by the constructor and never changed afterwards; a null argument is stored as is.
     */
    private final String id;
    private boolean disabled;
    private boolean secureIdEnabled;
    /**
     * Kept as a raw int code that this class neither checks nor interprets, so any value passed to
     * the setter comes back unchanged from the getter.
     */
    private int connectionServerType;
    private boolean nameMapping;
    /**
     * The three bypass flags that start here are independent, one each for the tunnel, the PCoIP
     * gateway and the Blast gateway; setting one never changes the other two.
     */
    private boolean allowBypassTunnel;
    private boolean allowBypassPCoIPGateway;
    private boolean allowBypassAppBlastGateway;
    /**
     * The user and administrator smart card settings are separate int codes stored as given, so
     * changing one leaves the other at its previous value, or 0 if it was never set.
     */
    private int smartCardSetting;
    private int adminSmartCardSetting;
    private boolean logoffWhenRemoveSmartCard;
    private boolean smartCardHintFeatureEnabled;
    /**
     * The LDAP backup settings up to ldapBackupImmediate are kept as received: times and units as
     * unparsed strings and counts as ints, so a value such as a negative maximum number is stored
     * without complaint.
     */
    private String ldapBackupUnits;
    private int ldapBackupFrequency;
    private String ldapBackupTime;
    private int ldapBackupMaxNumber;
    /**
     * The last backup time and status are written only through their setters; this class does not
     * update them when a schedule field changes.
     */
    private String ldapBackupLastTime;
    private String ldapBackupLastStatus;
    private boolean ldapBackupImmediate;
    private String mvdiSettings;
    private String pairingMechanism;
    private int pairingPasswordDuration;
    /**
     * The version is held twice, as an int and as a string, each with its own setter; nothing
     * keeps the two in step, so after setting only one, the other keeps its old value or its
     * default of 0 or null.
     */
    private int connectionServerVersionNumber;
    private String connectionServerVersionNumberString;
    private boolean autoReconnection;
    /**
     * Client and server protocol are separate strings with separate setters, and neither is
     * derived from the other.
     */
    private String clientProtocol;
    private String serverProtocol;
    /**
     * radiusEnabled and samlState are independent of secureIdEnabled, so enabling one
     * authentication option here does not clear the others.
     */
    private boolean radiusEnabled;
    private String samlState;

    /**
     * Only the identifier is taken here; a new broker reports false, 0 or null from every other
     * getter until the matching setter is called.
     */
    public ConnectionBroker(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Reports the stored flag only; no other getter or setter consults it, so a disabled broker
     * still returns all its settings.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isSecureIdEnabled() {
        return secureIdEnabled;
    }

    public void setSecureIdEnabled(boolean secureIdEnabled) {
        this.secureIdEnabled = secureIdEnabled;
    }

    public int getConnectionServerType() {
        return connectionServerType;
    }

    public void setConnectionServerType(int connectionServerType) {
        this.connectionServerType = connectionServerType;
    }

    public boolean isNameMapping() {
        return nameMapping;
    }

    public void setNameMapping(boolean nameMapping) {
        this.nameMapping = nameMapping;
    }

    public boolean isAllowBypassTunnel() {
        return allowBypassTunnel;
    }

    public void setAllowBypassTunnel(boolean allowBypassTunnel) {
        this.allowBypassTunnel = allowBypassTunnel;
    }

    public boolean isAllowBypassPCoIPGateway() {
        return allowBypassPCoIPGateway;
    }

    public void setAllowBypassPCoIPGateway(boolean allowBypassPCoIPGateway) {
        this.allowBypassPCoIPGateway = allowBypassPCoIPGateway;
    }

    public boolean isAllowBypassAppBlastGateway() {
        return allowBypassAppBlastGateway;
    }

    public void setAllowBypassAppBlastGateway(boolean allowBypassAppBlastGateway) {
        this.allowBypassAppBlastGateway = allowBypassAppBlastGateway;
    }

    public int getSmartCardSetting() {
        return smartCardSetting;
    }

    public void setSmartCardSetting(int smartCardSetting) {
        this.smartCardSetting = smartCardSetting;
    }

    public int getAdminSmartCardSetting() {
        return adminSmartCardSetting;
    }

    public void setAdminSmartCardSetting(int adminSmartCardSetting) {
        this.adminSmartCardSetting = adminSmartCardSetting;
    }

    public boolean isLogoffWhenRemoveSmartCard() {
        return logoffWhenRemoveSmartCard;
    }

    public void setLogoffWhenRemoveSmartCard(boolean logoffWhenRemoveSmartCard) {
        this.logoffWhenRemoveSmartCard = logoffWhenRemoveSmartCard;
    }

    public boolean isSmartCardHintFeatureEnabled() {
        return smartCardHintFeatureEnabled;
    }

    public void setSmartCardHintFeatureEnabled(boolean smartCardHintFeatureEnabled) {
        this.smartCardHintFeatureEnabled = smartCardHintFeatureEnabled;
    }

    public String getLdapBackupUnits() {
        return ldapBackupUnits;
    }

    public void setLdapBackupUnits(String ldapBackupUnits) {
        this.ldapBackupUnits = ldapBackupUnits;
    }

    public int getLdapBackupFrequency() {
        return ldapBackupFrequency;
    }

    public void setLdapBackupFrequency(int ldapBackupFrequency) {
        this.ldapBackupFrequency = ldapBackupFrequency;
    }

    public String getLdapBackupTime() {
        return ldapBackupTime;
    }

    public void setLdapBackupTime(String ldapBackupTime) {
        this.ldapBackupTime = ldapBackupTime;
    }

    public int getLdapBackupMaxNumber() {
        return ldapBackupMaxNumber;
    }

    public void setLdapBackupMaxNumber(int ldapBackupMaxNumber) {
        this.ldapBackupMaxNumber = ldapBackupMaxNumber;
    }

    public String getLdapBackupLastTime() {
        return ldapBackupLastTime;
    }

    public void setLdapBackupLastTime(String ldapBackupLastTime) {
        this.ldapBackupLastTime = ldapBackupLastTime;
    }

    public String getLdapBackupLastStatus() {
        return ldapBackupLastStatus;
    }

    public void setLdapBackupLastStatus(String ldapBackupLastStatus) {
        this.ldapBackupLastStatus = ldapBackupLastStatus;
    }

    public boolean isLdapBackupImmediate() {
        return ldapBackupImmediate;
    }

    public void setLdapBackupImmediate(boolean ldapBackupImmediate) {
        this.ldapBackupImmediate = ldapBackupImmediate;
    }

    public String getMvdiSettings() {
        return mvdiSettings;
    }

    public void setMvdiSettings(String mvdiSettings) {
        this.mvdiSettings = mvdiSettings;
    }

    public String getPairingMechanism() {
        return pairingMechanism;
    }

    public void setPairingMechanism(String pairingMechanism) {
        this.pairingMechanism = pairingMechanism;
    }

    public int getPairingPasswordDuration() {
        return pairingPasswordDuration;
    }

    public void setPairingPasswordDuration(int pairingPasswordDuration) {
        this.pairingPasswordDuration = pairingPasswordDuration;
    }

    public int getConnectionServerVersionNumber() {
        return connectionServerVersionNumber;
    }

    public void setConnectionServerVersionNumber(int connectionServerVersionNumber) {
        this.connectionServerVersionNumber = connectionServerVersionNumber;
    }

    public String getConnectionServerVersionNumberString() {
        return connectionServerVersionNumberString;
    }

    public void setConnectionServerVersionNumberString(String connectionServerVersionNumberString) {
        this.connectionServerVersionNumberString = connectionServerVersionNumberString;
    }

    /**
     * Unlike the other boolean getters this one has no "is" prefix, so it does not pair by name
     * with setAutoReconnection, and lookups that follow JavaBeans getter naming will not find it.
     */
    public boolean allowAutoReconnection() {
        return autoReconnection;
    }

    public void setAutoReconnection(boolean autoReconnection) {
        this.autoReconnection = autoReconnection;
    }

    public String getClientProtocol() {
        return clientProtocol;
    }

    public void setClientProtocol(String clientProtocol) {
        this.clientProtocol = clientProtocol;
    }

    public String getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public boolean isRadiusEnabled() {
        return radiusEnabled;
    }

    public void setRadiusEnabled(boolean radiusEnabled) {
        this.radiusEnabled = radiusEnabled;
    }

    public String getSamlState() {
        return samlState;
    }

    public void setSamlState(String samlState) {
        this.samlState = samlState;
    }

}
