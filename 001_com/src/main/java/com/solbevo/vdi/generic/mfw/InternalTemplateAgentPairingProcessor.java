/*
 * Handles a template preparation pairing request from an internal template VM and fills the
 * response. The request's two public keys must first pass proof-of-possession checks in the key
 * vault, and each key is removed right after its check. Then the golden image record, found by
 * GUID, and the pool, found by MAC, must both qualify, and the request signature is checked with
 * the golden image's pairing helper key. The keys and image identity are written into the pool.
 * For clone prep, the pool password is encrypted with the agent key and returned with domain
 * details, and the response is signed last.
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.CustomizationStrategy;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.PublicKeyWithProof;
import com.solbevo.vdi.servercommon.util.Credential;
import com.solbevo.vdi.servercommon.util.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This processor is used to encrypt the ADMachine Password with the IC Agent
 * encryption key and also signs the response message.
 *
 *
 */
public class InternalTemplateAgentPairingProcessor extends AgentPairingProcessor {

    private static final Logger log = Logger.getLogger(InternalTemplateAgentPairingProcessor.class);
    /**
     * Request parameter names for the two public keys and their proof-of-possession blobs; the
     * blobs are checked against these keys before any record is looked up.
     */
    private static final String GIE_POP_BLOB = "gie-pop-blob";
    private static final String ICE_PUBLIC_KEY = "ice-public-key";
    private static final String ICE_POP_BLOB = "ice-pop-blob";
    /**
     * Pool flag keys under which both request public keys are handed to the pool Base64 encoded.
     */
    private static final String GI_ENCRYPTION_PUBLIC_KEY = "gi-encryption-public-key";
    private static final String IC_ENCRYPTION_PUBLIC_KEY = "ic-encryption-public-key";
    /**
     * Every rejection after parameter parsing sets this same text on the response, so the text
     * does not tell which check failed.
     */
    private static final String UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE = "Unable to process Prepare Internal VM template";
    private static final String UNEXPECTED_ERROR = "Unexpected error while processing the Prepare Template message";
    private static final String GIE_PUBLIC_KEY = "gie-public-key";

    /**
     * Returns true both on success and after setting an error on resp for a rejected check.
     * Returns false only when password encryption or response signing throws, and then no error is
     * set. A parameter failure returns true with nothing set on resp.
     */
    @Override
    public boolean processAgentPairingMessage(PropertyBag req, PropertyBag resp) {

        byte[] macAddressByteArray;
        byte[] goldenImageUuidByteArray;
        byte[] nonceByteArray;
        byte[] giePublicKey;
        byte[] icePublicKey;
        byte[] giePopBlob;
        byte[] icePopBlob;
        try {
            // If getBinaryParam throws IllegalArgumentException for any of the seven values, the
            // request ends before the key vault is touched.
            macAddressByteArray = getBinaryParam(req, "host-mac-address");
            goldenImageUuidByteArray = getBinaryParam(req, "golden-image-guid");
            nonceByteArray = getBinaryParam(req, "nonce");
            giePublicKey = getBinaryParam(req, GIE_PUBLIC_KEY);
            icePublicKey = getBinaryParam(req, ICE_PUBLIC_KEY);
            giePopBlob = getBinaryParam(req, GIE_POP_BLOB);
            icePopBlob = getBinaryParam(req, ICE_POP_BLOB);
        } catch (IllegalArgumentException ex) {
            log.debug("Unable to get the Mandatory Parameter : {} ", ex.getMessage());
            return true;
        }

        // MAC, GUID and nonce are turned into UTF-8 text because they are concatenated into key
        // names and proof strings below.
        String macAddress = new String(macAddressByteArray, StandardCharsets.UTF_8);
        String goldenImageUuid = new String(goldenImageUuidByteArray, StandardCharsets.UTF_8);

        String nonce = new String(nonceByteArray, StandardCharsets.UTF_8);
        log.debug("Agent pairing request received from internal template VM Identifiers: macAddress={}, goldenImageUuid={}",
                macAddress, goldenImageUuid);

        KeyVault kv = getKeyVault();
        try {
            //Publishes the Public key to the Vault with Pop based verification
            String gieKeyName = macAddress + "GIe";
            PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(giePublicKey, giePopBlob,
                    new KeyName(gieKeyName), goldenImageUuid + macAddress + nonce, KeyVaultTransform.HashAlgorithmName.SHA256);
            kv.putPublic(publicKeyWithProof);
            //Remove the GIe Public key from the key Vault.
            //The particular key will be used only once during the ongoing request.
            kv.removeKey(gieKeyName);
        } catch (Exception ex) {
            log.error("Unable to Verify the Golden Image Encryption Pop blob : {}", ex.getMessage());
            log.debug("Unable to Verify the Golden Image Encryption Pop blob", ex);
            resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
            return true;
        }

        //Verify the IC Agent Encryption Pop blob
        try {
            // Unlike the GIe proof, the ICe proof text is GUID+nonce with no MAC, for example
            // g1n5. The same ICe key name is published again, without a proof, in the clone prep
            // step after this removal.
            String iceKeyName = macAddress + "ICe";
            PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(icePublicKey, icePopBlob,
                    new KeyName(iceKeyName), goldenImageUuid + nonce, KeyVaultTransform.HashAlgorithmName.SHA256);
            kv.putPublic(publicKeyWithProof);
            //Remove the ICe Public key from the key Vault.
            //The particular key will be used only once during the ongoing request. 
            kv.removeKey(iceKeyName);
        } catch (Exception ex) {
            log.error("Unable to Verify the IC Agent Image Encryption Pop blob : {}", ex.getMessage());
            log.debug("Unable to Verify the IC Agent Image Encryption Pop blob", ex);
            resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
            return true;
        }

        // Only an UnManagedMachineInformation result passes; any other type or a null record falls
        // to the final else branch.
        MachineInformation machineInformation = this.fetchGoldenImageRecord(goldenImageUuid);
        if (machineInformation instanceof UnManagedMachineInformation umc) {
            // Only machines marked as a golden image are accepted
            if (umc.getGoldenImagePublicKey() == null) {
                log.debug("Machine matching with GoldenImage GUID {} is not marked as a GoldenImage VM", goldenImageUuid);
                resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
                return true;
            }

            // Both the golden image key and the pairing helper key must be non-null, because both
            // are copied into the pool flags below.
            String pairingHelperPublicKey = umc.getPairingHelperPublicKey();
            if (pairingHelperPublicKey == null) {
                log.debug("No Pairing Helper Public key in the ldap with matching GUID : {}", goldenImageUuid);
                resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
                return true;
            }

            // The pool is looked up by the request MAC, lowercased in fetchPoolRecord, not by the
            // golden image GUID.
            PoolInformation pi = fetchPoolRecord(macAddress);

            if (pi == null) {
                log.debug("Unable to identify the pool record");
                resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
                return true;
            }

            Map<String, String> serverPoolFlagsMap = null;
            String password = null;
            log.trace("Ngvc Operation type = {} for pool : {}", pi.getNgvcOperation().getOperationType(), pi.getDisplayName());
            AdConfig.AdConnectionSpec adConnectionSpec;
            // An InitialPublish operation reads the current flag map, AD spec and IT template
            // password. Any other operation type reads the pending image set instead.
            if (pi.getNgvcOperation().getOperationType() == DesktopPool.NgvcOperationType.InitialPublish) {
                serverPoolFlagsMap = pi.getServerPoolFlagsMap();
                adConnectionSpec = pi.getAdConnectionSpec();
                password = pi.getItTemplatePassword();
            } else {
                serverPoolFlagsMap = pi.getPendingServerPoolFlagsMap();
                adConnectionSpec = pi.getAdConnectionSpecPendingImage();
                password = pi.getPendingImagePassword();
            }

            // A missing pending AD spec falls back to the current one. For InitialPublish this
            // leaves the value unchanged.
            adConnectionSpec = adConnectionSpec == null ? pi.getAdConnectionSpec() : adConnectionSpec;

            // The selected flag map must contain internal-template-mac; its value is not compared
            // with the request MAC here.
            if (serverPoolFlagsMap == null || !serverPoolFlagsMap.containsKey("internal-template-mac")) {
                log.debug("Pool Record doesn't contain a IT VM mac Address");
                resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
                return true;
            }

            // For example, GUID g1 gives the key name g1-phs. The command name is always
            // preparetemplate.
            String pairingHelperPublicKeyName = String.format("%s-phs", goldenImageUuid);
            String commandName = "PrepareTemplate".toLowerCase();

            try {
                this.validateSignature(req, pairingHelperPublicKey, pairingHelperPublicKeyName, commandName);
            } catch (KeyVaultException kve) {
                log.debug("unable to verify the signature : {}", kve.getMessage());
                resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
                return true;
            }

            // These flags reach the pool before the clone prep step, whatever that step's outcome.
            Map<String, String> poolFlags = new HashMap<>();
            poolFlags.put(GI_ENCRYPTION_PUBLIC_KEY, Base64.encodeToString(giePublicKey));
            String iceEncryptionPubKey = Base64.encodeToString(icePublicKey);
            poolFlags.put(IC_ENCRYPTION_PUBLIC_KEY, iceEncryptionPubKey);

            //Update the poolFlags record with the GoldenImageUuid
            poolFlags.put("golden-image-guid", goldenImageUuid);
            poolFlags.put("pairing-helper-public-key", umc.getPairingHelperPublicKey());
            poolFlags.put("golden-image-public-key", umc.getGoldenImagePublicKey());
            pi.updateInternalTemplateDetails(poolFlags);

            String poolId = pi.getCn();

            /**
             * If the customization strategy is CLONEPREP the machine password
             * is encrypted with the IC Agent encryption key and returned in
             * the response together with the domain details.
             *
             */
            if (CustomizationStrategy.CLONEPREP.name().equals(pi.getPendingImage().getCustomizationStrategy())) {

                EncryptionUtils encryptionUtils = new EncryptionUtils();
                // This is the same name as the ICe key removed after verification, such as
                // 00:11ICe. The AES name passed to encryptCredentials is 00:11ICaes.
                String keyName = macAddress + "ICe";

                boolean removeKey = false;
                try {
                    //Publish the IC Agent encryption key to the vault if it is not already present
                    KeyName kn = new KeyName(keyName);
                    // The existence check uses generation 1 of the name, while the key published
                    // below uses a plain KeyName.
                    kn.setGen(1);
                    if (!kv.exists(kn)) {
                        // Decoding the Base64 string gives back the icePublicKey bytes from the
                        // request.
                        byte[] encPubKeyBytes = Base64.decodeFromString(iceEncryptionPubKey);
                        PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(encPubKeyBytes,
                                new KeyName(keyName));

                        //Publish the existing IC Agent Public key.
                        kv.putPublic(publicKeyWithProof);
                    }
                    // This is set once the ICe key is in the vault, whether published here or
                    // found already there, so finally removes it either way. An exception before
                    // this point leaves the vault untouched.
                    removeKey = true;
                    // useOldCPPairing comes from the pool and is passed through to
                    // encryptCredentials. The wrapped key and encrypted password go back as binary
                    // fields.
                    Credential secretKey = encryptionUtils.encryptCredentials(macAddress + "ICaes",
                            password, keyName, pi.useOldCPPairing());

                    resp.setBinary("wrapped-key", secretKey.getWrappedKey());
                    resp.setBinary("machine-password", secretKey.getEncPassword().getBytes(StandardCharsets.UTF_8));
                    resp.setBinary("customization-type", "Cloneprep".getBytes(StandardCharsets.UTF_8));
                    // dc-name and host-name come from the selected flag map; domain-name comes
                    // from the chosen AD spec's FQDN.
                    resp.setBinary("dc-name", serverPoolFlagsMap.get("preferredDcName").getBytes(StandardCharsets.UTF_8));
                    resp.setBinary("domain-name", adConnectionSpec.adConnId.fqdn.getBytes(StandardCharsets.UTF_8));
                    resp.setBinary("host-name", serverPoolFlagsMap.get("internal-template-computer-account").getBytes(StandardCharsets.UTF_8));

                } catch (KeyVaultException | SecurityManagerException ex) {
                    log.debug("Unable to encrypt the  machine password using the IC Agent Encryption key");
                    // Returns false without setting an error on resp, and the finally block still
                    // removes the ICe key first.
                    return false;
                } finally {
                    if (removeKey) {
                        try {
                            kv.removeKey(keyName);
                        } catch (KeyVaultException kve) {
                            log.warn("Unable to remove AES key belonging to mac Address : {}", kve.getMessage());
                        }
                    }
                }
            }
            // pool-id is the pool cn and is added for every accepted request, with or without
            // clone prep.
            resp.setBinary("pool-id", poolId.getBytes(StandardCharsets.UTF_8));

            //Sign the response message
            try {
                // Signing runs after all other fields are set on resp, and resultSig is the last
                // field added.
                byte[] respSig = this.getSignMessage(resp);
                resp.setBinary("resultSig", respSig);
                return true;
            } catch (KeyVaultException kve) {
                log.debug(UNEXPECTED_ERROR);
                return false;
            }
        } else {
            log.debug("Unable to find registered vm with matching golden image uuid");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_IT_VM_TEMPLATE);
            return true;
        }
    }

    private PoolInformation fetchPoolRecord(String macAddress) {
        // Only this lookup uses the lowercased MAC. Key names above keep the request's casing, so
        // AA:BB looks up aa:bb but names its key AA:BBGIe.
        return DesktopTracker.getInstance().getPoolInfoByMacAddress(macAddress.toLowerCase());
    }
    
}
