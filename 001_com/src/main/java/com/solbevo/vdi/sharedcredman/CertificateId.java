/*
 * Identifies a certificate by its issuer principal and serial number, the pair that equals and
 * hashCode use, so instances can serve as map keys. It can be built from an X509Certificate or
 * from issuer and serial values, with null inputs replaced by defaults.
 */
package com.solbevo.vdi.sharedcredman;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

public class CertificateId {

    public static final String DN_FORMAT = "RFC1779";

    private final X500Principal certIssuer;
    private final BigInteger certSerial;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain
        // CertificateId.
        if (o == null || getClass() != o.getClass()) return false;

        CertificateId that = (CertificateId) o;
        return Objects.equals(certIssuer, that.certIssuer) &&
                Objects.equals(certSerial, that.certSerial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(certIssuer, certSerial);
    }

    /**
     * Creates an instance of this class from an X509Certificate.
     */
    public CertificateId(X509Certificate cert) {
        this.certIssuer = cert.getIssuerX500Principal();
        this.certSerial = cert.getSerialNumber();
    }

    /**
     * Creates an instance of this class from issuer and serial number strings.
     */
    public CertificateId(String issuer, String serial) {
        this.certIssuer = new X500Principal((issuer == null) ? "" : issuer);
        // The serial string is parsed as decimal, so hex text such as 1a throws
        // NumberFormatException, and an issuer that is not a valid DN makes X500Principal throw
        // IllegalArgumentException.
        this.certSerial = new BigInteger((serial == null) ? "0" : serial);
    }

    private CertificateId(X500Principal issuer, BigInteger serial) {
        this.certIssuer = issuer;
        this.certSerial = serial;
    }

    public static CertificateId fromIssuerAndSerial(String issuer, BigInteger serial) {
        return new CertificateId(new X500Principal((issuer == null) ? "" : issuer),
                (serial == null) ? BigInteger.ZERO : serial);
    }

    public X500Principal getIssuer() {
        return certIssuer;
    }

    public String issuerAsString() {
        // RFC1779 is passed to X500Principal.getName, so the issuer prints in that standard's
        // string form.
        return certIssuer.getName(DN_FORMAT);
    }

    public BigInteger getSerial() {
        return certSerial;
    }

    public String serialAsString() {
        return certSerial.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CertificateId:[");
        sb.append("issuer=").append(issuerAsString());
        sb.append(",serial=").append(serialAsString());
        sb.append(']');
        return sb.toString();
    }
}
