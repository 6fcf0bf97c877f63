/*
 * Maps each reconfiguration key to the directory attribute it is stored under and to whether its
 * value is rendered as a list. Most attributes come from SecurityConfigurations. The static lookup
 * answers the list question for a key given in any letter case.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;

import org.apache.commons.lang3.StringUtils;

public enum ReconfigureConfigurations {
    CERT_SIG_ALGO_CONFIG("CERTSIGALGO", SecurityConfigurations.CERTIFICATE_SIGNATURE_ALGORITHM.ldapField, false),
    THUMBPRINT_ALGOS_CONFIG("THUMBPRINTALGOS", SecurityConfigurations.THUMBPRINT_ALGORITHMS.ldapField, true),
    NAMES_GRP_CONFIG("NAMEDGRPS", SecurityConfigurations.NAMED_GROUPS.ldapField, true),
    SERVER_SIG_SCHEMES_CONFIG("SERVERSIGSCHEMES", SecurityConfigurations.SERVER_SIGNATURE_SCHMES.ldapField, true),
    PREFERRED_THUMBPRINT_ALGO_CONFIG("PREFERREDTHUMBPRINTALGO", SecurityConfigurations.PREFERRED_THUMBPRINT_ALGORITHM.ldapField,
            false),
    CLIENT_SIG_SCHEMES_CONFIG("CLIENTSIGSCHEMES", SecurityConfigurations.CLIENT_SIGNATURE_SCHEMES.ldapField, true),
    CLIENT_CIPHER_SUITES_CONFIG("CLIENTCIPHERSUITES", SecurityConfigurations.CLIENT_CIPHER_SUITES.ldapField, true),
    SERVER_CIPHER_SUITES_CONFIG("SERVERCIPHERSUITES", SecurityConfigurations.SERVER_CIPHER_SUITES.ldapField, true),
    SERVER_PROTOCOLS_CONFIG("SERVERPROTOCOLS", SecurityConfigurations.SERVER_SECURE_PROTOCOLS.ldapField, true),
    CLIENT_PROTOCOLS_CONFIG("CLIENTPROTOCOLS", SecurityConfigurations.CLIENT_SECURE_PROTOCOLS.ldapField, true),
    MANAGED_CERTIFICATE_ADVANCE_ROLL_OVER_CONFIG("CERTADVANCEROLLOVER",
            SecurityConfigurations.MANAGED_CERTIFICATE_ADVANCE_ROLLOVER.ldapField, false),
    /**
     * These two entries use literal attribute names rather than SecurityConfigurations fields.
     */
    SERVER_CLUSTER_GUID("SERVERCLUSTERGUID", "pae-GUID", false),
    CEIP_ENABLED("PRODUCTUSAGESHARINGENABLED", "pae-ceipEnabled", false),
    NO_MANAGED_CERTIFICATE("NOMANAGEDCERT", SecurityConfigurations.NO_MANAGED_CERTIFICATE.ldapField, false),
    MINIMUM_RSA_KEY_LENGTH("MINIMUMRSAKEYLENGTH", SecurityConfigurations.MINIMUM_RSA_KEY_LENGTH.ldapField, false),
    SELF_SIGNED_RSA_KEY_LENGTH("SELFSIGNEDRSAKEYLENGTH",
            SecurityConfigurations.SELF_SIGNED_CERT_RSA_KEY_LENGTH.ldapField, false),
    /**
     * For ROUTERS and THUMBPRINTS, the attribute name is the key itself.
     */
    ROUTERS("ROUTERS", "ROUTERS", true),
    THUMBPRINTS("THUMBPRINTS", "THUMBPRINTS", true);

    /**
     * configKey is the name matched by renderAsList, ldapField is the attribute name, and
     * renderAsList marks values shown as lists.
     */
    public String configKey;
    public String ldapField;
    public boolean renderAsList;

    ReconfigureConfigurations(String configKey, String ldapField, boolean renderAsList) {
        this.configKey = configKey;
        this.ldapField = ldapField;
        this.renderAsList = renderAsList;
    }

    /**
     * Scans all constants in declaration order and returns the flag of the first match, ignoring
     * case. For example, "routers" gives true and "CertSigAlgo" gives false. An unknown or null
     * key also gives false.
     */
    static boolean renderAsList(String configKey) {
        for (ReconfigureConfigurations configuration : ReconfigureConfigurations.values()) {
            if (StringUtils.equalsIgnoreCase(configuration.configKey, configKey)) {
                return configuration.renderAsList;
            }
        }
        return false;
    }
}
