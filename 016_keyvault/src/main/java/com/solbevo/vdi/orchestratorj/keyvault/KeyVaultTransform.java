/*
 * Converts a cipher transform between a spec string such as "AES/GCM/NoPadding", its enum values,
 * and the PropertyBag that a key vault request carries. Both the enum and the string constructors
 * resolve the algorithm, chain mode and padding. Gaps get per-algorithm defaults: AES gets CBC and
 * NoPadding, and RSA gets no mode and RSA NoPadding. The constructor also decides once whether the
 * mode is AEAD. Callers then set the hash, extra data and foreign flag, may generate random IV and
 * salt bytes from one lazily created SecureRandom, and finally call toPropertyBag. In AEAD modes
 * the salt slot holds the authentication tag: setSalt only records a tag length, and
 * updateFromPropertyBag later stores the tag returned in a response.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A KeyVault transform wraps the transform parameters between a
 * transform specification (e.g. "AES/ECB/NoPadding") and the
 * PropertyBag format of a key vault request.
 *
 * Transform parameters include the algorithm (AES or RSA), the
 * chaining mode, the block or RSA padding, the hash algorithm, the
 * Initialization Vector (IV) and Salt (either or both may be unspecified,
 * but #setIV(int) or #setSalt(int) may be called to create the random values).
 */
public class KeyVaultTransform {

    /**
     * Used both inside the split regex (wrapped in a character class) and to join the toSpec
     * output, so parsing and printing stay in step.
     */
    private static final String SEPARATOR = "/";

    /**
     * The asymmetric flag drives all three default helpers below; only RSA sets it.
     */
    public enum EncryptionName {
        AES(false),
        RSA(true);
        private boolean asymmetric;

        EncryptionName(boolean asymmetric){
            this.asymmetric = asymmetric;
        }
        public static EncryptionName fromString(String name) {
            // Upper-cases before valueOf, so "aes" resolves to AES; an unknown name throws
            // IllegalArgumentException, and a null name throws NullPointerException from
            // toUpperCase.
            return valueOf(name.toUpperCase());
        }
        public boolean isAsymmetric() {
            return asymmetric;
        }
    }

    /**
     * The mode strings are what toPropertyBag sends as XF_CHAIN_MODE, so renaming them changes
     * what is sent. The integer codes are the older KP_MODE numbers (e.g. ECB is "2"); the
     * AEAD modes have none.
     */
    public enum EncryptionMode {
        CBC("ChainingModeCBC", 1),
        ECB("ChainingModeECB", 2),
        OFB("ChainingModeOFB", 3),
        CFB("ChainingModeCFB", 4),
        CTS("ChainingModeCTS", 5),
        CCM("ChainingModeCCM", 0),
        GCM("ChainingModeGCM", 0);

        private final String mode;
        private final int code;
        EncryptionMode(String mode, int code){
            this.mode = mode;
            this.code = code;
        }
        public String asString() {
            return mode;
        }
        public int asInteger() {
            return code;
        }
        public String asIntegerString() {
            return Integer.toString(code);
        }
        public static EncryptionMode fromString(String name) {
            // Upper-casing then valueOf works here because every constant name is already upper
            // case, so "gcm" resolves to GCM.
            return valueOf(name.toUpperCase());
        }
        /**
         * Reverse of asInteger. An unknown code (0 included) throws IllegalArgumentException whose
         * message is the number.
         */
        public static EncryptionMode fromValue(int code) {
            for (EncryptionMode m : values()) {
                if (code != 0 && m.code == code) {
                    return m;
                }
            }
            throw new IllegalArgumentException(Integer.toString(code));
        }
    }

    /**
     * These integer codes are what toPropertyBag sends as XF_BLOCK_PADDING, written as decimal
     * strings (NoPadding is "0").
     */
    public enum EncryptionPadding {
        NoPadding(0),
        PKCS5Padding(1),
        RandomPadding(2),
        ZeroPadding(3);

        private final int padding;
        EncryptionPadding(int padding){
            this.padding = padding;
        }
        public int asInteger() {
            return padding;
        }
        public String asIntegerString() {
            return Integer.toString(padding);
        }
        public static EncryptionPadding fromString(String name) {
            // Loops with a case-insensitive compare instead of valueOf(toUpperCase), because the
            // constant names are mixed case and "PKCS5PADDING" would never match "PKCS5Padding".
            for (EncryptionPadding p : values()) {
                if (p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            throw new IllegalArgumentException(name);
        }
        /**
         * Unknown codes throw IllegalArgumentException with the number as message; unlike
         * EncryptionMode.fromValue, 0 is valid here and maps to NoPadding.
         */
        public static EncryptionPadding fromValue(int padding) {
            for (EncryptionPadding p : values()) {
                if (p.asInteger() == padding) {
                    return p;
                }       
            }
            throw new IllegalArgumentException(Integer.toString(padding));
        }
    }

    /**
     * The codes are powers of two, sent as decimal strings under XF_RSA_PADDING (OAEPPadding is
     * "4"); OAEPPadding also moves the hash and extra data to the XF_PAD_* keys in toPropertyBag.
     */
    public enum RsaPadding {
        NoPadding(1),
        PKCS1Padding(2),
        OAEPPadding(4),
        PSSPadding(8);

        private final int padding;
        RsaPadding(int padding){
            this.padding = padding;
        }
        public int asInteger() {
            return padding;
        }
        public String asIntegerString() {
            return Integer.toString(padding);
        }
        public static RsaPadding fromString(String name) {
            for (RsaPadding p : values()) {
                if (p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            throw new IllegalArgumentException(name);
        }
        public static RsaPadding fromValue(int padding) {
            for (RsaPadding p : values()) {
                if (p.asInteger() == padding) {
                    return p;
                }       
            }
            throw new IllegalArgumentException(Integer.toString(padding));
        }
    }

    /**
     * algName is what toPropertyBag sends as XF_ALGID or XF_PAD_ALGID and what toString returns;
     * fromString matches it case-insensitively, and a null or unknown name throws
     * IllegalArgumentException.
     */
    public enum HashAlgorithmName {
        SHA1("SHA1"),
        SHA256("SHA256"),
        SHA384("SHA384"),
        SHA512("SHA512");

        private final String algName;
        HashAlgorithmName(String algName){
            this.algName = algName;
        }
        public static HashAlgorithmName fromString(String name) {
            if (name != null) {
                for (HashAlgorithmName h : values()) {
                    if (h.algName.equalsIgnoreCase(name))
                        return h;
                }
            }
            throw new IllegalArgumentException("No such hash algorithm: " + name);
        }
        public String toString() {
            return algName;
        }
    }

    /**
     * Gives each hash its hyphenated name, returned by toString, e.g. SHA256 becomes "SHA-256".
     */
    public enum DigestAlgorithmName {
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512");

        private final String algName;
        DigestAlgorithmName(String algName){
            this.algName = algName;
        }
        public static DigestAlgorithmName fromHash(HashAlgorithmName hash) {
            // Pairs the enums by constant name, so both must keep the same constant names; a null
            // hash throws NullPointerException here rather than the IllegalArgumentException
            // below.
            String wanted = hash.name();
            if (wanted != null) {
                for (DigestAlgorithmName h : values()) {
                    if (h.name().equals(wanted)) {
                        return h;
                    }
                }
            }
            throw new IllegalArgumentException("No such digest algorithm: " + wanted);
        }
        public static DigestAlgorithmName fromString(String name) {
            if (name != null) {
                for (DigestAlgorithmName h : values()) {
                    if (h.algName.equalsIgnoreCase(name))
                        return h;
                }
            }
            throw new IllegalArgumentException("No such digest algorithm: " + name);
        }
        public String toString() {
            return algName;
        }
    }

    private final EncryptionName algorithm;
    /**
     * True only for CCM and GCM; it decides whether the salt slot means an authentication tag and
     * whether setSalt generates bytes at all.
     */
    private final boolean aead;
    private EncryptionMode chainMode;
    /**
     * For AES only blockPadding is set by default and for RSA only rsaPadding; toPropertyBag sends
     * rsaPadding when both are non-null.
     */
    private EncryptionPadding blockPadding;
    private RsaPadding rsaPadding;
    private HashAlgorithmName hashAlgorithm;
    private byte[] iv;
    private byte[] salt;
    /**
     * Sent as the OAEP label when rsaPadding is OAEPPadding, otherwise as additional authenticated
     * data.
     */
    private byte[] extraData;
    /**
     * Tag length in bytes, set only in AEAD mode; 0 means XF_TAGLEN is omitted, and it is reset to
     * 0 once a tag arrives in a response.
     */
    private int tagLength;
    private boolean foreign;

    private SecureRandom secureRandom;

    public KeyVaultTransform(EncryptionName algorithm) throws KeyVaultException {
        this(algorithm, null, null, null);
    }

    public KeyVaultTransform(EncryptionName algorithm, EncryptionMode chainMode, EncryptionPadding blockPadding) throws KeyVaultException {
        this(algorithm, chainMode, blockPadding, null);
    }

    /**
     * Each null argument is replaced by the per-algorithm default; aead is read from the argument,
     * but a null mode resolves to CBC or none, neither of which is AEAD, so the result is the
     * same. The IV and salt stay null.
     */
    public KeyVaultTransform(EncryptionName algorithm, EncryptionMode chainMode, EncryptionPadding blockPadding, RsaPadding rsaPadding) throws KeyVaultException {
        if (algorithm == null) {
            throw new KeyVaultException("Missing algorithm name");
        }
        this.algorithm = algorithm;
        this.chainMode = (chainMode != null) ? chainMode : defaultMode(algorithm);
        this.blockPadding = (blockPadding != null) ? blockPadding : defaultPadding(algorithm);
        this.rsaPadding = (rsaPadding != null) ? rsaPadding : defaultRsaPadding(algorithm);
        this.aead = (chainMode == EncryptionMode.CCM || chainMode == EncryptionMode.GCM);
    }

    public KeyVaultTransform(String transform) throws KeyVaultException {
        this(transform, null, null);
    }

    public KeyVaultTransform(String transform, byte[] iv, byte[] salt) throws KeyVaultException {
        if (transform == null) {
            throw new KeyVaultException("Empty transform specification");
        }
        // The transform is a string like 'AES/CBC/PKCS5Padding', 'RSA/ECB/NoPadding'.
        String[] parts = transform.split("[" + SEPARATOR + "]", 3);
        if (parts.length == 0) {
            throw new KeyVaultException("Invalid transform specification: " + transform);
        }
        
        EncryptionName algorithm;
        try {
            // Lookup failures are rethrown as KeyVaultException carrying the enum lookup's
            // message.
            algorithm = EncryptionName.fromString(parts[0]);
        } catch (IllegalArgumentException ex) {
            throw new KeyVaultException("Invalid algorithm in transform specification: " + ex.getMessage());
        }
        EncryptionMode chainMode = defaultMode(algorithm);
        if (parts.length > 1) {
            try {
                chainMode = EncryptionMode.fromString(parts[1]);
            } catch (IllegalArgumentException ex) {
                throw new KeyVaultException("Invalid mode in transform specification: " + ex.getMessage());
            }
        }
        EncryptionPadding blockPadding = defaultPadding(algorithm);
        RsaPadding rsaPadding = defaultRsaPadding(algorithm);
        if (parts.length > 2) {
            try {
                // The third part is parsed as RSA padding for RSA and as block padding otherwise,
                // so "RSA/ECB/PKCS5Padding" is rejected.
                if (EncryptionName.RSA.equals(algorithm)) {
                    rsaPadding = RsaPadding.fromString(parts[2]);
                } else {
                    blockPadding = EncryptionPadding.fromString(parts[2]);
                }
            } catch (IllegalArgumentException ex) {
                throw new KeyVaultException("Invalid padding in transform specification: " + ex.getMessage());
            }
        }
        this.algorithm = algorithm;
        this.chainMode = chainMode;
        this.blockPadding = blockPadding;
        this.rsaPadding = rsaPadding;
        this.iv = iv;
        this.salt = salt;
        this.aead = (chainMode == EncryptionMode.CCM || chainMode == EncryptionMode.GCM);
    }

    public byte[] getIV() {
        return iv;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setHashAlgorithmName(HashAlgorithmName hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * The IV length in bytes depends on the mode: 11 for CCM, 12 for GCM and 16 otherwise. It is
     * turned into bits because setIV(int) takes bits, so GCM gives 96 bits and then 12 random
     * bytes. For RSA nothing happens and any existing IV is kept.
     */
    public void setIV() {
        if (!algorithm.isAsymmetric()) {
            int length = 16;
            if (chainMode != null) {
                switch (chainMode) {
                    case CCM:
                        length = 11;
                        break;
                    case GCM:
                        length = 12;
                        break;
                }
            }
            setIV(toBits(length));
        }
    }

    public void setIV(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Generate a random Initialization Vector for this transform: one byte per 8 key bits,
     * rounded down (128 gives 16 bytes).
     *
     * @param bits the length of the associated key in bits
     */
    public void setIV(int bits) {
        this.iv = randomBytes(bits);
    }

    /**
     * Call after setHashAlgorithmName, since the size follows the hash. AEAD gives 96 bits, which
     * setSalt(int) turns into tagLength 12 with no random bytes. Otherwise SHA256 gives 256 bits,
     * or 32 random bytes, while SHA1 or no hash gives 160 bits, or 20 bytes.
     */
    public void setSalt() {
        int bits;
        if (aead) {
            // AEAD modes use a 12 byte tag
            bits = toBits(12);
        } else if (hashAlgorithm != null) {
            switch (hashAlgorithm) {
                case SHA512:
                    bits = 512;
                    break;
                case SHA384:
                    bits = 384;
                    break;
                case SHA256:
                    bits = 256;
                    break;
                default:
                    bits = 160;
                    break;
            }
        } else {
            bits = 160;
        }
        setSalt(bits);
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * In AEAD mode the bits become tagLength (128 gives 16) and the salt is left unchanged;
     * otherwise random salt bytes replace the old salt.
     */
    public void setSalt(int bits) {
        if (aead) {
            // For AEAD modes only the tag length in bytes is kept
            this.tagLength = toBytes(bits);
        } else {
            this.salt = randomBytes(bits);
        }
    }

    public void setForeign(boolean foreign) {
        this.foreign = foreign;
    }

    public void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    /**
     * Example: "AES/GCM/NoPadding" after setIV() and setSalt() gives XF_CHAIN_MODE
     * "ChainingModeGCM", XF_BLOCK_PADDING "0", a 12-byte XF_IV and XF_TAGLEN 12.
     */
    public PropertyBag toPropertyBag() {
        PropertyBag bag = new PropertyBag();
        if (chainMode != null) {
            bag.add("XF_CHAIN_MODE", chainMode.asString());
        }
        if (rsaPadding != null) {
            bag.add("XF_RSA_PADDING", rsaPadding.asIntegerString());
        } else if (blockPadding != null) {
            bag.add("XF_BLOCK_PADDING", blockPadding.asIntegerString());
        }
        if (hashAlgorithm != null) {
            // Under OAEP the hash names the padding's digest (XF_PAD_ALGID); otherwise it is the
            // transform's own XF_ALGID.
            if (rsaPadding == RsaPadding.OAEPPadding) {
                bag.add("XF_PAD_ALGID", hashAlgorithm.algName);
            } else {
                bag.add("XF_ALGID", hashAlgorithm.algName);
            }
        }
        if (extraData != null) {
            if (rsaPadding == RsaPadding.OAEPPadding) {
                bag.addBinary("XF_PAD_LABEL", extraData);
            } else {
                bag.addBinary("XF_AAD", extraData);
            }
        }
        if (iv != null && iv.length > 0) {
            bag.addBinary("XF_IV", iv);
        }
        // Salt bytes take precedence over tagLength, so once a tag is stored only XF_TAG is sent,
        // and never XF_TAGLEN too.
        if (salt != null && salt.length > 0) {
            if (aead) {
                bag.addBinary("XF_TAG", salt);
            } else {
                bag.addBinary("KP_SALT", salt);
            }
        } else if (tagLength > 0) {
            bag.addInt("XF_TAGLEN", tagLength);
        }
        if (foreign) {
            bag.addBool("XF_FOREIGN", true);
        }
        return bag;
    }

    /**
     * Acts only in AEAD mode when the response carries XF_TAG. It stores the tag as the salt and
     * clears tagLength, so the next toPropertyBag sends XF_TAG instead of XF_TAGLEN. Every other
     * key in the bag is ignored.
     */
    public void updateFromPropertyBag(PropertyBag bag) {
        if (aead && bag.contains("XF_TAG")) {
            setSalt(bag.getBinaryByteArray("XF_TAG"));
            tagLength = 0;
        }
    }

    /**
     * Uses enum constant names, which the String constructor parses back, and always writes both
     * separators; a default RSA transform prints "RSA/ECB/NoPadding", and RSA without padding
     * prints "RSA/ECB/".
     */
    public String toSpec() {
        StringBuilder builder = new StringBuilder(algorithm.name());
        builder.append(SEPARATOR);
        if (chainMode != null) {
            builder.append(chainMode.name());
        } else if (algorithm.isAsymmetric()) {
            builder.append(EncryptionMode.ECB.name());
        }
        builder.append(SEPARATOR);
        if (EncryptionName.RSA.equals(algorithm)) {
            if (rsaPadding != null) {
                builder.append(rsaPadding.name());
            }
        } else if (blockPadding != null) {
            builder.append(blockPadding.name());
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        // BigInteger prints the bytes as unsigned hex and drops leading zeros, so {0x00, 0x0A}
        // becomes "a" and an empty array becomes "0"; only null gives "00".
        String ivString = "00";
        if (iv != null) {
            ivString = new BigInteger(1, iv).toString(16);
        }
        String saltString = "00";
        if (salt != null) {
            saltString = new BigInteger(1, salt).toString(16);
        }
        return "KeyVaultTransform[" + toSpec() + ", iv="+ ivString + ", salt=" + saltString + "]";
    }

    // Helpers

    private EncryptionMode defaultMode(EncryptionName algorithm) {
        return algorithm.isAsymmetric() ? null : EncryptionMode.CBC;
    }

    private EncryptionPadding defaultPadding(EncryptionName algorithm) {
        return algorithm.isAsymmetric() ? null : EncryptionPadding.NoPadding;
    }

    private RsaPadding defaultRsaPadding(EncryptionName algorithm) {
        return algorithm.isAsymmetric() ? RsaPadding.NoPadding : null;
    }

    /**
     * Bits round down to whole bytes, so 100 gives 12 bytes, and 0 gives an empty array, which
     * toPropertyBag skips; the SecureRandom is created on first use and reused for every later IV
     * and salt.
     */
    private byte[] randomBytes(int bits) {
        if (secureRandom == null) {
            secureRandom = JCA.newSecureRandom();
        }
        byte[] array = new byte[toBytes(bits)];
        secureRandom.nextBytes(array);
        return array;
    }

    private int toBits(int bytes) {
        return bytes * 8;
    }

    private int toBytes(int bits) {
        return bits / 8;
    }
}
