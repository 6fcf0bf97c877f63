/*
 * Wraps a body part identifier as an ASN.1 INTEGER built from a long.
 */
package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1Integer;

public class BodyPartID extends ASN1Integer {

	public BodyPartID(long value) {
		super(value);
	}
}
