package com.solbevo.vdi.orchestratorj.keyvault;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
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
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for manipulating binary structures into Java constructs.
 */
public class KeyVaultBinaryUtils {

	private static final Logger LOG = Logger.getLogger(KeyVaultBinaryUtils.class);
	
	private static final int INT_SIZE = 4;
	
	private static final ECGenParameterSpec CURVE_P256 = new ECGenParameterSpec("secp256r1");
	private static final ECGenParameterSpec CURVE_P384 = new ECGenParameterSpec("secp384r1");
	private static final ECGenParameterSpec CURVE_P521 = new ECGenParameterSpec("secp521r1");
	
	private enum PrivateBlobType {
		RSA(0x32415352), DSS(0x32535344),
		EC(0x32534345, 0x34534345, 0x36534345);
		
		private int []magic;
		
		private PrivateBlobType(int... magic) {
			this.magic = magic;
		}
		
		public static PrivateBlobType fromMagic(int magic) {
			
			for (PrivateBlobType b : PrivateBlobType.values()) {
				for (int m : b.magic) {
					if (m == magic) {
						return b;
					}
				}
			}
			throw new IllegalArgumentException(String.format("Bad magic: %#x", magic));
			
		}
		
	};
	
	private enum PublicBlobType {
		RSA(0x31415352), DSS(0x31535344);
		
		private int magic;
		
		private PublicBlobType(int magic) {
			this.magic = magic;
		}
		
		public static PublicBlobType fromMagic(int magic) {
			for (PublicBlobType b : PublicBlobType.values()) {
				if (b.magic == magic) return b;
			}
			throw new IllegalArgumentException("Bad magic");
		}
		
	}
	
	public static X509Certificate[] bytesToCertificateChain(final ByteBuffer binary) {
		if (binary == null) {
			LOG.error("Failed to locate binary data for certificate chain");
			return null;
		}
		
		final int maxBytes = binary.remaining();

		if (LOG.isTraceEnabled()) {
			LOG.trace("SSL certificate chain buffer is " + maxBytes + " bytes");
		}
		
		int certs;

		try {
			certs = binary.getInt();
		} catch (BufferUnderflowException e) {
			LOG.error("SSL certificate chain buffer is too short at " + maxBytes + " bytes");
			return null;
		}
		
		if (certs < 1) {
			LOG.trace("SSL certificate chain buffer contains no certificates");
			return null;
		}
		
		if (LOG.isTraceEnabled()) {
			LOG.trace("SSL certificate chain contains " + certs + " certs");
		}
		
		final byte[][] certList = new byte[certs][];
		
		for (int cert = 0; cert < certs; cert++) {
			
			int certBytes;
			
			try {
				certBytes = binary.getInt();
			} catch (BufferUnderflowException e) {
				LOG.error("SSL certificate chain buffer is too short at " + maxBytes + " bytes");
				return null;
			}

			if (LOG.isTraceEnabled()) {
				LOG.trace("SSL certificate " + cert + " is " + certBytes + " bytes");
			}
			
			certList[cert] = new byte[certBytes];
			
			try {
				binary.get(certList[cert]);
			} catch (BufferUnderflowException e) {
				LOG.error("Failed to extract certificate " + cert + " from SSL certificate chain: Buffer is too short at " + maxBytes + " bytes");
				return null;
			}
			
		}
		
		binary.flip();
		
		final CertificateFactory x509;
		
		try {
			x509 = JCA.newCertificateFactory("X.509");
		} catch (CertificateException e) {
			LOG.error("Cannot construct x509 certificate factory");
			LOG.debug("Cannot construct x509 certificate factory", e);
			return null;
		}
		
		final X509Certificate[] chain = new X509Certificate[certs];
		
		for (int cert = 0; cert < certs; cert++) {
			
			final ByteArrayInputStream bais = new ByteArrayInputStream(certList[cert]);
			final BufferedInputStream bis = new BufferedInputStream(bais);
			
			try {
				
				while (bis.available() > 0) {
					
					chain[cert] = (X509Certificate) x509.generateCertificate(bis);

					if (LOG.isTraceEnabled()) {
						LOG.trace("Decoded certificate " + cert + " :" + chain[cert].toString());
					}
					
				}
				
			} catch (CertificateException e) {
				LOG.error("Cannot construct x509 certificate: " + e);
				LOG.debug("Cannot construct x509 certificate", e);
				return null;
			} catch (IOException e) {
				LOG.error("Cannot construct x509 certificate: " + e);
				LOG.debug("Cannot construct x509 certificate", e);
				return null;
			} finally {
				try { bis.close(); } catch (Exception e) { }
			}
			
		}
		
		return chain;
		
	}
	
	public static TrustedRootCertificateInfo[] bytesToTrustedRootCertificateInfos(final ByteBuffer binary) {
		if (binary == null) {
			LOG.error("Failed to locate binary data for trusted roots");
			return null;
		}

		final int maxBytes = binary.remaining();
		int count;

		try {
			count = binary.getInt();
		} catch (BufferUnderflowException e) {
			LOG.error("Trusted root buffer is too short at " + maxBytes + " bytes");
			return null;
		}
		
		if (count < 1) {
			LOG.trace("Trusted root buffer contains no certificates");
			return null;
		}
		
		final TrustedRootCertificateInfo[] certs = new TrustedRootCertificateInfo[count];
		
		for (int certNo = 0; certNo < count; certNo++) {
			
			int aliasLen;

			try {
				aliasLen = binary.getInt();
			} catch (BufferUnderflowException e) {
				LOG.error("Trusted root buffer missing alias length at " + certNo);
				return null;
			}
			
			final byte[] aliasBits = new byte[aliasLen];
			
			try {
				binary.get(aliasBits);
			} catch (BufferUnderflowException e) {
				LOG.error("Trusted root buffer missing alias bytes at " + certNo);
				return null;
			}
			
			int certLen;

			try {
				certLen = binary.getInt();
			} catch (BufferUnderflowException e) {
				LOG.error("Trusted root buffer missing cert length at " + certNo);
				return null;
			}
			
			final byte[] certBits = new byte[certLen];
			
			try {
				binary.get(certBits);
			} catch (BufferUnderflowException e) {
				LOG.error("Trusted root buffer missing cert bytes at " + certNo);
				return null;
			}
			
			final X509Certificate cert = bytesToCertificate(ByteBuffer.wrap(certBits));

			if (cert == null) {
				LOG.error("Failed to decode trusted root certificate at " + certNo);
				return null;
			}
			
			String alias = null;
			
			if (aliasLen > 0) {
				alias = new String(aliasBits, StandardCharsets.UTF_16LE);
				
				int nullIndex = alias.indexOf('\u0000');
				
				if (nullIndex >=0) {
					alias = alias.substring(0, nullIndex);
				}
							
				if (alias.isEmpty()) {
					alias = null;
				}
				
			}
			
			certs[certNo] = new TrustedRootCertificateInfo(cert, alias);
			
		}
		
		return certs;
		
	}
	
	public static X509Certificate bytesToCertificate(final ByteBuffer binary) {
		if (binary == null) {
			LOG.error("Failed to locate binary data for certificate");
			return null;
		}
		
		final byte[] der = new byte[binary.remaining()];
		binary.get(der);
		binary.flip();

		X509Certificate cert = null;
			
		final CertificateFactory x509;
			
		try {
			x509 = JCA.newCertificateFactory("X.509");
		} catch (CertificateException e) {
			LOG.error("Cannot construct x509 certificate factory");
			LOG.debug("Cannot construct x509 certificate factory", e);
			return null;
		}
			
		final ByteArrayInputStream bais = new ByteArrayInputStream(der);
		final BufferedInputStream bis = new BufferedInputStream(bais);
			
		try {
			cert = (X509Certificate) x509.generateCertificate(bis);
			
			if (LOG.isTraceEnabled()) {
				LOG.trace("Decoded certificate: " + cert.toString());
			}
			
		} catch (CertificateException e) {
			LOG.error("Cannot construct x509 certificate: " + e);
			LOG.debug("Cannot construct x509 certificate", e);
		} finally {
			try { bis.close(); } catch (Exception e) { }
		}
			

		return cert;
	}
	
	/*
	 * Parses a Windows private key blob (RSA, DSS or ECC).
	 */
	
	public static PrivateKey bytesToPrivateKey(final ByteBuffer binary) throws NoSuchAlgorithmException {
				
		if (binary == null) {
			LOG.error("Failed to locate binary data for SSL private key");
			return null;
		}
		
		final int DSA_HEADER_SIZE = 16;
		final int DSA_Q_SIZE = 20;
		final int DSA_SEED_SIZE = 24;
		final int DSA_MIN_KEYSIZE = 2048;
		
		final int RSA_HEADER_SIZE = 20;
		final int RSA_MIN_KEYSIZE = 2048;
		
		final int EC_HEADER_SIZE = 8;

		int pos = 0;
		int keySize;
		int expectedBytes;

		final int maxBytes = binary.remaining();
		
		LOG.trace("SSL private key buffer is {} bytes", maxBytes);
		
		if (maxBytes <= 4 * INT_SIZE) {
			LOG.error("SSL private key buffer is too short at {} bytes", maxBytes);
			return null;
		}

		final int magic = binary.getInt();
		
		LOG.trace(String.format("Private key blob possible magic: %#x", magic));
		
		PrivateBlobType blob;
		
		try {
			blob = PrivateBlobType.fromMagic(magic);
		} catch (IllegalArgumentException ex) {
			// maybe magic was further along
			try {
				binary.position(2 * INT_SIZE);
				blob = PrivateBlobType.fromMagic(binary.getInt());
			} catch (IllegalArgumentException ex2) {
				LOG.error("SSL private key format is incorrect: {}", ex2.getMessage());
				return null;
			}
		}
		
		switch (blob) {
		
		case DSS: {
			
			keySize = binary.getInt();
		
			LOG.trace("DSA private key length is {} bits", keySize);
		
			if (keySize < DSA_MIN_KEYSIZE) {
				LOG.error("DSA private key length is too weak at {} bits", keySize);
				return null;
			}
		
			if (keySize % 64 != 0) {
				LOG.error("DSA private key length at {} bits is not a multiple of 64", keySize);
				return null;
			}
		
			expectedBytes = DSA_HEADER_SIZE + keySize / 8 + DSA_Q_SIZE + keySize / 8 + DSA_Q_SIZE + DSA_SEED_SIZE;
		
			if (maxBytes != expectedBytes) {
				LOG.error("DSA private key buffer at {} bytes is not expected (based on key length, buffer length is expected to be {} bytes)", maxBytes, expectedBytes);
				return null;
			}
		
			pos = DSA_HEADER_SIZE; 
			binary.position(pos);
			
			BigInteger p;
			
			try {
				p = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract modulus p from DSA private key");
				return null;
			}
		
			pos += keySize / 8;
			binary.position(pos);
		
			BigInteger q;
			
			try {
				q = createBigInteger(binary, DSA_Q_SIZE);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract prime q from DSA private key");
				return null;
			}
			
			pos += DSA_Q_SIZE;
			binary.position(pos);

			BigInteger g;
			
			try {
				g = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract generator g from DSA private key");
				return null;
			}

			pos += keySize / 8;
			binary.position(pos);
		
			BigInteger x;
			
			try {
				x = createBigInteger(binary, DSA_Q_SIZE);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract exponent x from DSA private key");
				return null;
			}
		
			binary.rewind();
			
			final DSAPrivateKeySpec dsaKeySpec = new DSAPrivateKeySpec(x, p, q, g);
		
			final KeyFactory keyFactory = JCA.newKeyFactory("DSA");

			PrivateKey privateKey;
	
			try {
				privateKey = keyFactory.generatePrivate(dsaKeySpec);
			} catch (InvalidKeySpecException e) {
				LOG.error("Failed to generate a DSA private key from its specification");
				return null;
			}
		
			return privateKey;
		}
			
		default: {
			
			keySize = binary.getInt();
		
			LOG.trace("RSA private key length is {} bits", keySize);
		
			if (keySize < RSA_MIN_KEYSIZE) {
				LOG.error("RSA private key length is too weak at {} bits", keySize);
				return null;
			}

			if (keySize % 8 != 0) {
				LOG.error("RSA private key length at {} bits is not a multiple of eight", keySize);
				return null;
			}
		
			// Total size
			expectedBytes = RSA_HEADER_SIZE + keySize / 16 * 7 + 2 * (keySize / 16);
		
			if (maxBytes != expectedBytes) {
				LOG.error(
						"RSA private key buffer at {} bytes is not expected (based on key length, buffer length is expected to be {} bytes)",
						maxBytes, expectedBytes);
				return null;
			}
		
			// Modulus follows the header
			pos = RSA_HEADER_SIZE; 
			binary.position(pos);

			// Parse modulus and exponent
			
			BigInteger modulus;
			
			try {
				modulus = createBigInteger(binary, 2 * (keySize / 16));
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract modulus from RSA private key");
				return null;
			}

			// Private exponent follows the modulus, primes, CRT exponents and coefficient
			pos = RSA_HEADER_SIZE + keySize / 16 * 7;
			binary.position(pos);
		
			BigInteger exponent;
			
			try {
				exponent = createBigInteger(binary, 2 * (keySize / 16));
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract exponent from RSA private key");
				return null;
			}
		
			binary.flip();
		
			final RSAPrivateKeySpec RSAPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
		
			final KeyFactory keyFactory = JCA.newKeyFactory("RSA");

			PrivateKey privateKey;
	
			try {
				privateKey = keyFactory.generatePrivate(RSAPrivateKeySpec);
			} catch (InvalidKeySpecException e) {
				LOG.error("Failed to generate an RSA private key from its specification");
				return null;
			}

			return privateKey;
		}
			
		case EC: {
			
			final int PRIVATE_KEY_HEADER_SIZE = EC_HEADER_SIZE;
			
			final int bytesPerNum = binary.getInt();
			final ECGenParameterSpec curve;
			try {
			    curve = curveForLength(bytesPerNum);
			} catch (IllegalArgumentException e) {
			    LOG.error("Cannot determine curve from provided keyblob: {}", e.getMessage());
			    return null;
			}
			final int expectedLen = PRIVATE_KEY_HEADER_SIZE + 
				(bytesPerNum /*x*/) + (bytesPerNum /*y*/) + (bytesPerNum /*d*/);
			if (maxBytes != expectedLen) {
			    LOG.error(
				    "ECC private key buffer at {} bytes is not expected " +
				    "(based on key length, buffer length is expected to be {} bytes)",
				    maxBytes, expectedLen);
			    return null;
			}

			/*
			 * Skip over X and Y; the secret d follows them and spans the
			 * remaining buffer.
			 */
			final int entryOffset = PRIVATE_KEY_HEADER_SIZE + 
		    		(2 * bytesPerNum);
			binary.position(entryOffset);
			final BigInteger s;
			try {
			    // the integers in the buffer are big-endian but 
			    // createBigInteger (without the "bigendian" flag) assumes them to be in the
			    // buffer's byte order.  We need to force it to be big-endian.
			    s = createBigInteger(binary, bytesPerNum, /*bigendian*/true);
			} catch (BufferUnderflowException ex) {
			    LOG.error("Failed to extract scalar secret d from ECC private key");
			    return null;
			}
			binary.flip();

			PrivateKey ecPrivateKey;
			try {
			     // We have to explicitly get an AlgoritmParameters, init it with 
			     // a curve spec and use that to get a ECParameterSpec
	                    final AlgorithmParameters algParam = AlgorithmParameters.getInstance("EC");
	                    algParam.init(curve);
			
			    final ECParameterSpec ecParamSpec = 
		    		    algParam.getParameterSpec(ECParameterSpec.class);
			    final ECPrivateKeySpec ecPrivateKeySpec = 
				    new ECPrivateKeySpec(s, ecParamSpec);
			    final KeyFactory keyFactory = JCA.newKeyFactory("EC");

			    ecPrivateKey = keyFactory.generatePrivate(ecPrivateKeySpec);
			} catch (Exception ex) {
			    LOG.error("Failed to generate EC private key from Windows blob", ex);
			    return null;
			}
		    
		    return ecPrivateKey;
		}
		}
		
	}
	
	/*
	 * Parses a Windows PUBLICKEYBLOB (RSA or DSS).
	 */
	
	public static PublicKey bytesToPublicKey(final ByteBuffer binary) throws NoSuchAlgorithmException {
		
		if (binary == null) {
			LOG.error("Failed to locate binary data for SSL public key");
			return null;
		}
		
		final int DSA_HEADER_SIZE = 16;
		final int DSA_Q_SIZE = 20;
		final int DSA_SEED_SIZE = 24;
		final int DSA_MIN_KEYSIZE = 2048;
		
		final int RSA_HEADER_SIZE = 20;
		final int RSA_MIN_KEYSIZE = 2048;
		
		int pos;
		int keySize;
		int expectedBytes;

		final int maxBytes = binary.remaining();
		if (LOG.isTraceEnabled()) {
			LOG.trace("SSL public key buffer is " + maxBytes + " bytes");
		}
		if (maxBytes <= 4 * INT_SIZE) {
			LOG.error("SSL public key buffer is too short at " + maxBytes + " bytes");
			return null;
		}

		PublicBlobType blob;
		
		pos = 2 * INT_SIZE; 
		binary.position(pos);
		int magic = binary.getInt();
		
		try {
			blob = PublicBlobType.fromMagic(magic);
		} catch (IllegalArgumentException ex) {
			LOG.error("SSL public key format is incorrect: " + ex.getMessage());
			if (LOG.isDebugEnabled()) {
				LOG.debug("PUBLICKEYBLOB has unhandled magic: " + (magic));
			}
			return null;
		}
		
		switch (blob) {
		
		case DSS: {
			
			pos = 3 * INT_SIZE; // skip BLOBHEADER and magic
			binary.position(pos);
			
			// Parse key length
			keySize = binary.getInt();
			
			if (LOG.isTraceEnabled()) {
				LOG.trace("DSA public key length is " + keySize + " bits");
			}

			if (keySize < DSA_MIN_KEYSIZE) {
				LOG.error("DSA public key length is too weak at " + keySize + " bits");
				return null;
			}
			
			if (keySize % 64 != 0) {
				LOG.error("DSA public key length at " + keySize + " bits is not a multiple of 64");
				return null;
			}
			
			// Total size
			expectedBytes = INT_SIZE * 4 + keySize / 8 + DSA_Q_SIZE + keySize / 8 + keySize / 8 + DSA_SEED_SIZE;
			
			if (maxBytes != expectedBytes) {
				LOG.error("DSA public key buffer at " + maxBytes + " bytes is not expected (based on key length, buffer length is expected to be " + expectedBytes + " bytes)");
				return null;
			}
			
			BigInteger p;
			
			pos = DSA_HEADER_SIZE; 
			binary.position(pos);
			
			try {
				p = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract modulus p from DSA public key");
				return null;
			}

			BigInteger q;
			
			pos = DSA_HEADER_SIZE + keySize / 8;
			binary.position(pos);
			
			try {
				q = createBigInteger(binary, DSA_Q_SIZE);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract prime q from DSA public key");
				return null;
			}
			
			BigInteger g;
			
			pos = DSA_HEADER_SIZE + keySize / 8 + DSA_Q_SIZE;
			binary.position(pos);
			
			try {
				g = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract generator g from DSA public key");
				return null;
			}
			
			BigInteger y;
			
			pos = DSA_HEADER_SIZE + keySize / 8 + DSA_Q_SIZE + keySize / 8;
			binary.position(pos);
			
			try {
				y = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract exponent y from DSA public key");
				return null;
			}
			
			binary.rewind();
			
			final DSAPublicKeySpec dsaKeySpec = new DSAPublicKeySpec(y, p, q, g);
			
			final KeyFactory keyFactory = JCA.newKeyFactory("DSA");

			PublicKey publicKey;
	
			try {
				publicKey = keyFactory.generatePublic(dsaKeySpec);
			} catch (InvalidKeySpecException e) {
				LOG.error("Failed to generate a DSA public key from its specification");
				return null;
			}
			
			return publicKey;
		}
			
		default: {
			
			pos = 3 * INT_SIZE; // skip BLOBHEADER and magic
			binary.position(pos);
			
			keySize = binary.getInt();
			
			if (LOG.isTraceEnabled()) {
				LOG.trace("RSA public key length is " + keySize + " bits");
			}

			if (keySize < RSA_MIN_KEYSIZE) {
				LOG.error("RSA public key length is too weak at " + keySize + " bits");
				return null;
			}
			
			if (keySize % 8 != 0) {
				LOG.error("RSA public key length at " + keySize + " bits is not a multiple of eight");
				return null;
			}

			// Total size
			expectedBytes = RSA_HEADER_SIZE + keySize / 8;
			
			if (maxBytes != expectedBytes) {
				LOG.error("RSA public key buffer at " + maxBytes + " bytes is not expected (based on key length, buffer length is expected to be " + expectedBytes + " bytes)");
				return null;
			}
			
			// Parse modulus and exponent
			
			BigInteger modulus;
			BigInteger exponent;
			
			pos = RSA_HEADER_SIZE - INT_SIZE; 
			binary.position(pos);
			try {
				exponent = createBigInteger(binary, INT_SIZE);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract exponent from RSA public key");
				return null;
			}
			
			pos = RSA_HEADER_SIZE;
			binary.position(pos);
			try {
				modulus = createBigInteger(binary, keySize / 8);
			} catch (BufferUnderflowException ex) {
				LOG.error("Failed to extract modulus from RSA public key");
				return null;
			}
			
			binary.flip();
			
			final RSAPublicKeySpec RSAPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			
			final KeyFactory keyFactory = JCA.newKeyFactory("RSA");

			PublicKey publicKey;
	
			try {
				publicKey = keyFactory.generatePublic(RSAPublicKeySpec);
			} catch (InvalidKeySpecException e) {
				LOG.error("Failed to generate an RSA public key from its specification");
				return null;
			}
			
			return publicKey;
		}
			
		}
		
	}
	
	public static ByteBuffer renderAsCertificateBlob(final X509Certificate[] chain) {
		
		int size = INT_SIZE; // for a count of certs
		
		final byte[][] blobs = new byte[chain.length][];
		
		for (int cert = 0; cert < chain.length; cert++) {
			size += INT_SIZE; // for the size of this cert

			try {
				blobs[cert] = chain[cert].getEncoded();
			} catch (CertificateEncodingException e) {
				LOG.error("Cannot render x509 certificate chain to blob: " + e);
				LOG.debug("Cannot construct x509 certificate", e);
				return null;
			}
			
			size += blobs[cert].length;
		}
		
		final ByteBuffer binary = ByteBuffer.allocateDirect(size);
		
		binary.order(ByteOrder.nativeOrder());
		
		binary.putInt(chain.length);
		
		for (int cert = 0; cert < chain.length; cert++) {
			final byte[] b = blobs[cert];
			binary.putInt(b.length);
			binary.put(b);
		}
		
		binary.flip();
		
		return binary;
		
	}
	
	public static ByteBuffer renderAsCertificateBlob(final X509Certificate singleCert) {
		
		byte[] ba = null;

		try {
			ba = singleCert.getEncoded();
		} catch (CertificateEncodingException e) {
			LOG.error("Cannot render x509 certificate to blob: " + e);
			LOG.debug("Cannot construct x509 certificate", e);
			return null;
		}
		
		return getDirectByteBuffer(ba, true);

	}
	
	public static BigInteger createBigInteger(final ByteBuffer buffer, final int size) 
	        throws BufferUnderflowException {
	    return createBigInteger(buffer, size, /*forceBigEndian*/false);
	}

	public static BigInteger createBigInteger(final ByteBuffer buffer, final int size, 
		final boolean forceBigEndian) throws BufferUnderflowException {
		
		
		final byte[] big = new byte[size];
		
		try {
			if (forceBigEndian || ByteOrder.BIG_ENDIAN.equals(buffer.order())) {
			    LOG.trace("Copying big-endian data");
			    buffer.get(big);
			} else {
			    LOG.trace("Converting int buffer to big-endian");
			    for (int i = big.length - 1; i >= 0; i--) {
				    big[i] = buffer.get();
			    }
			}
			
			return new BigInteger(1, big);
		} finally {
			Arrays.fill(big, (byte) 0);			
		}
		
	}
	
	public static ByteBuffer renderAsSerialNumber(final BigInteger serial) {
		return renderAsSerialNumber(serial, ByteOrder.nativeOrder());
	}

	public static ByteBuffer renderAsSerialNumber(final BigInteger serial, final ByteOrder byteOrder) {
		
		if (serial.compareTo(BigInteger.ZERO) < 0) {
			throw new IllegalArgumentException("Serial numbers cannot be negative.");
		}
		
		byte[] ba = serial.toByteArray();
		
		// remove most significant byte if it is 0
		if (ba[0] == 0) {
			ba = Arrays.copyOfRange(ba, 1, ba.length);
		}
		
		final boolean conversion = !ByteOrder.BIG_ENDIAN.equals(byteOrder); 
		
		if (conversion) {
			LOG.trace("Converting serial to native order");
			final int asize = ba.length;
			final byte[] aba = new byte[asize];
			for (int i = 0; i < asize; i++) {
				aba[asize - (i + 1)] = ba[i];
			}
			ba = aba;
		}
		
		return getDirectByteBuffer(ba, conversion);

	}
	
	/**
	 * Copies the bytes into a new direct buffer, flipped and ready to read,
	 * leaving the buffer in its default byte order.
	 */
	public static ByteBuffer getDirectByteBuffer(final byte[] ba) {
		return getDirectByteBuffer(ba, false);
	}
	
	/**
	 * Copies the bytes into a new direct buffer, flipped and ready to read,
	 * switching the buffer to native byte order if requested.
	 */
	public static ByteBuffer getDirectByteBuffer(final byte[] ba, final boolean nativeOrder) {
		final ByteBuffer certBuffer = ByteBuffer.allocateDirect(ba.length);
		
		if (nativeOrder) {
			certBuffer.order(ByteOrder.nativeOrder());
		}
		
		certBuffer.put(ba);
		certBuffer.flip();
		
		return certBuffer;
		
	}
	
	public static X509Certificate[] removeRootFromChain(final X509Certificate[] chain) {
		
		if (chain == null || chain.length == 0) {
			return null;
		}
		
		if (chain.length == 1) {
			return chain;
		}
		
		final int lastCert = chain.length - 1;
		
		final X509Certificate last = chain[lastCert];
		
		if (last.getBasicConstraints() < 0) {
			return chain;
		}
		
		try {
			// Checks that the root is self-signed
			last.verify(last.getPublicKey());
		} catch (GeneralSecurityException ex) {
			return chain;
		}

		LOG.debug("Removing root certificate from chain");
		
		final List<X509Certificate> asList = new ArrayList<>(Arrays.asList(chain));
		
		asList.remove(lastCert);
		
		return asList.toArray(new X509Certificate[lastCert]);
		
	}
	
	public static SecretKey bytesToSecretKey(final ByteBuffer binary, String algorithm) throws KeyVaultException {
		if (binary == null) {
			LOG.error("Failed to locate binary data for secret key");
			return null;
		}
		
		final byte[] ba = new byte[binary.remaining()];
		
		binary.get(ba);
		
		binary.rewind();
		
		try {

			final SecretKeySpec sks = new SecretKeySpec(ba, algorithm);
			
			final SecretKeyFactory keyFactory = JCA.newSecretKeyFactory(algorithm);

			SecretKey secretKey;

			secretKey = keyFactory.generateSecret(sks);
			
			return secretKey;
			
		} catch (NoSuchAlgorithmException e) {
			throw new KeyVaultException("Algorithm " + algorithm + ": " + e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new KeyVaultException(e.getMessage());
		}
		
	}
	
	private static ECGenParameterSpec curveForLength(int bytesPerNum) throws IllegalArgumentException {
	    ECGenParameterSpec curve;
	    switch (bytesPerNum) {
		case 32:
		    curve = CURVE_P256;
		    break;
		case 48:
		    curve = CURVE_P384;
		    break;
		case 66:
		    curve = CURVE_P521;
		    break;
		default:
		    throw new IllegalArgumentException(String.format(
			    "Cannot determine curve for key length %d bits", bytesPerNum*8));
	    }
	    return curve;
	}

}
