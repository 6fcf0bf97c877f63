/*
 * Object identifiers under the PKIX arc, each built by appending one component to its parent.
 */
package com.solbevo.asn1.cmc;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class CmcOidConstants {
	public static final ASN1ObjectIdentifier ID_PKIX = new ASN1ObjectIdentifier("1.3.6.1.5.5.7");
	
	public static final ASN1ObjectIdentifier ID_CMC = ID_PKIX.branch("7");
	public static final ASN1ObjectIdentifier ID_CCT = ID_PKIX.branch("12");

	/**
	 * For example, 1.3.6.1.5.5.7 plus 7 plus 18 gives 1.3.6.1.5.5.7.7.18.
	 */
	public static final ASN1ObjectIdentifier ID_CMC_REGINFO = ID_CMC.branch("18");
	public static final ASN1ObjectIdentifier ID_CCT_PKIDATA = ID_CCT.branch("2");
}
