/*
 * Pairs a body part identifier with a parsed certification request and encodes the pair as a
 * two-element DER SEQUENCE.
 */
package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class TaggedCertificationRequest extends ASN1Object {
	private BodyPartID bodyPartID;
	private CertificationRequest certificationReqeust;
	
	public TaggedCertificationRequest(BodyPartID bodyPartID, CertificationRequest certificationRequest) {
		this.bodyPartID = bodyPartID;
		this.certificationReqeust = certificationRequest;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The identifier is written before the request; swapping the order would change the
		// encoded structure that readers parse by position.
		return new DERSequence(new ASN1Encodable[] { bodyPartID, certificationReqeust });
	}
}
