package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.crypto.DestroyableString;

import java.io.Serializable;

/**
 * Represents a capacity provider
 */
public class CapacityProvider implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 8918596087764091268L;

    private String cn = null;
    private String objectGUID = null;
    private String displayName = null;
    private String providerType = null;
    private String url;
    private String username;
    private String region = null;
    /**
     * providerId, providerKey and password are DestroyableString references. The copy constructor,
     * the getters and the setters all pass the same instances around and never copy them.
     */
    private DestroyableString providerId = null; 
    private DestroyableString providerKey = null;
    private DestroyableString password;
    /**
     * The Integer fields stay null until they are set. Unboxing one into an int without a null
     * check throws NullPointerException.
     */
    private Integer createRampFactor;
    private Integer deleteDampFactor;
    private String sslCertThumbprint;
    private String sslCertThumbprintAlgo;
    private Integer authType; // Indicates what authentication strategy to use for the provider
    private Integer allRefitRampFactor;
    private Integer powerOpsRampFactor;
    /**
     * port is a primitive and defaults to 0, so a port that was never set looks the same as port
     * 0.
     */
    private int port; 
    private String hostName;
    private String orgName;
    private String version;

    /**
     * Creates an empty capacity provider.
     */
    public CapacityProvider() {}

    /**
     * Constructor
     *
     * @param cn name of the provider
     * @param displayName name to display for the provider
     * @param providerType type of provider
     */
    public CapacityProvider(final String cn, final String displayName, final String providerType) {
        // Every field other than these three stays null, and port stays 0.
        this.cn = cn;
        this.displayName = displayName;
        this.providerType = providerType;
    }

    /**
     * Constructor based off an existing capacity provider object
     *
     * @param provider capacity provider object
     */
    public CapacityProvider(final CapacityProvider provider) {
        // This is a shallow copy, and a null provider throws NullPointerException. A field added
        // to the class but not copied here is silently lost in copies.
        this.cn = provider.cn;
        this.objectGUID = provider.objectGUID;
        this.displayName = provider.displayName;
        this.providerType = provider.providerType;
        this.url = provider.url;
        this.username = provider.username;
        this.region = provider.region;
        // These three credential fields point to the same instances as in provider, so a change
        // made through either object shows in both.
        this.providerId = provider.providerId;
        this.providerKey = provider.providerKey;
        this.password = provider.password;
        this.createRampFactor = provider.createRampFactor;
        this.deleteDampFactor = provider.deleteDampFactor;
        this.sslCertThumbprint = provider.sslCertThumbprint;
        this.sslCertThumbprintAlgo = provider.sslCertThumbprintAlgo;
        this.authType = provider.authType;
        this.allRefitRampFactor = provider.allRefitRampFactor;
        this.powerOpsRampFactor = provider.powerOpsRampFactor;
        this.port = provider.port;
        this.hostName = provider.hostName;
        this.orgName = provider.orgName;
        this.version = provider.version;
    }

    /**
     * Name of the provider
     *
     * @return name of the provider
     */
    public String getCn() {
        return cn;
    }

    /**
     * Display name of the provider
     *
     * @return display name of the provider
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Object GUID for the provider
     *
     * @return object GUID for the provider
     */
    public String getObjectGUID() {
        return objectGUID;
    }

    /**
     * Sets the object GUID for the provider
     *
     * @param objectGUID object GUID for the provider
     */
    public void setObjectGUID(final String objectGUID) {
        this.objectGUID = objectGUID;
    }

    /**
     * Capacity Provider type
     *
     * @return Capacity Provider type
     */
    public String getProviderType() {
        return providerType;
    }

    /**
     * Sets the capacity provider type
     *
     * @param providerType capacity provider type
     */
    public void setProviderType(final String providerType) {
        this.providerType = providerType;
    }

    /**
     * Region where the provider is located at
     *
     * @return region where the provider is located at
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets the region where the provider is located at
     *
     * @param region region where the provider is located at
     */
    public void setRegion(final String region) {
        this.region = region;
    }

    /**
     * Provider ID needed for the provider
     *
     * @return ID needed for the provider
     */
    public DestroyableString getProviderId() {
        // This returns the held instance, not a copy. The same applies to getProviderKey and
        // getPassword.
        return providerId;
    }

    /**
     * Sets the provider ID needed for the provider
     * @param providerId ID needed for the provider
     */
    public void setProviderId(final DestroyableString providerId) {
        // This stores the caller's instance, so the caller and this provider share it. The same
        // applies to setProviderKey and setPassword.
        this.providerId = providerId;
    }

    /**
     * Provider key needed for the provider
     *
     * @return provider key needed for the provider
     */
    public DestroyableString getProviderKey() {
        return providerKey;
    }

    /**
     * Sets the provider key needed for the provider
     * @param providerKey provider key needed for the provider
     */
    public void setProviderKey(final DestroyableString providerKey) {
        this.providerKey = providerKey;
    }

    /**
     * URL to the capacity provider service
     *
     * @return URL to the capacity provider service
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the URL to the capacity provider service
     *
     * @param url URL to the capacity provider service
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Username used to login to the provider
     *
     * @return username used to login to the provider
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the username used to login to the provider
     *
     * @param username username used to login to the provider
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * Password to use for the provider
     *
     * @return password to use for the provider
     */
    public DestroyableString getPassword() {
        return password;
    }

    /**
     * Sets the password to use for the provider
     *
     * @param password password to use for the provider
     */
    public void setPassword(final DestroyableString password) {
        this.password = password;
    }

    /**
     * Create Ramp Factor of the provider
     *
     * @return Create Ramp Factor of the provider
     */
    public Integer getCreateRampFactor() {
        // This is null when never set. The same holds for the delete damp, power ops, all refit
        // and auth type getters.
        return createRampFactor;
    }

    /**
     * Sets the create ramp factor of the provider
     *
     * @param createRampFactor Create Ramp Factor of the provider
     */
    public void setCreateRampFactor(final Integer createRampFactor) {
        this.createRampFactor = createRampFactor;
    }

    /**
     * Gets the Delete Damp Factor of the provider
     *
     * @return Delete Damp Factor of the provider
     */
    public Integer getDeleteDampFactor() {
        return deleteDampFactor;
    }

    /**
     * Sets the Delete Damp Factor of the provider
     *
     * @param deleteDampFactor Delete Damp Factor of the provider
     */
    public void setDeleteDampFactor(final Integer deleteDampFactor) {
        this.deleteDampFactor = deleteDampFactor;
    }

    /**
     * Sets the display name of the provider
     *
     * @param displayName display name of the provider
     */
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the name of the provider
     *
     * @param cn name of the provider
     */
    public void setCn(final String cn) {
        this.cn = cn;
    }

    /**
     * Returns the SSL certificate thumbprint of the provider
     *
     * @return SSL certificate thumbprint of the provider
     */
    public String getSslCertThumbprint() {
        return sslCertThumbprint;
    }

    /**
     * Sets the SSL certificate thumbprint of the provider
     *
     * @param sslCertThumbprint SSL certificate thumbprint of the provider
     */
    public void setSslCertThumbprint(final String sslCertThumbprint) {
        this.sslCertThumbprint = sslCertThumbprint;
    }

    /**
     * Returns the thumbprint algorithm of the provider
     *
     * @return thumbprint algorithm of the provider
     */
    public String getSslCertThumbprintAlgo() {
        return sslCertThumbprintAlgo;
    }

    /**
     * Sets the thumbprint algorithm of the provider
     *
     * @param sslCertThumbprintAlgo thumbprint algorithm of the provider
     */
    public void setSslCertThumbprintAlgo(final String sslCertThumbprintAlgo) {
        this.sslCertThumbprintAlgo = sslCertThumbprintAlgo;
    }
    
    
    /**
     * Returns the authtype of the provider instance
     *
     * @return the authtype of the provider instance
     */
    public Integer getAuthType() {
        return authType;
    }

    /**
     * Sets the authtype of the provider instance
     *
     * @param authType the authtype of the provider instance
     */
    public void setAuthType(final Integer authType) {
        this.authType = authType;
    }

    /**
     * This is null when never set, and unboxing it into an int throws NullPointerException.
     */
    public Integer getPowerOpsRampFactor() {
        return powerOpsRampFactor;
    }

    public void setPowerOpsRampFactor(final Integer powerOpsRampFactor) {
        this.powerOpsRampFactor = powerOpsRampFactor;
    }

    public Integer getAllRefitRampFactor() {
        return allRefitRampFactor;
    }

    public void setAllRefitRampFactor(final Integer allRefitRampFactor) {
        this.allRefitRampFactor = allRefitRampFactor;
    }
    /**
     * Returns the port number of the provider instance
     *
     * @return the port number of the provider instance
     */
    public int getPort() {
        // This returns 0 when no port was ever set.
        return port;
    }

    /**
     * Sets the port number of the provider instance
     *
     * @param port the port number of the provider instance
     */
    public void setPort(final int port) {
        // There is no range check, so negative values and values above 65535 are stored as given.
        this.port = port;
    }

    /**
     * Returns the hostName string of the provider instance
     *
     * @return the hostName string of the provider instance
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the hostName string of the provider instance
     *
     * @param hostName string of the provider instance
     */
    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns the orgName string of the provider instance
     *
     * @return the orgName string of the provider instance
     */
    public String getOrgName() {
        return orgName;
    }

    /**
     * Sets the orgName string of the provider instance
     *
     * @param orgName string of the provider instance
     */
    public void setOrgName(final String orgName) {
        this.orgName = orgName;
    }

    /**
     * Returns the version string of the provider instance
     *
     * @return the version string of the provider instance
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version string of the provider instance
     *
     * @param version string of the provider instance
     */
    public void setVersion(final String version) {
        this.version = version;
    }

}
