/*
 * Holds an encrypted DestroyableString as a Secret, and decrypts it to plain text through
 * SecurityManagerUtil each time reveal is called.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.provider.api.model.Secret;

public class DecryptionHandler implements Secret {

  private final DestroyableString encryptedSecret;

  public DecryptionHandler(DestroyableString encrypted) {
    encryptedSecret = encrypted;
  }

  @Override
  public String reveal() {
    return SecurityManagerUtil.decryptAsText(encryptedSecret);
  }
}
