/*
 * Caches one KeyPairInfo per key pair id and tracks the active id plus a time before which signing
 * keeps using the other key. update snapshots the map under the lock, loads any missing public
 * keys from the key vault handler without the lock, then swaps in the new map and active id under
 * the lock. The getters are synchronized and read whatever was last swapped in.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;

import java.security.PublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class KeyPairInfoCache
{
   private static final Logger log = Logger.getLogger(KeyPairInfoCache.class);
   private String serviceName;
   private String activeId;
   /**
    * Stays null until the active id changes from a non-null value with a positive grace setting,
    * and is only overwritten after that, never cleared.
    */
   private Instant activeIdValidForSigningAt;
   private Map<String, KeyPairInfo> keyInfoMap = new HashMap<>(2);

   public KeyPairInfoCache(String serviceName)
   {
      this.serviceName = serviceName;
   }

   public void update(KeyPairKeyVaultHandler kvHandler, KeyPairData keyPairData) throws Exception
   {
      // Working on a copy lets the key vault calls run unlocked while readers keep seeing the
      // previous map until the swap.
      Map<String, KeyPairInfo> currentKeys = new HashMap<>(2);
      Map<String, KeyPairInfo> updatedKeys = new HashMap<>(2);
      synchronized (this)
      {
         currentKeys.putAll(keyInfoMap);
      }

      // Ids absent from keyPairData are not carried over, so the new map holds at most two
      // entries, or one if id1 equals id2.
      update(KeyPairData.ORDINAL_KP1, kvHandler, keyPairData, currentKeys, updatedKeys);
      update(KeyPairData.ORDINAL_KP2, kvHandler, keyPairData, currentKeys, updatedKeys);

      // Update state - note we only update the active ID if it has changed otherwise we will bump the
      // activeIdValidForSigningAt timestamp too much
      synchronized (this)
      {
         if (!StringUtils.equals(activeId, keyPairData.getActiveId()))
         {
            // The first activation, when activeId is still null, starts no grace period; with a
            // grace of 30 seconds the other key signs until now plus 30 seconds.
            if (activeId != null && keyPairData.getKpReplicationGraceSecs() > 0)
            {
               activeIdValidForSigningAt = Instant.now().plus(keyPairData.getKpReplicationGraceSecs(), ChronoUnit.SECONDS);
            }

            activeId = keyPairData.getActiveId();
            log.debug("{}: Updated activeId={}, activeIdValidForSigningAt={}", serviceName, activeId, activeIdValidForSigningAt);
         }
         // The map is replaced whole, so a failed public key load above leaves both map and active
         // id unchanged.
         keyInfoMap = updatedKeys;
      }
   }

   public synchronized KeyPairInfo getActiveKeyPairInfo()
   {
      return getKeyPairInfo(activeId);
   }

   /**
    * Returns the key pair info to use for signing.
    * If the state of the cluster has been recently updated to set a new activeId then
    * a grace period is used during which the old keypair is used for signing.
    */
   public synchronized KeyPairInfo getSigningKeyPairInfo()
   {
      if (activeIdValidForSigningAt != null && Instant.now().isBefore(activeIdValidForSigningAt))
      {
         // Picks the cached entry whose id differs from activeId; if none exists, signing falls
         // back to the active key even inside the grace period.
         Optional<KeyPairInfo> oldKeyPair = keyInfoMap.values().stream().filter(kpi -> !kpi.getId().equals(activeId)).findFirst();
         if (oldKeyPair.isPresent())
         {
            KeyPairInfo oldKeyPairInfo = oldKeyPair.get();
            log.trace("{}: Using id={} for signing during grace period for activeId={}", serviceName, oldKeyPairInfo.getId(), activeId);
            return oldKeyPairInfo;
         }
      }

      return getKeyPairInfo(activeId);
   }

   public synchronized KeyPairInfo getKeyPairInfo(String id)
   {
      return keyInfoMap.get(id);
   }

   /**
    * Reuses the cached info when the id is already known, so the vault is read only for new ids; a
    * null public key raises KeyVaultException.
    */
   private void update(int ordinal, KeyPairKeyVaultHandler kvHandler, KeyPairData keyPairData, Map<String, KeyPairInfo> currentKeys, Map<String, KeyPairInfo> updatedKeys) throws Exception
   {
      String id = keyPairData.getId(ordinal);
      KeyPairInfo publicKeyData = currentKeys.get(id);
      if (publicKeyData != null)
      {
         updatedKeys.put(id, publicKeyData);
      }
      else
      {
         PublicKey pk = kvHandler.getPublicKey(ordinal);
         if (pk == null) {
            String msg = new StringBuffer(serviceName).append(": Failed to load public key at ordinal=").append(ordinal).toString();
            log.error(msg);
            throw new KeyVaultException(msg);
         }

         KeyPairInfo data = new KeyPairInfo(ordinal, id, kvHandler.getKeyPairName(ordinal), kvHandler.getKeyPairKeyName(ordinal), pk);
         updatedKeys.put(id, data);
         log.debug("{}: Cached new public key with ordinal={}, id={}", serviceName, ordinal, id);
      }
   }

}
