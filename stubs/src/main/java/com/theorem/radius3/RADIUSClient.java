/*
 * Stand-in for the com.theorem.radius3 RADIUS client library (outside library, not on Maven
 * Central): a RADIUS client over UDP. Access-Request with PAP (RFC 2865 password hiding), CHAP,
 * MS-CHAP (RFC 2433) and MS-CHAP-V2 (RFC 2759) in the attributes of RFC 2548; Accounting-Request
 * (RFC 2866). Replies are checked against the request: sender, identifier, length, Response
 * Authenticator and, where present, Message-Authenticator.
 */
package com.theorem.radius3;

import com.theorem.radius3.dictionary.DefaultDictionary;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

public class RADIUSClient {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_DUPLICATE = 1;
    public static final int ERROR_MISSING_USER_NAME = 2;
    public static final int ERROR_MISMATCHED_ID = 3;
    public static final int ERROR_CORRUPT = 4;
    public static final int ERROR_AUTHENTICATOR = 5;
    public static final int ERROR_MESSAGE_AUTHENTICATOR = 6;
    public static final int ERROR_WRONG_HOST = 7;
    public static final int ERROR_PACKET_SIZE = 8;
    public static final int ERROR_DES = 9;

    private static final int ACCESS_REQUEST = 1;
    private static final int ACCOUNTING_REQUEST = 4;
    private static final int USER_NAME = 1;
    private static final int USER_PASSWORD = 2;
    private static final int CHAP_PASSWORD = 3;
    private static final int CHAP_CHALLENGE = 60;
    private static final int MESSAGE_AUTHENTICATOR = 80;
    private static final int MICROSOFT = 311;
    private static final int MS_CHAP_RESPONSE = 1;
    private static final int MS_CHAP_CHALLENGE = 11;
    private static final int MS_CHAP2_RESPONSE = 25;
    private static final int MS_CHAP2_SUCCESS = 26;
    private static final int MAX_PACKET = 4096;
    private static final byte[] MAGIC1 = "Magic server to client signing constant".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC2 = "Pad to make it do more than one iteration".getBytes(StandardCharsets.US_ASCII);

    private static final SecureRandom random = new SecureRandom();

    private final InetAddress host;
    private final int port;
    private final byte[] secret;
    private final DatagramSocket socket;
    private final List<DefaultDictionary> dictionaries = new ArrayList<>();

    private int identifier = random.nextInt(256);
    private byte[] lastRequest;
    private byte[] requestAuthenticator;
    private AttributeList response = new AttributeList();
    private int error = ERROR_NONE;

    // what the last MS-CHAP-V2 request sent, to check the server's answer against
    private byte[] msChap2AuthChallenge;
    private byte[] msChap2PeerChallenge;
    private byte[] msChap2NtResponse;

    /**
     * @param timeout seconds to wait for each reply
     */
    public RADIUSClient(InetAddress host, int port, String secret, int timeout) throws SocketException {
        this.host = host;
        this.port = port;
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(Math.max(1, timeout) * 1000);
    }

    public void addDictionary(DefaultDictionary dictionary) {
        dictionaries.add(dictionary);
    }

    /** @return the text as the library sends it: UTF-8 */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * PAP: sends an Access-Request with the attributes, the User-Name and the hidden
     * User-Password.
     *
     * @return the reply's code (2 accept, 3 reject, 11 challenge), 0 for a bad reply (see getError)
     * @throws IOException when no reply came in time
     */
    public int authenticate(String userName, String password, AttributeList attributes) throws IOException {
        byte[] authenticator = newAuthenticator();
        AttributeList request = new AttributeList(attributes);
        request.addAttribute(USER_NAME, userName);
        request.addAttribute(USER_PASSWORD, RADIUSEncrypt.encrypt(getBytes(password), secret, authenticator));
        return exchange(ACCESS_REQUEST, authenticator, request);
    }

    /**
     * Sends an Access-Request with the attributes as they are; they must hold the User-Name.
     */
    public int authenticate(AttributeList attributes) throws IOException {
        if (attributes.getBinaryAttribute(USER_NAME) == null) {
            error = ERROR_MISSING_USER_NAME;
            return 0;
        }
        return exchange(ACCESS_REQUEST, newAuthenticator(), attributes);
    }

    /**
     * Adds CHAP-Password (identifier + MD5(identifier + password + challenge)) and the
     * CHAP-Challenge it was computed over.
     */
    public void createCHAP(byte[] password, AttributeList attributes) {
        byte[] challenge = randomBytes(16);
        byte ident = (byte) random.nextInt(256);
        byte[] hash = RADIUSEncrypt.md5(new byte[] { ident }, password, challenge);
        byte[] chapPassword = new byte[17];
        chapPassword[0] = ident;
        System.arraycopy(hash, 0, chapPassword, 1, 16);
        attributes.addAttribute(CHAP_PASSWORD, chapPassword);
        attributes.addAttribute(CHAP_CHALLENGE, challenge);
    }

    /**
     * MS-CHAP (RFC 2433): adds an 8-octet MS-CHAP-Challenge and the MS-CHAP-Response carrying the
     * NT response to it.
     */
    public void createMSCHAP(byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] challenge = randomBytes(8);
        byte[] ntResponse = challengeResponse(challenge, ntPasswordHash(password));
        ByteBuffer r = ByteBuffer.allocate(50);
        r.put((byte) random.nextInt(256)).put((byte) 1).put(new byte[24]).put(ntResponse);
        attributes.addVendorAttribute(MICROSOFT, MS_CHAP_CHALLENGE, challenge);
        attributes.addVendorAttribute(MICROSOFT, MS_CHAP_RESPONSE, r.array());
    }

    /**
     * MS-CHAP-V2 (RFC 2759): adds a 16-octet MS-CHAP-Challenge and the MS-CHAP2-Response with a
     * fresh peer challenge and the NT response. The client keeps them for cmpMSCHAP2.
     */
    public void createMSCHAP2(byte[] userName, byte[] password, AttributeList attributes) throws RADIUSException {
        byte[] authChallenge = randomBytes(16);
        byte[] peerChallenge = randomBytes(16);
        byte[] ntResponse = challengeResponse(challengeHash(peerChallenge, authChallenge, userName),
                ntPasswordHash(password));
        ByteBuffer r = ByteBuffer.allocate(50);
        r.put((byte) random.nextInt(256)).put((byte) 0).put(peerChallenge).put(new byte[8]).put(ntResponse);
        attributes.addVendorAttribute(MICROSOFT, MS_CHAP_CHALLENGE, authChallenge);
        attributes.addVendorAttribute(MICROSOFT, MS_CHAP2_RESPONSE, r.array());
        msChap2AuthChallenge = authChallenge;
        msChap2PeerChallenge = peerChallenge;
        msChap2NtResponse = ntResponse;
    }

    /**
     * Checks the authenticator response ("S=" and 40 hex digits) of the reply's MS-CHAP2-Success
     * against the one the user's password gives for the request this client sent.
     *
     * @return false when the reply has none or it differs
     * @throws RADIUSException when this client sent no MS-CHAP-V2 request
     */
    public boolean cmpMSCHAP2(byte[] userName, byte[] password, AttributeList reply) throws RADIUSException {
        if (msChap2NtResponse == null) {
            throw new RADIUSException("No MS-CHAP-V2 request was sent");
        }
        byte[] success = reply.getVendorAttribute(MICROSOFT, MS_CHAP2_SUCCESS);
        if (success == null || success.length < 43) {
            return false;
        }
        String received = new String(success, 1, 42, StandardCharsets.US_ASCII);
        byte[] passwordHashHash = md4(ntPasswordHash(password));
        byte[] digest = sha1(passwordHashHash, msChap2NtResponse, MAGIC1);
        digest = sha1(digest, challengeHash(msChap2PeerChallenge, msChap2AuthChallenge, userName), MAGIC2);
        StringBuilder expected = new StringBuilder("S=");
        for (byte b : digest) {
            expected.append(String.format("%02X", b & 0xff));
        }
        return expected.toString().equalsIgnoreCase(received);
    }

    /**
     * Sends an Accounting-Request with the attributes.
     *
     * @return the reply's code (5 for Accounting-Response), 0 for a bad reply
     */
    public int accounting(AttributeList attributes) throws IOException {
        return exchange(ACCOUNTING_REQUEST, null, attributes);
    }

    /**
     * Sends the last request again, unchanged, and waits for its reply.
     */
    public int retry() throws IOException {
        if (lastRequest == null) {
            throw new IOException("No request to retry");
        }
        return sendAndReceive();
    }

    /** @return the attributes of the last good reply (empty before one came) */
    public AttributeList getAttributes() {
        return response;
    }

    public byte[] getRequestAuthenticator() {
        return requestAuthenticator == null ? null : requestAuthenticator.clone();
    }

    public byte[] getSecret() {
        return secret.clone();
    }

    /** @return why the last reply was refused, one of the ERROR_ constants */
    public int getError() {
        return error;
    }

    private int exchange(int code, byte[] authenticator, AttributeList attributes) throws IOException {
        byte[] attrs = attributes.encode();
        int length = 20 + attrs.length;
        if (length > MAX_PACKET) {
            error = ERROR_PACKET_SIZE;
            return 0;
        }
        identifier = (identifier + 1) & 0xff;
        ByteBuffer packet = ByteBuffer.allocate(length);
        packet.put((byte) code).put((byte) identifier).putShort((short) length);
        if (authenticator == null) {
            // Accounting: MD5 over the packet with a zero authenticator, then the secret
            packet.put(new byte[16]).put(attrs);
            authenticator = RADIUSEncrypt.md5(packet.array(), secret);
            packet.position(4);
            packet.put(authenticator);
        } else {
            packet.put(authenticator).put(attrs);
        }
        requestAuthenticator = authenticator;
        lastRequest = packet.array();
        return sendAndReceive();
    }

    private int sendAndReceive() throws IOException {
        socket.send(new DatagramPacket(lastRequest, lastRequest.length, host, port));
        byte[] buf = new byte[MAX_PACKET];
        DatagramPacket in = new DatagramPacket(buf, buf.length);
        socket.receive(in);
        error = ERROR_NONE;
        if (!host.equals(in.getAddress()) || in.getPort() != port) {
            error = ERROR_WRONG_HOST;
            return 0;
        }
        int received = in.getLength();
        if (received < 20) {
            error = ERROR_PACKET_SIZE;
            return 0;
        }
        int length = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        if (length < 20 || length > received) {
            error = ERROR_CORRUPT;
            return 0;
        }
        if ((buf[1] & 0xff) != (lastRequest[1] & 0xff)) {
            error = ERROR_MISMATCHED_ID;
            return 0;
        }
        byte[] reply = Arrays.copyOf(buf, length);
        byte[] check = reply.clone();
        System.arraycopy(requestAuthenticator, 0, check, 4, 16);
        if (!MessageDigest.isEqual(RADIUSEncrypt.md5(check, secret), Arrays.copyOfRange(reply, 4, 20))) {
            error = ERROR_AUTHENTICATOR;
            return 0;
        }
        AttributeList attrs;
        try {
            attrs = AttributeList.decode(reply, 20, length);
        } catch (RADIUSException e) {
            error = ERROR_CORRUPT;
            return 0;
        }
        byte[] messageAuthenticator = attrs.getBinaryAttribute(MESSAGE_AUTHENTICATOR);
        if (messageAuthenticator != null && !messageAuthenticatorMatches(check, messageAuthenticator)) {
            error = ERROR_MESSAGE_AUTHENTICATOR;
            return 0;
        }
        response = attrs;
        return reply[0] & 0xff;
    }

    /**
     * RFC 3579 3.2: HMAC-MD5 with the secret over the reply holding the request authenticator and
     * a zeroed Message-Authenticator.
     */
    private boolean messageAuthenticatorMatches(byte[] packet, byte[] expected) {
        byte[] copy = packet.clone();
        for (int i = 20; i + 2 <= copy.length; i += copy[i + 1] & 0xff) {
            if ((copy[i] & 0xff) == MESSAGE_AUTHENTICATOR && (copy[i + 1] & 0xff) == 18) {
                Arrays.fill(copy, i + 2, i + 18, (byte) 0);
            }
            if ((copy[i + 1] & 0xff) < 2) {
                return false;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(secret, "HmacMD5"));
            return MessageDigest.isEqual(mac.doFinal(copy), expected);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] newAuthenticator() {
        return randomBytes(16);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** RFC 2759 8.2: the first 8 octets of SHA1(peer challenge + authenticator challenge + user). */
    private static byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, byte[] userName) {
        // only the user name counts, not a domain before it
        String user = new String(userName, StandardCharsets.UTF_8);
        user = user.substring(user.lastIndexOf('\\') + 1);
        return Arrays.copyOf(sha1(peerChallenge, authChallenge, user.getBytes(StandardCharsets.UTF_8)), 8);
    }

    /** MD4 of the password in UTF-16LE. */
    private static byte[] ntPasswordHash(byte[] password) {
        return md4(new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE));
    }

    /** RFC 2433: the challenge DES-encrypted with each 7 octets of the zero-padded hash. */
    private byte[] challengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException {
        byte[] z = Arrays.copyOf(passwordHash, 21);
        byte[] out = new byte[24];
        try {
            for (int i = 0; i < 3; i++) {
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey(z, i * 7), "DES"));
                System.arraycopy(des.doFinal(challenge), 0, out, i * 8, 8);
            }
        } catch (GeneralSecurityException e) {
            error = ERROR_DES;
            throw new RADIUSException("DES failed", e);
        }
        return out;
    }

    /** Spreads 56 key bits over 8 octets, the low bit of each left for parity. */
    private static byte[] desKey(byte[] k, int off) {
        long bits = 0;
        for (int i = 0; i < 7; i++) {
            bits = (bits << 8) | (k[off + i] & 0xff);
        }
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) {
            key[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7f) << 1);
        }
        return key;
    }

    private static byte[] md4(byte[] data) {
        MD4Digest d = new MD4Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
