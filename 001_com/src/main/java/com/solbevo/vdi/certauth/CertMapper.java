/*
 * replaceAltSecIdHolders walks each template and, for each mapping whose placeholder occurs in it,
 * asks valueOf for the certificate's value and replaces every occurrence of that placeholder.
 * valueOf picks the certificate field by marker and relies on CertMappingHelper for
 * distinguished-name text and ASN.1 decoding. It relies on firstAlternativeName for e-mail and
 * principal names.
 */
package com.solbevo.vdi.certauth;

import com.solbevo.vdi.logger.Logger;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Hex;

/**
 * Fills certificate mapping templates in from a certificate, giving the altSecurityIdentities
 * values a user account would hold for it.
 */
public class CertMapper {

    private static final Logger log = Logger.getLogger(CertMapper.class);

    /** Alternative name types of X509Certificate.getSubjectAlternativeNames. */
    private static final int SAN_OTHER_NAME = 0;
    /**
     * These are the GeneralName tags found in the first element of each entry of
     * getSubjectAlternativeNames: 0 is otherName, 1 is rfc822Name.
     */
    private static final int SAN_RFC822 = 1;

    private final CertMappingHelper helper = new CertMappingHelper();

    /**
     * Adds to out every template whose placeholders all have a mapper and a value in the
     * certificate, with the placeholders replaced. A template with a placeholder that cannot be
     * filled is left out.
     *
     * @throws NoSuchAlgorithmException if the hash for the SHA1-PUKEY marker is not available
     */
    public void replaceAltSecIdHolders(X509Certificate cert, Set<CertFieldMapping> mappers, Set<String> templates,
            Set<String> out) throws NoSuchAlgorithmException {
        for (String template : templates) {
            String result = template;
            for (CertFieldMapping mapping : mappers) {
                String placeholder = mapping.getPlaceholder();
                if (result.contains(placeholder)) {
                    String value = valueOf(cert, mapping);
                    // One missing value drops the whole template, not just that placeholder.
                    if (value == null) {
                        result = null;
                        break;
                    }
                    result = result.replace(placeholder, value);
                }
            }
            // Any placeholder left has no mapper.
            if (result != null && result.indexOf('%') < 0) {
                out.add(result);
            } else {
                // This also covers a template whose filled-in value itself contains a '%'.
                log.trace("Template {} cannot be filled from the certificate", template);
            }
        }
    }

    /**
     * @return the certificate's value for the mapping, or null if it has none
     */
    String valueOf(X509Certificate cert, CertFieldMapping mapping) throws NoSuchAlgorithmException {
        switch (mapping.getMarker()) {
            case ISSUER:
                return helper.dnToString(cert.getIssuerX500Principal());
            case SUBJECT:
                return helper.dnToString(cert.getSubjectX500Principal());
            case SERIAL:
                // toByteArray is big-endian two's complement and may begin with a 0x00 sign byte.
                // Reversing moves that byte last, so serial 0x1A2B3C gives "3c2b1a".
                byte[] serial = cert.getSerialNumber().toByteArray();
                byte[] reversed = new byte[serial.length];
                for (int i = 0; i < serial.length; i++) {
                    reversed[i] = serial[serial.length - 1 - i];
                }
                return Hex.toHexString(reversed);
            case SKI:
                // An extension that is absent, that fails to decode, or that does not decode to an
                // OCTET STRING gives null.
                byte[] ski = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
                if (ski == null) {
                    return null;
                }
                try {
                    ASN1Primitive id = helper.decode(ski);
                    return id instanceof ASN1OctetString ? Hex.toHexString(((ASN1OctetString) id).getOctets()) : null;
                } catch (IOException e) {
                    return null;
                }
            case SHA1_PUKEY:
                // getEncoded gives the key's DER SubjectPublicKeyInfo, so the hash covers the
                // algorithm identifier as well as the key bits.
                return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded()));
            case RFC822:
                return firstAlternativeName(cert, SAN_RFC822);
            case UPN:
                // The first otherName entry is taken whatever its type OID, and its DER bytes go
                // to DERPrincipalNameParser.
                return firstAlternativeName(cert, SAN_OTHER_NAME);
            case SUBJECT_ATTRIBUTE:
                List<String> values = helper.attributeValues(cert.getSubjectX500Principal(), mapping.getOid());
                // Only the first value is used when the subject holds the attribute more than
                // once.
                return values.isEmpty() ? null : values.get(0);
            case EXTENSION:
                byte[] ext = cert.getExtensionValue(mapping.getOid());
                if (ext == null) {
                    return null;
                }
                try {
                    // Only the first string that the helper finds in the decoded extension is
                    // used.
                    List<String> strings = helper.asStrings(helper.decode(ext));
                    return strings.isEmpty() ? null : strings.get(0);
                } catch (IOException e) {
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * A parsing failure, or a certificate without alternative names, gives null, as does an entry
     * whose value is neither a String nor a byte array.
     */
    private static String firstAlternativeName(X509Certificate cert, int type) {
        Collection<List<?>> names;
        try {
            names = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            return null;
        }
        for (List<?> name : names == null ? Collections.<List<?>>emptyList() : new ArrayList<>(names)) {
            // Each entry is a two-element list holding the Integer tag and then the value.
            if (Integer.valueOf(type).equals(name.get(0))) {
                Object value = name.get(1);
                if (value instanceof String) {
                    return (String) value;
                }
                if (value instanceof byte[]) {
                    return DERPrincipalNameParser.parse((byte[]) value);
                }
            }
        }
        return null;
    }
}
