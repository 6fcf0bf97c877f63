/*
 * Registers a golden image's pairing helper public key and answers with the server's pairing
 * signature public key. The supplied key and proof blob are first checked by putPublic against the
 * UUID text followed by the nonce, and the stored copy is removed straight afterwards. The golden
 * image record must be unmanaged, must not yet hold a helper key, and must have a pre-pairing
 * public key that verifies the request signature. After that the helper key is stored Base64
 * encoded. The reply carries the signature key and its proof over UUID, nonce and "Ack".
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.PublicKeyWithProof;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * Processes the Prepare Golden Image pairing message: verifies the proof of possession of the
 * golden image's pairing helper public key, stores that key on the golden image record and replies
 * with the pairing signature public key and its proof.
 */
public class GoldenImageAgentPairingProcessor extends AgentPairingProcessor {

    private static final Logger log = Logger.getLogger(GoldenImageAgentPairingProcessor.class);
    /**
     * Request field names for the helper key and its proof of possession.
     */
    public static final String PH_IMAGE_PUBLIC_KEY = "phs-public-key";
    private static final String PHS_POP_BLOB = "phs-pop-blob";
    public static final String UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE = "Unable to process Prepare golden Image";
    public static final String UNEXPECTED_ERROR = "Unexpected error while processing the Prepare Golden Image";
    public static final String ACK = "Ack";
    /**
     * Response field names for the server's signature key and its proof.
     */
    private static final String PAIRING_SIGNATURE_POP_BLOB = "pairing-signature-pop-blob";
    private static final String PAIRING_SIGNATURE_KEY = "pairing-signature-key";

    /**
     * Returns false when the pre-pairing key is missing, when the helper key update fails, or when
     * the signature key cannot be fetched. Other rejections return true.
     */
    @Override
    public boolean processAgentPairingMessage(PropertyBag req, PropertyBag resp) {
        byte [] goldenImageUuid;
        byte [] nonceByteArray;
        byte [] pairingHelperPublicKey;
        byte [] popBlob;
        try {
            goldenImageUuid = getBinaryParam(req, "golden-image-guid");
            nonceByteArray = getBinaryParam(req, "nonce");
            pairingHelperPublicKey = getBinaryParam(req, PH_IMAGE_PUBLIC_KEY);
            popBlob = getBinaryParam(req, PHS_POP_BLOB);
        } catch (IllegalArgumentException e) {
            log.debug("Unable to get the Mandatory Parameter : {} ", e.getMessage());
            return true;
        }
        String goldenImageUuidStr = new String(goldenImageUuid, StandardCharsets.UTF_8);
        String nonce = new String(nonceByteArray, StandardCharsets.UTF_8);
        log.debug("Agent pairing request received from golden image Identifiers: goldenImageUuid={}", goldenImageUuidStr);

        KeyVault keyVault = getKeyVault();
        try {
            // For UUID "g1" and nonce "n1", the proof is checked over "g1n1" with SHA-256, under
            // key name "g1".
            PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(pairingHelperPublicKey, popBlob,
                    new KeyName(goldenImageUuidStr), goldenImageUuidStr + nonce, KeyVaultTransform.HashAlgorithmName.SHA256);
            keyVault.putPublic(publicKeyWithProof);
            try {
               // The copy stored under the UUID name is needed only for the proof check above. A
               // failed removal is logged and processing continues.
               keyVault.removeKey(goldenImageUuidStr);
            }catch (KeyVaultException e) {
                log.warn("Unable to remove the Pairing Helper PublicKey with name : {} from Keyvault",goldenImageUuidStr);
            }
        } catch (KeyVaultException | NoSuchAlgorithmException e) {
            log.error("Unable to Verify Pairing Helper Public Key Pop blob : {}" , e.getMessage());
            resp.setError(UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE);
            return true;
        }
        MachineInformation machineInformation = fetchGoldenImageRecord(goldenImageUuidStr);
        // instanceof is also false for null, so a missing record takes this branch as well.
        if(!(machineInformation instanceof UnManagedMachineInformation) ) {
            log.debug("Unable to find registered vm with matching golden image uuid");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE);
            return true;
        }
        UnManagedMachineInformation unManagedMachineInformation = (UnManagedMachineInformation)machineInformation;
        // A record that already holds a helper key is rejected, so each golden image registers its
        // helper key only once.
        if(unManagedMachineInformation.getPairingHelperPublicKey() != null) {
            log.debug("Golden Image VM is already registered");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE);
            return true;
        }

        String prePairingPublicKey = unManagedMachineInformation.getPublicKey();
        if(prePairingPublicKey == null) {
            log.debug("Unable to get the pre-pairing public key for Golden Image VM with UUID : {}", goldenImageUuidStr);
            resp.setError(UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE);
            return false;
        }
        // The request must be signed with the golden image's pre-pairing key before its pairing
        // helper key is stored.
        try {
            // The pre-pairing key is checked under the UUID as its name, for the command
            // "registergoldenimage".
            validateSignature(req, prePairingPublicKey, goldenImageUuidStr, "RegisterGoldenImage".toLowerCase());
        } catch (KeyVaultException e) {
            log.debug("unable to verify the signature: {}", e.getMessage());
            resp.setError(UNABLE_TO_PROCESS_PREPARE_GOLDEN_IMAGE);
            return true;
        }
        // The raw key bytes from the request are stored as Base64 text.
        boolean success = unManagedMachineInformation.updatePairingHelperKey(
                Base64.encodeToString(pairingHelperPublicKey));
        if(!success) {
            return false;
        }
        try {
            // For UUID "g1" and nonce "n1", the proof is produced over "g1n1Ack" with SHA-256.
            PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(new KeyName("pairing-signature-key-pair"),
                    goldenImageUuidStr + nonce + "Ack", KeyVaultTransform.HashAlgorithmName.SHA256);
            keyVault.getPublic(publicKeyWithProof);
            resp.setBinary(PAIRING_SIGNATURE_POP_BLOB, publicKeyWithProof.getProof());
            resp.setBinary(PAIRING_SIGNATURE_KEY, publicKeyWithProof.getBlob());
            resp.setBinary("resultText", "Ack".getBytes(StandardCharsets.UTF_8));
            // The nonce is echoed as the raw request bytes.
            resp.setBinary("nonce", nonceByteArray);
        }catch (KeyVaultException | NoSuchAlgorithmException e) {
            log.debug("Unable to send the Signature Key Pair");
            return false;
        }
        return true;
    }
}
