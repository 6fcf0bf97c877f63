package com.solbevo.vdi.sharedkeypairman;

import java.util.concurrent.TimeUnit;

/**
 * Manages all Ldap keypair operations for the SSO password encryption keypairs.
 */
public class SsoPwdEncKeyPairLdapHandler extends CommonKeyPairLdapHandler {

	// Reference values for Ldap attributes
	private static final String ATTR_SSO_PWD_ENC_KEYPAIR1 = "pae-SsoPwdEncKp1";
	private static final String ATTR_SSO_PWD_ENC_KEYPAIR2 = "pae-SsoPwdEncKp2";
	private static final String ATTR_SSO_PWD_ENC_KEYPAIR_STATE = "pae-SsoPwdEncKpState";
	private static final String ATTR_SSO_PWD_ENC_KEYPAIR_CONFIG = "pae-SsoPwdEncKpConfig";
	private static final String ATTR_SSO_PWD_ENC_KEYPAIR_PARAMS = "pae-SsoPwdEncKpParams";

	// Keypairs are set to expire after 7 days.
	private static final int DEFAULT_SSO_PWD_ENC_KEYPAIR_LIFETIME_MINS = (int) TimeUnit.DAYS.toMinutes(7);

	// Default replication grace is set to 0.
	private static final int DEFAULT_SSO_PWD_ENC_KEYPAIR_REPLICATION_GRACE_SECS = 0;

	protected SsoPwdEncKeyPairLdapHandler() {
		// The lifetime is 7 x 24 x 60 = 10080 minutes, so the int cast cannot overflow. Arguments
		// go keypairs, config, params, state, lifetime, then zero grace seconds.
		super(ATTR_SSO_PWD_ENC_KEYPAIR1, ATTR_SSO_PWD_ENC_KEYPAIR2, ATTR_SSO_PWD_ENC_KEYPAIR_CONFIG,
				ATTR_SSO_PWD_ENC_KEYPAIR_PARAMS, ATTR_SSO_PWD_ENC_KEYPAIR_STATE,
				DEFAULT_SSO_PWD_ENC_KEYPAIR_LIFETIME_MINS, DEFAULT_SSO_PWD_ENC_KEYPAIR_REPLICATION_GRACE_SECS);

	}

}
