package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;

/**
 * TaggedAttribute ::= SEQUENCE { bodyPartID BodyPartID, attrType OBJECT IDENTIFIER,
 * attrValues SET OF AttributeValue }, for example a registration-info attribute (ID_CMC_REGINFO).
 */
public class TaggedAttribute extends ASN1Object {
	private BodyPartID bodyPartID;
	private ASN1ObjectIdentifier attrType;
	private ASN1Set attrValues;

	public TaggedAttribute(BodyPartID bodyPartID, ASN1ObjectIdentifier attrType, ASN1Set attrValues) {
		this.bodyPartID = bodyPartID;
		this.attrType = attrType;
		this.attrValues = attrValues;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bodyPartID);
		v.add(attrType);
		v.add(attrValues);
		return new DERSequence(v);
	}
}
