package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.vlsi.server.authentication.KeyDerivationContext;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Helpers shared by the API's server-side code.
 */
public class CommonUtils {

   /**
    * Turns a sensitive value from a request into a DestroyableString encrypted in memory. With a
    * key context the value arrives protected with the agreed key and is decrypted first; without
    * one it arrives plain. key names the in-memory key (null: the session key); encoded tells that
    * the value is UTF-8 text.
    */
   public static DestroyableString unpackSensitiveData(KeyDerivationContext keyContext, byte[] value, KeyName key,
         boolean encoded) throws GeneralSecurityException, SecurityManagerException {
      byte[] plain = keyContext == null ? value : keyContext.decrypt(value);
      try {
         return key == null ? DestroyableString.from(plain, encoded) : DestroyableString.from(plain, encoded, key);
      } finally {
         if (plain != value) {
            Arrays.fill(plain, (byte) 0);
         }
      }
   }
}
