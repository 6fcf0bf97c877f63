/*
 * Handles the report a clone sends on its first start after specialisation, writing the AD server
 * name, site and FQDN onto its VM record. Six parameters are mandatory, and the site is optional.
 * The VM is found by MAC, and its name and pool are compared with the supplied ones. The request
 * signature is then checked with the golden image's pairing helper key from the VM's pool flags.
 * Only after all of these checks does updateVmAttributes write the record. The reply is an Ack
 * with the echoed nonce, signed last.
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Processes the message a clone sends on its first start up after the sysprep specialise phase,
 * and stores the reported AD server name, site and FQDN on the VM record.
 */
public class FirstStartUpAfterCloneAgentPairingProcessor extends AgentPairingProcessor {

    private static final Logger log = Logger.getLogger(FirstStartUpAfterCloneAgentPairingProcessor.class);

    /**
     * Request and response field names, and the error texts returned to the agent.
     */
    private static final String VM_NAME = "host-name";
    private static final String AD_SERVER_NAME = "ad-server-name";
    private static final String RESULT_TEXT = "resultText";
    private static final String RESULT_SIG = "resultSig";
    private static final String UNEXPECTED_ERROR = "Unexpected error while processing the MFW message after " +
            "the First Startup of the clone VM post sys prep Specialise Phase";
    private static final String UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE = "Unable to process MFW message after the first start up of clone " +
            "post Sys prep Specialise Phase";

    private static final String SITE = "ad-site";
    private static final String FQDN = "fqdn";

    /**
     * Returns false when the golden image guid or helper key is missing, when the VM update fails,
     * or when signing fails. Other rejections return true.
     */
    @Override
    public boolean processAgentPairingMessage(PropertyBag req, PropertyBag resp) {

        String siteName = null;
        byte [] macAddressByteArray;
        byte [] vmNameByteArray;
        byte [] poolIDByteArray;
        byte [] adServerNameByteArray;
        byte [] fqdnByteArray;
        byte [] nonceByteArray;
        try {
            macAddressByteArray = getBinaryParam(req, "host-mac-address");
            vmNameByteArray = getBinaryParam(req, VM_NAME);
            poolIDByteArray = getBinaryParam(req, "pool-id");
            adServerNameByteArray = getBinaryParam(req, AD_SERVER_NAME);
            fqdnByteArray = getBinaryParam(req, FQDN);
            nonceByteArray = getBinaryParam(req, "nonce");
        } catch (IllegalArgumentException e) {
            log.debug("Unable to get the Mandatory Parameter : {} ", e.getMessage());
            // Any mandatory parameter missing ends processing here with no error set on resp.
            return true;
        }

        // The site is optional. When it is absent, siteName stays null and is passed to
        // updateVmAttributes as null.
        try {
            byte [] siteNameByteArray = getBinaryParam(req, SITE);
            siteName = new String(siteNameByteArray, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.debug("Optional Parameter empty: {} ", e.getMessage());
        }

        String macAddress = new String(macAddressByteArray, StandardCharsets.UTF_8);
        String vmName = new String(vmNameByteArray, StandardCharsets.UTF_8);
        String poolID = new String(poolIDByteArray, StandardCharsets.UTF_8);
        String adServerName = new String(adServerNameByteArray, StandardCharsets.UTF_8);
        String fqdn = new String(fqdnByteArray, StandardCharsets.UTF_8);
        String nonce = new String(nonceByteArray, StandardCharsets.UTF_8);

        log.debug("First startup after agent pairing detected Identifiers: vmName={}, macAddress={}, poolID={}",
                vmName, macAddress, poolID);

        VmInformation vmInformation = fetchVMByMacAddress(macAddress);
        if(vmInformation == null) {
            log.debug("Unable to find registered vm against supplied mac address");
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return true;
        }
        // Compared without regard to case, so "DESKTOP-01" matches a record named "desktop-01".
        if(!vmInformation.getName().equalsIgnoreCase(vmName)) {
            log.debug("Supplied host-name is not matching with the VM Name retrieved using Mac Address");
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return true;
        }
        PoolInformation poolInformation = vmInformation.getPoolInformation();
        // Unlike the host name, the pool ID must match the pool's cn exactly, case included.
        if(poolInformation == null || !poolInformation.getCn().equals(poolID)) {
            log.debug("Unable to  verify the pool Info against supplied mac Address");
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return true;
        }

        // Since we now know and can verify the VM and its entry in the pool Information.
        // Lets validate the signature present in the message.
        Map<String, String> serverPoolFlagsMap = getServerPoolFlagsForVM(vmInformation, poolInformation);
        // The guid names the helper key. Guid "g1" gives "g1-phs" below.
        String goldenImageGuid = serverPoolFlagsMap.get("golden-image-guid");

        if (goldenImageGuid == null) {
            log.debug("Unable to find the Golden Image Guid from the pool record");
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return false;
        }
        String pairingHelperPublicKey = serverPoolFlagsMap.get("pairing-helper-public-key");
        if (pairingHelperPublicKey == null) {
            log.debug("Unable to find the Golden Image public key from the pool record");
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return false;
        }
        String pairingHelperPublicKeyName = String.format("%s-phs", goldenImageGuid);
        // Yields "firststartupafterclone", the command the request must be signed for.
        String commandName = "FirstStartUpAfterClone".toLowerCase();

        try {
            validateSignature(req, pairingHelperPublicKey, pairingHelperPublicKeyName, commandName);
        }catch (KeyVaultException e) {
            log.debug("unable to verify the signature: {}", e.getMessage());
            resp.setError(UNABLE_TO_PROCESS_MFW_MESSAGE_AFTER_SYSPREP_SPECIALISE);
            return true;
        }

        // Reached only after the signature verifies, so the record is written only for a signed
        // request from the matching VM.
        if(!vmInformation.updateVmAttributes(adServerName, siteName, fqdn)) {
            log.debug("Unable to save Ad Server Name and Site Name to VM record");
            resp.setError(UNEXPECTED_ERROR);
            return false;
        }
        try {
            // The signature below covers resultText and the echoed nonce.
            resp.setBinary(RESULT_TEXT, "Ack".getBytes(StandardCharsets.UTF_8));
            resp.setBinary("nonce", nonce.getBytes(StandardCharsets.UTF_8));
            byte[] responseSignature = getSignMessage(resp);
            resp.setBinary(RESULT_SIG, responseSignature);
        }catch (KeyVaultException e) {
            log.debug(UNEXPECTED_ERROR);
            return false;
        }
        return true;
    }
}
