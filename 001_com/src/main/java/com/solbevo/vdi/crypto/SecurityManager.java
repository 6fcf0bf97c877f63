/*
 * Wraps a message-based interface to a local security service. Each call packs its arguments into
 * a PropertyBag, sends one named command to a single local target through MessageHandler.SendMsg,
 * and treats a nonzero result code as failure, raising SecurityManagerException with the service's
 * formatted error. The commands cover encryption and decryption, storing, fetching and removing
 * data by a reference string, and creating and checking keys. Convenience overloads lead into one
 * full method per command. Payload bytes travel under the Binary entry in both directions, and
 * plaintext that is decrypted or fetched is re-encrypted under the session key before it is
 * returned as a DestroyableString.
 */
package com.solbevo.vdi.crypto;

import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SecurityManager {
    
    /**
     * Every command is addressed to this one local target; the command names below are the verbs
     * it accepts.
     */
    private static final String LOCAL_TARGET = "[local]SecurityManager";
    
    private static final String CMD_GET_DATA = "GetData";
    private static final String CMD_PUT_DATA = "PutData";
    private static final String CMD_REMOVE_DATA = "RemoveData";
    private static final String CMD_DECRYPT = "Decrypt";
    private static final String CMD_ENCRYPT = "Encrypt";
    private static final String CMD_CHECK_KEY = "CheckKey";
    private static final String CMD_INIT_KEY = "InitKey";
    
    /**
     * Request and reply entry names: Binary carries the payload both ways, Gen the key generation,
     * Scheme the key format, Params a nested bag of hints, and Ref the handle that putData returns
     * and that getData and removeData take.
     */
    private static final String KEY_BINARY = "Binary";
    private static final String KEY_GEN = "Gen";
    private static final String KEY_NAME = "Name";
    private static final String KEY_PARAMS = "Params";
    
    private static final String KEY_REF = "Ref";
    private static final String KEY_SCHEME = "Scheme";
    
    /**
     * Only compare sets these, inside the hints bag, so decryption can use a caller-supplied
     * session key with optional authentication data.
     */
    private static final String KEY_AUTH_DATA = "AuthData";
    private static final String KEY_SESSION_KEY = "SessionKey";
    
    public static final String KEYNAME_SSO = "SSO";
    public static final String KEYNAME_CMS = "CMS";
    public static final String KEYNAME_FMS = "FMS";
    public static final String KEYNAME_SESS = "";
    public static final String KEYNAME_SMSS_MASTER = "NodeMS";
    
    public static enum KeyType {
		AES,
		ASKS,
		LSEK,
		SMSS
	}
    
    private static SecurityManager instance = null;
    
	protected SecurityManager() {
	}
	
	/**
	 * Lazily creates the shared instance, checking a second time under the class lock so that two
	 * threads passing the first check together still build only one object.
	 */
	public static SecurityManager manager() {
	    if (instance == null) {
	        synchronized (SecurityManager.class) {
                if (instance == null) {
                    instance = new SecurityManager();
                }
            }
        }
        return instance;
	}
	
	//encrypt text without naming a key
    public DestroyableString encrypt(DestroyableString plain) throws SecurityManagerException {
        // The null resolves to the DestroyableString and KeyName overload, not the byte-array one,
        // so this ends in a KeySpec with no name and no type.
        return encrypt(plain, null);
    }
    
    //encrypt raw bytes using the specified key
    protected byte[] encrypt(byte[] plain, KeyName name) throws SecurityManagerException {
        // Used by readResult to wrap plaintext under the session key; unlike the KeySpec path, it
        // always sends Name and Gen and returns raw cipher bytes.
        if (plain == null) throw new SecurityManagerException("encrypt: No source text");

        //Initialize PropertyBag-s for SendMesage
        PropertyBag params = new PropertyBag();
        PropertyBag output = new PropertyBag();
        
        params.add(KEY_NAME, name.getFullName());
        params.addInt(KEY_GEN, name.getGen());

        //Add the parameters
        putBinary(params, plain);

        try {
            int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_ENCRYPT, params, output);
            if (res != 0) throw new SecurityManagerException("encrypt: " + output.formatError(res));
            return output.getBinaryByteArray(KEY_BINARY);
        } finally {
            // Clears the request bag, which holds the copied plaintext, whether the call succeeds
            // or throws.
            if (params != null) params.clear();
        }
    }
	
    protected DestroyableString encrypt(byte[] plain, KeySpec keySpec, PropertyBag hints) throws SecurityManagerException {
    	if (plain == null) throw new SecurityManagerException("encrypt: No source text");

    	//Initialize PropertyBag-s for SendMesage
    	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();

    	// Name and Gen, and separately Scheme, are optional; any that is null is left out of the
    	// request.
    	KeyName keyName = keySpec.getName();
    	if (null != keyName) {
    		params.add(KEY_NAME, keyName.getFullName());
    		params.addInt(KEY_GEN, keyName.getGen());
    	}
    	String format = keySpec.getTypeString();
    	if (null != format) params.add(KEY_SCHEME, format);

    	if (null != hints) {
    		params.addBag(KEY_PARAMS, hints);
    	}
    	//Add the parameters
    	putBinary(params, plain);

    	try {

    		int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_ENCRYPT, params, output);
    		if (res != 0) throw new SecurityManagerException("encrypt: " + output.formatError(res));

    		// Ciphertext is wrapped as it is (useSession false), using the default pool.
    		return readResult(output, true, false);

    	} finally {
    		params.clear();
    	}
    }
    
    protected byte[] decrypt(byte[] encrypted, PropertyBag hints) throws SecurityManagerException {
    	// Rejects an empty array as well as null, while the byte-array encrypt rejects only null.
    	if ((encrypted == null) || (encrypted.length == 0)) throw new SecurityManagerException("decrypt: No cipher text");

        //Initialize PropertyBag-s for SendMesage
        PropertyBag params = new PropertyBag();
        PropertyBag output = new PropertyBag();

        if (null != hints) {
    		params.addBag(KEY_PARAMS, hints);
    	}
        //Add the parameters
    	putBinary(params, encrypted);
    	
        try {
        	int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_DECRYPT, params, output);
        	if (res != 0) {
        		throw new SecurityManagerException("decrypt: " + output.formatError(res));
        	}
        	return output.getBinaryByteArray(KEY_BINARY);	//caller responsible for clearing result
        } finally {
            // Clears the reply bag after the result bytes have been read from it.
            if (output != null) output.clear();
        }	
    }
	
    /**
     * Decrypts both ciphertexts with the same hints and compares the plaintexts byte for byte.
     * Hints are built only when sessionKey is non-null, so authData is ignored without a session
     * key. Because putBinary zeroes its input, encrypted1 and encrypted2 are both zeroed by the
     * time this returns.
     */
    protected boolean compare(byte[] encrypted1, byte[] encrypted2, byte[] sessionKey, byte[] authData) throws SecurityManagerException {
		
		PropertyBag hints = null;
		if (null != sessionKey) {
			hints = new PropertyBag();
			hints.addBinary(KEY_SESSION_KEY, sessionKey);
			if (null != authData)
				hints.addBinary(KEY_AUTH_DATA, authData);
		}
		
		byte[] buffer1 = null;
		byte[] buffer2 = null;
		
		try {
			buffer1 = decrypt(encrypted1, hints);
			buffer2 = decrypt(encrypted2, hints);
			return Arrays.equals(buffer1, buffer2);
		} finally {
			// Both plaintexts are wiped even if the second decrypt throws; buffer2 is then still
			// null, so only buffer1 is filled.
			if (null != buffer2) Arrays.fill(buffer2, (byte)0);
			if (null != buffer1) Arrays.fill(buffer1, (byte)0);
		}
	}
    
    //encrypt text using the specified key, and the default algorithm for that key
    public DestroyableString encrypt(DestroyableString plain, KeyName name) throws SecurityManagerException {
        return encrypt(plain, name, null);
    }

    //encrypt text using the specified key, and the specified/overriding format, and default algorithm parameters
    public DestroyableString encrypt(DestroyableString plain, KeyName name, KeyType keyType) throws SecurityManagerException {
        return encrypt(plain, name, keyType, null);
    }
    
    //encrypt text using the specified key, and the specified/overriding format/mode and algorithm parameters
    public DestroyableString encrypt(DestroyableString plain, KeyName name, KeyType keyType, PropertyBag hints) throws SecurityManagerException {
    	// Bundles name and type into a KeySpec so that every public encrypt overload ends in the
    	// KeySpec path.
    	KeySpec keySpec = new KeySpec(name, keyType);
    	return encrypt(plain, keySpec, hints);
    }

    //encrypt text using the specified key, and the specified format/mode and algorithm parameters
    public DestroyableString encrypt(DestroyableString plain, KeySpec keySpec, PropertyBag hints) throws SecurityManagerException {
    	// A destroyed string is rejected in the same way as a missing one.
    	if ((plain == null) || plain.isDestroyed()) throw new SecurityManagerException("encrypt: No source text");

    	return encrypt(plain.rawBytes(), keySpec, hints);  	
    }

    public DestroyableString decrypt(DestroyableString encrypted) throws SecurityManagerException {
    	return decrypt(encrypted, false);
    }
    
    public DestroyableString decrypt(DestroyableString encrypted, boolean useDefaultPool) throws SecurityManagerException {
    	// No hints are sent from this path, only the cipher bytes.
    	if ((encrypted == null) || encrypted.isEmpty()) throw new SecurityManagerException("decrypt: No cipher text");

    	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();

    	putBinary(params, encrypted);

        try {
            int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_DECRYPT, params, output);
            if (res != 0) throw new SecurityManagerException("decrypt: " + output.formatError(res));
            // useSession is true, so the recovered plaintext reaches the caller re-encrypted under
            // the session key rather than in the clear.
            return readResult(output, useDefaultPool, true);
        } finally {
            output.clear();
        }
    }
        
    // Storage

    public String putData(DestroyableString data, KeyName name) throws SecurityManagerException {
    	return putData(data, name, null);
    }
    
    public String putData(DestroyableString data, KeyType format) throws SecurityManagerException {
    	return putData(data, null, format);
    }

    public String putData(DestroyableString data, KeyName name, KeyType format) throws SecurityManagerException {
    	return putData(data, name, format, null);
    }

    /**
     * Stores the data with the service and returns the reference from the reply, falling back to
     * null when Ref is absent.
     */
    public String putData(DestroyableString data, KeyName name, KeyType format, PropertyBag hints) throws SecurityManagerException {
    	if ((data == null) || data.isEmpty()) throw new SecurityManagerException("putData: No data");

    	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();
    	
    	if (null != name) {
    		params.add(KEY_NAME, name.getFullName());
    		params.addInt(KEY_GEN, name.getGen());
    	}
    	// The enum constant's name, for example AES, is sent as the scheme.
    	if (null != format) params.add(KEY_SCHEME, format.name());
    	
    	if (null != hints) {
    		params.addBag(KEY_PARAMS, hints);
    	}
    	
    	putBinary(params, data);

        try {
        	int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_PUT_DATA, params, output);
            if (res != 0) throw new SecurityManagerException("putData: " + output.formatError(res));
            return output.get(KEY_REF, null);
        } finally {
            // Clears the request bag, which holds the copied data, on success and on failure
            // alike.
            if (params != null) params.clear();
        }
    }
    
    public DestroyableString getData(String ref) throws SecurityManagerException {
    	return getData(ref, false);
    }
    
    public DestroyableString getData(String ref, boolean useDefaultPool) throws SecurityManagerException {
    	if ((ref == null) || ref.isEmpty()) throw new SecurityManagerException("getData: No reference text");
    	
     	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();
    	
    	params.add(KEY_REF, ref);

        try {
        	int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_GET_DATA, params, output);
        	if (res != 0) throw new SecurityManagerException("getData: " + output.formatError(res));
        	// Fetched data is treated like decrypted text: it comes back re-encrypted under the
        	// session key.
        	return readResult(output, useDefaultPool, true);
        } finally {
            if (output != null) output.clear();
        }
    }
    
    public void removeData(String ref) throws SecurityManagerException {
    	removeData(ref, false);
    }
    
    public void removeData(String ref, boolean quiet) throws SecurityManagerException {
    	if ((ref == null) || (ref.length() == 0)) throw new SecurityManagerException("removeData: No reference text");
    	
     	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();
    	
    	params.add(KEY_REF, ref); 
    	int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_REMOVE_DATA, params, output);
    	// With quiet set, a nonzero result is ignored rather than thrown.
    	if ((res != 0) && !quiet) throw new SecurityManagerException("removeData: " + output.formatError(res));
    }
    
    public void initKey(KeyName keyName) throws SecurityManagerException {
    	initKey(keyName, null);
    }
    
    public void initKey(KeyType keyType) throws SecurityManagerException {
    	initKey(null, keyType);
    }
    
    public void initKey(KeyName keyName, KeyType keyType) throws SecurityManagerException {
    	initKey(keyName, keyType, null);
    }
    
    /**
     * Creates a key. Gen is not sent; the generation in the reply is written back into keyName
     * afterwards, or 0 if the reply leaves it out.
     */
    public void initKey(KeyName keyName, KeyType keyType, PropertyBag params) throws SecurityManagerException {
    	PropertyBag hints = new PropertyBag();
    	PropertyBag output = new PropertyBag();
    	
    	if (null != keyName) {
    		// Constant names are refused before anything is sent.
    		if (keyName.isConstant()) {
    			throw new SecurityManagerException("initKey: keyName cannot be Constant");
    		}
    		hints.add(KEY_NAME, keyName.getFullName());
    	}
    	if (null != keyType) hints.add(KEY_SCHEME, keyType.name());
    	if (null != params) hints.addBag(KEY_PARAMS, params);
    	
        int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_INIT_KEY, hints, output);
        if (res != 0) throw new SecurityManagerException("initKey: " + output.formatError(res));
    	
    	if (null != keyName) keyName.setGen(output.getInt(KEY_GEN, 0));
    }
    
    public boolean checkKey(KeyName keyName) {
    	return checkKey(keyName, null);
    }
    
    public boolean checkKey(KeyType keyType) {
    	return checkKey(null, keyType);
    }
    
    public boolean checkKey(KeyName keyName, KeyType keyType) {
    	PropertyBag params = new PropertyBag();
    	PropertyBag output = new PropertyBag();
    	
    	if (null != keyName) {
    		params.add(KEY_NAME, keyName.getFullName());
    		params.addInt(KEY_GEN, keyName.getGen());
    	}
    	if (null != keyType) {
    		params.add(KEY_SCHEME, keyType.name());
    	}
    	
        int res = MessageHandler.SendMsg(LOCAL_TARGET, CMD_CHECK_KEY, params, output);
        // Unlike the other commands this never throws: a nonzero result of any kind simply reads
        // as false.
        return (res == 0);
    }
	
    private void putBinary(PropertyBag params, DestroyableString raw) throws SecurityManagerException {
    	// The byte-array overload zeroes the array returned by rawBytes once it has been copied.
    	putBinary(params, raw.rawBytes());
    }
    
    /**
     * Copies raw into a direct buffer for the request, then zeroes raw even if the copy fails. For
     * example, a 5-byte array gives a 5-byte buffer: put leaves the position at 5, and flip sets
     * the limit to 5 and the position to 0, so the bag sees all 5 bytes.
     */
    private void putBinary(PropertyBag params, byte[] raw) {
    	try {
            ByteBuffer rawCopy = ByteBuffer.allocateDirect(raw.length);
            rawCopy.put(raw);
            rawCopy.flip();
            params.addBinary(KEY_BINARY, rawCopy);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }
    
    /**
     * Turns the reply's Binary bytes into a DestroyableString, first re-encrypting them under the
     * session key when useSession is set.
     */
    private DestroyableString readResult(PropertyBag output, boolean useDefaultPool, boolean useSession) throws SecurityManagerException {
    	byte[] binary = output.getBinaryByteArray(KEY_BINARY);

    	// A missing or zero-length payload yields an empty string without any session encryption.
    	if ((binary == null) || (binary.length == 0)) return DestroyableString.empty(useDefaultPool);

    	try {

    		if (useSession) {
    			byte[] encrypted = encrypt(binary, SecurityManagerUtil.SESS);
    			// The plaintext array has to be wiped here, because after the swap the finally
    			// block only sees the encrypted array.
    			Arrays.fill(binary, (byte)0);
    			binary = encrypted;
    		}
    		return DestroyableString.create(binary, useDefaultPool, true);
    	} finally {
            // Wipes whichever array binary now refers to: the reply bytes, or their
            // session-encrypted copy.
            Arrays.fill(binary, (byte) 0);
    	}
    }
}
