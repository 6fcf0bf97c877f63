/*
 * Pulls the first readable string out of a DER-encoded value, such as a principal name held in a
 * certificate field. parse reads one object from the bytes and hands it to getStringFromObject,
 * which picks a branch by ASN.1 type: sequences are searched element by element, tagged objects
 * are unwrapped to their base object, strings come back as text and octet strings as lowercase
 * hex. The search is depth-first and stops at the first non-null result, while object identifiers
 * and unknown types give null so the search moves on.
 */
package com.solbevo.vdi.certauth;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.util.encoders.Hex;

/**
 * This class parses the principal name from a DER encoded object.
 */
public class DERPrincipalNameParser {

    private static final Logger log = Logger.getLogger(DERPrincipalNameParser.class);


    /**
     * Any failure is logged and turned into null, including a failed reflective lookup or call and
     * a base object that is not an ASN1Primitive. Callers therefore treat null as nothing found.
     */
    public static ASN1Primitive getBaseObjectFromTaggedObject(ASN1TaggedObject taggedObj) {
        try {
            // In FIPS mode the base object is read through getObject(), looked up by reflection;
            // otherwise getBaseObject() is used.
            if(JCA.isFips())
            {
                Method M = taggedObj.getClass().getMethod("getObject");
                ASN1Primitive p = (ASN1Primitive) M.invoke(taggedObj);
                return p;
            }
            else
            {
                return (ASN1Primitive) taggedObj.getBaseObject();
            }
        } catch (Exception e) {
            log.error("Exception occurred while parsing certificate: {}", e.getMessage());
            log.debug("Exception occurred while parsing certificate: ", e);
            return null;
        }
    }

    /**
     * Returns the string found in the base object of the tagged object.
     * This enables recursing on any tags, there can be many of them.
     */
    private static String getStringFromTaggedObject(ASN1TaggedObject obj) {
        ASN1Primitive base = getBaseObjectFromTaggedObject(obj);
        if(base == null) {
            return null;
        }
        return getStringFromObject(base);
    }

    /**
     * Example: a sequence holding an object identifier followed by a tagged UTF8 string returns
     * that string. The identifier gives null, and the tagged branch recurses into its base.
     */
    public static String getStringFromObject(ASN1Primitive der) {
        if(der instanceof DERSequence || der instanceof DLSequence) {
            return getStringFromSequence((ASN1Sequence) der);
        }
        else if (der instanceof ASN1ObjectIdentifier) {
            // Object identifiers are skipped, they carry no name value
            return null;
        }
        else if(der instanceof DERTaggedObject || der instanceof DLTaggedObject) { // structs
            return getStringFromTaggedObject((ASN1TaggedObject) der);
        }
        else if(der instanceof ASN1String) {
            log.trace("String of type {}", der.getClass().getName());
            return ((ASN1String) der).getString();
        }
        else if(der instanceof DEROctetString) {
            DEROctetString str = (DEROctetString) der;
            // Octet strings are not decoded as text: the bytes 0x41 0x42 come back as "4142".
            return Hex.toHexString(str.getOctets());
        }
        log.warn("Unexpected DER type, ignoring (" + der.getClass().getName() + "): " + der.toString());
        return null;
    }

    /**
     * Elements are tried in order and the first non-null result ends the loop, so later elements
     * are never read. An empty sequence gives null.
     */
    private static String getStringFromSequence(ASN1Sequence seq) {
        Enumeration<?> iter = seq.getObjects();
        String out;

        while(iter.hasMoreElements()) {
            Object next = iter.nextElement();
            ASN1Encodable enc = (ASN1Encodable) next;
            ASN1Primitive der = enc.toASN1Primitive();

            out = getStringFromObject(der);
            if(out != null) {
                return out;
            }
        }
        return null;
    }

    /**
     * Parses the encoded object and returns the first string found, recursing if necessary.
     */
    public static String parse(byte[] bytes) {
        // Only the first top-level object is read, and any bytes after it are ignored. At the end
        // of input readObject returns null, which is passed on unchanged.
        ASN1StreamParser parser = new ASN1StreamParser(bytes);
        ASN1Encodable obj;
        try {
            obj = parser.readObject();
            if(obj == null) {
                return null;
            }
            ASN1Primitive der = obj.toASN1Primitive();
            return getStringFromObject(der);
        }
        catch(IOException ex) {
            // A malformed encoding is only logged at debug level, so the caller gets the same null
            // as for empty or unmatched input.
            if(log.isDebugEnabled()) {
                log.debug("Unable to extract User Principal Name: " + ex.getMessage());
            }
        }

        return null;
    }
}
