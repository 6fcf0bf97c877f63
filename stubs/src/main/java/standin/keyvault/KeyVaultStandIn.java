// Stand-in for the native key vault service of the machine (queue "[local]KeyVault"), which the
// product's NativeKeyVault asks through the message framework, one operation name per vault call.
// It keeps everything in memory for the life of the process and does the work itself:
// - keys by name (ignoring case) and generation: master keys and exportable keys (AES), key pairs
//   (RSA, a master key named as encipherName must exist), public keys of peers (X.509 encoded,
//   their proof of possession checked), signatures (PKCS#1 v1.5 with the transform's XF_ALGID),
//   deciphering under a named key (AES with XF_CHAIN_MODE, XF_BLOCK_PADDING and XF_IV, or RSA with
//   XF_RSA_PADDING), ids (SHA-256 of the context and the key), and keys exported wrapped under
//   another key (GetKey) and imported again (PutKey) in a blob of this stand-in's own;
// - certificate stores by name (no storeName: "MY"): self-signed certificates made with
//   BouncyCastle, end-entity certificates and chains by friendly name, counts, their private keys,
//   purge of those expired (advanceDays ahead), removal and renaming by issuer and serial number,
//   chain validation (dates, signatures, trust in the JDK's roots or the store "Root", host name)
//   and export/import protected by a master key (PBKDF2 with the given hash and iterations).
// The machine's legacy master key SECURITYMGRSSO, which the product names as a constant and never
// creates, is there from the start. AddKeyWithExportLegacy makes its key as AddKeyWithExport does.
// Binary formats as the product reads them: key blobs (a blob header, "RSA1"/"RSA2", bit length,
// public exponent, the key numbers) in big-endian order, as the framework's binaryResp hands them
// on; certificate blobs (a count, then each certificate's length and DER) in the machine's byte
// order, as KeyVaultBinaryUtils writes them; serial numbers as KeyVaultBinaryUtils renders them.
package standin.keyvault;

import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;
import com.solbevo.vdi.mfwj.binaryResp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class KeyVaultStandIn implements IService {

    /** The queue the product's NativeKeyVault sends to. */
    public static final String QUEUE = "[local]KeyVault";

    /** The error a vault answers for a key it holds but does not hand out (NTE_BAD_KEY_STATE). */
    private static final int ERR_KEY_NOT_EXPORTABLE = -2146893813;
    private static final String DEFAULT_STORE = "MY";
    private static final String ROOT_STORE = "Root";
    private static final int KEY_BLOB_MAGIC = 0x4B564B31;
    private static final int EXPORT_BLOB_MAGIC = 0x4B564331;

    /*
     * Windows certificate trust status bits and chain policy errors.
     */
    private static final int TRUST_IS_NOT_TIME_VALID = 0x1;
    private static final int TRUST_IS_UNTRUSTED_ROOT = 0x20;
    private static final int TRUST_IS_PARTIAL_CHAIN = 0x10000;
    private static final int TRUST_IS_SELF_SIGNED = 0x8;
    private static final int CERT_E_EXPIRED = 0x800B0101;
    private static final int CERT_E_UNTRUSTEDROOT = 0x800B0109;
    private static final int CERT_E_CN_NO_MATCH = 0x800B010F;

    private enum Kind { MASTER, SECRET, PAIR, PUBLIC }

    private static final class Key {
        final Kind kind;
        final SecretKey secret;
        final PublicKey publicKey;
        final PrivateKey privateKey;

        Key(Kind kind, SecretKey secret, PublicKey publicKey, PrivateKey privateKey) {
            this.kind = kind;
            this.secret = secret;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    private static final class Cert {
        final X509Certificate certificate;
        final String store;
        String friendlyName;
        PrivateKey key;

        Cert(X509Certificate certificate, String store, String friendlyName, PrivateKey key) {
            this.certificate = certificate;
            this.store = store;
            this.friendlyName = friendlyName;
            this.key = key;
        }
    }

    /** A refusal of the vault, with the Windows error code where there is one. */
    private static final class VaultException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        VaultException(String message) {
            this(PropertyBag.ERROR_GENERAL, message);
        }

        VaultException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, TreeMap<Integer, Key>> KEYS = new HashMap<>();
    private static final List<Cert> CERTS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        try {
            put("SECURITYMGRSSO", 1, new Key(Kind.MASTER, aes(256), null, null));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the stand-in on the key vault queue of this process. */
    public static boolean start() {
        return MessageHandler.startServiceByRef(QUEUE, KeyVaultStandIn.class);
    }

    @Override
    public boolean Init(String xml) {
        return true;
    }

    @Override
    public boolean Exit() {
        return true;
    }

    @Override
    public void Pause() {
    }

    @Override
    public void Continue() {
    }

    @Override
    public WorkItem CreateWorkItem() {
        return new WorkItem() {
            @Override
            public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
                return handle(hint, req, resp, bytes(getBinaryRequest()), getBinaryResponse());
            }
        };
    }

    private static synchronized boolean handle(String op, PropertyBag req, PropertyBag resp, byte[] in,
            binaryResp out) {
        try {
            byte[] answer = operation(op, req, resp, in);
            if (answer != null) {
                if (out == null) {
                    throw new VaultException(op + " answers binary data, which the request takes none of");
                }
                out.setByteArray(answer);
            }
            return true;
        } catch (VaultException e) {
            resp.setError(e.code, op + ": " + e.getMessage());
        } catch (GeneralSecurityException | IOException | IllegalArgumentException | OperatorCreationException e) {
            resp.setError(op + " failed: " + e);
        }
        return false;
    }

    /** @return the binary answer, or null for none */
    private static byte[] operation(String op, PropertyBag req, PropertyBag resp, byte[] in) throws VaultException,
            GeneralSecurityException, IOException, OperatorCreationException {
        String name = req.get("name", null);
        int gen = req.getInt("gen", 0);
        switch (op) {
            case "AddMaster":
                resp.addInt("gen", add(required(name), new Key(Kind.MASTER, aes(256), null, null)));
                return null;
            case "AddKeyPair": {
                String master = req.get("encipherName", null);
                if (master != null && key(master, 0).secret == null) {
                    throw new VaultException(master + " is no master key");
                }
                KeyPair pair = rsa(req.getInt("keyLength", 2048));
                resp.addInt("gen", add(required(name), new Key(Kind.PAIR, null, pair.getPublic(), pair.getPrivate())));
                return null;
            }
            case "AddKeyWithExport":
            case "AddKeyWithExportLegacy": {
                SecretKey secret = aes(req.getInt("keyLength", 256));
                resp.addInt("gen", add(required(name), new Key(Kind.SECRET, secret, null, null)));
                return secret.getEncoded();
            }
            case "Exists": {
                TreeMap<Integer, Key> gens = KEYS.get(required(name).toLowerCase());
                resp.addBool("result", gens != null && (gen == 0 || gens.containsKey(gen)));
                return null;
            }
            case "Latest": {
                TreeMap<Integer, Key> gens = KEYS.get(required(name).toLowerCase());
                resp.addInt("gen", gens == null ? 0 : gens.lastKey());
                return null;
            }
            case "RemoveKey": {
                TreeMap<Integer, Key> gens = KEYS.remove(required(name).toLowerCase());
                resp.addInt("count", gens == null ? 0 : gens.size());
                return null;
            }
            case "Id":
                resp.add("result", id(key(name, gen), req.get("context", "")));
                return null;
            case "GetKey":
                return exportKey(name, req.get("encipherName", null), req.getInt("encipherGen", 0), req.getBag("transform"));
            case "PutKey":
                resp.addBool("result", importKey(in, req.getBool("overwriteExisting", false)));
                return null;
            case "PutPublic":
                resp.addInt("gen", putPublic(required(name), req, in));
                return null;
            case "GetPublic":
            case "GetPublicKey": {
                Key key = key(name, gen);
                if (key.publicKey == null) {
                    throw new VaultException(name + " has no public key");
                }
                byte[] toSign = req.getBinaryByteArray("binDataToSign");
                if (toSign != null) {
                    resp.addBinary("binDataSigned", signHash(key, toSign, req.getBag("transform")));
                }
                return publicBlob((RSAPublicKey) key.publicKey);
            }
            case "GenerateSignature": {
                Signature signer = Signature.getInstance(hash(req.getBag("transform")) + "withRSA");
                signer.initSign(privateKey(key(name, gen), name));
                signer.update(data(req, "binDataToSign"));
                resp.addBinary("binDataSigned", signer.sign());
                return null;
            }
            case "SignHash":
                resp.addBinary("binDataSigned", signHash(key(name, gen), data(req, "binDataToSign"), req.getBag("transform")));
                return null;
            case "VerifySignature": {
                Key key = key(name, gen);
                Signature verifier = Signature.getInstance(hash(req.getBag("transform")) + "withRSA");
                verifier.initVerify(key.publicKey);
                verifier.update(data(req, "binDataToSign"));
                resp.addBool("result", verifier.verify(data(req, "binDataSigned")));
                return null;
            }
            case "Decipher": {
                Key key = key(name, gen);
                PropertyBag transform = req.getBag("transform");
                return cipher(key, transform, Cipher.DECRYPT_MODE, iv(transform)).doFinal(required(in));
            }
            case "AddSelfSignedCertificate":
                return addSelfSigned(required(name), req).getEncoded();
            case "GetEndEntityCertificates":
                return chainBlob(candidates(req));
            case "GetCertificateChain":
                return chainBlob(chain(select(candidates(req), req.getInt("selectionMode", 0), req)));
            case "GetCertificateCounts": {
                List<X509Certificate> all = candidates(req);
                long valid = all.stream().filter(c -> validAt(c, new Date())).count();
                resp.addInt("count", all.size());
                resp.addInt("valid", (int) valid);
                resp.addInt("exValidityPeriod", all.size() - (int) valid);
                return null;
            }
            case "GetCertificateKey":
                return privateBlob(certificateKey(req, in));
            case "PurgeInvalidCertificates": {
                Date then = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(req.getInt("advanceDays", 0)));
                String store = store(req);
                String friendlyName = req.get("friendlyName", null);
                int before = CERTS.size();
                CERTS.removeIf(c -> c.store.equalsIgnoreCase(store) && named(c, friendlyName)
                        && c.certificate.getNotAfter().before(then));
                resp.addInt("count", before - CERTS.size());
                return null;
            }
            case "RemoveCertificate":
                CERTS.remove(byIssuerAndSerial(req, in));
                return null;
            case "SetFriendlyName":
                byIssuerAndSerial(req, in).friendlyName = required(req.get("newFriendlyName", null));
                return null;
            case "ValidateCertificateChain":
                validate(readChain(required(in)), req.get("hostName", null), resp);
                return null;
            case "ExportCertificates":
                return exportCertificates(req, readChain(required(in)));
            case "ImportCertificates":
                resp.addInt("count", importCertificates(required(in), req.getBool("overwriteExisting", false)));
                return null;
            default:
                throw new VaultException("Not supported");
        }
    }

    // ------------------------------------------------------------------ keys

    private static <T> T required(T value) throws VaultException {
        if (value == null) {
            throw new VaultException("Missing argument");
        }
        return value;
    }

    private static byte[] data(PropertyBag req, String property) throws VaultException {
        byte[] data = req.getBinaryByteArray(property);
        if (data == null) {
            throw new VaultException("Missing " + property);
        }
        return data;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private static SecretKey aes(int bits) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(bits, RANDOM);
        return generator.generateKey();
    }

    private static KeyPair rsa(int bits) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits, RANDOM);
        return generator.generateKeyPair();
    }

    private static void put(String name, int gen, Key key) {
        KEYS.computeIfAbsent(name.toLowerCase(), n -> new TreeMap<>()).put(gen, key);
    }

    /** Adds the key as the next generation of the name. */
    private static int add(String name, Key key) {
        TreeMap<Integer, Key> gens = KEYS.get(name.toLowerCase());
        int gen = gens == null || gens.isEmpty() ? 1 : gens.lastKey() + 1;
        put(name, gen, key);
        return gen;
    }

    /** @return the generation of the named key, 0 for the latest; an unknown key is refused */
    private static Key key(String name, int gen) throws VaultException {
        TreeMap<Integer, Key> gens = KEYS.get(required(name).toLowerCase());
        Key key = gens == null || gens.isEmpty() ? null : gen == 0 ? gens.lastEntry().getValue() : gens.get(gen);
        if (key == null) {
            throw new VaultException("No key " + name + (gen == 0 ? "" : " generation " + gen));
        }
        return key;
    }

    private static PrivateKey privateKey(Key key, String name) throws VaultException {
        if (key.privateKey == null) {
            throw new VaultException(name + " has no private key");
        }
        return key.privateKey;
    }

    private static String id(Key key, String context) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(context.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        digest.update(key.publicKey != null ? key.publicKey.getEncoded() : key.secret.getEncoded());
        return HexFormat.of().formatHex(digest.digest());
    }

    /** @return the JCA name of the transform's hash, e.g. "SHA256" */
    private static String hash(PropertyBag transform) throws VaultException {
        String hash = transform == null ? null : transform.get("XF_ALGID", null);
        if (hash == null) {
            throw new VaultException("The transform names no hash algorithm");
        }
        return hash.toUpperCase();
    }

    /** PKCS#1 v1.5 signature of a digest already computed with the transform's hash. */
    private static byte[] signHash(Key key, byte[] digest, PropertyBag transform)
            throws GeneralSecurityException, IOException, VaultException {
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(privateKey(key, "The key"));
        signer.update(digestInfo(hash(transform), digest));
        return signer.sign();
    }

    private static boolean verifyHash(PublicKey key, byte[] digest, byte[] signature, PropertyBag transform)
            throws GeneralSecurityException, IOException, VaultException {
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(key);
        verifier.update(digestInfo(hash(transform), digest));
        return verifier.verify(signature);
    }

    private static byte[] digestInfo(String hash, byte[] digest) throws IOException {
        AlgorithmIdentifier algorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hash.replace("SHA", "SHA-"));
        return new DigestInfo(algorithm, digest).getEncoded();
    }

    private static int putPublic(String name, PropertyBag req, byte[] in)
            throws GeneralSecurityException, IOException, VaultException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(required(in)));
        if (!req.getBool("trusted", false)) {
            byte[] proof = req.getBinaryByteArray("binDataSigned");
            byte[] digest = req.getBinaryByteArray("binDataToSign");
            if (proof == null || digest == null || !verifyHash(key, digest, proof, req.getBag("transform"))) {
                throw new VaultException("The proof of possession of " + name + " does not verify");
            }
        }
        return add(name, new Key(Kind.PUBLIC, null, key, null));
    }

    private static byte[] iv(PropertyBag transform) {
        return transform == null ? null : transform.getBinaryByteArray("XF_IV");
    }

    /**
     * The cipher the transform describes under the key: AES for master and secret keys, RSA for key
     * pairs and public keys (ciphering with the public key, deciphering with the private one).
     */
    private static Cipher cipher(Key key, PropertyBag transform, int mode, byte[] iv)
            throws GeneralSecurityException, VaultException {
        PropertyBag t = transform == null ? new PropertyBag() : transform;
        if (key.secret != null) {
            String chain = t.get("XF_CHAIN_MODE", "ChainingModeCBC").replace("ChainingMode", "");
            if (!List.of("CBC", "ECB", "CFB", "OFB").contains(chain)) {
                throw new VaultException("Chaining mode " + chain + " is not supported");
            }
            int padding = t.getInt("XF_BLOCK_PADDING", 0);
            if (padding > 1) {
                throw new VaultException("Block padding " + padding + " is not supported");
            }
            Cipher cipher = Cipher.getInstance("AES/" + chain + "/" + (padding == 1 ? "PKCS5Padding" : "NoPadding"));
            if (chain.equals("ECB")) {
                cipher.init(mode, key.secret);
            } else {
                cipher.init(mode, key.secret, new IvParameterSpec(required(iv)));
            }
            return cipher;
        }
        int padding = t.getInt("XF_RSA_PADDING", 1);
        if (padding != 1 && padding != 2) {
            throw new VaultException("RSA padding " + padding + " is not supported");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/" + (padding == 2 ? "PKCS1Padding" : "NoPadding"));
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, key.publicKey);
        } else {
            cipher.init(mode, privateKey(key, "The key"));
        }
        return cipher;
    }

    private static byte[] material(Key key) {
        return key.kind == Kind.PAIR ? key.privateKey.getEncoded()
                : key.kind == Kind.PUBLIC ? key.publicKey.getEncoded() : key.secret.getEncoded();
    }

    /**
     * The latest generation of the named key, enciphered under the wrapping key: magic, name,
     * generation, kind, wrapping key name and generation, the plain length, the IV, the cipher
     * text and the transform's text elements.
     */
    private static byte[] exportKey(String name, String wrapName, int wrapGen, PropertyBag transform)
            throws GeneralSecurityException, IOException, VaultException {
        TreeMap<Integer, Key> gens = KEYS.get(required(name).toLowerCase());
        Key key = key(name, 0);
        Key wrap = key(required(wrapName), wrapGen);
        byte[] iv = iv(transform);
        if (iv == null && wrap.secret != null) {
            iv = new byte[16];
            RANDOM.nextBytes(iv);
        }
        byte[] plain = material(key);
        byte[] sealed = cipher(wrap, transform, Cipher.ENCRYPT_MODE, iv).doFinal(plain);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        out.writeInt(KEY_BLOB_MAGIC);
        out.writeUTF(name);
        out.writeInt(gens.lastKey());
        out.writeUTF(key.kind.name());
        out.writeUTF(wrapName);
        out.writeInt(wrapGen == 0 ? KEYS.get(wrapName.toLowerCase()).lastKey() : wrapGen);
        out.writeInt(plain.length);
        writeBytes(out, iv == null ? new byte[0] : iv);
        writeBytes(out, sealed);
        writeBag(out, transform);
        return blob.toByteArray();
    }

    private static boolean importKey(byte[] blob, boolean overwrite)
            throws GeneralSecurityException, IOException, VaultException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(required(blob)));
        if (in.readInt() != KEY_BLOB_MAGIC) {
            throw new VaultException("Not a key blob");
        }
        String name = in.readUTF();
        int gen = in.readInt();
        Kind kind = Kind.valueOf(in.readUTF());
        Key wrap = key(in.readUTF(), in.readInt());
        int length = in.readInt();
        byte[] iv = readBytes(in);
        byte[] sealed = readBytes(in);
        PropertyBag transform = readBag(in);
        byte[] plain = cipher(wrap, transform, Cipher.DECRYPT_MODE, iv.length == 0 ? null : iv).doFinal(sealed);
        if (plain.length > length) {
            // RSA without padding gives the number back at the modulus' length.
            byte[] trimmed = new byte[length];
            System.arraycopy(plain, plain.length - length, trimmed, 0, length);
            plain = trimmed;
        }
        TreeMap<Integer, Key> gens = KEYS.get(name.toLowerCase());
        if (!overwrite && gens != null && gens.containsKey(gen)) {
            return false;
        }
        Key key;
        switch (kind) {
            case PAIR: {
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(plain));
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new java.security.spec.RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
                key = new Key(kind, null, publicKey, privateKey);
                break;
            }
            case PUBLIC:
                key = new Key(kind, null, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(plain)), null);
                break;
            default:
                key = new Key(kind, new SecretKeySpec(plain, "AES"), null, null);
        }
        put(name, gen, key);
        return true;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /** The transform's mode and paddings (its text elements), for deciphering the blob again. */
    private static void writeBag(DataOutputStream out, PropertyBag bag) throws IOException {
        Map<String, String> values = bag == null ? Map.of() : bag.toStringMap(false);
        out.writeInt(values.size());
        for (Map.Entry<String, String> value : values.entrySet()) {
            out.writeUTF(value.getKey());
            out.writeUTF(value.getValue());
        }
    }

    private static PropertyBag readBag(DataInputStream in) throws IOException {
        PropertyBag bag = new PropertyBag();
        for (int i = in.readInt(); i > 0; i--) {
            bag.add(in.readUTF(), in.readUTF());
        }
        return bag;
    }

    // ------------------------------------------------------------------ key blobs

    /** Blob header: PUBLICKEYBLOB (6) or PRIVATEKEYBLOB (7), version 2, CALG_RSA_KEYX. */
    private static ByteBuffer blob(int type, int magic, RSAPublicKey key, int size) {
        int bits = key.getModulus().bitLength();
        return ByteBuffer.allocate(size).put((byte) type).put((byte) 2).putShort((short) 0).putInt(0xa400)
                .putInt(magic).putInt(bits).putInt(key.getPublicExponent().intValue());
    }

    private static byte[] publicBlob(RSAPublicKey key) {
        int bits = key.getModulus().bitLength();
        return blob(6, 0x31415352, key, 20 + bits / 8).put(fixed(key.getModulus(), bits / 8)).array();
    }

    private static byte[] privateBlob(RSAPrivateCrtKey key) throws GeneralSecurityException {
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        int bits = key.getModulus().bitLength();
        ByteBuffer blob = blob(7, 0x32415352, publicKey, 20 + 9 * bits / 16).put(fixed(key.getModulus(), bits / 8));
        for (BigInteger n : new BigInteger[] {key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                key.getPrimeExponentQ(), key.getCrtCoefficient()}) {
            blob.put(fixed(n, bits / 16));
        }
        return blob.put(fixed(key.getPrivateExponent(), bits / 8)).array();
    }

    private static byte[] fixed(BigInteger n, int size) {
        byte[] raw = n.toByteArray();
        byte[] out = new byte[size];
        int length = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - length, out, size - length, length);
        return out;
    }

    // ------------------------------------------------------------------ certificates

    private static String store(PropertyBag req) {
        return req.get("storeName", DEFAULT_STORE);
    }

    private static boolean named(Cert cert, String friendlyName) {
        return friendlyName == null || friendlyName.equals(cert.friendlyName);
    }

    private static boolean validAt(X509Certificate certificate, Date when) {
        return !when.before(certificate.getNotBefore()) && !when.after(certificate.getNotAfter());
    }

    private static boolean endEntity(X509Certificate certificate) {
        return certificate.getBasicConstraints() < 0;
    }

    /** @return the end-entity certificates of the request's store with its friendly name */
    private static List<X509Certificate> candidates(PropertyBag req) {
        String store = store(req);
        String friendlyName = req.get("friendlyName", null);
        List<X509Certificate> found = new ArrayList<>();
        for (Cert cert : CERTS) {
            if (cert.store.equalsIgnoreCase(store) && named(cert, friendlyName) && endEntity(cert.certificate)) {
                found.add(cert.certificate);
            }
        }
        return found;
    }

    /**
     * Chooses by mode among the valid certificates (0 the first, 1 the latest expiry, 2 the earliest
     * start), among all of them when none is valid.
     */
    private static X509Certificate select(List<X509Certificate> certificates, int mode, PropertyBag req)
            throws VaultException {
        Date now = new Date();
        List<X509Certificate> valid = certificates.stream().filter(c -> validAt(c, now)).toList();
        List<X509Certificate> from = valid.isEmpty() ? certificates : valid;
        if (from.isEmpty()) {
            throw new VaultException("No certificate " + req.get("friendlyName", "") + " in store " + store(req));
        }
        switch (mode) {
            case 1:
                return from.stream().max(Comparator.comparing(X509Certificate::getNotAfter)).get();
            case 2:
                return from.stream().min(Comparator.comparing(X509Certificate::getNotBefore)).get();
            default:
                return from.get(0);
        }
    }

    private static boolean issued(X509Certificate certificate, X509Certificate issuer) {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static boolean selfSigned(X509Certificate certificate) {
        return issued(certificate, certificate);
    }

    /** The certificate and its issuers, found among the others given and in the stores. */
    private static List<X509Certificate> chain(X509Certificate leaf, List<X509Certificate> others) {
        List<X509Certificate> pool = new ArrayList<>(others);
        CERTS.forEach(c -> pool.add(c.certificate));
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(leaf);
        X509Certificate current = leaf;
        while (!selfSigned(current) && chain.size() < 10) {
            X509Certificate next = null;
            for (X509Certificate candidate : pool) {
                if (!chain.contains(candidate) && issued(current, candidate)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            chain.add(next);
            current = next;
        }
        return chain;
    }

    private static List<X509Certificate> chain(X509Certificate leaf) {
        return chain(leaf, List.of());
    }

    /** Certificate blob in the machine's byte order: the count, then each length and DER. */
    private static byte[] chainBlob(List<X509Certificate> certificates) throws GeneralSecurityException {
        List<byte[]> encoded = new ArrayList<>();
        int size = 4;
        for (X509Certificate certificate : certificates) {
            byte[] der = certificate.getEncoded();
            encoded.add(der);
            size += 4 + der.length;
        }
        ByteBuffer blob = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder()).putInt(encoded.size());
        for (byte[] der : encoded) {
            blob.putInt(der.length).put(der);
        }
        return blob.array();
    }

    private static List<X509Certificate> readChain(byte[] blob) throws CertificateException, VaultException {
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> chain = new ArrayList<>();
        try {
            for (int count = in.getInt(); count > 0; count--) {
                byte[] der = new byte[in.getInt()];
                in.get(der);
                chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (RuntimeException e) {
            throw new VaultException("Malformed certificate blob");
        }
        return chain;
    }

    private static X500Principal principal(String name) {
        try {
            return new X500Principal(name);
        } catch (IllegalArgumentException e) {
            return new X500Principal("CN=" + name);
        }
    }

    private static X509Certificate addSelfSigned(String name, PropertyBag req)
            throws GeneralSecurityException, OperatorCreationException, VaultException {
        String algorithm = req.get("algorithm", "RSA_SHA1RSA");
        if (!algorithm.matches("RSA_SHA(1|256|384|512)RSA")) {
            throw new VaultException("Signature algorithm " + algorithm + " is not supported");
        }
        KeyPair pair = rsa(req.getInt("keyLength", 2048));
        X500Principal subject = principal(name);
        long now = System.currentTimeMillis();
        Date from = new Date(now - TimeUnit.MINUTES.toMillis(1));
        Date to = new Date(now + TimeUnit.DAYS.toMillis(req.getInt("lifeTime", 365)));
        byte[] serial = new byte[16];
        RANDOM.nextBytes(serial);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, new BigInteger(1, serial).setBit(0), from, to, subject,
                        pair.getPublic()).build(new JcaContentSignerBuilder(algorithm.substring(4, algorithm.length() - 3)
                                + "withRSA").build(pair.getPrivate())));
        String store = store(req);
        String friendlyName = req.get("friendlyName", null);
        if (req.getBool("overwriteExisting", false)) {
            CERTS.removeIf(c -> c.store.equalsIgnoreCase(store) && friendlyName != null && friendlyName.equals(c.friendlyName));
        }
        CERTS.add(new Cert(certificate, store, friendlyName, pair.getPrivate()));
        return certificate;
    }

    private static Cert find(X509Certificate certificate, String store) {
        for (Cert cert : CERTS) {
            if (cert.store.equalsIgnoreCase(store) && cert.certificate.equals(certificate)) {
                return cert;
            }
        }
        return null;
    }

    private static RSAPrivateCrtKey certificateKey(PropertyBag req, byte[] in)
            throws VaultException, CertificateException {
        String store = store(req);
        Cert cert = null;
        if (req.getBool("binaryIsCert", false)) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(required(in)));
            cert = find(certificate, store);
        } else {
            List<X509Certificate> candidates = candidates(req);
            if (!candidates.isEmpty()) {
                cert = find(select(candidates, 0, req), store);
            }
        }
        if (cert == null) {
            throw new VaultException("No such certificate in store " + store);
        }
        if (!(cert.key instanceof RSAPrivateCrtKey)) {
            throw new VaultException(ERR_KEY_NOT_EXPORTABLE, "The certificate's private key is not here");
        }
        return (RSAPrivateCrtKey) cert.key;
    }

    /** The serial number as KeyVaultBinaryUtils renders it: unsigned, in the machine's byte order. */
    private static Cert byIssuerAndSerial(PropertyBag req, byte[] in) throws VaultException {
        byte[] serial = required(in).clone();
        if (ByteOrder.nativeOrder() != ByteOrder.BIG_ENDIAN) {
            for (int i = 0; i < serial.length / 2; i++) {
                byte b = serial[i];
                serial[i] = serial[serial.length - 1 - i];
                serial[serial.length - 1 - i] = b;
            }
        }
        BigInteger number = new BigInteger(1, serial);
        X500Principal issuer = new X500Principal(required(req.get("issuerName", null)));
        String store = store(req);
        for (Cert cert : CERTS) {
            if (cert.store.equalsIgnoreCase(store) && cert.certificate.getSerialNumber().equals(number)
                    && cert.certificate.getIssuerX500Principal().equals(issuer)) {
                return cert;
            }
        }
        throw new VaultException("No certificate " + number.toString(16) + " of " + issuer + " in store " + store);
    }

    /** The machine's trusted roots: the JDK's trust anchors and the store "Root". */
    private static boolean trusted(X509Certificate root) throws GeneralSecurityException {
        for (Cert cert : CERTS) {
            if (cert.store.equalsIgnoreCase(ROOT_STORE) && cert.certificate.equals(root)) {
                return true;
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate anchor : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    if (anchor.equals(root)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hostMatches(X509Certificate certificate, String host) throws CertificateParsingException {
        List<String> names = new ArrayList<>();
        for (String rdn : certificate.getSubjectX500Principal().getName().split(",")) {
            if (rdn.trim().toUpperCase().startsWith("CN=")) {
                names.add(rdn.trim().substring(3));
            }
        }
        Collection<List<?>> alternatives = certificate.getSubjectAlternativeNames();
        if (alternatives != null) {
            for (List<?> alternative : alternatives) {
                if (Integer.valueOf(2).equals(alternative.get(0))) {
                    names.add((String) alternative.get(1));
                }
            }
        }
        String wanted = host.toLowerCase();
        for (String name : names) {
            String n = name.toLowerCase();
            if (n.equals(wanted) || (n.startsWith("*.") && wanted.indexOf('.') > 0
                    && wanted.substring(wanted.indexOf('.')).equals(n.substring(1)))) {
                return true;
            }
        }
        return false;
    }

    private static void validate(List<X509Certificate> given, String host, PropertyBag resp)
            throws GeneralSecurityException, VaultException {
        if (given.isEmpty()) {
            throw new VaultException("No certificate to validate");
        }
        X509Certificate leaf = given.get(0);
        List<X509Certificate> chain = chain(leaf, given.subList(1, given.size()));
        Date now = new Date();
        int certError = validAt(leaf, now) ? 0 : TRUST_IS_NOT_TIME_VALID;
        int chainError = certError;
        List<String> certReasons = new ArrayList<>();
        List<String> chainReasons = new ArrayList<>();
        if (leaf.getNotAfter().before(now)) {
            certReasons.add("EXPIRED");
        } else if (leaf.getNotBefore().after(now)) {
            certReasons.add("NOT_STARTED");
        }
        for (int i = 1; i < chain.size(); i++) {
            if (!validAt(chain.get(i), now)) {
                chainError |= TRUST_IS_NOT_TIME_VALID;
                chainReasons.add("ISSUER_NOT_TIME_VALID");
            }
        }
        X509Certificate root = chain.get(chain.size() - 1);
        boolean selfSigned = selfSigned(leaf);
        if (!selfSigned(root)) {
            chainError |= TRUST_IS_PARTIAL_CHAIN;
            chainReasons.add("PARTIAL_CHAIN");
        } else if (!trusted(root)) {
            chainError |= TRUST_IS_UNTRUSTED_ROOT;
            chainReasons.add("NOT_TRUSTED");
        }
        int policy = 0;
        if ((chainError & (TRUST_IS_PARTIAL_CHAIN | TRUST_IS_UNTRUSTED_ROOT)) != 0) {
            policy = CERT_E_UNTRUSTEDROOT;
        } else if ((chainError & TRUST_IS_NOT_TIME_VALID) != 0) {
            policy = CERT_E_EXPIRED;
        } else if (host != null && !hostMatches(leaf, host)) {
            policy = CERT_E_CN_NO_MATCH;
            certReasons.add("NAME_MISMATCH");
        }
        resp.add("result", certError == 0 && chainError == 0 && policy == 0 ? "VALID" : "INVALID");
        resp.add("endEntityReasons", String.join(" ", certReasons));
        resp.add("chainReasons", String.join(" ", chainReasons));
        resp.addInt("endErrorCode", certError);
        resp.addInt("endInfoCode", selfSigned ? TRUST_IS_SELF_SIGNED : 0);
        resp.addInt("chainErrorCode", chainError);
        resp.addInt("chainInfoCode", 0);
        resp.addInt("policyErrorCode", policy);
        resp.addBool("selfSigned", selfSigned);
    }

    // ------------------------------------------------------------------ export and import

    private static SecretKey sealingKey(Key master, String hash, int iterations, byte[] salt)
            throws GeneralSecurityException, VaultException {
        if (master.secret == null) {
            throw new VaultException("The export key is no master key");
        }
        char[] password = Base64.getEncoder().encodeToString(master.secret.getEncoded()).toCharArray();
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmac" + hash)
                .generateSecret(new PBEKeySpec(password, salt, Math.max(1, iterations), 256)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * The given certificates of the store with the friendly name, each with its friendly name,
     * store and private key, sealed (AES-GCM) under a key derived from the master key.
     */
    private static byte[] exportCertificates(PropertyBag req, List<X509Certificate> selected)
            throws GeneralSecurityException, IOException, VaultException {
        String masterName = required(req.get("name", null));
        int masterGen = req.getInt("gen", 0);
        Key master = key(masterName, masterGen);
        String hash = req.get("algorithm", "SHA384").toUpperCase();
        int iterations = req.getInt("iterations", 1);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream entries = new DataOutputStream(payload);
        List<Cert> found = new ArrayList<>();
        for (X509Certificate certificate : selected) {
            Cert cert = find(certificate, store(req));
            if (cert != null && named(cert, req.get("friendlyName", null))) {
                found.add(cert);
            }
        }
        entries.writeInt(found.size());
        for (Cert cert : found) {
            entries.writeUTF(cert.friendlyName == null ? "" : cert.friendlyName);
            entries.writeUTF(cert.store);
            writeBytes(entries, cert.certificate.getEncoded());
            writeBytes(entries, cert.key == null ? new byte[0] : cert.key.getEncoded());
        }
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, sealingKey(master, hash, iterations, salt), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(payload.toByteArray());
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        out.writeInt(EXPORT_BLOB_MAGIC);
        out.writeUTF(masterName);
        out.writeInt(masterGen == 0 ? KEYS.get(masterName.toLowerCase()).lastKey() : masterGen);
        out.writeUTF(hash);
        out.writeInt(iterations);
        writeBytes(out, salt);
        writeBytes(out, nonce);
        writeBytes(out, sealed);
        return blob.toByteArray();
    }

    private static int importCertificates(byte[] blob, boolean overwrite)
            throws GeneralSecurityException, IOException, VaultException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        if (in.readInt() != EXPORT_BLOB_MAGIC) {
            throw new VaultException("Not a certificate export");
        }
        Key master = key(in.readUTF(), in.readInt());
        String hash = in.readUTF();
        int iterations = in.readInt();
        byte[] salt = readBytes(in);
        byte[] nonce = readBytes(in);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, sealingKey(master, hash, iterations, salt), new GCMParameterSpec(128, nonce));
        DataInputStream entries = new DataInputStream(new ByteArrayInputStream(cipher.doFinal(readBytes(in))));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int imported = 0;
        for (int count = entries.readInt(); count > 0; count--) {
            String friendlyName = entries.readUTF();
            String store = entries.readUTF();
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(readBytes(entries)));
            byte[] pkcs8 = readBytes(entries);
            PrivateKey key = pkcs8.length == 0 ? null
                    : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            Cert existing = find(certificate, store);
            if (existing == null) {
                CERTS.add(new Cert(certificate, store, friendlyName.isEmpty() ? null : friendlyName, key));
            } else if (overwrite) {
                existing.friendlyName = friendlyName.isEmpty() ? null : friendlyName;
                existing.key = key;
            } else {
                continue;
            }
            imported++;
        }
        return imported;
    }
}
