package com.solbevo.vdi.certauth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Reads certificate values for the certificate mappings: extension values as strings and
 * distinguished names in the form the directory compares them in.
 */
public class CertMappingHelper {

    /**
     * True to render distinguished names most significant part first, as the directory stores
     * them in altSecurityIdentities ("DC=com,DC=example,CN=Users,CN=bob"); false for the RFC 2253
     * order ("CN=bob,CN=Users,DC=example,DC=com").
     */
    public boolean dnCustomMapping = true;

    /**
     * @param extensionValue an extension value as X509Certificate.getExtensionValue returns it (an
     *        octet string wrapping the encoded value)
     * @return the decoded value
     * @throws IOException if the bytes are not DER
     */
    public ASN1Primitive decode(byte[] extensionValue) throws IOException {
        ASN1Primitive outer = ASN1Primitive.fromByteArray(extensionValue);
        if (outer instanceof ASN1OctetString) {
            return ASN1Primitive.fromByteArray(((ASN1OctetString) outer).getOctets());
        }
        return outer;
    }

    /**
     * @return every value in the structure, depth first: strings as they are, octet strings as
     *         lower-case hex, integers in decimal; object identifiers are left out
     */
    public List<String> asStrings(ASN1Primitive value) {
        List<String> out = new ArrayList<>();
        collect(value, out);
        return out;
    }

    private void collect(ASN1Primitive value, List<String> out) {
        if (value instanceof ASN1ObjectIdentifier) {
            return;
        }
        if (value instanceof ASN1Sequence || value instanceof ASN1Set) {
            Enumeration<?> e = value instanceof ASN1Sequence
                    ? ((ASN1Sequence) value).getObjects() : ((ASN1Set) value).getObjects();
            while (e.hasMoreElements()) {
                collect(((ASN1Encodable) e.nextElement()).toASN1Primitive(), out);
            }
        } else if (value instanceof ASN1TaggedObject) {
            collect(DERPrincipalNameParser.getBaseObjectFromTaggedObject((ASN1TaggedObject) value), out);
        } else if (value instanceof ASN1String) {
            out.add(((ASN1String) value).getString());
        } else if (value instanceof ASN1OctetString) {
            out.add(Hex.toHexString(((ASN1OctetString) value).getOctets()));
        } else if (value instanceof ASN1Integer) {
            out.add(((ASN1Integer) value).getValue().toString());
        }
    }

    /**
     * @return the name in the order {@link #dnCustomMapping} chooses
     */
    public String dnToString(X500Principal principal) {
        String rfc2253 = principal.getName(X500Principal.RFC2253);
        if (!dnCustomMapping) {
            return rfc2253;
        }
        try {
            // LdapName lists the parts most significant first, the reverse of the text.
            List<Rdn> rdns = new ArrayList<>(new LdapName(rfc2253).getRdns());
            List<String> parts = new ArrayList<>();
            for (Rdn rdn : rdns) {
                parts.add(rdn.toString());
            }
            return String.join(",", parts);
        } catch (InvalidNameException e) {
            return rfc2253;
        }
    }

    /**
     * @return the values of the attribute with the OID in the name, in order
     */
    public List<String> attributeValues(X500Principal principal, String oid) {
        List<String> values = new ArrayList<>();
        for (RDN rdn : X500Name.getInstance(principal.getEncoded()).getRDNs(new ASN1ObjectIdentifier(oid))) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (atv.getType().getId().equals(oid)) {
                    values.add(IETFUtils.valueToString(atv.getValue()));
                }
            }
        }
        return values;
    }
}
