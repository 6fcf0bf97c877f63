package com.solbevo.vdi.common.saml;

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
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/** A little utility class for parsing UnqualifiedName and PrincipalName content from a certificate */
public class DERPrincipalNameParser {
	private static Logger logger = Logger.getLogger(DERPrincipalNameParser.class);

	/**
	 * Returns the object wrapped by a tagged object, or null if unwrapping fails for any reason.
	 */
	public static ASN1Primitive getBaseObjectFromTaggedObject(ASN1TaggedObject ato) {
		try {
			// In FIPS mode getObject is looked up by reflection, so it need not exist in the
			// BouncyCastle API this class compiles against.
			if (JCA.isFips()) {
				Method method = ato.getClass().getMethod("getObject");
				return (ASN1Primitive) method.invoke(ato);
			}

			return (ASN1Primitive) ato.getBaseObject();
		} catch (Exception e) {
			// A missing method, a failed invoke or a failed cast all end here. The stack trace is
			// only logged when debug is on.
			logger.error("Exception occurred while parsing certificate: " + e);

			if (logger.isDebugEnabled()) {
				logger.debug("Exception occurred while parsing certificate: ", e);
			}
			return null;
		}
	}

	private static String parseTaggedObject(ASN1TaggedObject object) {
		return parsePrimitive(getBaseObjectFromTaggedObject(object));
	}

	/**
	 * Searches depth-first and returns the first string found. Returns null if none is found.
	 */
	private static String parsePrimitive(ASN1Primitive primitiveObject) {
		if (primitiveObject instanceof DERSequence || primitiveObject instanceof DLSequence) {
			return parseSequence((ASN1Sequence) primitiveObject);

		} else if (primitiveObject instanceof ASN1ObjectIdentifier) {
			// Object identifiers give null, so a sequence holding a type OID followed by a tagged
			// value goes on to the value instead of stopping at the OID.
			return null;

		} else if (primitiveObject instanceof DERTaggedObject || primitiveObject instanceof DLTaggedObject) {
			return parseTaggedObject((ASN1TaggedObject) primitiveObject);

		} else if (primitiveObject instanceof ASN1String) {
			logger.trace("String of type " + primitiveObject.getClass().getName());
			// ASN1String includes DERUTF8String, DERPrintableString, DERUniversalString, DERGeneralString, DERNumericString,
			// etc
			return ((ASN1String) primitiveObject).getString();

		} else if (primitiveObject != null) {
			logger.warn("Unexpected DER type, ignoring (" + primitiveObject.getClass().getName() + "): " + primitiveObject.toString());
		}
		return null;
	}

	/**
	 * The first non-null element wins, and later elements are never visited. An empty sequence
	 * gives null.
	 */
	private static String parseSequence(ASN1Sequence sequence) {
		String value;
		Enumeration<ASN1Encodable> objEnum = sequence.getObjects();
		while (objEnum.hasMoreElements()) {
			ASN1Encodable ase = objEnum.nextElement();
			ASN1Primitive primitiveObject = ase.toASN1Primitive();
			value = parsePrimitive(primitiveObject);

			if (value != null) {
				// Got it. Stop looking.
				return value;
			}
		}
		// Nothing was found, but that is ok. Other sequences may contain the UPN.
		return null;
	}

	/**
	 * Parse DER encoded data to extract a UnqualifiedName or PrincipalName.
	 * <p>
	 * Runs through a (possibly nested) series of BouncyCastle ASN1Primitive objects, descending into sequences and
	 * tagged objects, and returns the value of the first ASN1String found. Object identifiers and other types are
	 * skipped.
	 * </p>
	 *
	 * @param data - input data in DER format
	 * @return the UnqualifiedName or PrincipalName if found and parsed, else null.
	 */
	public static String parse(byte[] data) {

		// Set up a stream parser for the DER data
		ASN1StreamParser mapParser = new ASN1StreamParser(data);
		// Only the first top-level DER object is read, and any bytes after it are ignored. Only
		// IOException or no object at all is turned into a null result.
		try {
			ASN1Encodable obj = mapParser.readObject();
			if (obj == null) {
				return null;
			}
			ASN1Primitive primitive = obj.toASN1Primitive();

			return parsePrimitive(primitive);

		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Unable to extract User Principal Name: " + e.getMessage());
			}
			return null;
		}
	}
}
