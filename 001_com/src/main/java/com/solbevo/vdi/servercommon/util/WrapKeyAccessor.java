/*
 * Reference-counts public keys kept in a native key vault, so several callers can share one key by
 * name. register stores the key bytes on the first call for a name and only counts later calls,
 * while unRegister counts down and deletes the vault entry when the last holder leaves. Both
 * methods are synchronized on the instance, which guards the plain HashMap of counts.
 */
package com.solbevo.vdi.servercommon.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.PublicKeyWithProof;

import java.util.HashMap;
import java.util.Map;

public class WrapKeyAccessor {
   private static final Logger log = Logger.getLogger(WrapKeyAccessor.class);

   private final Map<String, Integer> accessCountMap = new HashMap<String, Integer>();
   private final KeyVault kv = new NativeKeyVault();
   public WrapKeyAccessor() {}

   public synchronized void register(final String keyName, final byte[] keyBytes) throws KeyVaultException {
      if (accessCountMap.containsKey(keyName)) {
         accessCountMap.put(keyName, accessCountMap.get(keyName) + 1);
      } else {
         final KeyName keyNameObj = new KeyName(keyName);
         keyNameObj.setGen(1);
         // A key the vault already holds at generation 1 is left as it is and is not counted, so a
         // later unRegister for that name only logs an error.
         if (kv.exists(keyNameObj)) {
            return;
         }
         final PublicKeyWithProof publicKeyWithProof = new PublicKeyWithProof(keyBytes, new KeyName(keyName));
         kv.putPublic(publicKeyWithProof);
         accessCountMap.put(keyName, 1);
      }
   }

   public synchronized void unRegister(final String key) {
      if (accessCountMap.containsKey(key) == false) {
         log.error("Invalid : key with name {} is not present", key);
         return;
      }
      int count = accessCountMap.get(key);
      if (count == 1) {
         // The count entry is dropped before the vault removal, so a failed removal is only logged
         // and the name is still treated as unregistered.
         accessCountMap.remove(key);
         try {
            kv.removeKey(key);
         } catch (KeyVaultException e) {
            log.warn("Unable to remove the key with name : {}", key);
         }
      } else {
         accessCountMap.put(key, count - 1);
      }
   }
}
