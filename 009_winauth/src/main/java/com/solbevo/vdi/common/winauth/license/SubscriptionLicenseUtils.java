/*
 * Checks cloud subscription licences. The WinAuth service verifies either the subscription data
 * and key read from the licence entry or a key given directly. The service's reply is mapped into
 * a CLOUD_SUBSCRIPTION result in SUBSCRIPTION mode. Missing data, a blank key or a failed message
 * send each give a result with a failing code and a reason in its description, not an exception.
 * Only directory read errors throw WinAuthException.
 */
package com.solbevo.vdi.common.winauth.license;

import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.mfwj.PropertyBag;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import java.util.Date;

/**
 * Subscription licences: the subscription data the cloud service stored on the licence entry
 * ({@value #DATA_ATTRIBUTE}, its key in {@value #KEY_ATTRIBUTE}) is verified by the WinAuth
 * service; data it does not accept gives a failed result.
 */
public final class SubscriptionLicenseUtils {

    public static final String DATA_ATTRIBUTE = "pae-SubscriptionLicenseData";
    public static final String KEY_ATTRIBUTE = "pae-SubscriptionLicenseKey";
    /** Prefix of subscription licence keys. */
    static final String KEY_PREFIX = "SUB-";

    private SubscriptionLicenseUtils() {
    }

    /**
     * @return true when the key is a subscription licence key
     */
    public static boolean isSubscriptionLicense(String licenseKey) {
        // Trimming and upper-casing let " sub-123" match the prefix as well as "SUB-123"; null is
        // never a subscription key.
        return licenseKey != null && licenseKey.trim().toUpperCase().startsWith(KEY_PREFIX);
    }

    /**
     * @return the stored subscription key, or null
     */
    public static String getLicenseKey(DirContext ctx, String suffix) throws WinAuthException {
        return read(ctx, suffix, KEY_ATTRIBUTE);
    }

    /**
     * Has the stored subscription data verified and reports what it allows.
     */
    public static LicenseCheckResult loadLicenseDataFromLdap(DirContext ctx, String suffix) throws WinAuthException {
        String data = read(ctx, suffix, DATA_ATTRIBUTE);
        // The key is read even when the data is missing, so that a failed result can still carry
        // it as its serial.
        String key = read(ctx, suffix, KEY_ATTRIBUTE);
        if (data == null) {
            return failed(key, LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL, "No subscription data");
        }
        // The field name tells the service whether it receives stored data or a bare key.
        return verify(key, "subscriptionData", data);
    }

    /**
     * Has a subscription key verified and reports what it allows.
     */
    public static LicenseCheckResult loadLicenseData(String licenseKey) {
        // Null, empty and whitespace-only keys are rejected before the service is contacted.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            return failed(licenseKey, LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL, "No subscription key");
        }
        return verify(licenseKey, "subscriptionKey", licenseKey);
    }

    private static LicenseCheckResult verify(String key, String field, String data) {
        PropertyBag req = new PropertyBag();
        req.add(field, data);
        PropertyBag resp = new PropertyBag();
        // A non-zero send status gives LICENSECHECK_RESULT_FAILURE, with the reply bag's error
        // text as the description.
        if (WinAuthUtils.SendWinAuthMsg("checkSubscription", req, resp) != 0) {
            return failed(key, LicenseCheckResultCode.LICENSECHECK_RESULT_FAILURE, resp.getErrorText());
        }
        LicenseCheckResultCode code;
        try {
            // The reply's result string must equal an enum constant name exactly; if it is missing
            // the UNKNOWN default applies, and a name that matches no constant is caught below and
            // also becomes UNKNOWN.
            code = LicenseCheckResultCode.valueOf(resp.get("result", LicenseCheckResultCode.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            code = LicenseCheckResultCode.UNKNOWN;
        }
        // Every feature flag is granted, and the file version is null. The capacity type is
        // NAMED_USER only for "namedUser" in any case; any other value, or a missing one, gives
        // CONCURRENT_USER.
        LicenseCheckResult result = new LicenseCheckResult(LicenseCheckResult.LicenseType.CLOUD_SUBSCRIPTION, code, key,
                resp.get("productName", null), date(resp, "startDate"), date(resp, "endDate"),
                java.util.EnumSet.allOf(LicenseCheckResult.FeatureFlag.class),
                "namedUser".equalsIgnoreCase(resp.get("capacityType", null)) ? LicenseCheckResult.CapacityType.NAMED_USER
                        : LicenseCheckResult.CapacityType.CONCURRENT_USER,
                resp.getInt("capacity", 0), resp.get("licenseEdition", null), null, resp.get("desc", null),
                LicenseModeUtils.LicenseMode.SUBSCRIPTION);
        // Subscription details are attached only to results built from a reply, never to the
        // failed results made by failed().
        result.setSubscriptionDetails(resp.get("customerId", null), resp.get("originator", null),
                date(resp, "syncTime"));
        return result;
    }

    private static LicenseCheckResult failed(String key, LicenseCheckResultCode code, String why) {
        // A null feature set becomes an empty one in the constructor, so a failed result enables
        // nothing and has capacity 0.
        return new LicenseCheckResult(LicenseCheckResult.LicenseType.CLOUD_SUBSCRIPTION, code, key, null, null, null,
                null, LicenseCheckResult.CapacityType.CONCURRENT_USER, 0, null, null, why,
                LicenseModeUtils.LicenseMode.SUBSCRIPTION);
    }

    private static Date date(PropertyBag bag, String name) {
        String v = bag.get(name, null);
        try {
            // The value is epoch milliseconds in decimal, so " 1000 " becomes one second after
            // 1970; text that is not a number gives null instead of failing the check.
            return v == null ? null : new Date(Long.parseLong(v.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(DirContext ctx, String suffix, String attribute) throws WinAuthException {
        // Builds the DN the same way as LicenseModeUtils.get: a null or empty suffix gives the
        // bare RDN, and suffix "DC=x" gives "CN=License,OU=Global,OU=Properties,DC=x".
        String dn = suffix == null || suffix.isEmpty() ? LicenseModeUtils.LICENSE_RDN
                : LicenseModeUtils.LICENSE_RDN + "," + suffix;
        try {
            Attributes attrs = ctx.getAttributes(dn, new String[] {attribute});
            Attribute a = attrs.get(attribute);
            // A missing attribute or one with no values gives null; only the first value is read.
            Object v = a == null || a.size() == 0 ? null : a.get();
            return v == null ? null : v.toString();
        } catch (NamingException e) {
            throw new WinAuthException("Error loading " + attribute, e);
        }
    }
}
