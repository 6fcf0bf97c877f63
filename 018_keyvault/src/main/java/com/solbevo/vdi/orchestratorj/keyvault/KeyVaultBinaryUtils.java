/*
 * Converts between binary key-vault blobs held in ByteBuffers and Java security objects:
 * length-prefixed certificate chains, single encoded certificates, RSA, DSA and EC private keys,
 * RSA and DSA public keys and raw secret keys, and renders certificates and serial numbers back
 * into direct buffers. Key blobs are recognized by a 32-bit magic value matched against the two
 * nested enums, after which the key size read from the header fixes every field offset and the
 * exact length the buffer must have. Fixed-size integer fields pass through createBigInteger,
 * which reverses byte order unless the buffer or caller says the data is big-endian. The key
 * parsers seek to absolute offsets, and parsers flip or rewind the buffer after reading so the
 * caller can read it again; most failures are logged and reported as a null return, while
 * bytesToSecretKey wraps its errors in KeyVaultException.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KeyVaultBinaryUtils {

    private static final Logger LOGGER = Logger.getLogger(KeyVaultBinaryUtils.class);

    /**
     * Width of one 32-bit header field; header offsets such as the magic-plus-size pair (8 bytes)
     * are counted in multiples of it.
     */
    private static final int INT_BYTES = 4;

    /**
     * Named curves chosen by curveForKeyLength from the byte length of an EC coordinate; created
     * once and reused on every call.
     */
    private static final ECGenParameterSpec CURVE_P256 = new ECGenParameterSpec("secp256r1");
    private static final ECGenParameterSpec CURVE_P384 = new ECGenParameterSpec("secp384r1");
    private static final ECGenParameterSpec CURVE_P521 = new ECGenParameterSpec("secp521r1");

    /**
     * Families of private-key blob, each identified by one or more 32-bit magic values read from
     * the blob header; all three EC magics lead to the same parsing path, where the curve is
     * chosen from the coordinate length rather than from the magic.
     */
    private enum KeyBlobType {
        RSA(0x32415352),
        DSS(0x32535344),
        EC(0x32534345, 0x34534345, 0x36534345);

        private int[] magics;

        KeyBlobType(int... magics) {
            this.magics = magics;
        }

        /**
         * Scans every type and every magic in declaration order and returns the first match; an
         * unknown value throws IllegalArgumentException carrying the value in hex, which
         * bytesToPrivateKey catches to retry at another offset or to report the bad format.
         */
        public static KeyBlobType fromMagic(int magic) {
            for (KeyBlobType type : KeyBlobType.values()) {
                for (int m : type.magics) {
                    if (m == magic) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException(String.format("Bad magic: %#x", magic));
        }
    }

    /**
     * Public-key blob families, one magic each; only RSA and DSA public blobs are recognized.
     */
    private enum PublicBlobType {
        RSA(0x31415352),
        DSS(0x31535344);

        private int magic;

        PublicBlobType(int magic) {
            this.magic = magic;
        }

        /**
         * Same first-match lookup as KeyBlobType.fromMagic, but the exception message omits the
         * value, so bytesToPublicKey logs the raw magic separately at debug level.
         */
        public static PublicBlobType fromMagic(int magic) {
            for (PublicBlobType type : PublicBlobType.values()) {
                if (type.magic == magic) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Bad magic");
        }
    }

    /**
     * Parses a chain laid out as an int count followed, per certificate, by an int byte length and
     * that many encoded bytes. Ints are read in the buffer's own byte order, so a blob written by
     * renderAsCertificateBlob in native order must be read through a buffer set to that same
     * order. All entries are copied out before any decoding, then the buffer is flipped so its
     * limit marks the end of the parsed entries and its position is 0; a short buffer, a missing
     * factory or a decode error logs and returns null.
     */
    public static X509Certificate[] bytesToCertificateChain(final ByteBuffer buffer) {

        if (buffer == null) {
            LOGGER.error("Failed to locate binary data for certificate chain");
            return null;
        }

        // Captured before any read so error messages report the original remaining size, e.g. 12
        // for a buffer that held only a count and one length.
        final int bufLen = buffer.remaining();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("SSL certificate chain buffer is " + bufLen + " bytes");
        }

        int certCount;

        try {
            certCount = buffer.getInt();
        } catch (final BufferUnderflowException bue) {
            LOGGER.error("SSL certificate chain buffer is too short at " + bufLen + " bytes");
            return null;
        }

        // A zero or negative count yields null rather than an empty array.
        if (certCount < 1) {
            LOGGER.trace("SSL certificate chain buffer contains no certificates");
            return null;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("SSL certificate chain contains " + certCount + " certs");
        }

        final byte[][] certBytes = new byte[certCount][];

        for (int i = 0; i < certCount; i++) {
            int lenCert;

            try {
                lenCert = buffer.getInt();
            } catch (final BufferUnderflowException bue) {
                LOGGER.error("SSL certificate chain buffer is too short at " + bufLen + " bytes");
                return null;
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("SSL certificate " + i + " is " + lenCert + " bytes");
            }

            // The declared length sizes the copy; if fewer bytes remain, the bulk get below throws
            // and nothing is copied for this entry.
            certBytes[i] = new byte[lenCert];

            try {
                buffer.get(certBytes[i]);
            } catch (final BufferUnderflowException bue) {
                LOGGER.error("Failed to extract certificate " + i + " from SSL certificate chain: Buffer is too short at " + bufLen + " bytes");
                return null;
            }

        }

        //reset the buffer for reuse
        buffer.flip();

        CertificateFactory factory;

        try {
            factory = JCA.newCertificateFactory("X.509");
        } catch (final CertificateException ce) {
            LOGGER.error("Cannot construct x509 certificate factory");
            LOGGER.debug("Cannot construct x509 certificate factory", ce);
            return null;
        }

        final X509Certificate[] certs = new X509Certificate[certCount];

        for (int i = 0; i < certCount; i++) {
            InputStream in = new ByteArrayInputStream(certBytes[i]);
            in = new BufferedInputStream(in);

            try {
                // Decoding repeats while bytes remain, so an entry holding several encodings
                // leaves certs[i] set to the last one, and a zero-length entry leaves certs[i]
                // null.
                while (in.available() > 0) {
                    certs[i] = (X509Certificate) factory.generateCertificate(in);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Decoded certificate " + i + " :" + certs[i].toString());
                    }
                }
            } catch (final CertificateException ce) {
                LOGGER.error("Cannot construct x509 certificate: " + ce);
                LOGGER.debug("Cannot construct x509 certificate", ce);
                return null;
            } catch (final IOException ioe) {
                LOGGER.error("Cannot construct x509 certificate: " + ioe);
                LOGGER.debug("Cannot construct x509 certificate", ioe);
                return null;
            } finally {
                try {
                    // Close failures are ignored; the streams only wrap an in-memory array.
                    in.close();
                } catch (final Exception ig) {
                }
            }

        }

        return certs;
    }

    /**
     * Treats every remaining byte as one encoded certificate with no count or length prefix, the
     * layout produced by renderAsCertificateBlob(X509Certificate); after copying, flip sets
     * position 0 and the limit to the end of the copied bytes so the same data can be read again.
     */
    public static X509Certificate bytesToCertificate(final ByteBuffer buffer) {

        if (buffer == null) {
            LOGGER.error("Failed to locate binary data for certificate");
            return null;
        }

        final byte[] certBytes = new byte[buffer.remaining()];

        buffer.get(certBytes);

        //reset the buffer for reuse
        buffer.flip();

        CertificateFactory factory;

        try {
            factory = JCA.newCertificateFactory("X.509");
        } catch (final CertificateException ce) {
            LOGGER.error("Cannot construct x509 certificate factory");
            LOGGER.debug("Cannot construct x509 certificate factory", ce);
            return null;
        }

        X509Certificate cert;

        InputStream in = new ByteArrayInputStream(certBytes);
        in = new BufferedInputStream(in);

        try {
            // Called once, so bytes after the first certificate are not examined; any
            // CertificateException returns null.
            cert = (X509Certificate) factory.generateCertificate(in);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Decoded certificate: " + cert.toString());
            }
        } catch (final CertificateException ce) {
            LOGGER.error("Cannot construct x509 certificate: " + ce);
            LOGGER.debug("Cannot construct x509 certificate", ce);
            return null;
        } finally {
            try {
                in.close();
            } catch (final Exception ig) {
            }
        }

        return cert;
    }

    /**
     * Builds a PrivateKey from a key blob whose fields sit at absolute offsets from index 0. The
     * magic is tried at offset 0 and, failing that, at offset 8; the int after it gives the key
     * size, from which the expected total length is derived and checked exactly before any key
     * material is read. On success the buffer is rewound or flipped, and every validation or
     * construction failure returns null.
     */
    public static PrivateKey bytesToPrivateKey(final ByteBuffer buffer) throws NoSuchAlgorithmException {

        if (buffer == null) {
            LOGGER.error("Failed to locate binary data for SSL private key");
            return null;
        }

        final int bufLen = buffer.remaining();

        LOGGER.trace("SSL private key buffer is {} bytes", bufLen);

        // Requires at least 17 bytes so the magic at offset 0 or 8 and the key-size int after it
        // can always be read without underflow.
        if (bufLen <= 16) {
            LOGGER.error("SSL private key buffer is too short at {} bytes", bufLen);
            return null;
        }

        int possibleMagic = buffer.getInt();

        LOGGER.trace(String.format("Private key blob possible magic: %#x", possibleMagic));

        KeyBlobType blobType;

        try {
            blobType = KeyBlobType.fromMagic(possibleMagic);
        } catch (final IllegalArgumentException e) {
            try {
                // Try again -- Windows format may have multiple header fields
                buffer.position(8);
                possibleMagic = buffer.getInt();
                blobType = KeyBlobType.fromMagic(possibleMagic);
            } catch (final IllegalArgumentException e1) {
                LOGGER.error("SSL private key format is incorrect: {}", e1.getMessage());
                return null;
            }
        }

        // The default branch handles RSA, since fromMagic has already rejected unknown magics; the
        // DSS and EC cases return from inside themselves.
        switch (blobType) {
            case DSS:
                final int DSA_INT_LEN = 8;
                final int DSA_Q_LEN = 20;
                final int DSA_EXP_LEN = DSA_Q_LEN;
                final int DSA_COUNTER_LEN = 24;

                final int dsaBits = buffer.getInt();

                LOGGER.trace("DSA private key length is {} bits", dsaBits);

                // Sizes under 2048 bits are rejected, and the multiple-of-64 check below keeps
                // dsaBytes an exact byte count.
                if (dsaBits < 2048) {
                    LOGGER.error("DSA private key length is too weak at {} bits", dsaBits);
                    return null;
                }

                if (dsaBits % 64 != 0) {
                    LOGGER.error("DSA private key length at {} bits is not a multiple of 64", dsaBits);
                    return null;
                }

                final int dsaBytes = dsaBits / 8;

                // Offsets for 2048 bits (dsaBytes 256): p at 16, q at 272, g at 292, x at 548, and
                // the blob must be exactly 548 + 20 + 24 = 592 bytes; the 24 bytes after x are
                // covered by the length check but never read.
                final int p_pos = INT_BYTES * 2 + DSA_INT_LEN;
                final int q_pos = p_pos + dsaBytes;
                final int g_pos = q_pos + DSA_Q_LEN;
                final int x_pos = g_pos + dsaBytes;

                final int expectedLenX = x_pos + DSA_EXP_LEN + DSA_COUNTER_LEN;

                // An exact match is required, so trailing or missing bytes both reject the blob;
                // bufLen is the remaining count, which equals the blob length only when the buffer
                // started at 0.
                if (bufLen != expectedLenX) {
                    LOGGER.error("DSA private key buffer at {} bytes is not expected (based on key length, "
                                    + "buffer length is expected to be {} bytes)", bufLen, expectedLenX);
                    return null;
                }

                buffer.position(p_pos);

                BigInteger p = null;

                try {
                    // p and g span dsaBytes while q and x span the fixed 20 bytes; each read seeks
                    // first, so their order does not matter, and createBigInteger reverses the
                    // bytes unless the buffer is big-endian.
                    p = createBigInteger(buffer, dsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract modulus p from DSA private key");
                    return null;
                }

                buffer.position(q_pos);

                BigInteger q = null;

                try {
                    q = createBigInteger(buffer, DSA_Q_LEN);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract prime q from DSA private key");
                    return null;
                }

                buffer.position(g_pos);

                BigInteger g = null;

                try {
                    g = createBigInteger(buffer, dsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract generator g from DSA private key");
                    return null;
                }

                buffer.position(x_pos);

                BigInteger x = null;

                try {
                    x = createBigInteger(buffer, DSA_Q_LEN);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract exponent x from DSA private key");
                    return null;
                }

                // Rewind restores position 0 without touching the limit, leaving the buffer
                // readable from the start.
                buffer.rewind();

                final DSAPrivateKeySpec dsaPkSpec = new DSAPrivateKeySpec(x, p, q, g);

                final KeyFactory dsaFactory = JCA.newKeyFactory("DSA");

                try {
                    return dsaFactory.generatePrivate(dsaPkSpec);
                } catch (final InvalidKeySpecException e) {
                    LOGGER.error("Failed to generate a DSA private key from its specification");
                    return null;
                }
            case EC: {
                // For EC the int after the magic is the byte length of one coordinate, not a bit
                // count; it both selects the curve and sizes the layout.
                final int ecKeyLen = buffer.getInt();

                final PrivateKey privateKey;
                final ECGenParameterSpec curveSpec;
                try {
                    curveSpec = curveForKeyLength(ecKeyLen);
                } catch (final IllegalArgumentException iae) {
                    LOGGER.error("Cannot determine curve from provided keyblob: {}", iae.getMessage());
                    return null;
                }

                final int fixedFieldBytes = INT_BYTES * 2; // magic + cbKey
                final int coordinateBytes = ecKeyLen; // X, Y coordinate with same length

                // Layout: two header ints, then X and Y of ecKeyLen bytes each, then the secret d
                // of the same length. For P-256 (32 bytes) d starts at 8 + 64 = 72 and the blob
                // must be 104 bytes; for P-521 (66 bytes) d starts at 140 and the blob is 206
                // bytes. X and Y are skipped, not read.
                final int dOffset = fixedFieldBytes + 2 * coordinateBytes;
                final int expectedLength = dOffset + coordinateBytes;

                // Check the private key length to verify it is as expected
                if (bufLen != expectedLength) {
                    LOGGER.error("ECC private key buffer at {} bytes is not expected (based on key length, "
                                    + "buffer length is expected to be {} bytes)", bufLen, expectedLength);
                    return null;
                }

                buffer.position(dOffset);

                BigInteger d = null;

                try {
                    // d is read as big-endian whatever the buffer order, unlike the RSA and DSA
                    // fields.
                    d = createBigInteger(buffer, coordinateBytes, true);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract scalar secret d from ECC private key");
                    return null;
                }

                // Position now sits at the end of d, which is the blob's end, so flip returns
                // position to 0 with the limit unchanged for a buffer that started at 0.
                buffer.flip();

                try {
                    // Curve domain parameters are resolved through AlgorithmParameters from the
                    // curve name; any exception in this block, including one from the key factory
                    // rejecting d, returns null.
                    final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                    parameters.init(curveSpec);
                    final ECParameterSpec ecSpec = parameters.getParameterSpec(ECParameterSpec.class);
                    final ECPrivateKeySpec ecPrivKeySpec = new ECPrivateKeySpec(d, ecSpec);
                    privateKey = JCA.newKeyFactory("EC").generatePrivate(ecPrivKeySpec);
                } catch (Exception e) {
                    LOGGER.error("Failed to generate EC private key from Windows blob", e);
                    return null;
                }

                return privateKey;
            }
            default: { /* RSA */
                // RSA header: 8 leading bytes, the magic and bit-length ints, then a 4-byte public
                // exponent, so the modulus starts at offset 20.
                final int RSA_EXTRA_HEADER_LEN = 8;
                final int RSA_EXPONENT_LEN = 4;

                final int rsaBits = buffer.getInt();

                LOGGER.trace("RSA private key length is {} bits", rsaBits);

                if (rsaBits < 2048) {
                    LOGGER.error("RSA private key length is too weak at {} bits", rsaBits);
                    return null;
                }

                if (rsaBits % 8 != 0) {
                    LOGGER.error("RSA private key length at {} bits is not a multiple of eight", rsaBits);
                    return null;
                }

                // Despite the name, this is half the modulus length in bytes: 2048 bits gives 128.
                final int bufferNumBits = rsaBits / 16;

                final int m_pos = RSA_EXTRA_HEADER_LEN + INT_BYTES * 2 + RSA_EXPONENT_LEN;
                // The private exponent starts seven half-length units after the modulus: two for
                // the modulus itself and five more fields that are skipped. For 2048 bits the
                // modulus spans 20..275, the exponent starts at 20 + 896 = 916, and the blob must
                // be 916 + 256 = 1172 bytes.
                final int e_pos = m_pos + 7 * bufferNumBits;
                final int RSA_PRIM_LEN = 2;
                final int expectedLenE = e_pos + RSA_PRIM_LEN * bufferNumBits;

                if (bufLen != expectedLenE) {
                    LOGGER.error("RSA private key buffer at {} bytes is not expected (based on key length, "
                                    + "buffer length is expected to be {} bytes)", bufLen, expectedLenE);
                    return null;
                }

                buffer.position(m_pos);

                BigInteger modulus = null;

                try {
                    modulus = createBigInteger(buffer, RSA_PRIM_LEN * bufferNumBits);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract modulus from RSA private key");
                    return null;
                }

                buffer.position(e_pos);

                BigInteger exponent = null;

                try {
                    exponent = createBigInteger(buffer, RSA_PRIM_LEN * bufferNumBits);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract exponent from RSA private key");
                    return null;
                }

                buffer.flip();

                // Built from modulus and private exponent alone; the skipped fields are never
                // read.
                final RSAPrivateKeySpec rsaPkSpec = new RSAPrivateKeySpec(modulus, exponent);

                final KeyFactory rsaFactory = JCA.newKeyFactory("RSA");

                try {
                    return rsaFactory.generatePrivate(rsaPkSpec);
                } catch (final InvalidKeySpecException e) {
                    LOGGER.error("Failed to generate an RSA private key from its specification");
                    return null;
                }
            }
        }
    }

    /**
     * Builds a PublicKey from a blob whose magic is always read at offset 8, with the key-size int
     * at 12. Key size and the exact buffer length are validated before any field is read, and each
     * failure logs and returns null.
     */
    public static PublicKey bytesToPublicKey(final ByteBuffer buffer) throws NoSuchAlgorithmException {

        if (buffer == null) {
            LOGGER.error("Failed to locate binary data for SSL public key");
            return null;
        }

        final int bufLen = buffer.remaining();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("SSL public key buffer is " + bufLen + " bytes");
        }

        if (bufLen <= 16) {
            LOGGER.error("SSL public key buffer is too short at " + bufLen + " bytes");
            return null;
        }

        // Absolute seek; unlike the private-key parser there is no fallback to a magic at offset
        // 0.
        buffer.position(8);

        final int possibleMagic = buffer.getInt();

        PublicBlobType blobType = null;

        try {
            blobType = PublicBlobType.fromMagic(possibleMagic);
        } catch (final IllegalArgumentException iae) {
            LOGGER.error("SSL public key format is incorrect: " + iae.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PUBLICKEYBLOB has unhandled magic: " + possibleMagic);
            }
            return null;
        }

        // The default branch covers RSA, the only other PublicBlobType.
        switch (blobType) {
            case DSS:
                final int DSA_QLEN = 20;
                final int DSA_COUNTER = 24;
                final int DSA_INT_LEN = 8;

                final int dsaBits = buffer.getInt();

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("DSA public key length is " + dsaBits + " bits");
                }

                if (dsaBits < 2048) {
                    LOGGER.error("DSA public key length is too weak at " + dsaBits + " bits");
                    return null;
                }

                if (dsaBits % 64 != 0) {
                    LOGGER.error("DSA public key length at " + dsaBits + " bits is not a multiple of 64");
                    return null;
                }

                final int dsaBytes = dsaBits / 8;

                // For 2048 bits (dsaBytes 256): p at 16, q at 272, g at 292, y at 548, y ends at
                // 804, and 24 trailing bytes make the required length 828. Unlike x in the private
                // blob, y is a full dsaBytes long.
                final int DSA_P_POS = Integer.BYTES * 2 + DSA_INT_LEN;
                final int DSA_Q_POS = DSA_P_POS + dsaBytes;
                final int DSA_G_POS = DSA_Q_POS + DSA_QLEN;
                final int DSA_Y_POS = DSA_G_POS + dsaBytes;
                final int DSA_DYNAMIC_END = DSA_Y_POS + dsaBytes;

                final int expectedLenY = DSA_DYNAMIC_END + DSA_COUNTER;

                if (bufLen != expectedLenY) {
                    LOGGER.error("DSA public key buffer at " + bufLen + " bytes is not expected (based on key length, "
                            + "buffer length is expected to be " + expectedLenY + " bytes)");
                    return null;
                }

                buffer.position(DSA_P_POS);

                BigInteger p = null;

                try {
                    p = createBigInteger(buffer, dsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract modulus p from DSA public key");
                    return null;
                }

                buffer.position(DSA_Q_POS);

                BigInteger q = null;

                try {
                    q = createBigInteger(buffer, DSA_QLEN);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract prime q from DSA public key");
                    return null;
                }

                buffer.position(DSA_G_POS);

                BigInteger g = null;

                try {
                    g = createBigInteger(buffer, dsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract generator g from DSA public key");
                    return null;
                }

                buffer.position(DSA_Y_POS);

                BigInteger y = null;

                try {
                    y = createBigInteger(buffer, dsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract exponent y from DSA public key");
                    return null;
                }

                buffer.rewind();

                final DSAPublicKeySpec dsaPkSpec = new DSAPublicKeySpec(y, p, q, g);

                final KeyFactory dsaFactory = JCA.newKeyFactory("DSA");

                try {
                    return dsaFactory.generatePublic(dsaPkSpec);
                } catch (final InvalidKeySpecException e) {
                    LOGGER.error("Failed to generate a DSA public key from its specification");
                    return null;
                }
            default:
                // RSA fields follow the key-size int: the 4-byte exponent at 16..19 and the
                // modulus from 20 to the end, so a 2048-bit key needs exactly 20 + 256 = 276
                // bytes.
                final int RSA_POS = Integer.BYTES * 3 + 8;

                final int rsaBits = buffer.getInt();

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("RSA public key length is " + rsaBits + " bits");
                }

                if (rsaBits < 2048) {
                    LOGGER.error("RSA public key length is too weak at " + rsaBits + " bits");
                    return null;
                }

                if (rsaBits % 8 != 0) {
                    LOGGER.error("RSA public key length at " + rsaBits + " bits is not a multiple of eight");
                    return null;
                }

                final int rsaBytes = rsaBits / 8;

                final int expectedLenRsa = RSA_POS + rsaBytes;

                if (bufLen != expectedLenRsa) {
                    LOGGER.error("RSA public key buffer at " + bufLen + " bytes is not expected (based on key length, "
                            + "buffer length is expected to be " + expectedLenRsa + " bytes)");
                    return null;
                }

                final int RSA_EXPONENT_LENGTH = 4;

                BigInteger exponent = null;

                try {
                    // No seek: reading continues from offset 16, where getInt left the position,
                    // so exponent then modulus must stay in this order.
                    exponent = createBigInteger(buffer, RSA_EXPONENT_LENGTH);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract exponent from RSA public key");
                    return null;
                }

                BigInteger modulus = null;

                try {
                    modulus = createBigInteger(buffer, rsaBytes);
                } catch (final BufferUnderflowException bue) {
                    LOGGER.error("Failed to extract modulus from RSA public key");
                    return null;
                }

                // Position equals the blob end here, so flip resets position to 0 with the same
                // limit.
                buffer.flip();

                final RSAPublicKeySpec rsaPkSpec = new RSAPublicKeySpec(modulus, exponent);

                final KeyFactory rsaFactory = JCA.newKeyFactory("RSA");

                try {
                    return rsaFactory.generatePublic(rsaPkSpec);
                } catch (final InvalidKeySpecException e) {
                    LOGGER.error("Failed to generate an RSA public key from its specification");
                    return null;
                }
        }
    }

    /**
     * Writes the layout bytesToCertificateChain reads: an int count, then per certificate an int
     * length and its DER bytes, all ints in the platform's native order. Every certificate is
     * encoded first so the exact size is known; for two certificates of 1000 and 800 bytes it is 4
     * + (4 + 1000) + (4 + 800) = 1812. An encoding failure returns null; an empty array yields a
     * 4-byte blob holding 0, which bytesToCertificateChain treats as empty. The result is flipped,
     * ready to read from position 0.
     */
    public static ByteBuffer renderAsCertificateBlob(X509Certificate[] certificates) {
        int blobSize = INT_BYTES;
        byte[][] encodedCerts = new byte[certificates.length][];
        for (int i = 0; i < certificates.length; ++i) {
            blobSize += INT_BYTES;
            try {
                encodedCerts[i] = certificates[i].getEncoded();
            } catch (CertificateEncodingException e) {
                LOGGER.error("Cannot render x509 certificate chain to blob: " + e);
                LOGGER.debug("Cannot construct x509 certificate", e);
                return null;
            }
            blobSize += encodedCerts[i].length;
        }

        ByteBuffer blob = ByteBuffer.allocateDirect(blobSize);
        blob.order(ByteOrder.nativeOrder());

        blob.putInt(certificates.length);
        for (int i = 0; i < certificates.length; ++i) {
            byte[] der = encodedCerts[i];
            blob.putInt(der.length);
            blob.put(der);
        }
        blob.flip();
        return blob;
    }

    /**
     * Produces the bare DER bytes with no count or length prefix, matching bytesToCertificate;
     * passing true only sets the buffer's order and leaves the bytes as encoded.
     */
    public static ByteBuffer renderAsCertificateBlob(X509Certificate certificate) {
        byte[] der;
        try {
            der = certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            LOGGER.error("Cannot render x509 certificate to blob: " + e);
            LOGGER.debug("Cannot construct x509 certificate", e);
            return null;
        }
        return getDirectByteBuffer(der, true);
    }


    /**
     * Reads the bytes as little-endian unless the buffer itself is big-endian.
     */
    public static BigInteger createBigInteger(final ByteBuffer buffer, final int size)
            throws BufferUnderflowException {
        return createBigInteger(buffer, size, false);
    }

    /**
     * Reads exactly size bytes from the current position and returns them as a non-negative
     * magnitude. When neither the flag nor the buffer order says big-endian, the first byte read
     * becomes the least significant: bytes 01 02 give 0x0201 = 513, versus 0x0102 = 258 on the
     * bulk path. Too few remaining bytes throw BufferUnderflowException; the bulk path then moves
     * nothing, while the byte loop may already have advanced the position. The temporary array is
     * zeroed in every case.
     */
    public static BigInteger createBigInteger(final ByteBuffer buffer, final int size,
                                              final boolean bufferIsBigEndian) throws BufferUnderflowException {
        final byte[] data = new byte[size];
        try {
            // If the data is big-endian, we can perform a bulk copy;
            // otherwise reverse the bytes one by one
            if (bufferIsBigEndian || ByteOrder.BIG_ENDIAN.equals(buffer.order())) {
                LOGGER.trace("Copying big-endian data");
                buffer.get(data);
            } else {
                LOGGER.trace("Converting int buffer to big-endian");
                for (int i = size - 1; i >= 0; i--) {
                    data[i] = buffer.get();
                }
            }

            // Signum 1 keeps a value with its top bit set positive, e.g. a single byte 0x80 reads
            // as 128, not -128.
            return new BigInteger(1, data);
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Uses the platform's native order, so on a little-endian host the bytes come out reversed.
     */
    public static ByteBuffer renderAsSerialNumber(BigInteger serialNumber) {
        return renderAsSerialNumber(serialNumber, ByteOrder.nativeOrder());
    }

    /**
     * Emits the minimal unsigned magnitude of the serial number, least significant byte first
     * unless the given order is big-endian; e.g. 0x0102 gives 01 02 for big-endian and 02 01
     * otherwise. A reversed result is wrapped in a native-order buffer, otherwise in the default
     * big-endian one; a negative value throws IllegalArgumentException.
     */
    public static ByteBuffer renderAsSerialNumber(BigInteger serialNumber,
                                                  ByteOrder nativeOrder) {
        if (serialNumber.compareTo(BigInteger.ZERO) < 0)
            throw new IllegalArgumentException("Serial numbers cannot be negative.");
        byte[] snBytes = serialNumber.toByteArray();
        // Remove possible leading zero byte added by BigInteger to
        // ensure right representation for a positive number
        if (snBytes[0] == 0) {
            // For example 128 encodes as 00 80 and becomes 80; zero encodes as the single byte 00,
            // so it ends up as an empty array and a zero-length buffer.
            snBytes = Arrays.copyOfRange(snBytes, 1, snBytes.length);
        }
        // Any order other than big-endian is treated as little-endian.
        boolean isLittleEndian = !ByteOrder.BIG_ENDIAN.equals(nativeOrder);
        if (isLittleEndian) {
            LOGGER.trace("Converting serial to native order");
            byte[] snBytesLittleEndian = new byte[snBytes.length];
            for (int i = 0; i < snBytes.length; ++i) {
                // Mirror copy: byte i lands at index length - i - 1.
                snBytesLittleEndian[snBytes.length - i - 1] = snBytes[i];
            }
            snBytes = snBytesLittleEndian;
        }
        return getDirectByteBuffer(snBytes, isLittleEndian);
    }


    /**
     * Returns an allocated ByteBuffer from a byte array, tuned for efficiency at low-level data
     * put operations.
     */
    public static ByteBuffer getDirectByteBuffer(byte[] bytes) {
        // The buffer keeps ByteBuffer's default big-endian order.
        return getDirectByteBuffer(bytes, false);
    }

    /**
     * Returns an allocated ByteBuffer from a byte array, tuned for efficiency at low-level data
     * put operations.
     *
     * @param swapEndianness Whether the bytes should be in native order, versus network order.
     */
    public static ByteBuffer getDirectByteBuffer(byte[] bytes, boolean swapEndianness) {
        // Sized exactly to the array; swapEndianness only changes how later multi-byte gets and
        // puts interpret the buffer, it does not reorder the copied bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);

        if (swapEndianness) {
            buffer.order(ByteOrder.nativeOrder());
        }

        buffer.put(bytes);
        buffer.flip(); // Reset position from put
        return buffer;
    }

    /**
     * Remove the root certificate if included in the certificate chain.
     *
     * @param certs Certificate chain
     * @return Certificate chain not including root certificate
     */
    public static X509Certificate[] removeRootFromChain(X509Certificate[] certs) {
        // A null or empty chain returns null; a single certificate is returned unchanged even when
        // it is self-signed, so a lone root is never removed.
        final int chainLength = certs == null ? 0 : certs.length;
        if (chainLength == 0) {
            return null;
        }

        if (chainLength == 1) {
            // Nothing to do for a single certificate
            return certs;
        }

        // Only the last element is a candidate root; any earlier self-signed certificate stays in
        // place.
        final X509Certificate rootCert = certs[chainLength - 1];

        // First check whether this root is a CA (DER encoded basic constraints)
        if (rootCert.getBasicConstraints() < 0) {
            // Simply not a CA -- cannot be a root
            return certs;
        }

        // Now check whether it is adequately self-signed
        try {
            // Succeeds only when the signature checks out under the certificate's own key; any
            // GeneralSecurityException, including an unsupported signature algorithm, counts as
            // not self-signed.
            rootCert.verify(rootCert.getPublicKey());
        } catch (GeneralSecurityException e) {
            // If we reach here then the root is not self-signed
            return certs;
        }

        LOGGER.debug("Removing root certificate from chain");
        // Return a chain minus the root
        final ArrayList<X509Certificate> updatedCerts = new ArrayList(Arrays.asList(certs));
        // The int argument selects remove(int index), dropping the last position rather than
        // searching by equality.
        updatedCerts.remove(chainLength - 1);
        // The new array holds the remaining certificates in their original order.
        return updatedCerts.toArray(new X509Certificate[chainLength - 1]);
    }

    /**
     * Wraps every remaining byte as raw key material for the named algorithm and passes it through
     * a SecretKeyFactory for that algorithm; rewind afterwards resets the position to 0 without
     * changing the limit. A null buffer returns null, NoSuchAlgorithmException and
     * InvalidKeySpecException become KeyVaultException, and an empty buffer makes SecretKeySpec
     * throw IllegalArgumentException, which is not caught here.
     */
    public static SecretKey bytesToSecretKey(final ByteBuffer buffer, final String algorithm) throws KeyVaultException {

        if (buffer == null) {
            LOGGER.error("Failed to locate binary data for secret key");
            return null;
        }

        final byte[] encoded = new byte[buffer.remaining()];
        buffer.get(encoded);
        buffer.rewind();

        try {
            final SecretKeySpec keySpec = new SecretKeySpec(encoded, algorithm);
            return JCA.newSecretKeyFactory(algorithm).generateSecret(keySpec);
        } catch (NoSuchAlgorithmException noe) {
            throw new KeyVaultException("Algorithm " + algorithm + ": " + noe.getMessage());
        } catch (InvalidKeySpecException spe) {
            throw new KeyVaultException(spe.getMessage());

        }
    }

    /**
     * Maps the byte length of one EC coordinate to its named curve: 32, 48 or 66 bytes. Any other
     * length throws IllegalArgumentException whose message reports the length in bits, e.g. 40
     * bytes appears as 320 bits; bytesToPrivateKey turns that into a null return.
     */
    private static ECGenParameterSpec curveForKeyLength(int lenBytes)
            throws IllegalArgumentException {
        switch (lenBytes) {
            case 32: return CURVE_P256;
            case 48: return CURVE_P384;
            case 66: return CURVE_P521; // 8-bit alignment → 521 bits rounded up to nearest byte
            default: throw new IllegalArgumentException(
                    String.format("Cannot determine curve for key length %d bits", lenBytes * 8));
        }
    }

}
