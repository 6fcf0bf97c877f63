package com.solbevo.vdi.servercommon.util;

/**
 * Hold references to constants used in agent pairing flows
 */
public class AgentPairingConstants {

    /**
     * Name of the active pairing signature key pair.
     */
    public static final String PAIRING_SIGNATURE_KEY_PAIR = "pairing-signature-key-pair";
}
