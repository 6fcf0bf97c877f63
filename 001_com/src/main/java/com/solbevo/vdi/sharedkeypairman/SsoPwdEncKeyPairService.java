package com.solbevo.vdi.sharedkeypairman;

/**
 * Registers the SSO password encryption keypair service with the keypair
 * service factory.
 */
public class SsoPwdEncKeyPairService {

	/**
	 * KeyPairUtils looks up keypairs by this name, so renaming it breaks password decryption
	 * lookups.
	 */
	public static final String SSO_PWD_ENC_KEYPAIR_SERVICE_NAME = "ssoPwdEncSvc";

	static {
		KeyPairServiceFactory.registerService(new KeyPairService<SsoPwdEncKeyPairLdapHandler, SsoPwdEncKeyPairKeyVaultHandler>(
				SSO_PWD_ENC_KEYPAIR_SERVICE_NAME, SsoPwdEncKeyPairLdapHandler::new,
				SsoPwdEncKeyPairKeyVaultHandler::new));
	}

	public static void registerService() {
		// Calling this loads the class, which runs the static registration above.
	}
}
