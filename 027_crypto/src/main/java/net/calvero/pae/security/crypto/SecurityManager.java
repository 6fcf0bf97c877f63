/*
 * Encrypts and decrypts text through one shared manager. Each result is marked with a tag in
 * braces that records the key used, so decryption can rebuild that key from the text alone. Every
 * encrypt overload ends in the byte-array method that builds a Key. After that, doEncrypt,
 * decrypt, getData and putData follow the same order: fill the key from a key store in
 * populateKey, take the static one-permit semaphore, ask EncryptionSystemFactory for the system
 * matching the key type, and release the permit in a finally block. Text without a leading tag is
 * treated as plain by the decrypt path.
 */
package net.calvero.pae.security.crypto;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.KeySpec;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.apache.commons.lang3.StringUtils;

public class SecurityManager {

   private static final Logger log = Logger.getLogger(SecurityManager.class);

   /**
    * False means the deprecated String encrypt overloads without that flag decrypt already-tagged
    * text and encrypt it again, instead of returning it unchanged.
    */
   private final static boolean NOOP_DEFAULT = false;

   public final static String DES_KEY = "DES";
   public final static String TRIPLEDES_KEY = "TDES";
   public final static String AES_KEY = "AES";
   public final static String ASKS_KEY = "ASKS";
   public final static String SMSS_KEY = "SMSS";

   /**
    * Static, so one permit is shared by every SecurityManager instance. Each encryption-system
    * call in doEncrypt, decrypt, getData and putData runs one at a time while holding it, and
    * fairness hands the permit out in request order.
    */
   private static Semaphore kdfLock = new Semaphore(1, true);

   private final String defaultKeyType;

   public final static String KEYNAME_SSO = "SSO";

   public final static String KEYNAME_SMSS_MASTER = "nodeMS";
   
   
   /**
    * Constant names must match the library KeyType names, because specType converts by name with
    * valueOf.
    */
   public enum KeyType {
	   AES,
	   ASKS,
	   DES,
	   SMSS,
	   TDES
   }

   /**
    * Volatile, so a thread that sees a non-null instance in manager() also sees it fully
    * constructed.
    */
   private static volatile SecurityManager instance;

   protected SecurityManager() {
      // With an empty default type, callers that give no key type pass an empty type string to the
      // key and on to EncryptionSystemFactory.
      defaultKeyType = "";
   }

   /**
    * Returns the one shared instance, creating it on the first call.
    */
   public synchronized static SecurityManager manager()
   {
      if (instance == null)
      {
         synchronized(SecurityManager.class)
         {
            if (instance == null)
            {
               instance = new SecurityManager();
            }
         }
      }
      return instance;
   }

   /**
    * The KeySpec form of a key type. DES and TDES have none and throw IllegalArgumentException.
    */
   private static com.solbevo.vdi.crypto.SecurityManager.KeyType specType(KeyType keyType) {
      // A null type stays null so the KeySpec carries no type; otherwise the library constant is
      // looked up by the same name.
      return keyType == null ? null : com.solbevo.vdi.crypto.SecurityManager.KeyType.valueOf(keyType.name());
   }

   /**
    * Returns the index of the closing brace of a leading tag, or -1 when the text does not start
    * with "{" or lacks a later "-" followed by "}". For "{a-b}xyz" it finds "{" at 0, "-" at 2 and
    * "}" at 4 and returns 4, so callers take "{a-b" as the tag and "xyz" as the payload. A null
    * text throws NullPointerException.
    */
   private static int CheckTag(String text) {
      int offset1 = text.indexOf("{");
      if (offset1 != 0)
          return -1;
      int offset2 = text.indexOf("-", offset1);
      if (offset2 == -1)
          return -1;
      int offset3 = text.indexOf("}", offset2);
      if (offset3 == -1)
          return -1;
      return offset3;
  }

   public DestroyableString encrypt(DestroyableString sourceText)throws SecurityManagerException {
	  return encrypt(sourceText, null);

   }
   
   public DestroyableString encrypt(DestroyableString sourceText, KeyName keyName) throws SecurityManagerException {
	  return encrypt(sourceText, keyName, null);

   }
	   
   public DestroyableString encrypt(DestroyableString sourceText, KeyName keyName, KeyType keyType) throws SecurityManagerException{
	   return encrypt(sourceText, keyName, keyType, null);
   }
   
   public DestroyableString encrypt(DestroyableString sourceText, KeyName keyName, KeyType keyType, PropertyBag params) throws SecurityManagerException{
	   return encrypt(sourceText, new KeySpec(keyName, specType(keyType)), params);
   }
   
   public DestroyableString encrypt(DestroyableString sourceText, KeySpec keySpec, PropertyBag params) throws SecurityManagerException {
	  String result = encrypt(sourceText.getBytes() , keySpec , params);
	  // A null or empty string from the byte-array encrypt counts as failure: it is logged with
	  // the key spec and null is returned instead of throwing.
	  if(!StringUtils.isEmpty(result)) {
		  return DestroyableString.fromCipherString(result, true);
	  }
	  log.error("Failed to encrypt with " + keySpec.toString());
	  return null;
	   
   }

   
   public String encrypt(byte[] sourceText, KeySpec keySpec, PropertyBag params) {
      String resultValue = null;

      if (sourceText == null) {
          throw new IllegalArgumentException(
                  "encrypt: No source text");
      }

      if (keySpec == null) {
          throw new IllegalArgumentException(
                  "encrypt: No key spec");
      }

      // A name in the spec also supplies the generation. With neither name nor type, the key falls
      // back to the node master name, so a bare encrypt uses the key that populateKey serves from
      // the SMSS store.
      Key theKey = new Key();
      if (keySpec.getName() != null) {
          theKey.name = keySpec.getName().name;
          theKey.generation = keySpec.getName().gen;
      } else if (keySpec.getType() == null) { // Defaults for generic encrypt complement
                                      // decrypt
          theKey.name = "nodeMS";
      }
      if (keySpec.getType() != null) {
          
    	  theKey.type = keySpec.getType().toString();
          // Only a DES type, compared without case, marks the key simple.
          if ("DES".equalsIgnoreCase(theKey.type))
              theKey.simple = true;
      }

      else
          theKey.type = defaultKeyType;
      
      theKey.schemeVer = keySpec.getTypeVersion();

      // Params may override the key value and add authentication data. Each buffer is rewound so
      // its whole content up to the limit is copied, whatever position the caller left it at.
      if (params != null) {
          ByteBuffer keyValue = params.getBinary("SessionKey");
          if (keyValue != null) {
              keyValue.rewind();
              byte[] keyValueBytes = new byte[keyValue.remaining()];
              keyValue.get(keyValueBytes);
              theKey.value = EncryptionUtility.bytesToChars(keyValueBytes);
          }
          ByteBuffer authDataValue = params.getBinary("AuthData");
          if (authDataValue != null) {
              authDataValue.rewind();
              byte[] authDataValueBytes = new byte[authDataValue.remaining()];
              authDataValue.get(authDataValueBytes);
              theKey.authData = authDataValueBytes;
          }
      }

      return doEncrypt(sourceText, theKey);
  }
 
   @Deprecated 
   public String encrypt(String sourceText, String keyName, boolean noopOnEncrypted)
   {
      return encrypt(sourceText, keyName, defaultKeyType,  0, noopOnEncrypted);
   }

   @Deprecated 
   public String encrypt(String sourceText, String keyName)
   {
      return encrypt(sourceText, keyName, defaultKeyType, 0);
   }

   @Deprecated 
   public String encrypt(String sourceText)
   {
      return encrypt(sourceText, "nodeMS");
   }

   @Deprecated 
   public String encrypt(String sourceText, String keyName, String keyType, int keyGeneration)
   {
      return encrypt(sourceText, keyName, keyType, keyGeneration, NOOP_DEFAULT);
   }

   @Deprecated 
   public String encrypt(String sourceText, String keyName, String keyType, int keyGeneration, boolean noopOnEncrypted)
   {
	  String textToEncrypt;
      // Already tagged text is either returned as is or decrypted first, so it is encrypted again
      // under the requested key rather than wrapped twice.
      int offset = CheckTag(sourceText);
      if (offset != -1)
      {
         if (noopOnEncrypted)
         {
            return sourceText;
         }
         else
         {
            textToEncrypt = decrypt(sourceText);
         }
      }
      else
      {
    	  textToEncrypt = sourceText;
      }

      KeyName name = new KeyName(keyName);
      name.setGen(keyGeneration);
      KeyType type = null;
      // An empty key type leaves the type null; an unknown name is logged and gives null rather
      // than an exception.
      if(!StringUtils.isEmpty(keyType)) {
    	  try {
    	  type = KeyType.valueOf(keyType);
    	  }catch (IllegalArgumentException ix) {
    		log.error("Unsupport key type " + keyType);
    		return null;
    	  }
      }
 
      return SecurityManager.this.encrypt(textToEncrypt.getBytes(StandardCharsets.UTF_8), new KeySpec(name,  specType(type)), null);
   }

   
   public byte[] encrypt(byte[] sourceText, KeyName keyName ) {
	   return encrypt(sourceText, keyName, null);
   }
   
   public byte[] encrypt(byte[] sourceText, KeyName keyName , KeyType keyType) {
	   // The tagged cipher string is returned as its UTF-8 bytes, or null when encryption gave
	   // null.
	   String result = SecurityManager.this.encrypt(sourceText, new KeySpec(keyName ,  specType(keyType)), null);
	   return result != null ? result.getBytes(StandardCharsets.UTF_8) : null;
   }


   private String doEncrypt(byte[] sourceText, Key theKey)  {
    String returnValue = null;

      // The key is filled before the permit is taken, so a missing key throws without ever holding
      // the lock.
      if (!populateKey (theKey))
         throw new IllegalArgumentException(
                     "Unable to encrypt for key " + theKey.getName()
                        + " - no valid keys found.");
      try
      {
          // If interrupted while waiting, no permit was taken, so the method returns null here
          // instead of entering the try whose finally releases it.
          kdfLock.acquire();
      }
      catch (InterruptedException e)
      {
    	  log.debug("encrypt: kdfLock acquire interrupted", e);
          return null;
      }
      try
      {
    	  EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);
  		if(encryptionSystem == null) {
  			log.debug("encrypt: unsupport key type " + theKey.type);
  			return null;
  		}

         byte[] encryptedText = encryptionSystem.encrypt(theKey, sourceText);

         if (encryptedText == null) {
        	 log.debug("encrypt failed with key type " + theKey.type);
        	 
            return null;
         }

         // Prefixing the key's tag lets decrypt rebuild the same key from the result; the produced
         // tag must satisfy CheckTag for that round trip to work.
         returnValue = theKey.createTag() + new String(encryptedText, StandardCharsets.UTF_8);
      }
      finally
      {
          kdfLock.release();
      }
      return returnValue;
   }


   /**
    * Decrypt. Any protected data in the cipher text is decrypted using
    * parameters defined in the cipher text.
    * 
    * @param cipherText Encrypted data to be decrypted. Cannot be null.
    * @return The plain text as bytes.
    */
  public byte[] decrypt(byte[] cipherText)
  {
     // Bytes are read as UTF-8 and no key value or auth data is supplied, so the key comes from
     // the tag and populateKey alone.
     return decrypt(new String(cipherText, StandardCharsets.UTF_8), null, null);

  }
   
  @Deprecated
  public String decrypt(String cipherText)
  {
     byte[] resultBytes = decrypt(cipherText, null, null);
     return resultBytes != null ? new String(resultBytes, StandardCharsets.UTF_8)
           : null;
  }

 
  public DestroyableString decrypt(String cipherText, byte[] keyValue) throws SecurityManagerException {
	  
	  // The caller's key bytes are converted to chars and set on the parsed key before populateKey
	  // runs.
	  byte[] result = decrypt(cipherText, EncryptionUtility.bytesToChars(keyValue), null);
	  return DestroyableString.from(result, true);
  }

  
  public byte[] decrypt(String cipherText, char[] keyValue, byte[] authData) {
      byte[] returnValue;

      String textToDecrypt; 

      if (cipherText == null) {
          throw new IllegalArgumentException(
                  "decrypt: No cipher text");
      }

      int offset = CheckTag(cipherText);
      // Untagged text is treated as plain and returned as its UTF-8 bytes, with no key lookup and
      // no lock.
      if (offset == -1) { 
    	 return cipherText.getBytes(StandardCharsets.UTF_8);
      }

      // The payload starts after the closing brace, and the tag passed to parseTag leaves that
      // brace out.
      textToDecrypt = cipherText.substring(offset + 1);
      String tag = cipherText.substring(0, offset);
      Key theKey = new Key();
      theKey.parseTag(tag);
      // A supplied key value and auth data are set after parsing and before populateKey, so they
      // are already in place when the store fills the key.
      if (keyValue != null) {
          theKey.setValue(keyValue);
      }
      if (authData != null) {
          theKey.setAuthData(authData);
      }

      if (!populateKey(theKey)) {
    	  throw new IllegalArgumentException(
                  "Unable to decrypt text " + cipherText
                          + " - no valid keys found.");
      }
      try
      {
          kdfLock.acquire();
      }
      catch (InterruptedException e)
      {
          log.debug("decrypt: kdfLock acquire interrupted", e);
          return null;
      }
      try
      {

         EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);

         if (encryptionSystem == null) {
             log.debug("decrypt: unsupport key type " + theKey.type);
             return null;
         }

         returnValue = encryptionSystem.decrypt(theKey, textToDecrypt);
      }
      finally
      {
          kdfLock.release();
      } 
      return returnValue;
  }

  /**
   * Decrypt. Any protected data in the reference text string is decrypted using parameters defined in the
   * reference text.
   * @param	referenceText	Data reference text to be decrypted.  

   * @return					The plain text data as a byte[], or null if the text carries no tag.
   */
  public byte[] getData(String referenceText) 
  {
	  byte[] returnValue;
	  
	  int offset = CheckTag(referenceText);
	  // Unlike decrypt, untagged reference text gives null rather than the text itself.
	  if (offset == -1) return null;
	  
	  String ref = referenceText.substring(offset + 1);
	  String tag = referenceText.substring(0, offset);
	  
	  Key theKey = new Key();
	  theKey.parseTag(tag);
	  
      if (!populateKey (theKey))
          throw new IllegalArgumentException(
                  "Unable to decrypt text " + referenceText + " - no valid keys found.");
      try
      {
          kdfLock.acquire();
      }
      catch (InterruptedException e)
      {
          log.debug("decrypt: kdfLock acquire interrupted", e);
          return null;
      }
      try
      {

    	  EncryptionSystem rcs = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);

          if (rcs == null) {
              log.debug("getData: unsupport key type " + theKey.type);
              return null;
          }
          // The system resolves the reference through getData rather than decrypt.
          returnValue = rcs.getData(theKey, ref);
      }
      finally
      {
          kdfLock.release();
      }
      return returnValue;
  }

  public String putData(byte[] data, String keyName)
  {
      return putData(data, keyName, defaultKeyType, 0);
  }

  public String putData(
          byte[] data, String keyName, String keyType, int keyGeneration)
  {

      Key theKey = new Key();
      theKey.name=keyName;
      theKey.type=keyType;
      theKey.generation=keyGeneration;
      // Unlike the spec-based encrypt, the type string is used directly, with no check against
      // KeyType.
      if ("DES".equalsIgnoreCase(keyType)) {
          theKey.simple = true;
      }
      if (!populateKey(theKey)) {
          throw new IllegalArgumentException(
                  "Unable to put data for key " + keyName
                          + " - no valid keys found.");
      }

      try{
          kdfLock.acquire();
      }
      catch (InterruptedException e)
      {
          log.debug("encrypt: kdfLock acquire interrupted", e);
          return null;
      }
      try{
    	  EncryptionSystem rcs = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);

          String  commEncrypted =  rcs.putData(theKey, data);

          // The tag is prefixed as in doEncrypt, so the result can be passed back to getData.
          String  returnValue = theKey.createTag()+ commEncrypted;

          return returnValue;
      }
      finally
      {
          kdfLock.release();
      }
  }

  /**
   * Frees protected data. Currently does nothing.
   * @param keyType
   * @param protectedData
   * @return always 0
   */
  public int clearData(String keyType, List<String> protectedData)
  {
      int result = 0;
      return result;
  }


   // Intentionally does nothing.
   public void setKey(String key, String keyName)
   {
   }

   /**
    * Picks a key store by name, ignoring case: a new StaticKeyStore for SSO, or the shared
    * SMSSKeyStore for the node master key. Any other name, null included, needs no store, so it
    * returns true and leaves the key unchanged. Otherwise the store's answer decides, and every
    * caller throws IllegalArgumentException when it is false.
    */
   private  boolean populateKey(Key key)
   {
      KeyStore store=null;
      // supported key names
      if (KEYNAME_SSO.equalsIgnoreCase(key.name))
      {
         store=new StaticKeyStore();
      }
      else if (KEYNAME_SMSS_MASTER.equalsIgnoreCase(key.name))
      {
         store=SMSSKeyStore.GetInstance();
      }
      return (store != null) ? store.populateKey(key) : true;
    }

}
