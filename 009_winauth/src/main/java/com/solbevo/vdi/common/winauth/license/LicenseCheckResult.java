/*
 * Holds the outcome of one licence check, built by one of three constructors. The two licence-key
 * constructors derive the licence type from the subscription flag and the expiry date and turn six
 * booleans into a read-only feature set. The cloud constructor takes the type, start date,
 * capacity and feature set as given, copying the set. All fields but customerId, originator and
 * licenseSyncTime are final. Those three stay null until the package-private
 * setSubscriptionDetails fills them after construction. Each feature getter reports a feature only
 * when the result code is success.
 */
package com.solbevo.vdi.common.winauth.license;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * The outcome of checking a licence: whether it is valid, what it allows and for how long.
 */
public class LicenseCheckResult {

    /**
     * Where the licence comes from.
     */
    public enum LicenseType {
        PERPETUAL, TERM, CLOUD, CLOUD_SUBSCRIPTION
    }

    /**
     * How users are counted against the licence.
     */
    public enum CapacityType {
        CONCURRENT_USER, NAMED_USER
    }

    /**
     * A feature the licence enables.
     */
    public enum FeatureFlag {
        DESKTOP, APPLICATION, INSTANT_CLONE, HELPDESK, SESSION_COLLABORATION, AGENT_AUTO_UPGRADE
    }

    private final LicenseType licenseType;
    private final String productName;
    private final LicenseCheckResultCode resultCode;
    private final String serial;
    private final Date startDate;
    private final Date expirationDate;
    private final Set<FeatureFlag> features;
    private final CapacityType capacityType;
    /**
     * Always 0 from the licence-key constructors; only the cloud constructor sets a count.
     */
    private final int capacity;
    private final String licenseEdition;
    private final String fileVersion;
    private final String description;
    /**
     * Set by every constructor from its argument; the subscription verifier passes SUBSCRIPTION.
     */
    private final LicenseModeUtils.LicenseMode mode;
    private final String viewVersion;
    /**
     * These three fields are not final and are filled only by setSubscriptionDetails, so they read
     * null (originator false, sync time null) on results built without it.
     */
    private String customerId;
    private String originator;
    private Date licenseSyncTime;

    /**
     * A licence-key result without subscription or product version.
     */
    public LicenseCheckResult(String productName, LicenseCheckResultCode resultCode, String serial, Date expiration,
                              boolean desktop, boolean application, boolean instantClone, boolean helpdesk,
                              boolean collaboration, boolean agentAutoUpgrade, CapacityType capacityType,
                              String licenseEdition, String fileVersion, String description,
                              LicenseModeUtils.LicenseMode mode) {
        // Delegates with subscription false and viewVersion null, so the type comes from the
        // expiry alone: TERM if it is set, PERPETUAL if it is null.
        this(productName, resultCode, serial, expiration, desktop, application, instantClone, helpdesk, collaboration,
                agentAutoUpgrade, capacityType, licenseEdition, fileVersion, description, false, mode, null);
    }

    /**
     * A licence-key result.
     *
     * @param expiration   end of a term licence, null for a perpetual one
     * @param subscription whether the key is a subscription key
     */
    public LicenseCheckResult(String productName, LicenseCheckResultCode resultCode, String serial, Date expiration,
                              boolean desktop, boolean application, boolean instantClone, boolean helpdesk,
                              boolean collaboration, boolean agentAutoUpgrade, CapacityType capacityType,
                              String licenseEdition, String fileVersion, String description, boolean subscription,
                              LicenseModeUtils.LicenseMode mode, String viewVersion) {
        // The subscription flag wins over the date: subscription true with an expiry gives
        // CLOUD_SUBSCRIPTION, false with an expiry gives TERM, and false with a null expiry gives
        // PERPETUAL.
        this.licenseType = subscription ? LicenseType.CLOUD_SUBSCRIPTION
                : expiration != null ? LicenseType.TERM : LicenseType.PERPETUAL;
        this.productName = productName;
        this.resultCode = resultCode;
        this.serial = serial;
        // Licence-key results carry no start date; only the cloud constructor sets one.
        this.startDate = null;
        this.expirationDate = expiration;
        // Each true boolean adds exactly one flag, so desktop and helpdesk true with the rest
        // false gives {DESKTOP, HELPDESK}.
        EnumSet<FeatureFlag> f = EnumSet.noneOf(FeatureFlag.class);
        if (desktop) {
            f.add(FeatureFlag.DESKTOP);
        }
        if (application) {
            f.add(FeatureFlag.APPLICATION);
        }
        if (instantClone) {
            f.add(FeatureFlag.INSTANT_CLONE);
        }
        if (helpdesk) {
            f.add(FeatureFlag.HELPDESK);
        }
        if (collaboration) {
            f.add(FeatureFlag.SESSION_COLLABORATION);
        }
        if (agentAutoUpgrade) {
            f.add(FeatureFlag.AGENT_AUTO_UPGRADE);
        }
        // The wrapper makes getFeatures read-only; f is local, so nothing else holds a reference
        // that could change it.
        this.features = Collections.unmodifiableSet(f);
        this.capacityType = capacityType;
        this.capacity = 0;
        this.licenseEdition = licenseEdition;
        this.fileVersion = fileVersion;
        this.description = description;
        this.mode = mode;
        this.viewVersion = viewVersion;
    }

    /**
     * A cloud licence result.
     */
    public LicenseCheckResult(LicenseType licenseType, LicenseCheckResultCode resultCode, String serial,
                              String productName, Date startDate, Date expiration, Set<FeatureFlag> features,
                              CapacityType capacityType, int capacity, String licenseEdition, String fileVersion,
                              String description, LicenseModeUtils.LicenseMode mode) {
        this.licenseType = licenseType;
        this.productName = productName;
        this.resultCode = resultCode;
        this.serial = serial;
        this.startDate = startDate;
        this.expirationDate = expiration;
        // A null or empty input maps to the shared empty set because EnumSet.copyOf throws
        // IllegalArgumentException on an empty collection that is not an EnumSet. A non-empty set
        // is copied, so later changes to the caller's set do not reach this result.
        this.features = features == null || features.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(features));
        this.capacityType = capacityType;
        this.capacity = capacity;
        this.licenseEdition = licenseEdition;
        this.fileVersion = fileVersion;
        this.description = description;
        this.mode = mode;
        // Cloud results carry no product version.
        this.viewVersion = null;
    }

    /**
     * @return true when the licence may be used: the check succeeded
     */
    public boolean isValid() {
        // Every other code, including null, makes the result invalid.
        return resultCode == LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getProductName() {
        return productName;
    }

    public LicenseCheckResultCode getResultCode() {
        return resultCode;
    }

    public String getSerial() {
        return serial;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Set<FeatureFlag> getFeatures() {
        return features;
    }

    /**
     * A feature counts as enabled only on a valid licence.
     */
    private boolean enabled(FeatureFlag f) {
        // A result with DESKTOP in its feature set but a failed code reports
        // getDesktopFeatureEnabled as false, while getFeatures still lists DESKTOP.
        return isValid() && features.contains(f);
    }

    public boolean getDesktopFeatureEnabled() {
        return enabled(FeatureFlag.DESKTOP);
    }

    public boolean getApplicationFeatureEnabled() {
        return enabled(FeatureFlag.APPLICATION);
    }

    public boolean getInstantCloneEnabled() {
        return enabled(FeatureFlag.INSTANT_CLONE);
    }

    public boolean getHelpdeskEnabled() {
        return enabled(FeatureFlag.HELPDESK);
    }

    public boolean getCollaborationEnabled() {
        return enabled(FeatureFlag.SESSION_COLLABORATION);
    }

    public boolean getAgentAutoUpgradeEnabled() {
        return enabled(FeatureFlag.AGENT_AUTO_UPGRADE);
    }

    public CapacityType getCapacityType() {
        return capacityType;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getLicenseEdition() {
        return licenseEdition;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getDescription() {
        return description;
    }

    public LicenseModeUtils.LicenseMode getMode() {
        return mode;
    }

    public String getViewVersion() {
        return viewVersion;
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * @return true if the subscription was issued through the edge service (originator "true")
     */
    public boolean getOriginator() {
        // Boolean.parseBoolean ignores case, so "TRUE" gives true; null, the unset default, or any
        // other text gives false.
        return Boolean.parseBoolean(originator);
    }

    /**
     * @return the time of the last license sync in milliseconds since 1970, or null if none
     */
    public Long getLicenseSyncTime() {
        // Converts to epoch milliseconds, boxed so that an unset time can be returned as null.
        return licenseSyncTime == null ? null : licenseSyncTime.getTime();
    }

    /**
     * Not synchronized, so it should be called before the result is shared with other threads.
     */
    void setSubscriptionDetails(String customerId, String originator, Date licenseSyncTime) {
        this.customerId = customerId;
        this.originator = originator;
        this.licenseSyncTime = licenseSyncTime;
    }

    @Override
    public String toString() {
        // Lists only type, code and expiry, not serial, customer or features.
        return "LicenseCheckResult[" + licenseType + ", " + resultCode + ", expires " + expirationDate + "]";
    }
}
