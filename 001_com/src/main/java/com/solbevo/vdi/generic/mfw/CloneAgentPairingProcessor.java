/*
 * Answers a clone agent's Prepare Clone request with sealed domain join credentials. The handler
 * reads the MAC address, pool ID and nonce, finds the VM by MAC, checks that its pool matches, and
 * picks either the pending or the current pool flags. It then verifies the request signature
 * against the golden image's pairing helper public key. Next it stores a temporary 256-bit key
 * under the MAC address and seals the domain password, plus an optional local admin password, with
 * that key. It reads the key back under an RSA transform named by a per-template registered public
 * key. The reply holds these values with the domain, computer name, OU, custom spec and echoed
 * nonce, and is signed last.
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.CustomSpecCache;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyData;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.servercommon.util.WrapKeyAccessor;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Processes the Prepare Clone pairing message sent by a clone agent and replies with the
 * sealed domain join credentials, signed with the pairing signature key.
 */
public class CloneAgentPairingProcessor extends AgentPairingProcessor {


    private static final Logger log = Logger.getLogger(CloneAgentPairingProcessor.class);
    public static final String UNEXPECTED_ERROR_PREPARE_CLONE = "Unexpected error while processing the Prepare Clone MFW message";
    public static final String UNABLE_TO_PROCESS_PREPARE_CLONE = "Unable to process Prepare Clone MFW message";
    /**
     * Shared by every instance. Each request registers a name derived from the template MAC and
     * unregisters it in its own finally block, so concurrent requests for the same template use
     * the same name.
     */
    private static final WrapKeyAccessor wrapKeyAccessor = new WrapKeyAccessor();

    /**
     * Field names written into the response and its nested credentials bag. Renaming one changes
     * the message format.
     */
    private static final String ENCIPHERED_PWD = "encipheredPwd";
    private static final String WRAPPED_KEY = "wrappedKey";
    private static final String DOMAIN_FQDN = "domainFqdn";
    private static final String CREDENTIALS = "credentials";
    private static final String DOMAIN_USER_NAME = "domainUserName";
    private static final String JOIN_DOMAIN = "joinDomain";
    private static final String COMPUTER_NAME = "computer-name";
    private static final String MACHINE_OU = "machine-ou";
    private static final String CUSTOM_SPEC = "custom-spec";
    public static final String LOCAL_ADMIN_PASSWORD = "admin-password";

    /**
     * Returns false only when sealing the credentials or signing the reply throws. Each validation
     * failure returns true, mostly with an error set on resp.
     */
    @Override
    public boolean processAgentPairingMessage(PropertyBag req, PropertyBag resp) {
        byte[] macAddressByteArray;
        byte[] poolIDByteArray;
        byte[] nonce;
        try {
            // A missing parameter shows up as an IllegalArgumentException from getBinaryParam. It
            // is caught below, and the method returns true with no error set.
            macAddressByteArray = getBinaryParam(req, "host-mac-address");
            poolIDByteArray = getBinaryParam(req, "pool-id");
            nonce = getBinaryParam(req, "nonce");
        } catch (IllegalArgumentException e) {
            log.debug("Unable to get the Mandatory Parameter : {} ", e.getMessage());
            return true;
        }
        String macAddress = new String(macAddressByteArray, StandardCharsets.UTF_8);
        String poolID = new String(poolIDByteArray, StandardCharsets.UTF_8);
        log.debug("Agent pairing request received from clone agent. Identifiers: macAddress={}, poolID={}",
                macAddress, poolID);
        // The VM is located by the MAC the agent supplies. The pool ID check below then ties that
        // VM to the claimed pool.
        VmInformation vmInformation = fetchVMByMacAddress(macAddress);
        if (vmInformation == null) {
            log.debug("Unable find registered vm against supplied mac address");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }
        String vmName = vmInformation.getName();
        if (vmName == null || vmName.isEmpty()) {
            log.debug("Unable to get VM name");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }
        PoolInformation poolInformation = vmInformation.getPoolInformation();
        if (poolInformation == null) {
            log.debug("Unable to Identify the Pool record for the VM with Name : {}", vmName);
            return true;
        }
        String expectedPoolID = poolInformation.getCn();
        // When the pool record has no cn, the supplied pool ID is not compared at all.
        if (null != expectedPoolID && !expectedPoolID.equals(poolID)) {
            log.debug("Unable to verify the pool Info against supplied mac Address. Pool ID Received : {} but expected is {}", poolID, expectedPoolID);
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }
        Map<String,String> nvps = vmInformation.getNameValuePairs();
        boolean isPendingImage = false;
        if (nvps != null) {
            // Only key presence counts. A PENDING_IMAGE entry with any value selects the pending
            // flags here and the pending AD spec further down.
            isPendingImage = nvps.containsKey("PENDING_IMAGE");
        }
        Map<String, String> poolFlags = isPendingImage ? poolInformation.getPendingServerPoolFlagsMap() : poolInformation.getServerPoolFlagsMap();
        if (poolFlags == null) {
            log.debug("pool record doesn't contain the mac address");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }
        String pairingHelperPublicKey = poolFlags.get("pairing-helper-public-key");
        String itVmMac = poolFlags.get("internal-template-mac");

        String goldenImageGuid = poolFlags.get("golden-image-guid");

        if(itVmMac == null) {
            log.debug("pool record doesn't contain the mac address");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }

        if (pairingHelperPublicKey == null) {
            log.debug("Unable to find the Golden Image public key from the pool record");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }

        if (goldenImageGuid == null) {
            log.debug("Unable to find the Golden Image Guid from the pool record");
            return true;
        }
        // Yields "prepareclone", the command name validateSignature expects the request to have
        // been signed for.
        String commandName = "PrepareClone".toLowerCase();

        try {
            // For golden image guid "g1", the helper key is looked up as "g1-phs".
            String pairingHelperPublicKeyName = String.format("%s-phs", goldenImageGuid);
            validateSignature(req, pairingHelperPublicKey, pairingHelperPublicKeyName, commandName);
        }catch (KeyVaultException e) {
            log.debug("unable to verify the signature: {}", e.getMessage());
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }

        AdConfig.AdConnectionSpec adConnectionSpec = isPendingImage ? poolInformation.getAdConnectionSpecPendingImage() : poolInformation.getAdConnectionSpec();
        // For a pending image with no pending spec, this falls back to the pool's current spec.
        // For a non-pending image it simply re-reads the same value.
        adConnectionSpec = adConnectionSpec == null ? poolInformation.getAdConnectionSpec() : adConnectionSpec;
        if (adConnectionSpec == null) {
            log.debug("Ad Connection Spec is not defined for the pool");
            resp.setError(UNABLE_TO_PROCESS_PREPARE_CLONE);
            return true;
        }

        // For containerPath "OU=VDI" and fqdn "corp.example.com", this gives
        // "OU=VDI,DC=corp,DC=example,DC=com".
        String machineOu = convertRdnToDn(adConnectionSpec.containerPath,adConnectionSpec.adConnId.fqdn);
        String adDomainPassword = adConnectionSpec.password;
        String adDomainUserName = adConnectionSpec.adConnId.userName;
        String joinDomain = adConnectionSpec.adConnId.fqdn;
        // The domain FQDN is only sent when the user name is not already in UPN format (user@domain)
        String gieKeyName = null, encryptedPwd, localAdminEncryptedPwd = null;
        String adDomainFqdn = adDomainUserName.contains("@") ? null : joinDomain;
        String customSpecDn = vmInformation.getPoolInformation().getCustomSpecDn();
        // The local admin password is taken out of the map so it travels sealed rather than inside
        // the plain custom spec string. The remaining entries are joined as key=value with "|",
        // e.g. {a=1, b=2} becomes "a=1|b=2", in the map's iteration order.
        Map<String, String> customSpecMap = CustomSpecCache.getInstance().getCustomSpecFromCache(customSpecDn);
        String customSpec = "", localAdminPassword = null;
        if (customSpecMap != null && !customSpecMap.isEmpty()) {
            localAdminPassword = customSpecMap.remove("localAdminPassword");
            customSpec = customSpecMap.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .collect(Collectors.joining("|"));
        }
        byte[] wrappedKey;
        KeyVault kv = getKeyVault();
        // Set only after register returns, so the finally block unregisters the name only when
        // this request registered it.
        boolean releaseLock = false;
        try {
            // For template MAC "aa:bb", the name is "aa:bbGIe".
            gieKeyName = itVmMac + "GIe";
            String gIPublicKey = poolFlags.get("gi-encryption-public-key");
            byte[] gIPublicKeyBytes = Base64.decodeFromString (gIPublicKey);

            wrapKeyAccessor.register(gieKeyName, gIPublicKeyBytes);
            releaseLock = true;
            boolean useLegacyPairing = poolInformation.useOldCPPairing();
            // The temporary key lives under the clone's MAC address, created by the legacy or
            // current call depending on the pool setting. keyData and the encoded copy are closed,
            // in reverse order, when this block ends.
            try (KeyData keyData = useLegacyPairing ? kv.addKeyWithExportLegacy(256, macAddress) : kv.addKeyWithExport(256, macAddress);
                 DestroyableString key = DestroyableString.from(keyData.getKey().getEncoded());) {

                // The stored AD password is opened from its cipher string form and resealed with
                // the transport key. Only the resulting cipher text leaves this block.
                try (DestroyableString dataBytes = DestroyableString.fromCipherString(adDomainPassword, true);
                     DestroyableString sealedPassword = SecurityManagerUtil.sealForApiTransport(dataBytes, key);) {
                    encryptedPwd = sealedPassword.getCipherString();
                }
                // Present only when the cached custom spec carried a localAdminPassword entry.
                if (localAdminPassword != null) {
                    try (DestroyableString dataBytes = DestroyableString.fromCipherString(localAdminPassword, true);
                         DestroyableString sealedPassword = SecurityManagerUtil.sealForApiTransport(dataBytes, key);) {
                        localAdminEncryptedPwd = sealedPassword.getCipherString();
                    }
                }
            }
            // Reads back the key just stored under the MAC address, transformed by RSA with the
            // key registered as gieKeyName at generation 1. It must run before the finally block
            // removes both.
            KeyName keyName = new KeyName(gieKeyName);
            keyName.setGen(1);
            wrappedKey = kv.getKey(macAddress, keyName,
                    new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA, null, null));
        } catch (KeyVaultException | SecurityManagerException e) {
            log.error("Encryption of the Domain Password is failed : {}", e.getMessage());
            return false;
        }finally {
            if (releaseLock) {
                wrapKeyAccessor.unRegister(gieKeyName);
            }
            try {
                kv.removeKey(macAddress);
            } catch (KeyVaultException e) {
                log.warn("Unable to remove AES key belonging to mac Address : {}", e.getMessage());
            }
        }

        try {
            // The domain FQDN is added only when the user name is not in user@domain form. The
            // local admin entry is added only when one was sealed.
            PropertyBag credentialBag = new PropertyBag();
            if (adDomainFqdn != null) {
                credentialBag.setBinary(DOMAIN_FQDN, adDomainFqdn.getBytes(StandardCharsets.UTF_8));
            }
            credentialBag.setBinary(DOMAIN_USER_NAME, adDomainUserName.getBytes(StandardCharsets.UTF_8));
            credentialBag.setBinary(ENCIPHERED_PWD, encryptedPwd.getBytes(StandardCharsets.UTF_8));
            if (localAdminEncryptedPwd != null) {
                credentialBag.setBinary(LOCAL_ADMIN_PASSWORD, localAdminEncryptedPwd.getBytes(StandardCharsets.UTF_8));
            }
            credentialBag.setBinary(WRAPPED_KEY, wrappedKey);

            resp.addBag(CREDENTIALS, credentialBag);
            resp.setBinary(JOIN_DOMAIN, joinDomain.getBytes(StandardCharsets.UTF_8));
            resp.setBinary(COMPUTER_NAME, vmName.getBytes(StandardCharsets.UTF_8));
            resp.setBinary(MACHINE_OU, machineOu.getBytes(StandardCharsets.UTF_8));
            if(!customSpec.isEmpty()) {
                resp.setBinary(CUSTOM_SPEC, customSpec.getBytes(StandardCharsets.UTF_8));
            }
            // The request nonce is echoed unchanged before signing, so the signature covers it
            // along with every field set above.
            resp.setBinary("nonce", nonce);
            byte[] responseSignature = getSignMessage(resp);
            // The signature itself is added after signing and so is not part of what was signed.
            resp.setBinary("resultSig",responseSignature);
        } catch (KeyVaultException e) {
            log.error("Unable to sign the Response: {}", e.getMessage());
            resp.setError(UNEXPECTED_ERROR_PREPARE_CLONE);
            return false;
        }
        return true;
    }

    /**
     * converts the RDN (Relative Distinguished Name) to DN (Distinguished Name)
     * 
     * @param rdn        Relative Distinguished Name which is the container path of the
     *                   Active Directory Container.
     * @param domainFqdn Active Directory domain name.
     * @return Distinguished Name.
     */
    private static String convertRdnToDn(String rdn, String domainFqdn) {

        // For "corp.example.com", the parts are corp, example and com. The loop writes
        // "DC=corp,DC=example,DC=com", with commas only between parts.
        String[] parts = domainFqdn.split("\\.");

        StringBuilder dnBuilder = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                dnBuilder.append(",");
            }
            dnBuilder.append("DC=").append(parts[i]);
        }

        // The RDN is prepended as given, so it must already be in attribute form such as "OU=VDI".
        String dn = rdn + "," + dnBuilder;
        log.debug("RDN is converted to DN format: {}", dn);
        return dn;
    }
}
