/*
 * Contract for reading and writing the cluster's shared key-pair record and each broker's key
 * state, listed per cluster GUID.
 */
package com.solbevo.vdi.sharedkeypairman;

import java.util.Map;

public interface KeyPairLdapHandler
{
   void initialize(String serviceName);

   KeyPairData getClusterKeyPairData() throws SharedKeyPairException;

   void setClusterKeyPairData(KeyPairData keyPairData) throws SharedKeyPairException;

   void setBrokerKeyState(KeyPairMetaData keyPairState) throws SharedKeyPairException;

   Map<String, KeyPairMetaData> getAllBrokerKeyStates(String clusterGuid) throws SharedKeyPairException;
}
