package com.solbevo.vdi.linkedmode;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.CPAEncryptionKeyManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.directory.Attributes;

/**
 * Utility class for secure data handling between LMV and VIPA.
 */
public class EncryptedDataHandler {

    private static final Logger logger = Logger.getLogger(EncryptedDataHandler.class);

    /**
     * Retrieves the wrapped encryption key for a specified pod.
     *
     * @param podName The name of the pod.
     * @return The wrapped encryption key.
     * @throws Exception If unable to read pods or no wrapping key params found.
     */
    public static String getWrappedEncryptionKey(String podName) throws Exception {
        List<Attributes> pod = null;

        String pubKey = null;
        String pubKeySign = null;
        int gen = 0;

        LdapUtil ldapUtil = new LdapUtil();

        pod = ldapUtil.searchOneLevelFromGlobalLdap("OU=Pod,OU=Properties", LdapUtil.constructAttributeValueFilterString("cn", podName));

        // A null result means the search failed. Zero matches or several matches are both errors,
        // so a pod name that appears twice is rejected.
        if (pod == null) {
            throw new Exception("LMV: Unable to read pods from Global LDAP");
        } else if (pod.size() != 1) {
            throw new Exception("LMV: Error in reading pods");
        }

        Map<String, String> keyWrappingResultMap = Util.processNameValuePairAttr(pod.get(0), null, "pae-CPAKeyWrappingParams", true);
        if (keyWrappingResultMap != null && !keyWrappingResultMap.isEmpty()) {
            pubKey = keyWrappingResultMap.get("pubKey");
            pubKeySign = keyWrappingResultMap.get("pubKeySign");
            // A missing or non-numeric gen makes parseInt throw NumberFormatException. pubKey and
            // pubKeySign are passed on as null if they are absent.
            gen = Integer.parseInt(keyWrappingResultMap.get("gen"));

        } else {
            throw new Exception("No wrapping key params found for " + podName);
        }

        // A new random UUID is generated on every call.
        return CPAEncryptionKeyManager.wrapEncryptionKey(pubKey, pubKeySign, UUID.randomUUID().toString(), gen);
    }

    /**
     * Encrypts CPA sensitive data for transport to VIPA using CPAEncryptionKeyManager.
     *
     * @param data The data to encrypt.
     * @return The encrypted data string.
     */
    public static String sealForVipaTransport(String data) {
        // Use CPAEncryptionKeyManager to encrypt sensitive data
        return CPAEncryptionKeyManager.encryptSensitiveData(data);
    }

    /**
     * Decrypts CPA sensitive data received through VIPA transport.
     *
     * @param data The secret passed to SecurityManagerUtil for unsealing.
     * @param encryptedData The encrypted data string.
     * @return The decrypted data, or null if it could not be decrypted
     */
    public static String unsealAfterVipaTransport(DestroyableString data, String encryptedData) {
        // Null input returns null without calling SecurityManagerUtil. A failed decryption also
        // returns null, so the return value cannot tell the two cases apart.
        if (encryptedData == null) {
            logger.debug("Received encrypted CPA sensitive data is null");
            return null;
        }
        String decyptedData = null;
        try{
            // The encrypted string is turned into UTF-8 bytes before unsealing.
            decyptedData = SecurityManagerUtil.unsealAfterApiTransport(encryptedData.getBytes(StandardCharsets.UTF_8), data, null).getCipherString();
        } catch (SecurityManagerException ex) {
            logger.error("An exception occurred while decryption. Message: {}", ex.getMessage());
            logger.debug("An exception occurred while decryption.", ex);

            return decyptedData;
        }
        return decyptedData;
    }
}
