package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

import java.security.PublicKey;

/**
 * Key vault access for one service and cluster. KeyPairService calls initialize before any other
 * method. Ordinals are ORDINAL_KP1 or ORDINAL_KP2.
 */
public interface KeyPairKeyVaultHandler
{
   void initialize(String serviceName, String clusterGuid);

   String getKeyPairName(int ordinal);

   KeyName getKeyPairKeyName(int ordinal);

   /**
    * This method must always return a valid instance.
    * @return Meta data for key pair in the keyvault.
    */
   KeyPairMetaData getKeyPairMetaData() throws SharedKeyPairException;

   KeyPairData getOrCreateKeyPairData() throws SharedKeyPairException;

   PublicKey getPublicKey(int ordinal) throws SharedKeyPairException;

   void regenerateKeyPair(int ordinal, KeyPairData keyPairData) throws SharedKeyPairException;

   /**
    * A true result makes KeyPairService record the broker key state.
    */
   boolean importKeyPairsIfRequired(KeyPairData keyPairData, KeyPairMetaData kvMetaData) throws SharedKeyPairException;
}
