package com.solbevo.vdi.sharedkeypairman;

/**
 * Manages all Ldap keypair operations for the ProtoRedir keypair service.
 */
public class ProtoRedirKeyPairLdapHandler extends CommonKeyPairLdapHandler {

	// Reference values for Ldap attributes
	private static final String ATTR_PR_KEYPAIR1 = "pae-ProtoRedirKp1";
	private static final String ATTR_PR_KEYPAIR2 = "pae-ProtoRedirKp2";
	private static final String ATTR_PR_KEYPAIR_STATE = "pae-ProtoRedirKpState";
	private static final String ATTR_PR_KEYPAIR_CONFIG = "pae-ProtoRedirKpConfig";
	private static final String ATTR_PR_KEYPAIR_PARAMS = "pae-ProtoRedirKpParams";

	// Keypairs are set to expire after 60 minutes.
	private static final int DEFAULT_PR_KEYPAIR_LIFETIME_MINS = 60;

	// Keypairs are given a grace time of 1 minute.
	private static final int DEFAULT_PR_KEYPAIR_REPLICATION_GRACE_SECS = 60;

	/**
	 * Arguments go keypair1, keypair2, config, params, state, then lifetime in minutes and grace
	 * in seconds. Here both are 60, one hour and one minute.
	 */
	protected ProtoRedirKeyPairLdapHandler() {
		super(ATTR_PR_KEYPAIR1, ATTR_PR_KEYPAIR2, ATTR_PR_KEYPAIR_CONFIG, ATTR_PR_KEYPAIR_PARAMS,
				ATTR_PR_KEYPAIR_STATE, DEFAULT_PR_KEYPAIR_LIFETIME_MINS, DEFAULT_PR_KEYPAIR_REPLICATION_GRACE_SECS);

	}

}
