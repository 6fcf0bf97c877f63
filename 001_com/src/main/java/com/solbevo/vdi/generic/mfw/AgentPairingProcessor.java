/*
 * Base class for pairing processors. Subclasses implement processAgentPairingMessage and use the
 * helpers here to read text and binary parameters from a PropertyBag, find a golden image machine
 * record by its LDAP DN, find a VM by MAC address, and choose a VM's server pool flags. Both
 * incoming and outgoing messages are signed over the bag flattened to JSON by PropertyBagUtils,
 * with RSA and SHA-256. For an incoming message, the command name is appended before verification.
 * Each instance creates its own NativeKeyVault. validateSignature registers the client's public
 * key in that vault only for the duration of one check.
 */
package com.solbevo.vdi.generic.mfw;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.PublicKeyWithProof;
import com.solbevo.vdi.servercommon.util.PropertyBagUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Base class for agent pairing message processors. {@link AgentPairingProcessorFactory} picks the subclass
 * by operation name, e.g. 'RegisterGoldenImage' uses {@link GoldenImageAgentPairingProcessor}<br/>
 */
public abstract class AgentPairingProcessor {

    private static final Logger log = Logger.getLogger(AgentPairingProcessor.class);
    private static final String DEFAULT_KEY_STORE_NAME = "Solbevo Horizon Certificates";
    private static final String SERVERS = "OU=Servers";
    /**
     * This vault is created once per processor instance and is used both to verify signatures and
     * to sign responses.
     */
    private final KeyVault kv;
    private final PropertyBagUtils propertyBagUtils;

    public AgentPairingProcessor() {
        this.kv = new NativeKeyVault();
        this.propertyBagUtils = new PropertyBagUtils();
    }

    protected KeyVault getKeyVault() {
        return kv;
    }

    protected String getStringParam(PropertyBag bag, String paramName, boolean mandatory) {

        // An entry that is not text counts as absent and yields null. A text entry falls back to
        // the empty string. With mandatory false, the caller may therefore get null, "" or a
        // value.
        String value = bag.isText(paramName) ? bag.get(paramName, "") : null;
        if (mandatory && (value == null || value.isEmpty())) {
            throw new IllegalArgumentException("Parameter " + paramName + "is Empty");
        }

        return value;
    }

    protected byte[] getBinaryParam(PropertyBag req, String paramName) {
        byte[] value = req.getBinaryByteArray(paramName);
        // Only a missing entry is rejected; an empty byte array passes through unchanged.
        if (value == null) {
            throw new IllegalArgumentException(String.format("Binary Parameter '%s' is missing", paramName));
        }
        return value;
    }

    protected MachineInformation fetchGoldenImageRecord(String goldenImageUuid) {
        // Builds the machine's relative DN from the UUID under OU=Servers and appends the
        // directory base DN. The result is normalised because the tracker looks machines up by
        // normalised DN. The lookup may return null when no record matches.
        String machineDn = Util.dnFromName(goldenImageUuid, SERVERS);
        String dn = machineDn + "," + LdapContextManager.getInstance().getBaseDN();

        return DesktopTracker.getInstance().getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
    }

    /**
     * This function will validate the signature of the message with the pubKey of the corresponding client like GI agent, templateHelper or agent
     *
     * @param bagData
     * @param publicKey
     * @param publicKeyName
     * @param commandName
     * @throws KeyVaultException
     */
    protected void validateSignature(PropertyBag bagData,
            String publicKey,
            String publicKeyName,
            String commandName) throws KeyVaultException {
        // pull binary signature off of the message and remove tag
        byte[] signatureBytes = bagData.getBinaryByteArray(AgentPairingConstants.SIGNATURE);
        // The signature must come off before flattening, because the signed data is the remaining
        // bag contents. If it stayed in the bag, the JSON would include the signature and no
        // longer match what the client signed.
        bagData.remove(AgentPairingConstants.SIGNATURE, true);

        // convert the remaining bag contents to flattened json to verify the signature
        String json = propertyBagUtils.flattenForJson(bagData.getElements());
        log.trace("Flatten json = {}", json);

        // Appending the command name after the JSON ties the signature to one operation. A bag
        // signed for one command does not verify under a different commandName.
        byte[] data = (json + commandName).getBytes(StandardCharsets.UTF_8);

        // tell the key vault about the public key
        KeyName keyName = new KeyName(publicKeyName);

        // The public key arrives Base64-encoded and is decoded before it is handed to the vault
        // under publicKeyName.
        PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(Base64.decodeFromString(publicKey), keyName);

        int gen;
        gen = kv.putPublic(publicKeyWithProof);

        // putPublic returns the generation assigned to the stored key. Setting it on keyName makes
        // verification use exactly that stored key.
        keyName.setGen(gen);

        // Validate signature
        KeyVaultTransform keyVaultTransform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA);
        keyVaultTransform.setHashAlgorithmName(KeyVaultTransform.HashAlgorithmName.SHA256);
        try {
            // The finally block removes the temporary key whether verification returns or throws.
            // A removal failure is only logged, so any exception from verifySignature still
            // reaches the caller.
            kv.verifySignature(keyName, data, signatureBytes, keyVaultTransform);
        } finally {
            try {
                kv.removeKey(publicKeyName);
            } catch (KeyVaultException e) {
                log.warn("Unable to delete the Key with name: {}", publicKeyName);
            }
        }

    }

    /**
     * Signs the response bag flattened to JSON with RSA and SHA-256. Unlike verification, no
     * command name is appended, so the receiver must flatten the same elements in the same way.
     */
    protected byte[] getSignMessage(PropertyBag responseBag) throws KeyVaultException {

        KeyVaultTransform keyVaultTransform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.RSA);
        keyVaultTransform.setHashAlgorithmName(KeyVaultTransform.HashAlgorithmName.SHA256);

        //convert payload to json string
        String dataToSign = propertyBagUtils.flattenForJson(responseBag.getElements());
        log.trace("dataToSign = {}", dataToSign);

        // Signing uses the vault's named key pair "pairing-signature-key-pair" rather than any key
        // supplied in the message.
        return kv.generateSignature("pairing-signature-key-pair", dataToSign.getBytes(StandardCharsets.UTF_8), keyVaultTransform);
    }

    protected VmInformation fetchVMByMacAddress(String macAddress) {

        // The MAC is lowercased, so the tracker is always queried in lowercase form. A null
        // macAddress throws NullPointerException here.
        return DesktopTracker.getInstance().getVmInfoByMacAddress(macAddress.toLowerCase());
    }

    protected Map<String, String> getServerPoolFlagsForVM(VmInformation vmInformation, PoolInformation poolInformation) {

        // A VM carrying the pending-image marker gets the pool's pending server pool flags; any
        // other VM gets the current flags.
        return isPendingImage(vmInformation) ? poolInformation.getPendingServerPoolFlagsMap() : poolInformation.getServerPoolFlagsMap();
    }

    protected boolean isPendingImage(VmInformation vmInformation) {
        Map<String, String> nvps = vmInformation.getNameValuePairs();
        // Only the presence of the PENDING_IMAGE key counts, not its value. A null map means the
        // VM is not pending.
        return nvps != null && nvps.containsKey("PENDING_IMAGE");
    }

    /**
     * This is package-private, so only processors in this package can implement it. Its boolean
     * result is returned unchanged as the service worker's result.
     */
    abstract boolean processAgentPairingMessage(PropertyBag incomingBag, PropertyBag outgoingBag);

    protected byte[] mergeByteArrays(byte[]... byteArrays) {

        // Compute length
        int combinedLength = 0;
        for (byte[] byteArr : byteArrays) {
            // Sums the lengths in argument order. For example, arrays of 3 and 2 bytes give a
            // 5-byte result, with the 3-byte array first. A null argument throws
            // NullPointerException.
            combinedLength += byteArr.length;
        }

        // create new array
        byte[] combined = new byte[combinedLength];

        // wrap array in buffer
        ByteBuffer buffer = ByteBuffer.wrap(combined);

        // copy byte arrays into buffer
        for (byte[] byteArr : byteArrays) {
            buffer.put(byteArr);
        }

        // get byte array from buffer
        combined = buffer.array();

        // buffer.array() returns the wrapped backing array, so this is the same array that was
        // filled above.
        return combined;
    }

}
