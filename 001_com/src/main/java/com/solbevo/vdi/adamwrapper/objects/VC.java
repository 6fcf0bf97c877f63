/*
 * Holds one vCenter entry as read from the directory, plus static helpers that build a vCenter
 * service URL from host, port and scheme and take such a URL apart again. Most fields are final
 * and fixed by the constructor; a smaller set, such as the composer thumbprint pair, composer
 * creation damp factor, timestamps and GUID, stays at its default until a setter fills it in. The
 * instance getters for server name and SSL delegate to the static URL helpers, which accept null
 * or malformed text and answer with null, false or a default port rather than throwing.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * A vCenter server the broker provisions machines on (an entry of class pae-VirtualCenter).
 */
public class VC {

    /**
     * Where the composer (SVI) service of the vCenter runs; stored as its ordinal.
     */
    public enum SviType {
        /**
         * Stored as its ordinal, so reordering or inserting constants would change the meaning of
         * values already stored; new constants belong at the end.
         */
        DISABLED, LOCAL_TO_VC, STANDALONE
    }

    /**
     * Appended to every URL built by getURLFromComponents.
     */
    private static final String SDK_PATH = "/sdk";

    private final String id;
    private final String description;
    private final String displayName;
    private final boolean disabled;
    private final String url;
    private final String userName;
    private final DestroyableString password;
    private final int createDampFactor;
    private final int deleteDampFactor;
    private final int allRefitDampFactor;
    private final int instantCreateDampFactor;
    private final String uniqueId;
    private final SviType sviType;
    private final String sviURL;
    private final String sviUsername;
    private final String sviVcConfigId;
    private final boolean cbrcEnable;
    private final int cbrcRequiredCacheSize;
    private final boolean vcSslCertThumbprintAccepted;
    private final String vcSslCertThumbprint;
    private final String vcSslCertThumbprintAlgorithm;
    private final boolean seSparseReclamationEnable;
    private final Map<String, String> nameValuePairSettings;
    private final String deploymentType;
    private final boolean maintenanceMode;
    private final List<String> archivalDatastores;
    private final int archivalRampFactor;
    /**
     * Fields from here down are not set by the constructor and stay 0, null or false until their
     * setters run.
     */
    private int sviCreateDampFactor;
    private String sviSslCertThumbprint;
    private String sviSslCertThumbprintAlgorithm;
    private boolean vmcDeployment;
    private boolean instantCloneDebugEnabled;
    private String objectGUID;
    private long createdAt;
    private long updatedAt;
    private int unpublishImageTimeoutMins;

    /**
     * Arguments are positional and many share a type, so two swapped Strings or ints still
     * compile; callers must follow this order exactly.
     */
    public VC(String id, String description, String displayName, boolean disabled, String url, String userName,
            DestroyableString password, int createDampFactor, int deleteDampFactor, int allRefitDampFactor,
            int instantCreateDampFactor, String uniqueId, SviType sviType, String sviURL, String sviUsername,
            String sviVcConfigId, boolean cbrcEnable, int cbrcRequiredCacheSize, boolean vcSslCertThumbprintAccepted,
            String vcSslCertThumbprint, String vcSslCertThumbprintAlgorithm, boolean seSparseReclamationEnable,
            Map<String, String> nameValuePairSettings, String deploymentType, boolean maintenanceMode,
            List<String> archivalDatastores, int archivalRampFactor) {
        this.id = id;
        this.description = description;
        this.displayName = displayName;
        this.disabled = disabled;
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.createDampFactor = createDampFactor;
        this.deleteDampFactor = deleteDampFactor;
        this.allRefitDampFactor = allRefitDampFactor;
        this.instantCreateDampFactor = instantCreateDampFactor;
        this.uniqueId = uniqueId;
        this.sviType = sviType;
        this.sviURL = sviURL;
        this.sviUsername = sviUsername;
        this.sviVcConfigId = sviVcConfigId;
        this.cbrcEnable = cbrcEnable;
        this.cbrcRequiredCacheSize = cbrcRequiredCacheSize;
        this.vcSslCertThumbprintAccepted = vcSslCertThumbprintAccepted;
        this.vcSslCertThumbprint = vcSslCertThumbprint;
        this.vcSslCertThumbprintAlgorithm = vcSslCertThumbprintAlgorithm;
        this.seSparseReclamationEnable = seSparseReclamationEnable;
        this.nameValuePairSettings = nameValuePairSettings;
        this.deploymentType = deploymentType;
        this.maintenanceMode = maintenanceMode;
        this.archivalDatastores = archivalDatastores;
        this.archivalRampFactor = archivalRampFactor;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Reads the same field as isDisabled.
     */
    public boolean getDisabled() {
        return disabled;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the host named by the URL, null when the URL has none
     */
    public String getServerName() {
        return getServerNameFromURL(url);
    }

    /**
     * Decided by the URL's scheme text alone, through getUseSSLFromURL; the URL is not parsed.
     */
    public boolean getUseSSL() {
        return getUseSSLFromURL(url);
    }

    /**
     * Same test applied to the composer URL; a null composer URL gives false.
     */
    public boolean getUseSviSSL() {
        return getUseSSLFromURL(sviURL);
    }

    /**
     * @return the URL of the vCenter service, as "https://vc.example.com:443/sdk"
     */
    public static String getURLFromComponents(String serverName, int port, boolean useSSL) {
        // The port is written as given, with no range check.
        return (useSSL ? "https" : "http") + "://"
                + NetworkAddressUtil.prepareAddressStringForInclusionInURI(serverName) + ":" + port + SDK_PATH;
    }

    /**
     * @return the host of the URL (an IPv6 address without its brackets), null when the URL is
     *         none
     */
    public static String getServerNameFromURL(String u) {
        URI uri = toURI(u);
        // Text without a scheme, such as "vc.example.com", parses as a URI with no host, so this
        // returns null just as for null or malformed input.
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        String host = uri.getHost();
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    /**
     * @return the port of the URL; 443 for https and 80 for http when it names none
     */
    public static int getPortFromURL(String u) {
        URI uri = toURI(u);
        if (uri != null && uri.getPort() > 0) {
            return uri.getPort();
        }
        // Malformed or null text also reaches here; null is not https, so it gives 80.
        return getUseSSLFromURL(u) ? 443 : 80;
    }

    public static boolean getUseSSLFromURL(String u) {
        return u != null && u.trim().toLowerCase().startsWith("https:");
    }

    private static URI toURI(String u) {
        if (u == null) {
            return null;
        }
        try {
            // The text is trimmed before parsing, matching getUseSSLFromURL, which also trims.
            return new URI(u.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String getUserName() {
        return userName;
    }

    public DestroyableString getPassword() {
        return password;
    }

    public int getCreateDampFactor() {
        return createDampFactor;
    }

    public int getDeleteDampFactor() {
        return deleteDampFactor;
    }

    public int getSviCreateDampFactor() {
        return sviCreateDampFactor;
    }

    public void setSviCreateDampFactor(int sviCreateDampFactor) {
        this.sviCreateDampFactor = sviCreateDampFactor;
    }

    public int getAllRefitDampFactor() {
        return allRefitDampFactor;
    }

    public int getInstantCreateDampFactor() {
        return instantCreateDampFactor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public SviType getSviType() {
        return sviType;
    }

    public String getSviURL() {
        return sviURL;
    }

    public String getSviUsername() {
        return sviUsername;
    }

    public String getSviVcConfigId() {
        return sviVcConfigId;
    }

    public boolean isCBRCEnable() {
        return cbrcEnable;
    }

    public int getCBRCRequiredCacheSize() {
        return cbrcRequiredCacheSize;
    }

    public boolean isVcSslCertThumbprintAccepted() {
        return vcSslCertThumbprintAccepted;
    }

    public String getVcSslCertThumbprint() {
        return vcSslCertThumbprint;
    }

    public String getVcSslCertThumbprintAlgorithm() {
        return vcSslCertThumbprintAlgorithm;
    }

    /**
     * The composer thumbprint counts as accepted once both it and its algorithm are known.
     */
    public boolean isSviSslCertThumbprintAccepted() {
        // Unlike the vCenter thumbprint, which has its own stored accepted flag, this is derived:
        // passing null for either part to setSviSslCertThumbprint makes it not accepted.
        return sviSslCertThumbprint != null && sviSslCertThumbprintAlgorithm != null;
    }

    public String getSviSslCertThumbprint() {
        return sviSslCertThumbprint;
    }

    public String getSviSslCertThumbprintAlgorithm() {
        return sviSslCertThumbprintAlgorithm;
    }

    /**
     * Sets both parts together so they cannot get out of step through this class.
     */
    public void setSviSslCertThumbprint(String thumbprint, String algorithm) {
        this.sviSslCertThumbprint = thumbprint;
        this.sviSslCertThumbprintAlgorithm = algorithm;
    }

    public boolean isSeSparseReclamationEnable() {
        return seSparseReclamationEnable;
    }

    /**
     * Returns the map passed to the constructor itself, not a copy.
     */
    public Map<String, String> getNameValuePairSettings() {
        return nameValuePairSettings;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    /**
     * Returns the list passed to the constructor itself.
     */
    public List<String> getArchivalDatastores() {
        return archivalDatastores;
    }

    public int getArchivalRampFactor() {
        return archivalRampFactor;
    }

    public boolean isVmcDeployment() {
        return vmcDeployment;
    }

    public void setVmcDeployment(boolean vmcDeployment) {
        this.vmcDeployment = vmcDeployment;
    }

    public boolean getInstantCloneDebugEnabled() {
        return instantCloneDebugEnabled;
    }

    public void setInstantCloneDebugEnabled(boolean instantCloneDebugEnabled) {
        this.instantCloneDebugEnabled = instantCloneDebugEnabled;
    }

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Only way to change updatedAt after construction; it starts at 0.
     */
    public void setupdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getUnpublishImageTimeoutMins() {
        return unpublishImageTimeoutMins;
    }

    public void setUnpublishImageTimeoutMins(int unpublishImageTimeoutMins) {
        this.unpublishImageTimeoutMins = unpublishImageTimeoutMins;
    }
}
