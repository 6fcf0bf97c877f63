/*
 * Models a choice of request kinds, each encoded as a tagged object whose tag number tells which
 * kind it holds; only the certification request form, tag 0, has a public constructor.
 */
package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

public class TaggedRequest extends ASN1Object implements ASN1Choice {
	public static final int TCR_TAG = 0;

	private int tag;
	private ASN1Encodable value;
	
	TaggedRequest(int tag, ASN1Encodable value) {
		this.tag = tag;
		this.value = value;
	}
	
	public TaggedRequest(TaggedCertificationRequest tcr) {
		this(TCR_TAG, tcr);
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		// The false flag makes the tag implicit, so it replaces the value's own outer tag.
		return new DERTaggedObject(false, tag, value);
	}

}
