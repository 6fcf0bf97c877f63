/*
 * Parses a DER-encoded PKCS#10-style certification request into its request info, signature
 * algorithm and signature, and re-encodes the three as a DER SEQUENCE so the request can be nested
 * inside other ASN.1 structures. The nested info class splits the signed portion into version,
 * subject name, public key info and attributes.
 */
package com.solbevo.asn1.cmc;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CertificationRequest extends ASN1Object {
	private CertificationRequestInfo certRequestInfo;
	private AlgorithmIdentifier signatureAlgorithm;
	private ASN1BitString signature;

	public static class CertificationRequestInfo extends ASN1Object {
		ASN1Integer version;
		X500Name name;
		ASN1Sequence subjectPublicKeyInfo;
		ASN1Set attributes;

		/**
		 * Needs version, subject name, public key info and attributes in that order; fewer than
		 * four elements throws, and any extra elements are ignored and left out when re-encoded.
		 */
		CertificationRequestInfo(ASN1Sequence certRequestInfo) {
			if (certRequestInfo.size() < 4) {
				throw new IllegalArgumentException(
						"Invalid CertificationRequestInfo. Not enough elements: " + certRequestInfo.size());
			}
			this.version = ASN1Integer.getInstance(certRequestInfo.getObjectAt(0));
			this.name = X500Name.getInstance(certRequestInfo.getObjectAt(1));
			this.subjectPublicKeyInfo = ASN1Sequence.getInstance(certRequestInfo.getObjectAt(2));
			ASN1Encodable attrs = certRequestInfo.getObjectAt(3);
			// Attributes must arrive as a context-tagged element, so an untagged SET is refused
			// here rather than parsed.
			if (!(attrs instanceof ASN1TaggedObject)) {
				throw new IllegalArgumentException("Invalid CertificationRequestInfo attributes: " + attrs);
			}
			// The false flag reads the tag as implicit, so the tagged object's contents are taken
			// directly as the attribute SET.
			this.attributes = ASN1Set.getInstance((ASN1TaggedObject) certRequestInfo.getObjectAt(3), false);
		}

		@Override
		public ASN1Primitive toASN1Primitive() {
			// Wraps the attributes back in an implicit [0] tag, mirroring how they were parsed, so
			// the parsed info encodes back to the same shape.
			return new DERSequence(new ASN1Encodable[] { version, name, subjectPublicKeyInfo,
					new DERTaggedObject(false, 0, attributes) });
		}
	}

	public CertificationRequest(byte[] certificationRequest) throws IOException {
		// The outer sequence is read as info, algorithm, signature; any element past the third is
		// not kept.
		ASN1Sequence certRequest = ASN1Sequence.getInstance(certificationRequest);
		this.certRequestInfo = new CertificationRequestInfo(ASN1Sequence.getInstance(certRequest.getObjectAt(0)));
		this.signatureAlgorithm = AlgorithmIdentifier.getInstance(certRequest.getObjectAt(1));
		this.signature = DERBitString.getInstance(certRequest.getObjectAt(2));
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return new DERSequence(new ASN1Encodable[] { certRequestInfo, signatureAlgorithm, signature });
	}
}
