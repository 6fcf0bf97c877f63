/*
 * Holds the string keys that name parameters inside agent pairing PropertyBag messages, grouped
 * into common keys and template optimization keys. The shown processor base reads SIGNATURE
 * itself; the other keys are plain names for entries that message senders and processors must
 * spell identically.
 */
package com.solbevo.vdi.generic.mfw;

public class AgentPairingConstants {

    // Common parameters
    public static final String NONCE = "nonce";
    /**
     * validateSignature reads this binary entry and then removes it from the bag, so the signed
     * content never includes the signature itself.
     */
    public static final String SIGNATURE = "signature";
    public static final String RESULT_SIG = "resultSig";
    public static final String RESULT_TEXT = "resultText";
    public static final String GOLDEN_IMAGE_GUID = "golden-image-guid";
    public static final String MAC_ADDRESS = "host-mac-address";
    public static final String GOLDEN_IMAGE_PUBLIC_KEY = "golden-image-public-key";
    public static final String PAIRING_HELPER_PUBLIC_KEY = "pairing-helper-public-key";

    // Template Optimization parameters
    public static final String POOL_ID = "pool-id";
    public static final String CUSTOMIZATION_TYPE = "customization-type";

    public static final String DC_NAME = "dc-name";
    public static final String DOMAIN_NAME = "domain-name";
    public static final String HOST_NAME = "host-name";
    public static final String IT_COMPUTER_ACCOUNT = "internal-template-computer-account";
    public static final String INTERNAL_TEMPLATE_MAC_ADDRESS = "internal-template-mac";
    public static final String MACHINE_PASSWORD = "machine-password";
    public static final String WRAPPED_KEY = "wrapped-key";

}
