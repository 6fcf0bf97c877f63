/*
 * Keeps the certificate-logon state for each desktop in one shared instance. CreateLogonContext
 * registers a CertStruct under a fresh random PIN. It then either reuses a still-valid key and
 * certificate from the keystore field or makes a new RSA or EC key pair, and returns a bare
 * PKCS#10 request. StoreCertificate then takes the issued certificate for the struct's UUID,
 * builds its PKCS#11 object and adds key and certificate to the keystore. Lookups by desktop id,
 * PIN or UUID, the PKCS#11 object lists and sign all read that shared map and keystore, so sign
 * only works once a keystore entry exists.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import com.solbevo.vdi.agent.standalone.utility.CertificateUtilsForLinuxAgent;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CertLogonUtils {
	private static Logger log = Logger.getLogger(CertLogonUtils.class);

	private String platform;

	/**
	 * Shared helper for key generation, keystore edits and email extraction; the inner CertStruct
	 * reaches it through the enclosing instance.
	 */
	private CertificateUtilsForLinuxAgent certificateUtils;

	/**
	 * The constructor is private, so this Linux instance reached through getInstance is the only
	 * one, and its map, keystore and password are shared by every caller.
	 */
	private static final CertLogonUtils instance = new CertLogonUtils("Linux");

	public static CertLogonUtils getInstance() {
		return instance;
	}

	/**
	 * Per-desktop logon record, non-static so it can use the outer certificateUtils. The key pair
	 * and both PKCS#11 objects start null and are filled by storePrivKeyObj and storeCertObj; a
	 * non-null certObject is what checkCertStructByDesktopId treats as a usable struct.
	 */
	public class CertStruct {
		long desktopId;
		String userDn;
		String uuid;
		KeyPair keypair;
		int keyLength;
		Pkcs11Object certObject;
		Pkcs11Object privateObject;
		
		public CertStruct(long desktopId, String userDn, 
				String uuid, int keyLength) {
			this.desktopId = desktopId;
			this.userDn = userDn;
			this.uuid = uuid;
			this.keyLength = keyLength;

		}

		/**
		 * Builds the certificate's PKCS#11 attribute list once; a second call only logs a warning
		 * and keeps the first object. ENCODED attributes carry Base64 of DER bytes.
		 */
		protected void storeCertObj(X509Certificate cert) throws Exception {
			if (this.certObject != null) {
				log.warn(Utils.logFormat(desktopId, "cert object is already in cert struct"));
				return;
			}

			List<Pkcs11Attribute> certAttrList = new ArrayList<Pkcs11Attribute>();
			Pkcs11Attribute attr = new Pkcs11Attribute(
					"CKA_CLASS",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			// PKCS#11 CKO_CERTIFICATE.
			attr.setValue(1);
			certAttrList.add(attr);

			attr = new Pkcs11Attribute(
					"CKA_CERTIFICATE_TYPE",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			// PKCS#11 CKC_X_509.
			attr.setValue(0);
			certAttrList.add(attr);

			attr = new Pkcs11Attribute("CKA_ID",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			// The private key object also gets CKA_ID 0, so a consumer that pairs certificate and
			// key by ID matches these two.
			attr.setValue(0);
			certAttrList.add(attr);

			attr = new Pkcs11Attribute("CKA_TOKEN",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_BOOL);
			attr.setValue(true);
			certAttrList.add(attr);

			attr = new Pkcs11Attribute("CKA_LABEL",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_STRING);
			attr.setValue("solbevo horizon certificate");
			certAttrList.add(attr);

			attr = new Pkcs11Attribute(
					"CKA_SUBJECT",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED);

			X500Principal principal = cert.getSubjectX500Principal();
			attr.setValue(Base64.encodeBase64String(principal.getEncoded()));
			certAttrList.add(attr);

			attr = new Pkcs11Attribute(
					"CKA_ISSUER",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED);
			principal = cert.getIssuerX500Principal();
			attr.setValue(Base64.encodeBase64String(principal.getEncoded()));
			certAttrList.add(attr);

			// The email attribute is added only when the certificate yields a non-empty address.
			String emailItem = certificateUtils.getEmailFromCert(cert);
			if (StringUtils.isNotEmpty(emailItem)) {
				attr = new Pkcs11Attribute("CKA_NETSCAPE_EMAIL",
						Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_STRING);
				attr.setValue(emailItem);
				certAttrList.add(attr);
			}

			attr = new Pkcs11Attribute(
					"CKA_SERIAL_NUMBER",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED);
			// Wrapping the serial in ASN1Integer makes the attribute hold a full DER INTEGER with
			// tag and length, e.g. serial 5 becomes bytes 02 01 05 before Base64.
			ASN1Integer derSerialNumber = new ASN1Integer(cert.getSerialNumber());

			String serialNumber = Base64.encodeBase64String(derSerialNumber.getEncoded("DER"));
			attr.setValue(serialNumber);
			certAttrList.add(attr);
			
			attr = new Pkcs11Attribute("CKA_VALUE",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED);
			String encodedCert = Base64.encodeBase64String(cert.getEncoded());
			attr.setValue(encodedCert);
			certAttrList.add(attr);

			this.certObject = new Pkcs11Object(certAttrList);
			// Trace level logs the whole certificate; otherwise only issuer and subject names are
			// logged.
			if (log.isTraceEnabled()) {
				log.trace("TrueSSO user certificate info: " + cert.toString());
			} else {
				log.debug(
						"TrueSSO user certificate info: "
								+ "ISSUER [{}], SUBJECT [{}]",
						cert.getIssuerX500Principal().getName(),
						cert.getSubjectX500Principal().getName());
			}
		}

		/**
		 * Records the key pair on the struct, which StoreCertificate needs for the keystore entry,
		 * and builds the private-key attribute list. First call wins: a later call leaves both the
		 * old object and the old key pair in place.
		 */
		protected void storePrivKeyObj(KeyPair keypair) throws Exception {
			if (this.privateObject != null) {
				log.warn(Utils.logFormat(desktopId, "private key object is already in cert struct"));
				return;
			}

			this.keypair = keypair;
			List<Pkcs11Attribute> privateAttrList = new ArrayList<Pkcs11Attribute>();
			Pkcs11Attribute attr= new Pkcs11Attribute("CKA_CLASS",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			// PKCS#11 CKO_PRIVATE_KEY.
			attr.setValue(3);
			privateAttrList.add(attr);

			attr= new Pkcs11Attribute("CKA_SIGN",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_BOOL);
			attr.setValue(true);
			privateAttrList.add(attr);

			attr= new Pkcs11Attribute(
					"CKA_KEY_TYPE",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			// PKCS#11 CKK_RSA, or CKK_EC for an EC key.
			attr.setValue(keypair.getPrivate() instanceof RSAKey ? 0 : 3);
			privateAttrList.add(attr);

			
			attr= new Pkcs11Attribute("CKA_TOKEN",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_BOOL);
			attr.setValue(true);
			privateAttrList.add(attr);
						
			attr= new Pkcs11Attribute("CKA_PRIVATE",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_BOOL);
			attr.setValue(true);
			privateAttrList.add(attr);
			

			// Only RSA keys get a CKA_MODULUS attribute; EC keys carry none.
			if (keypair.getPrivate() instanceof RSAKey) {
			attr= new Pkcs11Attribute("CKA_MODULUS",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ENCODED);

			PrivateKey privKey = keypair.getPrivate();
			BigInteger modulus = ((RSAKey) privKey).getModulus();
			log.info("modulus length is " + modulus.bitLength());
			// Skip the leading sign byte of the two's-complement encoding
			byte[] modulus_b = new byte[modulus.bitLength()/8];
			// For a 2048-bit modulus the top bit is set, so toByteArray gives 257 bytes starting
			// with 0x00; copying 256 bytes from offset 1 yields the unsigned big-endian modulus.
			System.arraycopy(modulus.toByteArray(), 1, modulus_b, 0, modulus.bitLength()/8);
			String modulusAttr = Base64.encodeBase64String(modulus_b);
			attr.setValue(modulusAttr);
			privateAttrList.add(attr);
			}
			
			attr= new Pkcs11Attribute("CKA_ID",
					Pkcs11Attribute.Pkcs11AttributeType.PKCS11ATTRTYPE_ULONG);
			attr.setValue(0);
			privateAttrList.add(attr);

			this.privateObject = new Pkcs11Object(privateAttrList);
		}
	}


	private static final String KEY_ALGORITHM_RSA = "RSA";
	private static final String KEY_ALGORITHM_EC = "EC";
	private static final String CURVE_SECP256R1 = "secp256r1";
	private static final String CURVE_SECP384R1 = "secp384r1";
	private static final String CURVE_SECP521R1 = "secp521r1";
	/**
	 * Key lengths 256, 384 and 521 mean EC when no algorithm is configured, and also pick the
	 * default curve.
	 */
	public static final int KEY_SIZE_256 = 256;
	public static final int KEY_SIZE_384 = 384;
	public static final int KEY_SIZE_521 = 521;
	/**
	 * Length of both the random keystore password and every PIN key in the map.
	 */
	public static final int HZN_PIN_CODE_LENGTH = 8;
	/**
	 * Null until StoreCertificate stores the result of addCertificateToKeystore;
	 * CreateLogonContext checks for null before looking up an alias, and sign needs it set.
	 */
	private KeyStore ks = null;
	/**
	 * Generated once per instance; every keystore entry and every key read in sign use this same
	 * password.
	 */
	private String keyStorePassword;
	/**
	 * Keyed by random PIN. All direct reads and writes of the map happen inside synchronized
	 * methods of this instance.
	 */
	private HashMap<String, CertStruct> certStructMap = new HashMap<String, CertStruct>();

	/**
	 * Construct a CertLogonUtils instance
	 *
	 * @param platform
	 *            - name of the platform this instance handles
	 */
	private CertLogonUtils(String platform) {
		this.platform = platform;
		log.debug("Create CertLogonHanlder for " + platform);
		certificateUtils = CertificateUtilsForLinuxAgent.getInstance();
		this.keyStorePassword = Utils.generateRandomString(HZN_PIN_CODE_LENGTH);

	}

	/**
	 * Draws new PINs until one is unused, so an existing struct is never overwritten; a null
	 * struct is ignored. Callers get the PIN back only through getPin.
	 */
	private synchronized void insertCertStruct(CertStruct certStruct) {
		if (certStruct == null) {
			return;
		}

		String pin = Utils.generateRandomString(HZN_PIN_CODE_LENGTH);
		while (certStructMap.containsKey(pin) == true) {
			pin = Utils.generateRandomString(HZN_PIN_CODE_LENGTH);
		}

		certStructMap.put(pin, certStruct);
	}
	
	/**
	 * Expects only the certificate's Base64 body without PEM armour, the same bare form
	 * CreateLogonContext returns for the request. An unknown ssoid is logged and ignored without
	 * an exception.
	 */
	public void StoreCertificate(String certStr, String ssoid)
			throws IOException, CertificateException,Exception {
		CertStruct currentCertStruct = findCertStructByUuid(ssoid);

		if (currentCertStruct == null) {
			log.error("Failed to store certificate for sso id " + ssoid
					+ ", cert struct doesn't exist");
			return;
		}

		certStr = "-----BEGIN CERTIFICATE-----\n" + certStr;
		certStr = certStr + "\n-----END CERTIFICATE-----";
		Reader reader = new StringReader(certStr);
		PEMParser pemParser = new PEMParser(reader);
		Object certHolder = null;
		// The parser is closed in finally and any read error is rethrown unchanged; text that
		// parses to something other than a certificate holder fails the cast below with
		// ClassCastException.
		try {
			certHolder = pemParser.readObject();
		} catch (Exception e) {
			throw e;
		} finally {
			pemParser.close();
		}
		X509Certificate cert = new JcaX509CertificateConverter().setProvider(JCA.getBouncyCastleProviderName())
				.getCertificate((X509CertificateHolder) certHolder);
		// The certificate object is stored before the key pair check, so a struct without a key
		// pair still gets its certObject while the keystore stays unchanged.
		currentCertStruct.storeCertObj(cert);
		// Same alias CreateLogonContext looks up, so a later logon for the same user DN and key
		// length finds and may reuse this entry.
		String alias = getAliasName(currentCertStruct.userDn, currentCertStruct.keyLength);
		KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(keyStorePassword.toCharArray());
		if (currentCertStruct.keypair == null) {
			log.error("Failed to store certificate for sso id " + ssoid
					+ ", can't find keypair");
			return;
		}
		ks = certificateUtils.addCertificateToKeystore(ks, currentCertStruct.keypair, cert, alias,
				passwordProtection);
	}
	/**
	 * True only when now is after notBefore and more than ten minutes before notAfter. For
	 * example, with notAfter at 12:00 the cutoff is 11:50, so at 11:55 the certificate counts as
	 * expired and is replaced.
	 */
	private boolean checkCertValid(Certificate cert) {
		Date notAfter = ((X509Certificate) cert).getNotAfter();
		Calendar cld = Calendar.getInstance();
		cld.setTime(notAfter);
		cld.add(Calendar.MINUTE, -10);
		notAfter = cld.getTime();
		Date now = new Date();

		// Check if the certs is expired or about to expire within 10 minutes
		// or not yet valid
		if (now.before(notAfter) && now.after(((X509Certificate) cert).getNotBefore())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Names that already contain "with" pass unchanged; a bare digest gets a suffix from the key
	 * algorithm, e.g. "SHA256" with EC gives "SHA256withECDSA" and with RSA "SHA256withRSA",
	 * keeping the caller's case. Anything else, including blank, returns null.
	 */
	private String getAlgName(String algName ,String keyAlgorithm) throws Exception {
		if(StringUtils.isBlank(algName)) {
			log.error("Empty algorithm name");
			return null;
		}
		if(algName.contains("with")) {
			return algName;
		}
		else if(algName.equalsIgnoreCase("SHA1") || algName.equalsIgnoreCase("SHA256") ||
				algName.equalsIgnoreCase("SHA384") || algName.equalsIgnoreCase("SHA512")) {
			return algName + (KEY_ALGORITHM_EC.equals(keyAlgorithm) ? "withECDSA" : "withRSA");
		}
		else
		{
			log.error("Not supported Algorithm:" + algName);
			return null;
		}
	}

	/**
	 * An explicit KEYALGORITHM wins (EC or ECDSA gives EC, RSA gives RSA, any case). An unknown or
	 * missing value falls back to key length: 256, 384 or 521 means EC, anything else such as 2048
	 * means RSA.
	 */
	private String getKeyAlgorithm(Map<String, String> certData, int keySize) {
		String configured = certData.get("KEYALGORITHM");

		if (StringUtils.isNotBlank(configured)) {
			if (configured.equalsIgnoreCase("EC") || configured.equalsIgnoreCase("ECDSA")) {
				return KEY_ALGORITHM_EC;
			}
			if (configured.equalsIgnoreCase("RSA")) {
				return KEY_ALGORITHM_RSA;
			}
			log.warn("Unsupported KEYALGORITHM value, fallback by key size: " + configured);
		}

		if (keySize == KEY_SIZE_256 || keySize == KEY_SIZE_384 || keySize == KEY_SIZE_521) {
			return KEY_ALGORITHM_EC;
		}

		return KEY_ALGORITHM_RSA;
	}

	/**
	 * CURVE is tried first, then ECCURVE, and a non-blank value is trimmed and used as given.
	 * Otherwise 384 gives secp384r1, 521 gives secp521r1, and every other length, including 256 or
	 * an EC-configured 2048, gives secp256r1.
	 */
	private String getEcCurve(Map<String, String> certData, int keySize) {
		String curve = certData.get("CURVE");

		if (StringUtils.isBlank(curve)) {
			curve = certData.get("ECCURVE");
		}

		if (StringUtils.isNotBlank(curve)) {
			return curve.trim();
		}

		if (keySize == KEY_SIZE_384) {
			return CURVE_SECP384R1;
		}

		if (keySize == KEY_SIZE_521) {
			return CURVE_SECP521R1;
		}

		return CURVE_SECP256R1;
	}

	/**
	 * Linear scan returning the UUID of the first struct for the desktop, or null with a warning.
	 */
	public synchronized String getUUID(long currentDesktopId) {
		for (CertStruct item : certStructMap.values()) {
			if (item == null) {
				continue;
			}

			if (item.desktopId == currentDesktopId) {
				return item.uuid;
			}
		}

		log.warn(Utils.logFormat(currentDesktopId, "Failed to get Cert UUID"));
		return null;
	}

	/**
	 * Returns the map key, that is the PIN drawn in insertCertStruct, for the first struct of the
	 * desktop.
	 */
	public synchronized String getPin(long currentDesktopId) {
		for (Map.Entry<String, CertStruct> entry : certStructMap.entrySet()) {
			CertStruct item = entry.getValue();
			if (item == null) {
				continue;
			}

			if (item.desktopId == currentDesktopId) {
				return entry.getKey();
			}
		}
		
		log.warn(Utils.logFormat(currentDesktopId, "Failed to get Cert PIN"));
		return null;
	}


	/**
	 * A missing PIN logs a warning and returns null.
	 */
	public synchronized CertStruct getCertStruct(String pin) {
		if (certStructMap.containsKey(pin)) {
			return certStructMap.get(pin);
		} else {
			log.warn("Failed to find cert struct with pin");
			return null;
		}
	}

	/**
	 * Lets StoreCertificate match the caller's ssoid against the UUID made in CreateLogonContext;
	 * a null id matches nothing.
	 */
	private synchronized CertStruct findCertStructByUuid(String uuid) {
		if (uuid == null) {
			return null;
		}

		for (CertStruct item : certStructMap.values()) {
			if (item == null || item.uuid == null) {
				continue;
			}

			if (item.uuid.equals(uuid)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * True only after storeCertObj has run for the desktop's struct, either through certificate
	 * reuse in CreateLogonContext or through StoreCertificate.
	 */
	public synchronized boolean checkCertStructByDesktopId(
			long currentDesktopId) {
		// a valid certStruct should has CertObject
		Iterator<Map.Entry<String, CertStruct>> iter = certStructMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, CertStruct> entry = iter.next();
			CertStruct certStruct = entry.getValue();
			if (certStruct != null) {
				if (certStruct.desktopId == currentDesktopId
						&& certStruct.certObject != null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Removes only the first struct found for the desktop and stops.
	 */
	public synchronized void removeCertStructByDesktopId(long currentDesktopId) {
		Iterator<Map.Entry<String, CertStruct>> iter = certStructMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, CertStruct> entry = iter.next();
			CertStruct certStruct = entry.getValue();
			if (certStruct != null) {
				if (certStruct.desktopId == currentDesktopId) {
					iter.remove();
					return;
				}
			}
		}
	}

	/**
	 * For example userDn "CN=u1" with length 2048 gives "Cert_CN=u1_2048"; all desktops of one
	 * user with one key length share this keystore entry.
	 */
	private String getAliasName(String userDn, int keySize) {
		return "Cert_" + userDn + "_" + keySize;
	}
	
	/**
	 * Returns the bare request text, or null. Null covers rejected input, an unsupported
	 * algorithm, and reuse of a still-valid keystore certificate; in the reuse case the struct
	 * already holds both PKCS#11 objects.
	 */
	public String CreateLogonContext(long desktopId, String userDn,
			Map<String, String> certData) throws NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException,
			OperatorCreationException, IOException, KeyStoreException,
			UnrecoverableEntryException,Exception {
		if (certData == null) {
			log.warn(Utils.logFormat(desktopId, "CertLogon failed, cert data is null in session."));
			return null;
		}

		if (userDn == null) {
			log.warn(Utils.logFormat(desktopId, "CertLogon failed, userDn is null in session."));
			return null;
		}

		// remove existing certStruct for this particular desktop.
		removeCertStructByDesktopId(desktopId);

		String uuid = UUID.randomUUID().toString();
		KeyPair keypair = null;
		// A missing or non-numeric KEYLENGTH makes parseInt throw NumberFormatException, after the
		// desktop's previous struct was already removed.
		int keySize = Integer.parseInt(certData.get("KEYLENGTH"));
		String algName = certData.get("ALGORITHMNAME");
		String templateName = certData.get("TEMPLATENAME");
		String keyAlgorithm = getKeyAlgorithm(certData, keySize);
		String ecCurve = KEY_ALGORITHM_EC.equals(keyAlgorithm) ? getEcCurve(certData, keySize) : null;

		CertStruct currentCertStruct = new CertStruct(
				desktopId, userDn, uuid,
				keySize);
		// The struct is registered before any key exists, so a failure further on leaves a PIN
		// entry whose getObjects result is an empty list.
		insertCertStruct(currentCertStruct);
		String alias = getAliasName(userDn, keySize);
		// Walks the stored chain. The first valid certificate is reused with the stored key and
		// ends the call; expired entries before the last are deleted one by one, and an expired
		// last entry deletes the whole alias. For example, with an expired first and a valid
		// second entry, the first is deleted and the second reused. If none is valid, the key pair
		// read from the keystore still goes into the new request.
		if (ks != null && ks.containsAlias(alias) == true) {
			keypair = certificateUtils.getKeyPairFromKeyStore(ks, alias,
					new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
			Certificate[] certs = ks.getCertificateChain(alias);
			for (int i = 0; certs != null && i < certs.length; i++) {
				if (checkCertValid(certs[i]) == true) {
					currentCertStruct.storePrivKeyObj(keypair);
					/* Reuse cert in keystore */
					currentCertStruct.storeCertObj((X509Certificate) certs[i]);
					return null;
				} else {
					if (i < certs.length - 1) {
						certificateUtils.deleteCertificateFromKeyStore(ks, alias,
								certs[i],
								new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
					} else {
						certificateUtils.deleteCertificatesFromKeyStore(ks, alias);
					}
				}
			}
		} else {
			/* Generate Keypair */
			if (KEY_ALGORITHM_EC.equals(keyAlgorithm)) {
				keypair = certificateUtils.generateECKeyPair(ecCurve);
			} else {
				keypair = certificateUtils.generateKeypair(keySize);
			}
		}
		// StoreCertificate relies on the key pair recorded here to build the keystore entry.
		currentCertStruct.storePrivKeyObj(keypair);

		// An unsupported algorithm returns null after the private key object has already been
		// stored.
		String fullAlgName = getAlgName(algName, keyAlgorithm);
		if (fullAlgName == null) {
			log.error(Utils.logFormat(desktopId, "CertLogon failed, unsupport algorithm " + algName));
			return null;
		}
		PKCS10CertificationRequest csr = CertificateUtilsForLinuxAgent.generateCertificateSigningRequest(null, keypair, fullAlgName,
				templateName);
		StringWriter str = new StringWriter();
		JcaPEMWriter pemWriter = new JcaPEMWriter(str);
		pemWriter.writeObject(csr);
		pemWriter.close();
		String csrstring = str.toString();

		/*
		 * Strip line breaks
		 */
		csrstring = csrstring.replaceAll("\r|\n", "");

		/*
		 * Strip the PEM header and footer
		 */
		csrstring = csrstring.replaceAll("-----BEGIN CERTIFICATE REQUEST-----", "");
		csrstring = csrstring.replaceAll("-----END CERTIFICATE REQUEST-----", "");

		return csrstring;
	}

	/**
	 * Returns null for a null struct and an empty list while no certificate is stored, so a key is
	 * never exposed without its certificate. The private key object is added only when isPrivate
	 * is true.
	 */
	public List<Pkcs11Object> getObjects(CertStruct certStruct,
			boolean isPrivate) {
		List<Pkcs11Object> objectList = new ArrayList<Pkcs11Object>();
		if (certStruct == null) {
			log.error("current cert struct is null");
			return null;
		}
		if (certStruct.certObject == null) {
			return objectList;
		}
		objectList.add(certStruct.certObject);
		if (isPrivate == true && certStruct.privateObject != null) {
			objectList.add(certStruct.privateObject);
		}

		return objectList;
	}

	/**
	 * An empty map yields null rather than an empty list; otherwise the objects of every struct
	 * are concatenated in the map's iteration order.
	 */
	public synchronized List<Pkcs11Object> getAllObjects(boolean isPrivate) {
		if (certStructMap.isEmpty()) {
			log.info("Failed to get cert objects, the cert struct map is empty.");
			return null;
		}
		
		List<Pkcs11Object> objectList = new ArrayList<Pkcs11Object>();
		for (CertStruct item : certStructMap.values()) {
			if (item == null) {
				continue;
			}

			objectList.addAll(getObjects(item, isPrivate));
		}

		return objectList;
	}

	/**
	 * The handle must equal the id of the struct's private key object, or an exception is thrown.
	 * The key comes from the keystore alias rather than the struct's key pair. rawData is
	 * Base64-decoded, signed with mechanism as a JCA name such as "SHA256withRSA" under
	 * BouncyCastle, and the signature is returned in Base64.
	 */
	public String sign(String rawData, int privateKeyHandler, String mechanism,
			CertStruct certStruct) throws Exception {

		if (certStruct.privateObject.getId() != privateKeyHandler) {
			throw new Exception("PrivateKeyHandler " + privateKeyHandler
					+ " is not same as privateObject "
					+ certStruct.privateObject.getId());
		}
		
		Key key = ks.getKey(
				getAliasName(certStruct.userDn, certStruct.keyLength),
				keyStorePassword.toCharArray());
		if (!(key instanceof PrivateKey)) {
			log.error("key not a instanceof PrivateKey");
			throw new Exception("key is not a private key");
		}
		
		Signature signature = Signature.getInstance(mechanism, JCA.getBouncyCastleProviderName());
		signature.initSign((PrivateKey) key);
		signature.update(Base64.decodeBase64(rawData));
		String ret = new String(Base64.encodeBase64String(signature.sign()));
		return ret;
	}
}
