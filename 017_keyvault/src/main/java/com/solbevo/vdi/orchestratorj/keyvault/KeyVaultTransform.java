package com.solbevo.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * A KeyVault transform wraps the transform parameters between a
 * transform specification (e.g. "AES/ECB/NoPadding") and the
 * Orchestrator PropertyBag format.
 * 
 * Transform parameters include the algorithm (AES or RSA), the
 * mode (CBC, ECB, OFB, CFB or CTS), the padding (NoPadding, PKCS5Padding,
 * RandomPadding or ZeroPadding), Initialization Vector (IV) and Salt (either or both
 * may be unspecified, but #setIV(int) or #setSalt(int) may be called
 * to create the random values).
 *
 */
public class KeyVaultTransform {

	/**
	 * Enumeration of possible encryption algorithms.
	 *
	 */
	public enum EncryptionName {
		AES, RSA;
		
		/**
		 * Upper-cases the name before valueOf, so "aes" and "Rsa" are accepted. An unknown name
		 * throws IllegalArgumentException, and a null name throws NullPointerException.
		 */
		public static EncryptionName fromString(final String type) {
		    return valueOf(type.toUpperCase());
        }
	}
	
	/**
	 * Enumeration of possible encryption modes.
	 *
	 */
	public enum EncryptionMode {
		/**
		 * These codes are what toPropertyBag writes as KP_MODE, so renumbering one changes the
		 * serialized transform. For example, ECB is sent as "2".
		 */
		CBC(1), ECB(2), OFB(3), CFB(4), CTS(5);
		
		private final int mode;
		
		private EncryptionMode(final int mode) {
			this.mode = mode;
		}
		
		public int asInteger() {
			return mode;
		}
		
		public String asIntegerString() {
			return Integer.toString(mode);
		}

		public static EncryptionMode fromString(final String type) {
            return valueOf(type.toUpperCase());
        }

		/**
		 * Reverse of asInteger. An unknown code throws IllegalArgumentException whose message is
		 * the number.
		 */
		public static EncryptionMode fromValue(final int mode) {
			for (EncryptionMode m : EncryptionMode.values()) {
				if(m.asInteger() == mode)
					return m;
			}
			throw new IllegalArgumentException(Integer.toString(mode));
		}
	}
	
	/**
	 * Enumeration of possible padding types.
	 *
	 */
	public enum EncryptionPadding {
		/**
		 * These codes are what toPropertyBag writes as KP_PADDING. NoPadding (0) is the one value
		 * never written.
		 */
		NoPadding(0), PKCS5Padding(1), RandomPadding(2), ZeroPadding(3);
		
		private final int padding;
		
		private EncryptionPadding(final int padding) {
			this.padding = padding;
		}
		
		public int asInteger() {
			return padding;
		}
		
		public String asIntegerString() {
			return Integer.toString(padding);
		}
		
		/**
		 * Padding names are mixed case, so the upper-case-then-valueOf lookup used by the other
		 * enums would fail here. A null type matches nothing and throws IllegalArgumentException
		 * with message "null".
		 */
		public static EncryptionPadding fromString(final String type) {
		    for(final EncryptionPadding p : EncryptionPadding.values()) {
		        if(p.name().equalsIgnoreCase(type)) {
		            return p;
		        }
		    }
			throw new IllegalArgumentException(type);
		}

		public static EncryptionPadding fromValue(final int padding) {
			for (EncryptionPadding p : EncryptionPadding.values()) {
				if(p.asInteger() == padding)
					return p;
			}
			throw new IllegalArgumentException(Integer.toString(padding));
		}
	}

	private static final String TRANS_SEPARATOR = "/";
    
    /**
     * SecureRandom to use for generating initialization vectors and salts.
     */
    private SecureRandom sr;

    /**
     * The encryption algorithm to use
     */
    private final EncryptionName algorithm;
    
    /**
     * The encryption mode to use (default is "ECB" for RSA, "CBC" otherwise)
     */
    private final EncryptionMode mode;
    
    /**
     * The padding method to use (default is "PKCS5Padding" for RSA,
     * "NoPadding" otherwise)
     */
    private final EncryptionPadding padding;

    /**
     * Initialization Vector. This may be null.
     */
    private byte[] iv;
    
    /**
     * Salt. This may be null.
     */
    private byte[] salt;
    
    /**
     * Create a KeyVaultTransform with the given transform specification.
     * 
     * @param specification transform specification (e.g. "AES/ECB/NoPadding")
     * @throws KeyVaultException if the specification is invalid
     */
    public KeyVaultTransform(final String specification) throws KeyVaultException {
    	this(specification, (byte[])null /* iv */, (byte[])null /* salt */);
    }

    /**
     * Create a KeyVaultTransform with the given transform specification.  
     * 
     * @param specification string representing the format <algorithm>[/mode[/padding]]
     * @param iv optional initialization vector (may be null)
     * @param salt optional salt (may be null)
     * @throws KeyVaultException if the specification is invalid
     */
    public KeyVaultTransform(final String specification, final byte [] iv,
            final byte[] salt) throws KeyVaultException {
        
        if (specification == null) {
            throw new KeyVaultException("Empty transform specification");
        }
        
        // A limit of 3 keeps anything after the second separator in the padding part. For example,
        // "AES/CBC/NoPadding/x" yields padding "NoPadding/x", which is rejected. Trailing empty
        // parts are kept too, so "AES/" fails on an empty mode.
        final String [] transComponents = specification.split("[/]", 3);
        if(transComponents.length == 0) {
            throw new KeyVaultException("Invalid transform specification: " + specification);
        }

        // parse the algorithm from the first component
        EncryptionName algo;
        // An empty specification reaches here as a single empty component and is rejected as an
        // invalid algorithm.
        try {
            algo = EncryptionName.fromString(transComponents[0]); 
        } catch (final IllegalArgumentException e) {
            throw new KeyVaultException("Invalid algorithm in transform specification: "
                    + e.getMessage());
        }
        
        // set defaults based on the algorithm (but some may be overriden below)
        EncryptionMode m  = EncryptionName.RSA.equals(algo) ? EncryptionMode.ECB : EncryptionMode.CBC;
        // RSA defaults to ECB/PKCS5Padding and AES to CBC/NoPadding. A bare "AES" therefore yields
        // a bag with neither KP_MODE nor KP_PADDING, while a bare "RSA" yields KP_MODE "2" and
        // KP_PADDING "1".
        EncryptionPadding p = EncryptionName.RSA.equals(algo) ? EncryptionPadding.PKCS5Padding : EncryptionPadding.NoPadding;
        
        // override mode (if requested)
        if(transComponents.length > 1) {
            try {
                m = EncryptionMode.fromString(transComponents[1]);
            } catch (final IllegalArgumentException e) {
                throw new KeyVaultException("Invalid mode in transform specification: "
                        + e.getMessage());
            }
        }

        // override padding (if requested)
        if(transComponents.length > 2) {
            try {
                p = EncryptionPadding.fromString(transComponents[2]);
            } catch (final IllegalArgumentException e) {
                throw new KeyVaultException("Invalid padding in transform specification: "
                        + e.getMessage());
            }
        }
        
        // Assign values
        this.algorithm = algo;
        this.mode = m;
        this.padding = p;

        // assign preset initialization vector (or null)
        this.iv = iv;

        // assign preset salt (or null)
        this.salt = salt;
    }

    /**
     * @return the Initialization Vector for this transform, or null
     */
    public byte [] getIV() {
        // Returns the stored array itself, so changes made by the caller change this transform.
        return this.iv;
    }

    /**
     * @return the Salt for this transform, or null
     */
    public byte [] getSalt() {
        return this.salt;
    }

    public void setIV(final byte[] iv) {
        this.iv = iv;
    }

    /**
     * Generate a random Initialization Vector for this transform
     * 
     * @param keyLength the length of the associated key in bits
     */
    public void setIV(final int keyLength) {
        // Created on first generation and then shared by setIV and setSalt.
        if (this.sr == null) {
            this.sr = new SecureRandom();
        }
        // One byte per 8 key bits, rounded down: 128 gives 16 bytes and 100 gives 12. A key length
        // below 8 gives an empty IV, which toPropertyBag leaves out, and a negative length throws
        // NegativeArraySizeException.
        final byte [] genData = new byte[keyLength / 8];
        this.sr.nextBytes(genData);
        this.iv = genData;
    }
    
    public void setSalt(final byte[] salt) {
        this.salt = salt;
    }

    /**
     * Generate a random salt for this transform
     * 
     * @param keyLength the keyLength in bits
     */
    public void setSalt(final int keyLength) {
        if (this.sr == null) {
            this.sr = new SecureRandom();
        }
        // Half the IV size, at one byte per 16 key bits: 256 gives 16 bytes and 128 gives 8.
        final byte [] genData = new byte[keyLength / 16];
        this.sr.nextBytes(genData);
        this.salt = genData;
    }
    
    /**
     * The algorithm is never written to the bag; only mode, padding, IV and salt are.
     */
    public PropertyBag toPropertyBag() {
        final PropertyBag transform = new PropertyBag();
        
        // Only a non-CBC mode is written, as its integer code.
        if(!EncryptionMode.CBC.equals(this.mode)) {
            transform.add("KP_MODE", this.mode.asIntegerString());
        }

        if(!EncryptionPadding.NoPadding.equals(this.padding)) {
            transform.add("KP_PADDING", this.padding.asIntegerString());
        }

        // A null or zero-length IV is left out of the bag entirely.
        if ((this.iv != null) && (this.iv.length > 0)) {
            transform.addBinary("KP_IV", this.iv);
        }

        if ((this.salt != null) && (this.salt.length > 0)) {
            transform.addBinary("KP_SALT", this.salt);
        }
        
        return transform;
    }
    
    public String toSpec() {
        // Always emits all three parts, defaults included. A bare "RSA" prints as
        // "RSA/ECB/PKCS5Padding", and parsing that back gives the same algorithm, mode and padding
        // but no IV or salt.
        return this.algorithm.name() + TRANS_SEPARATOR + this.mode.name() + TRANS_SEPARATOR + this.padding.name();
    }
    
    @Override
    public String toString() {
        // Hex of the unsigned value, so leading zero bytes are lost: {0x00, 0x0A} prints "a". An
        // empty array prints "0", while null prints "00".
        final String i = (this.iv != null) ? new BigInteger(1 /* positive */, this.iv).toString(16) : "00";
        final String s = (this.salt != null) ? new BigInteger(1 /* positive */, this.salt).toString(16) : "00";
        return "KeyVaultTransform[" + this.toSpec() + ", iv=" + i + ", salt=" + s + "]";
    }
}
