package com.solbevo.vdi.sharedkeypairman;

/**
 * Manages all keyvault keypair operations for the SSO password encryption keypairs.
 */
public class SsoPwdEncKeyPairKeyVaultHandler extends CommonKeyPairKeyVaultHandler {

	// Reference values for keyvault
	private static final String SSO_PWD_ENC_MASTER_NAME = "SsoPwdEncMaster";
	private static final String SSO_PWD_ENC_KEYPAIR1_NAME = "SsoPwdEncKp1";
	private static final String SSO_PWD_ENC_KEYPAIR2_NAME = "SsoPwdEncKp2";

	/**
	 * Binds the common key vault handling to the SSO password encryption master key name and its
	 * two keypair names.
	 */
	public SsoPwdEncKeyPairKeyVaultHandler() {
		super(SSO_PWD_ENC_MASTER_NAME, SSO_PWD_ENC_KEYPAIR1_NAME, SSO_PWD_ENC_KEYPAIR2_NAME);
	}
}
