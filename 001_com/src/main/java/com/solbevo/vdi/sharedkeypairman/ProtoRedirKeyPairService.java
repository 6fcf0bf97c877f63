package com.solbevo.vdi.sharedkeypairman;

/**
 * Registers the ProtoRedir keypair service with the keypair service factory.
 */
public class ProtoRedirKeyPairService {

	public static final String PROTO_REDIR_KEYPAIR_SERVICE_NAME = "protoRedirKpSvc";

	static {
		// A static block runs once per class load, so repeated registerService calls register only
		// once.
		KeyPairServiceFactory.registerService(new KeyPairService<ProtoRedirKeyPairLdapHandler, ProtoRedirKeyPairKeyVaultHandler>(
				PROTO_REDIR_KEYPAIR_SERVICE_NAME, ProtoRedirKeyPairLdapHandler::new,
				ProtoRedirKeyPairKeyVaultHandler::new));
	}

	public static void registerService() {
		// Calling this loads the class, which runs the static registration above.
	}
}
