package com.solbevo.vdi.sharedkeypairman;

/**
 * Manages all keyvault keypair operations for the ProtoRedir keypair service.
 */
public class ProtoRedirKeyPairKeyVaultHandler extends CommonKeyPairKeyVaultHandler {

	// Reference values for keyvault
	private static final String PROTO_REDIR_MASTER_NAME = "protoRedirMaster";
	private static final String PROTO_REDIR_KEYPAIR1_NAME = "protoRedirKp1";
	private static final String PROTO_REDIR_KEYPAIR2_NAME = "protoRedirKp2";

	/**
	 * Binds the common key vault handling to the ProtoRedir master key name and its two keypair
	 * names.
	 */
	public ProtoRedirKeyPairKeyVaultHandler() {
		super(PROTO_REDIR_MASTER_NAME, PROTO_REDIR_KEYPAIR1_NAME, PROTO_REDIR_KEYPAIR2_NAME);
	}
}
