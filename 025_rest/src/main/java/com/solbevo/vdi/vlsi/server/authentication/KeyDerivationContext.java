package com.solbevo.vdi.vlsi.server.authentication;

import com.vmware.vim.vmomi.server.session.SessionObject;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The key a client agreed with this server for sending sensitive values end to end. A protected
 * value is the Base64 text of a 12-byte IV followed by the AES-GCM ciphertext and tag.
 */
public class KeyDerivationContext implements SessionObject {

   private static final int IV_LENGTH = 12;
   private static final int TAG_BITS = 128;

   private SecretKey key;

   public KeyDerivationContext(SecretKey key) {
      this.key = key;
   }

   /**
    * The plain bytes of a value protected with this context's key.
    */
   public byte[] decrypt(byte[] protectedValue) throws GeneralSecurityException {
      byte[] data = Base64.getDecoder().decode(protectedValue);
      if (data.length <= IV_LENGTH) {
         throw new GeneralSecurityException("Protected value too short");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
   }

   @Override
   public void sessionClosed() {
      key = null;
   }
}
