/*
 * Declares the contract a certificate handler implements for one CertificateData subtype: set up
 * from the last known certificate, reconfigure from the current one, build typed data from LDAP
 * attributes, and report its attribute names. Shared constants give a certificate store name and
 * extended key usage OIDs grouped by certificate role.
 */
package com.solbevo.vdi.sharedcredman.certhandler;

import com.solbevo.vdi.sharedcredman.SharedCredException;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;

import java.util.Set;

import javax.naming.directory.Attributes;

public interface CertificateHandler<T extends CertificateData> {

	public static final String  SOLBEVO_CERT_STORE = "Solbevo Horizon Certificates";
	
	public static final String EKU_CLIENT = "1.3.6.1.5.5.7.3.2";
	public static final String EKU_SERVER = "1.3.6.1.5.5.7.3.1";
	public static final String EKU_ENC = "1.3.6.1.5.5.7.3.4";
	public static final String EKU_SMART_CARD_LOGON = "1.3.6.1.4.1.311.20.2.2";

	/**
	 * Each array lists the usage OIDs for one certificate role; the cluster certificate combines
	 * the client and server usages.
	 */
	public static final String[] EKU_MACHINE_CERT = { EKU_SERVER };
	public static final String[] EKU_SMART_CARD_USER_CERT = { EKU_SMART_CARD_LOGON, EKU_CLIENT };
	public static final String[] EKU_CLUSTER_CERT = { EKU_CLIENT, EKU_SERVER };
	public static final String[] EKU_CLUSTER_ENC_CERT = { EKU_ENC };
	public static final String[] EKU_SAML_SIGN_CERT = { EKU_CLIENT };
	
    void initialize(final T lastCert) throws SharedCredException;
    void reconfigure(final T currentCert) throws SharedCredException;
    T createCertificateData(Attributes attrs);
    Set<String> ldapAttributes();
 
}
