/*
 * Checks a provider's reported version against a per-type minimum before the provider is used.
 * ValidateMinimumVersionSupport looks up the minimum and rejects a missing or older version with a
 * ProviderException. compareVersions and toNumber order dotted versions numerically.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.model.cpe.ProviderType;
import com.solbevo.daas.cloneprep.service.Fault;

import java.util.Map;

/**
 * Rejects providers older than the oldest version the engine supports.
 */
public final class ProviderVersionValidator {
    private static final CPLogger logger = new CPLogger(ProviderVersionValidator.class);

    /** Oldest supported version per provider type; types not listed accept any version. */
    private static final Map<ProviderType, String> MINIMUM_VERSIONS = Map.of(
            ProviderType.Generic_Provider, "0.0.0");

    private ProviderVersionValidator() {
    }

    /**
     * Returns normally when the type has no entry or the version is at least the minimum, and
     * throws otherwise; with the Generic_Provider minimum "0.0.0", only a null or blank version
     * can fail, because toNumber never yields a negative value.
     */
    public static void ValidateMinimumVersionSupport(ProviderType providerType, String providerVersion)
            throws ProviderException {
        String minimum = MINIMUM_VERSIONS.get(providerType);
        // A type absent from the map is accepted with any version, including null.
        if (minimum == null) {
            return;
        }
        // Checked before comparing, so compareVersions is never handed null.
        if (providerVersion == null || providerVersion.isBlank()) {
            throw new ProviderException(providerType, "Unable to determine the version of the " + providerType
                    + " provider", Fault.FaultType.UNSUPPORTED_OPERATION);
        }
        if (compareVersions(providerVersion, minimum) < 0) {
            throw new ProviderException(providerType, providerType + " version " + providerVersion
                    + " is not supported. Minimum supported version is " + minimum,
                    Fault.FaultType.UNSUPPORTED_OPERATION);
        }
        logger.debug("{} provider version {} is supported", providerType, providerVersion);
    }

    /**
     * Compares dotted versions numerically part by part ("6.10" is newer than "6.5"); a missing
     * part counts as 0 and non-digits inside a part are ignored.
     */
    static int compareVersions(String left, String right) {
        // split drops trailing empty strings, so "1.2." becomes two parts; a leading dot, as in
        // ".5", gives an empty first part, which counts as 0.
        String[] l = left.trim().split("\\.");
        String[] r = right.trim().split("\\.");
        // Loops to the longer length, so "1.0" against "1" compares 1=1, then 0 against the
        // missing part's 0, and returns 0.
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            long lv = i < l.length ? toNumber(l[i]) : 0;
            long rv = i < r.length ? toNumber(r[i]) : 0;
            if (lv != rv) {
                // Returns at the first differing part; "6.10" against "6.5" compares 6=6, then 10
                // against 5, giving a positive result.
                return Long.compare(lv, rv);
            }
        }
        return 0;
    }

    private static long toNumber(String part) {
        // Removes every non-digit, so "5b" is read as 5 and "rc" as 0.
        String digits = part.replaceAll("\\D", "");
        // Keeps at most the first 18 digits, which always fit in a long, so parseLong cannot
        // overflow on an overly long part.
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
}
