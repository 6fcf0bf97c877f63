/*
 * Keeps one pairing signature key pair in the local key vault and shares it through an LDAP
 * attribute under cn=common,ou=global,ou=properties. ensureMasterKey adds the vault master named
 * "pairing-signature-master" if it is missing, and addKeyPair in publishKeyPair names that same
 * master. publishKeyPair imports a pair already stored in LDAP; when none is stored, it generates
 * one, exports it wrapped under the shared CMS key and writes it back. refreshKeyPair later
 * re-imports the LDAP value when it differs from the cached one. All three public methods take the
 * instance lock, so they never overlap.
 */
package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import lombok.SneakyThrows;

public class PairingSignatureManager {
   private static final Logger logger = Logger.getLogger(PairingSignatureManager.class);
   private static final PairingSignatureManager instance = new PairingSignatureManager();
   private final KeyVault keyVault = new NativeKeyVault();
   /**
    * Base64 text of the pair this instance last wrote or imported; refreshKeyPair compares LDAP
    * against it to skip an unchanged import.
    */
   private String cachedKeyPair;
   /**
    * Set only in the branch that generates and writes the pair, so refreshKeyPair does nothing in
    * a process that only imported an existing pair. It is volatile so refreshKeyPair can test it
    * before taking the lock.
    */
   private volatile boolean keyPairPublished = false;

   private PairingSignatureManager() {
   }

   public static PairingSignatureManager getInstance() {
      return instance;
   }

   public final synchronized void ensureMasterKey() {
      try {
         // the vault may throw this without declaring it
         if (false) {
            throw (KeyVaultException) null;
         }
         KeyName masterName = new KeyName("pairing-signature-master");
         masterName.setGen(1);
         // Generation 1 is checked, so a master that already exists is never added a second time.
         if (!this.keyVault.exists(masterName)) {
            logger.debug("Adding the New Pairing Signature master");
            this.keyVault.addMaster("pairing-signature-master");
         }
      } catch (KeyVaultException e) {
         logger.error("Failed to generate Pairing Signature Master: {}", new Object[]{e.getMessage()});
      }

   }

   public final synchronized void publishKeyPair() {
      try {
         DirContext ldapContext = this.getDirContext();

         try {
            String keyPair = readStoredKeyPair(ldapContext);
            List<ModificationItem> mods = new ArrayList();
            // A null result means LDAP holds no pair yet, so this call becomes the one that
            // generates and publishes it.
            if (keyPair == null) {
               try {
                  logger.debug("generating a new Pairing Signature Key Pair");
                  int gen = this.keyVault.addKeyPair(SslUtils.getSelfSignedCertRsaKeyLengthBits(), "pairing-signature-key-pair", "pairing-signature-master");
                  if (gen > 1) {
                     logger.debug("Added generation {} of {}", new Object[]{gen, "pairing-signature-key-pair"});
                  }

                  KeyVaultTransform transform = new KeyVaultTransform(KeyVaultTransform.EncryptionName.AES, KeyVaultTransform.EncryptionMode.CFB, KeyVaultTransform.EncryptionPadding.PKCS5Padding);
                  CommonConfiguration config = CommonConfiguration.getCommonConfiguration();
                  long startTime = TimeUtil.getElapsedTimeMillis();

                  // Block until the security manager and the CMS key are ready
                  while(SecurityManagerUtil.getProtectionLevel() < 2 || config.getCmsGeneration() <= 0) {
                     Thread.sleep(500L);
                  }

                  long totalTime = TimeUtil.getElapsedTimeMillis() - startTime;
                  if (totalTime > 0L) {
                     logger.debug("Waited for {} milliseconds for CMS to be available", new Object[]{totalTime});
                  }

                  KeyName allContainerName = new KeyName(KeyVault.NameSpace.SHARED, "CMS");
                  // Uses the current CMS generation read from the configuration. The exported
                  // bytes can only be read with that key, via AES/CFB with PKCS5 padding.
                  allContainerName.setGen(config.getCmsGeneration());
                  byte[] keyPairBytes = this.keyVault.getKey("pairing-signature-key-pair", allContainerName, transform);
                  String keyPairEncoded = Base64.encodeToString(keyPairBytes);
                  // Modification code 2 is DirContext.REPLACE_ATTRIBUTE, so the attribute is set
                  // whether or not it already had a value.
                  ModificationItem repl = new ModificationItem(2, new BasicAttribute("pae-PairingSignatureKeyPair", keyPairEncoded));
                  // The cache is set before the LDAP write. If the write throws, the cache holds a
                  // value that was never published and keyPairPublished stays false.
                  this.cachedKeyPair = keyPairEncoded;
                  mods.add(repl);
                  ldapContext.modifyAttributes("cn=common,ou=global,ou=properties", mods.toArray(new ModificationItem[0]));
                  this.keyPairPublished = true;
               } catch (KeyVaultException e) {
                  logger.error("Unable to Add the Pairing KeyPair: {}", new Object[]{e.getMessage()});
               }
            } else {
               // Another broker already published the pair, so it is decoded and imported rather
               // than generated again. Neither cachedKeyPair nor keyPairPublished changes here.
               byte[] resourcedata = Base64.decodeFromString(keyPair);
               this.keyVault.putKey(resourcedata, true);
            }
         } finally {
            // Runs on every path, including a failed generation or write, so the pooled context is
            // always handed back.
            Util.closeContext(ldapContext, false);
         }
      } catch (Exception e) {
         logger.error("Could not initialise Pairing Signature Key Pair: {}", new Object[]{e.getMessage()});
      }

   }

   @SneakyThrows
   private static String readStoredKeyPair(DirContext ldapContext) {
      String keyPair = null;
      Attributes attrs = ldapContext.getAttributes("cn=common,ou=global,ou=properties", new String[]{"pae-PairingSignatureKeyPair"});
      // Returns null when the attribute is missing. publishKeyPair uses that to decide to generate
      // a pair.
      keyPair = Util.processStringAttr(attrs, (String)null, "pae-PairingSignatureKeyPair", false);
      return keyPair;
   }

   public final void refreshKeyPair() {
      // Checked before locking, so the common case of nothing published costs no lock.
      if (this.keyPairPublished) {
         synchronized(this) {
            try {
               DirContext ldapContext = this.getDirContext();

               try {
                  String keyPair = readStoredKeyPair(ldapContext);
                  // A missing attribute leaves the current key in place. An equal value skips the
                  // vault import.
                  if (keyPair != null && !keyPair.equals(this.cachedKeyPair)) {
                     byte[] resourcedata = Base64.decodeFromString(keyPair);
                     this.keyVault.putKey(resourcedata, true);
                     this.cachedKeyPair = keyPair;
                  }
               } finally {
                  Util.closeContext(ldapContext, false);
               }

            } catch (Exception e) {
               logger.error("Could not configure message security: {}", new Object[]{e.getMessage()});
            }
         }
      }
   }

   @SneakyThrows
   private DirContext getDirContext() {
      return LdapContextManager.getInstance().getLdapContext(50000L);
   }
}
