package com.solbevo.vdi.broker.filters;

import java.util.Set;

/**
 * Restricted Client data class.
 */
public class RestrictedClientDataValue {

    /**
     * Block additional clients.
     */
    private boolean blockAdditionalClients;

    /**
     * Client upgrade URL.
     */
    private String clientUpgradeURL;

    /**
     * Check sum.
     */
    private String checksum;

    /**
     * Check sum type.
     */
    private String checksumType;

    /**
     * Type.
     */
    private String type;

    /**
     * Version.
     */
    private String version;

    /**
     * Warn specific versions.
     */
    private Set warnSpecificVersions;

    /**
     * Block specific versions.
     */
    private Set blockSpecificVersions;

    /**
     * @return isBlockadditionalclients
     */

    public boolean isBlockadditionalclients() {
        // This getter and its setter form the bean property "blockadditionalclients", not the
        // field's camel-case name. The default is false.
        return this.blockAdditionalClients;
    }

    /**
     * @param blockadditionalclients
     *            blockadditionalclients
     */

    public void setBlockadditionalclients(final boolean blockadditionalclients) {
        this.blockAdditionalClients = blockadditionalclients;
    }

    /**
     * @return getClientUpgradeURL
     */

    public String getClientUpgradeURL() {
        // This class does no validation: every field is null until set, and any value is accepted.
        return this.clientUpgradeURL;
    }

    /**
     * @param inClientUpgradeURL
     *            getClientUpgradeURL
     */

    public void setClientUpgradeURL(final String inClientUpgradeURL) {
        this.clientUpgradeURL = inClientUpgradeURL;
    }

    /**
     * @return getChecksum
     */

    public String getChecksum() {
        // The checksum and its type are set independently. Nothing here keeps them consistent with
        // each other or with the upgrade URL.
        return this.checksum;
    }

    /**
     * @param inChecksum
     *            getChecksum
     */

    public void setChecksum(final String inChecksum) {
        this.checksum = inChecksum;

    }

    /**
     * @return getChecksumType
     */

    public String getChecksumType() {
        return this.checksumType;
    }

    /**
     * @param inChecksumType
     *            getChecksumType
     */

    public void setChecksumType(final String inChecksumType) {
        this.checksumType = inChecksumType;
    }

    /**
     * @return getType
     */

    public String getType() {
        return this.type;
    }

    /**
     * @param inType
     *            getType
     */

    public void setType(final String inType) {
        this.type = inType;
    }

    /**
     * @return getVersion
     */

    public String getVersion() {
        return this.version;
    }

    /**
     * @param inVersion
     *            getVersion
     */

    public void setVersion(final String inVersion) {
        this.version = inVersion;
    }

    /**
     * @return getWarnSpecificVersions
     */

    public Set getWarnSpecificVersions() {
        // Raw sets are returned as stored, without a copy, so callers share them with this object.
        return this.warnSpecificVersions;
    }

    /**
     * @param inWarnSpecificVersions
     *            Set
     */

    public void setWarnSpecificVersions(final Set inWarnSpecificVersions) {
        // The set is kept by reference, so later changes by the caller show through this object.
        // Null is accepted.
        this.warnSpecificVersions = inWarnSpecificVersions;
    }

    /**
     * @return getBlockSpecificVersions
     */

    public Set getBlockSpecificVersions() {
        return this.blockSpecificVersions;
    }

    /**
     * @param inBlockSpecificVersions
     *            Set
     */

    public void setBlockSpecificVersions(final Set inBlockSpecificVersions) {
        // Same as the warn set: it is stored by reference, and null is allowed.
        this.blockSpecificVersions = inBlockSpecificVersions;
    }

}
