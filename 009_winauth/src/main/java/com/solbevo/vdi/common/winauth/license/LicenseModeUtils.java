package com.solbevo.vdi.common.winauth.license;

import com.solbevo.vdi.common.winauth.WinAuthException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import java.util.Locale;

/**
 * The licence mode of the installation, stored on the licence entry
 * ("CN=License,OU=Global,OU=Properties", attribute {@value #MODE_ATTRIBUTE}); without a value the
 * mode is perpetual (licence keys).
 */
public final class LicenseModeUtils {

    /**
     * How the installation is licensed.
     */
    public enum LicenseMode {
        /** Licence keys checked locally. */
        PERPETUAL,
        /** A cloud subscription. */
        SUBSCRIPTION;

        /**
         * @return true when licence keys may be set in this mode
         */
        public boolean isPerpetualLicenseUpdateAllowed() {
            return this == PERPETUAL;
        }
    }

    public static final String MODE_ATTRIBUTE = "pae-LicenseMode";
    static final String LICENSE_RDN = "CN=License,OU=Global,OU=Properties";

    private static volatile LicenseMode cached = LicenseMode.PERPETUAL;

    private LicenseModeUtils() {
    }

    /**
     * Reads the mode and remembers it for {@link #getCached()}.
     *
     * @param suffix the base DN the licence entry lies under, or null
     */
    public static LicenseMode get(DirContext ctx, String suffix) throws WinAuthException {
        String dn = suffix == null || suffix.isEmpty() ? LICENSE_RDN : LICENSE_RDN + "," + suffix;
        try {
            Attributes attrs = ctx.getAttributes(dn, new String[] {MODE_ATTRIBUTE});
            Attribute a = attrs.get(MODE_ATTRIBUTE);
            Object v = a == null || a.size() == 0 ? null : a.get();
            LicenseMode mode = LicenseMode.PERPETUAL;
            if (v != null && "SUBSCRIPTION".equals(v.toString().trim().toUpperCase(Locale.ROOT))) {
                mode = LicenseMode.SUBSCRIPTION;
            }
            cached = mode;
            return mode;
        } catch (NamingException e) {
            throw new WinAuthException("Error loading licence mode", e);
        }
    }

    /**
     * @return the mode last read, perpetual before the first read
     */
    public static LicenseMode getCached() {
        return cached;
    }
}
