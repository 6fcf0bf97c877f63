/*
 * Holds arrays of tagged attributes and tagged requests and encodes them as the first two of four
 * nested sequences.
 */
package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class PKIData extends ASN1Object {
	private TaggedAttribute taggedAttribute[];
	private TaggedRequest taggedRequest[];
	
	public PKIData(TaggedAttribute[] taggedAttribute, TaggedRequest[] taggedRequest) {
		this.taggedAttribute = taggedAttribute;
		this.taggedRequest = taggedRequest;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The third and fourth slots are always written as empty sequences, so attributes and
		// requests are the only content ever encoded.
		return new DERSequence(new ASN1Encodable[] { new DERSequence(taggedAttribute), new DERSequence(taggedRequest),
			new DERSequence(), new DERSequence() });
	}
}
