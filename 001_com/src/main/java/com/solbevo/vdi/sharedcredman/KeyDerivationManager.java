/*
 * Derives per-session shared keys with a client through a Diffie-Hellman or elliptic-curve
 * Diffie-Hellman exchange. The exchange uses one server key pair of each kind, and those pairs
 * last for the whole process. initializeDH must run first: it creates both key pairs, sets the
 * counter, fixes the server's ordered scheme list and reads a directory flag that can turn
 * derivation off. A caller then picks a scheme with getKeyDerivativeAlgo from the client's
 * requested list and passes the client's public key, nonce and identifier to generateSharedKey.
 * That method agrees a secret, hashes it with context into 48 bytes, splits them into an HMAC key
 * and one or two session keys, and returns the wrapped keys with a proof HMAC the client can
 * check.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

public class KeyDerivationManager {

    private static final Logger log = Logger.getLogger(KeyDerivationManager.class);
    
    public static final String DH_ALGO = "DH";
    public static final String ECDH_ALGO = "EC";
    public static final String ECDH_KEY_AGREEMENT = "ECDH";
    public static final String ECDH_CURVE = "secp384r1";

    /**
     * Server key pairs shared by every call; they stay null until initializeDH runs, so
     * generateSharedKey and getDHPublicKey cannot work before then.
     */
    private static KeyPair keyPair = null;
    private static KeyPair ecdhKeyPair = null;

    /**
     * Four-byte counter placed first in the hashed key material; it is all zero until initializeDH
     * sets its last byte, after which it reads 00 00 00 01.
     */
    private static byte[] COUNTER = new byte[4];

    private static BigInteger p; // Prime number used in DH
    private static BigInteger g; // Generator number in DH

    private static final String HMAC_IDENTIFIER = "KC_1_V";
    private static final String HASH_ALGORITHM = "SHA-384";
    private static final String SERVER_IDENTIFIER = "HORIZON_VIEW";

    /**
     * Ordered by preference; getKeyDerivativeAlgo keeps this order when it intersects it with a
     * client's list, so index 0 wins whenever it is requested.
     */
    public static List<String> serverSupportedAlgos;
    static final String LDAP_COMMON_DN = "cn=common,ou=global,ou=properties";
    private static final LdapContextManager ldap = LdapContextManager.getInstance();
    /**
     * Set to true only by initializeDH from the directory and never cleared here; while true,
     * generateSharedKey returns null.
     */
    private static boolean disableKeyDerivation = false;

    private KeyDerivationManager() {

    }

    public static enum KeyDerivationAlgo {
        /**
         * Each scheme carries its wire string, the HMAC algorithm used for the proof, and whether
         * it uses the elliptic-curve pair; generateSharedKey groups schemes 4 and 2 (one 32-byte
         * key) and schemes 3 and 1 (two 16-byte keys).
         */
        ALGO_SCHEME_4("SCHEME-EC-AES2", "HmacSHA256", true), ALGO_SCHEME_3("SCHEME-EC-AES1", "HmacSHA256", true), ALGO_SCHEME_2("SCHEME-AES2", "HmacSHA256", false), ALGO_SCHEME_1("SCHEME-AES1", "HmacSHA224", false);

        private final String algo;
        private final String hash;
        private final boolean ecdh;

        private KeyDerivationAlgo(final String algo, final String hash, final boolean ecdh) {
            this.algo = algo;
            this.hash = hash;
            this.ecdh = ecdh;
        }

        /**
         * Matches the exact, case-sensitive wire string; a null, blank or unknown value throws
         * rather than returning null.
         */
        public static KeyDerivationAlgo findByAlgo(final String algo) throws NoSuchAlgorithmException {
            if (StringUtils.isNotBlank(algo)) {
                for (KeyDerivationAlgo v : values()) {
                    if (v.algo.equals(algo)) {
                        return v;
                    }
                }
            }
            throw new NoSuchAlgorithmException("Algorithm not supported");
        }

        public String getAlgo() {
            return this.algo;
        }

        public String getHash() {
            return this.hash;
        }

        public boolean isEcdh() {
            return ecdh;
        }
    }

    /**
     * Result of one derivation: both secret keys as DestroyableString values, the server public
     * key and identifier to send back, the proof HMAC and the chosen scheme string. Fields are set
     * only inside generateSharedKey; for schemes 4 and 2 both key getters return the same object.
     */
    public static class ServerKeyDerivative {
        private DestroyableString sharedClientSecretKey;
        private DestroyableString sharedServerSecretKey;
        private byte[] serverPublicDHKey;
        private byte[] serverIdentifier;
        private byte[] proof;
        private String algoSelected;

        public DestroyableString getSharedClientSecretKey() {
            return sharedClientSecretKey;
        }

        public DestroyableString getSharedServerSecretKey() {
            return sharedServerSecretKey;
        }

        public byte[] getServerPublicDHKey() {
            return serverPublicDHKey;
        }

        public byte[] getServerIdentifier() {
            return serverIdentifier;
        }

        public String getAlgoSelected() {
            return algoSelected;
        }

        public byte[] getProof() {
            return proof;
        }
    }

    /**
     * Builds Diffie-Hellman parameters from the 128-bit strength table, generates both key pairs,
     * then reads the directory flag; a failure at any step propagates and leaves the later fields
     * unset.
     */
    public static void initializeDH() throws Exception {
        // getDHParams returns {p, q, g}; only the first and third elements are kept, as modulus
        // and generator.
        BigInteger[] dhParams = getDHParams(128);
        p = dhParams[0];
        g = dhParams[2];
        DHParameterSpec paramSpec = new DHParameterSpec(p, g);

        KeyPairGenerator keyPairGenerator = JCA.newKeyPairGenerator(DH_ALGO);
        keyPairGenerator.initialize(paramSpec);
        keyPair = keyPairGenerator.generateKeyPair();

        ECGenParameterSpec ecdhSpec = new ECGenParameterSpec(ECDH_CURVE);
        KeyPairGenerator ecdhKeyPairGenerator = JCA.newKeyPairGenerator(ECDH_ALGO);
        ecdhKeyPairGenerator.initialize(ecdhSpec);
        ecdhKeyPair = ecdhKeyPairGenerator.generateKeyPair();

        COUNTER[COUNTER.length - 1] = (byte) 1;

        serverSupportedAlgos = new ArrayList<String>();
        // Explicit indexes fix the preference order as schemes 4, 2, 3, 1, and that order decides
        // what getKeyDerivativeAlgo returns.
        serverSupportedAlgos.add(0, KeyDerivationAlgo.ALGO_SCHEME_4.algo);
        serverSupportedAlgos.add(1, KeyDerivationAlgo.ALGO_SCHEME_2.algo);
        serverSupportedAlgos.add(2, KeyDerivationAlgo.ALGO_SCHEME_3.algo);
        serverSupportedAlgos.add(3, KeyDerivationAlgo.ALGO_SCHEME_1.algo);

        // To make the algo list immutable
        serverSupportedAlgos = Collections.unmodifiableList(serverSupportedAlgos);
       
        // The context is closed in the finally block even when the attribute read throws; in that
        // case the exception still leaves initializeDH.
        LdapContext ldapContext = ldap.getLdapContext();
        try {
            Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, null);
            Map<String, String> pairs = Util.processNameValuePairAttr(attrs, null, "pae-NameValuePair", true);
            if (pairs != null) {
                String flag = pairs.get("cs-disableKeyDerivation");
                // Only the exact value "1" disables derivation; a missing attribute, missing pairs
                // or any other value leaves it enabled.
                if (StringUtils.isNoneEmpty(flag) && flag.equals("1")) {
                    disableKeyDerivation = true;
                }
            }
        } finally {
            Util.closeContext(ldapContext, true);
        }
    }

    /**
     * Decodes the three Base64 inputs and delegates to the byte-array overload, which does all the
     * key work.
     */
    public static ServerKeyDerivative generateSharedKey(String encodedReceivedPublicKey, String encodedNonce,
            String encodedClientIdentifier, String algoSelected)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] receivedPublicKey = Base64.decodeFromString(encodedReceivedPublicKey);
        byte[] nonce = Base64.decodeFromString(encodedNonce);
        byte[] clientIdentifier = Base64.decodeFromString(encodedClientIdentifier);

        return generateSharedKey(receivedPublicKey, nonce, clientIdentifier, algoSelected);
    }

    /**
     * Returns null when derivation is disabled; otherwise agrees a secret with the client key
     * under the chosen scheme, then derives the keys and a proof. Any failure inside, including an
     * unknown scheme or bad key bytes, is rethrown as InvalidKeyException carrying only the
     * original exception's text.
     */
    public static ServerKeyDerivative generateSharedKey(byte[] publicKey, byte[] nonce, byte[] clientIdentifier,
            String algoSelected) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {

        ServerKeyDerivative serverKeyDerivative = null;
        String hmacAlgo = null;
        // Guards the zeroing in finally, so buffers are cleared only once the agreement has
        // produced a secret.
        boolean secretGenerated = false;
        byte[] sharedSecret = null;
        byte[] clientKey = null;
        byte[] serverKey = null;
        byte[] hMACKey = null;

        try {
            if (!disableKeyDerivation) {
                KeyDerivationAlgo selectedKeyDerivationAlgo = KeyDerivationAlgo.findByAlgo(algoSelected);

                if (selectedKeyDerivationAlgo == null) {
                    throw new NoSuchAlgorithmException("Algorithm not supported");
                }

                log.trace("The algo selected for generating the key derivation : {}",
                        selectedKeyDerivationAlgo.algo);

                serverKeyDerivative = new ServerKeyDerivative();

                serverKeyDerivative.algoSelected = algoSelected;
                PublicKey receivedPublicKey = null;
                PrivateKey privateKey = null;
                KeyAgreement keyAgreement = null;
                // The elliptic-curve branch sends the X.509 encoding of the server key. The
                // Diffie-Hellman branch sends only the public value Y as a signed big-endian
                // array, which can carry a leading zero byte.
                if (selectedKeyDerivationAlgo.isEcdh()) {
                    privateKey = ecdhKeyPair.getPrivate();
                    serverKeyDerivative.serverPublicDHKey = ecdhKeyPair.getPublic().getEncoded();
                    receivedPublicKey = getECDHPublicKey(publicKey);
                    keyAgreement = JCA.newKeyAgreement(ECDH_KEY_AGREEMENT);
                } else {
                    privateKey = keyPair.getPrivate();
                    serverKeyDerivative.serverPublicDHKey = ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
                    receivedPublicKey = getDHPublicKey(publicKey);
                    keyAgreement = JCA.newKeyAgreement(DH_ALGO);
                }

                // doPhase with true marks the single, last phase of a two-party agreement, after
                // which generateSecret can run.
                keyAgreement.init(privateKey);
                keyAgreement.doPhase(receivedPublicKey, true);

                sharedSecret = keyAgreement.generateSecret();
                secretGenerated = true;
                log.trace("Diffi hellman secret key generated");

                byte[] serverIdentifierByte = SERVER_IDENTIFIER.getBytes(StandardCharsets.UTF_8);
                serverKeyDerivative.serverIdentifier = serverIdentifierByte;

                byte[] algoSelectedByte = algoSelected.getBytes(StandardCharsets.UTF_8);

                BitString proofBitString = new BitString();
                BitString sharedKeyBitString = new BitString();
                // Key material is counter, shared secret, scheme string, nonce, client identifier
                // and server identifier, in this order; the client must hash the same sequence to
                // reach the same keys.
                sharedKeyBitString.concat(COUNTER);
                sharedKeyBitString.concat(sharedSecret);
                sharedKeyBitString.concat(algoSelectedByte);
                sharedKeyBitString.concat(nonce);
                sharedKeyBitString.concat(clientIdentifier);
                sharedKeyBitString.concat(serverIdentifierByte);

                // Key material is derived with SHA-384
                MessageDigest digest = JCA.newMessageDigest(HASH_ALGORITHM);
                // SHA-384 yields 48 bytes, exactly the span the slices below use.
                byte[] hashKeyMaterial = digest.digest(sharedKeyBitString.getBytes());

                switch (selectedKeyDerivationAlgo) {
                case ALGO_SCHEME_4:
                case ALGO_SCHEME_2:
                    hmacAlgo = selectedKeyDerivationAlgo.hash;
                    // Bytes 0-15 key the proof HMAC; for these schemes bytes 16-47 form one
                    // 32-byte key used in both directions, so both result fields hold the same
                    // wrapped value.
                    hMACKey = Arrays.copyOfRange(hashKeyMaterial, 0, 16); // 128 bit bitString
                    clientKey = serverKey = Arrays.copyOfRange(hashKeyMaterial, 16, 48); // 256 bit bitString
                    serverKeyDerivative.sharedClientSecretKey = serverKeyDerivative.sharedServerSecretKey = SecurityManagerUtil
                            .encryptPlainBytes(serverKey, null);
                    break;
                case ALGO_SCHEME_3:
                case ALGO_SCHEME_1:
                    hmacAlgo = selectedKeyDerivationAlgo.hash;
                    hMACKey = Arrays.copyOfRange(hashKeyMaterial, 0, 16); // 128 bit bitString
                    // Bytes 16-31 become the client key and bytes 32-47 the server key, 16 bytes
                    // each.
                    clientKey = Arrays.copyOfRange(hashKeyMaterial, 16, 32); // 128 bit bitString
                    serverKey = Arrays.copyOfRange(hashKeyMaterial, 32, 48); // 128 bit bitString
                    serverKeyDerivative.sharedClientSecretKey = SecurityManagerUtil.encryptPlainBytes(clientKey, null);
                    serverKeyDerivative.sharedServerSecretKey = SecurityManagerUtil.encryptPlainBytes(serverKey, null);
                    break;
                default:
                    throw new NoSuchAlgorithmException("Algorithm not supported");
                }
                log.trace("Final shared secret key generated");

                // The proof covers a fixed label, server identifier, client identifier and nonce,
                // keyed with the derived HMAC key, so only a party holding the same key material
                // gets the same MAC.
                proofBitString.concat(HMAC_IDENTIFIER.getBytes(StandardCharsets.UTF_8));
                proofBitString.concat(serverIdentifierByte);
                proofBitString.concat(clientIdentifier);
                proofBitString.concat(nonce);

                Mac hashHmac = JCA.newMac(hmacAlgo);
                SecretKeySpec keySpec = new SecretKeySpec(hMACKey, hmacAlgo);
                hashHmac.init(keySpec);
                byte[] macData = hashHmac.doFinal(proofBitString.getBytes());
                serverKeyDerivative.proof = macData;
                log.trace("Proof generated for the client to validate");
            }
        } catch (Exception e) {
            // Narrows every checked and unchecked failure to one declared type; the cause object
            // itself is not attached.
            throw new InvalidKeyException(e.toString());
        } finally {
            // For schemes 4 and 2, clientKey and serverKey are the same array, so it is filled
            // twice.
            if (secretGenerated) {
                // Fill server keys in byte array with zero
                Arrays.fill(sharedSecret, (byte) 0);
                Arrays.fill(clientKey, (byte) 0);
                Arrays.fill(serverKey, (byte) 0);
                Arrays.fill(hMACKey, (byte) 0);
            }
        }

        return serverKeyDerivative;
    }

    /**
     * Intersects the server's ordered list with the client's request, keeping the server's order,
     * and returns the first entry. Example: a request of [SCHEME-AES1, SCHEME-AES2] leaves
     * [SCHEME-AES2, SCHEME-AES1] and returns SCHEME-AES2. Adding SCHEME-EC-AES1 throws
     * InvalidAlgorithmParameterException, because the result would mix both families. A null list,
     * or one with no common entry, throws NoSuchAlgorithmException. serverSupportedAlgos must
     * already be set by initializeDH.
     */
    public static String getKeyDerivativeAlgo(List<String> clientRequestedAlgos)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        if (clientRequestedAlgos != null) {
            // A copy is needed because the shared list is unmodifiable and retainAll changes the
            // list it is called on.
            List<String> algoSupported = new ArrayList<String>(serverSupportedAlgos);
            algoSupported.retainAll(clientRequestedAlgos);
            if (algoSupported.size() > 0) {
                if ((algoSupported.contains(KeyDerivationAlgo.ALGO_SCHEME_4.algo) || algoSupported.contains(KeyDerivationAlgo.ALGO_SCHEME_3.algo)) 
                        && (algoSupported.contains(KeyDerivationAlgo.ALGO_SCHEME_2.algo) || algoSupported.contains(KeyDerivationAlgo.ALGO_SCHEME_1.algo))) {
                    throw new InvalidAlgorithmParameterException("Both Diffie Hellman and Elliptic-curve Diffie Hellman schemes cannot be set in supported schemes");
                }
            } else {
                throw new NoSuchAlgorithmException("Algorithm not supported");
            }
            // Server selects the first algorithm that is supported
            return algoSupported.get(0);
        }
        throw new NoSuchAlgorithmException("Algorithm not supported");
    }

    /**
     * Reads the bytes as an unsigned big-endian Y and pairs it with the server's p and g, so the
     * client must use the same group.
     */
    private static PublicKey getDHPublicKey(byte[] publicKeyByte) throws NoSuchAlgorithmException, InvalidKeySpecException  {
        DHPublicKeySpec pubKeySpec = new DHPublicKeySpec(new BigInteger(1, publicKeyByte), p, g);
        KeyFactory keyFactory = JCA.newKeyFactory(DH_ALGO);
        return keyFactory.generatePublic(pubKeySpec);
    }

    /**
     * Expects raw coordinates at the end of the array; the secp384r1 order is 384 bits, which
     * gives 48-byte coordinates. For a 97-byte input, y comes from bytes 49-96 and x from bytes
     * 1-48, so a leading byte such as a format prefix is ignored. Input shorter than 96 bytes
     * makes an offset negative and copyOfRange throws.
     */
    private static PublicKey getECDHPublicKey(byte[] publicKeyByte)
            throws InvalidKeySpecException, NoSuchAlgorithmException {

        ECParameterSpec params = ((ECPublicKey) ecdhKeyPair.getPublic()).getParams();
        int keySizeBytes = (params.getOrder().bitLength() / 8);
        int offset = publicKeyByte.length - keySizeBytes;
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKeyByte, offset, offset + keySizeBytes));
        offset -= keySizeBytes;
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKeyByte, offset, offset + keySizeBytes));
        ECPoint ecPoint = new ECPoint(x, y);

        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, params);
        KeyFactory keyFactory = JCA.newKeyFactory(ECDH_ALGO);

        return keyFactory.generatePublic(pubKeySpec);
    }

    /**
     * Returns {p, q, g} from hex constants for security strengths 80, 112 or 128; any other
     * strength throws, and initializeDH asks only for 128.
     */
    private static BigInteger[] getDHParams(final int securityStrengthInBits) throws InvalidAlgorithmParameterException {
        switch (securityStrengthInBits) {
        case 80:
            String MODP_1024_BIT_P = "fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b"
                    + "801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f6"
                    + "75f3ae2b61d72aeff22203199dd14801c7";
            String MODP_1024_BIT_Q = "9760508f15230bccb292b982a2eb840bf0581cf5";
            String MODP_1024_BIT_G = "f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad45"
                    + "94fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a6759"
                    + "16ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014"
                    + "c3bfecf492a";

            return new BigInteger[] { new BigInteger(MODP_1024_BIT_P, 16), new BigInteger(MODP_1024_BIT_Q, 16),
                    new BigInteger(MODP_1024_BIT_G, 16) };
        case 112:
            String MODP_2048_BIT_P = "C196BA05AC29E1F9C3C72D56DFFC6154A033F1477AC88EC37F09BE6C5BB95F51C296DD20D1A28A"
                    + "067CCC4D4316A4BD1DCA55ED1066D438C35AEBAABF57E7DAE428782A95ECA1C143DB701FD48533A3C18F0F"
                    + "E23557EA7AE619ECACC7E0B51652A8776D02A425567DED36EABD90CA33A1E8D988F0BBB92D02D1D20290113"
                    + "BB562CE1FC856EEB7CDD92D33EEA6F410859B179E7E789A8F75F645FAE2E136D252BFFAFF89528945C1ABE7"
                    + "05A38DBC2D364AADE99BE0D0AAD82E5320121496DC65B3930E38047294FF877831A16D5228418DE8AB275D7"
                    + "D75651CEFED65F78AFC3EA7FE4D79B35F62A0402A1117599ADAC7B269A59F353CF450E6982D3B1702D9CA83";

            String MODP_2048_BIT_Q = "90EAF4D1AF0708B1B612FF35E0A2997EB9E9D263C9CE659528945C0D";
            String MODP_2048_BIT_G = "A59A749A11242C58C894E9E5A91804E8FA0AC64B56288F8D47D51B1EDC4D6544"
                    + "4FECA0111D78F35FC9FDD4CB1F1B79A3BA9CBEE83A3F811012503C8117F98E5048B089E387AF" + "6949BF8784EBD9EF45876F2E6A5A495BE64B6E770409494B7FEE1DBB1E4B2BC2A53D4F893D4"
                    + "18B7159592E4FFFDF6969E91D770DAEBD0B5CB14C00AD68EC7DC1E5745EA55C706C4A1C5C88964E"
                    + "34D09DEB753AD418C1AD0F4FDFD049A955E5D78491C0B7A2F1575A008CCD727AB376DB6E695515B"
                    + "05BD412F5B8C2F4C77EE10DA48ABD53F5DD498927EE7B692BBBCDA2FB23A516C5B4533D73980B2A3B"
                    + "60E384ED200AE21B40D273651AD6060C13D97FD69AA13C5611A51B9085";

            return new BigInteger[] { new BigInteger(MODP_2048_BIT_P, 16), new BigInteger(MODP_2048_BIT_Q, 16),
                    new BigInteger(MODP_2048_BIT_G, 16) };
        case 128:
            String MODP_3072_BIT_P = "90066455B5CFC38F9CAA4A48B4281F292C260FEEF01FD61037E56258A7795A1C7AD46076982CE6B"
                    + "B956936C6AB4DCFE05E6784586940CA544B9B2140E1EB523F009D20A7E7880E4E5BFA690F1B9004A27811C"
                    + "D9904AF70420EEFD6EA11EF7DA129F58835FF56B89FAA637BC9AC2EFAAB903402229F491D8D3485261CD0"
                    + "68699B6BA58A1DDBBEF6DB51E8FE34E8A78E542D7BA351C21EA8D8F1D29F5D5D15939487E27F4416B0CA6"
                    + "32C59EFD1B1EB66511A5A0FBF615B766C5862D0BD8A3FE7A0E0DA0FB2FE1FCB19E8F9996A8EA0FCCDE538"
                    + "175238FC8B0EE6F29AF7F642773EBE8CD5402415A01451A840476B2FCEB0E388D30D4B376C37FE401C2A2C"
                    + "2F941DAD179C540C1C8CE030D460C4D983BE9AB0B20F69144C1AE13F9383EA1C08504FB0BF321503EFE43"
                    + "488310DD8DC77EC5B8349B8BFE97C2C560EA878DE87C11E3D597F1FEA742D73EEC7F37BE43949EF1A0D15"
                    + "C3F3E3FC0A8335617055AC91328EC22B50FC15B941D3D1624CD88BC25F3E941FDDC6200689581BFEC416B"
                    + "4B2CB73";

            String MODP_3072_BIT_Q = "CFA0478A54717B08CE64805B76E5B14249A77A4838469DF7F7DC987EFCCFB11D";
            String MODP_3072_BIT_G = "5E5CBA992E0A680D885EB903AEA78E4A45A469103D448EDE3B7ACCC54D521E37"
                    + "F84A4BDD5B06B0970CC2D2BBB715F7B82846F9A0C393914C792E6A923E2117AB"
                    + "805276A975AADB5261D91673EA9AAFFEECBFA6183DFCB5D3B7332AA19275AFA1"
                    + "F8EC0B60FB6F66CC23AE4870791D5982AAD1AA9485FD8F4A60126FEB2CF05DB8"
                    + "A7F0F09B3397F3937F2E90B9E5B9C9B6EFEF642BC48351C46FB171B9BFA9EF17"
                    + "A961CE96C7E7A7CC3D3D03DFAD1078BA21DA425198F07D2481622BCE45969D9C"
                    + "4D6063D72AB7A0F08B2F49A7CC6AF335E08C4720E31476B67299E231F8BD90B3"
                    + "9AC3AE3BE0C6B6CACEF8289A2E2873D58E51E029CAFBD55E6841489AB66B5B4B"
                    + "9BA6E2F784660896AFF387D92844CCB8B69475496DE19DA2E58259B090489AC8"
                    + "E62363CDF82CFD8EF2A427ABCD65750B506F56DDE3B988567A88126B914D7828"
                    + "E2B63A6D7ED0747EC59E0E0A23CE7D8A74C1D2C2A7AFB6A29799620F00E11C33"
                    + "787F7DED3B30E1A22D09F1FBDA1ABBBFBF25CAE05A13F812E34563F99410E73B";

            return new BigInteger[] { new BigInteger(MODP_3072_BIT_P, 16), new BigInteger(MODP_3072_BIT_Q, 16),
                    new BigInteger(MODP_3072_BIT_G, 16) };
        default:
            throw new InvalidAlgorithmParameterException("Invalid value selected for security strength");
        }
    }

    /**
     * Gives the same Y bytes as serverPublicDHKey in the Diffie-Hellman branch; throws
     * NullPointerException if initializeDH has not run.
     */
    public static byte[] getDHPublicKey() {
        return ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
    }
    
    /**
     * Reflects the flag read by initializeDH, and is true before it runs.
     */
    public static boolean isKeyDerivationEnabled() {
        return !disableKeyDerivation;
    }

}
