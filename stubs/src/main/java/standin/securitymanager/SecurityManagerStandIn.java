// Stand-in for the native local security manager service (queue "[local]SecurityManager") that
// encrypts and decrypts the secrets a process holds in memory. It keeps one AES key per key name
// and generation for the life of the process and answers Encrypt and Decrypt; a cipher text is
// "{tag}" and the Base64 of the nonce and the AES-GCM cipher text, the tag naming the key. Encrypt,
// like Seal, first takes off the session encryption of the value it is sent.
// Seal and Unseal carry data between a client and this process under the key they share
// (SessionKey, itself possibly a cipher text here): the Base64 of the nonce and the AES-GCM cipher
// text under the SHA-256 of that key, bound to AuthData; what Unseal opens comes back encrypted.
package standin.securitymanager;

import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityManagerStandIn implements IService {

    /** The queue the product's SecurityManager sends to. */
    public static final String QUEUE = "[local]SecurityManager";

    private static final String BINARY = "Binary";
    private static final int NONCE_BYTES = 12;
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Registers the stand-in on the security manager queue of this process. */
    public static boolean start() {
        return MessageHandler.startServiceByRef(QUEUE, SecurityManagerStandIn.class);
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
                return handle(hint, req, resp);
            }
        };
    }

    private static boolean handle(String op, PropertyBag req, PropertyBag resp) {
        byte[] data = req.getBinaryByteArray(BINARY);
        if (data == null) {
            resp.setError("No data");
            return false;
        }
        try {
            switch (op) {
                case "Encrypt":
                    resp.addBinary(BINARY, encrypt(tag(req.get("Name", ""), req.getInt("Gen", 0)), open(data)));
                    return true;
                case "Decrypt":
                    resp.addBinary(BINARY, decrypt(new String(data, StandardCharsets.UTF_8)));
                    return true;
                case "Seal":
                    resp.addBinary(BINARY, seal(req, open(data)));
                    return true;
                case "Unseal":
                    resp.addBinary(BINARY, encrypt(tag(req.get("Name", ""), req.getInt("Gen", 0)), unseal(req, data)));
                    return true;
                default:
                    resp.setError("Not supported: " + op);
                    return false;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            resp.setError(op + " failed: " + e.getMessage());
            return false;
        }
    }

    /** The session key has the empty name. */
    private static String tag(String name, int gen) {
        return (name.isEmpty() ? "SESS" : name) + (gen > 0 ? "." + gen : "");
    }

    private static SecretKey key(String tag) {
        return KEYS.computeIfAbsent(tag, t -> {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                return generator.generateKey();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] encrypt(String tag, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(tag), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(tag.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        byte[] body = ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
        return ("{" + tag + "}" + Base64.getEncoder().encodeToString(body)).getBytes(StandardCharsets.UTF_8);
    }

    /** A cipher text of a key held here is decrypted; anything else is taken as it is. */
    private static byte[] open(byte[] data) throws GeneralSecurityException {
        String text = new String(data, StandardCharsets.UTF_8);
        int end = text.indexOf('}');
        return text.startsWith("{") && end > 1 && KEYS.containsKey(text.substring(1, end)) ? decrypt(text) : data;
    }

    private static Cipher transportCipher(int mode, PropertyBag req, GCMParameterSpec spec) throws GeneralSecurityException {
        byte[] shared = req.getBinaryByteArray("SessionKey");
        if (shared == null) {
            throw new IllegalArgumentException("no transport key");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(open(shared));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), spec);
        byte[] extra = req.getBinaryByteArray("AuthData");
        if (extra != null) {
            cipher.updateAAD(extra);
        }
        return cipher;
    }

    private static byte[] seal(PropertyBag req, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        byte[] sealed = transportCipher(Cipher.ENCRYPT_MODE, req, new GCMParameterSpec(128, nonce)).doFinal(plain);
        byte[] body = ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
        return Base64.getEncoder().encode(body);
    }

    private static byte[] unseal(PropertyBag req, byte[] sealed) throws GeneralSecurityException {
        byte[] body = Base64.getDecoder().decode(new String(sealed, StandardCharsets.UTF_8).trim());
        return transportCipher(Cipher.DECRYPT_MODE, req, new GCMParameterSpec(128, body, 0, NONCE_BYTES))
                .doFinal(body, NONCE_BYTES, body.length - NONCE_BYTES);
    }

    private static byte[] decrypt(String cipherText) throws GeneralSecurityException {
        int end = cipherText.indexOf('}');
        if (!cipherText.startsWith("{") || end < 2) {
            throw new IllegalArgumentException("not a cipher text");
        }
        String tag = cipherText.substring(1, end);
        SecretKey key = KEYS.get(tag);
        if (key == null) {
            throw new IllegalArgumentException("unknown key " + tag);
        }
        byte[] body = Base64.getDecoder().decode(cipherText.substring(end + 1));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, body, 0, NONCE_BYTES));
        cipher.updateAAD(tag.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(body, NONCE_BYTES, body.length - NONCE_BYTES);
    }

    /**
     * The text as a cipher string of the cluster master secret ("CMS"), the form in which the
     * product stores secrets in its directory; this process's security manager decrypts it.
     */
    public static String encryptText(String text) {
        try {
            return new String(encrypt("CMS", text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
