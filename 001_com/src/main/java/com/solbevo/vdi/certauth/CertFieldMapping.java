package com.solbevo.vdi.certauth;

import java.security.InvalidParameterException;
import java.util.Objects;

/**
 * One place marker of a certificate mapping template ("%S%", "%A:2.5.4.5%", ...) and the
 * certificate field it stands for. Templates are altSecurityIdentities values such as
 * "X509:&lt;I&gt;%I%&lt;S&gt;%S%"; {@link CertMapper} fills them in from a certificate.
 */
public class CertFieldMapping {

    /**
     * The certificate fields a template can name.
     */
    public enum PlaceMarker {
        /** Issuer distinguished name. */
        ISSUER("I", false),
        /** Subject distinguished name. */
        SUBJECT("S", false),
        /** Serial number, hex, bytes in reverse order as the directory stores it. */
        SERIAL("SR", false),
        /** Subject key identifier, hex. */
        SKI("SKI", false),
        /** SHA-1 hash of the public key, hex. */
        SHA1_PUKEY("SHA1-PUKEY", false),
        /** E-mail alternative name. */
        RFC822("RFC822", false),
        /** User principal name alternative name. */
        UPN("UPN", false),
        /** The subject attribute with the given OID, e.g. "A:2.5.4.5". */
        SUBJECT_ATTRIBUTE("A:", true),
        /** The first value of the extension with the given OID, e.g. "X:1.3.6.1.4.1.311.25.2". */
        EXTENSION("X:", true);

        private final String marker;
        private final boolean needsOid;

        PlaceMarker(String marker, boolean needsOid) {
            this.marker = marker;
            this.needsOid = needsOid;
        }

        public String getMarker() {
            return marker;
        }

        public boolean needsOid() {
            return needsOid;
        }

        /**
         * @param marker the marker text without the percent signs and without an OID ("S", "A:")
         * @throws InvalidParameterException for an unknown marker
         */
        public static PlaceMarker fromMarker(String marker) {
            for (PlaceMarker m : values()) {
                if (m.marker.equals(marker)) {
                    return m;
                }
            }
            throw new InvalidParameterException("Unknown certificate mapping marker: " + marker);
        }

        /**
         * @throws InvalidParameterException for an unknown marker
         */
        public static void checkMarker(String marker) {
            fromMarker(marker);
        }
    }

    private final PlaceMarker marker;
    private final String oid;

    /**
     * @throws InvalidParameterException if the marker needs an OID
     */
    public CertFieldMapping(PlaceMarker marker) {
        if (marker.needsOid()) {
            throw new InvalidParameterException("Marker " + marker.getMarker() + " needs an OID");
        }
        this.marker = marker;
        this.oid = null;
    }

    /**
     * @throws UnsupportedOperationException if the marker takes no OID
     * @throws InvalidParameterException if the OID is empty
     */
    public CertFieldMapping(PlaceMarker marker, String oid) {
        if (!marker.needsOid()) {
            throw new UnsupportedOperationException("Marker " + marker.getMarker() + " takes no OID");
        }
        if (oid == null || oid.isEmpty()) {
            throw new InvalidParameterException("Marker " + marker.getMarker() + " needs an OID");
        }
        this.marker = marker;
        this.oid = oid;
    }

    public PlaceMarker getMarker() {
        return marker;
    }

    /**
     * @return the OID, or null for a marker without one
     */
    public String getOid() {
        return oid;
    }

    /**
     * @return the placeholder as it stands in a template, e.g. "%S%" or "%A:2.5.4.5%"
     */
    public String getPlaceholder() {
        return "%" + marker.getMarker() + (oid == null ? "" : oid) + "%";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CertFieldMapping)) {
            return false;
        }
        CertFieldMapping other = (CertFieldMapping) o;
        return marker == other.marker && Objects.equals(oid, other.oid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(marker, oid);
    }

    @Override
    public String toString() {
        return getPlaceholder();
    }
}
