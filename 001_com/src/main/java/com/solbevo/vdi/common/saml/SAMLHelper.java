package com.solbevo.vdi.common.saml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.BasicProviderKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.KeyInfoProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.DSAKeyValueProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.InlineX509DataProvider;
import org.opensaml.xmlsec.keyinfo.impl.provider.RSAKeyValueProvider;

public final class SAMLHelper {
	public static final String DEFAULT_SIGNATURE_ALGORITHM = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
	private static final Map<String, String> signatureAlgorithms;

	/**
	 * Volatile so that a value set by setSignatureAlgorithm on one thread is seen by all threads.
	 * The setting is process-wide.
	 */
	private static volatile String currentSignatureAlgorithm = DEFAULT_SIGNATURE_ALGORITHM;

	public static final String CANONICALIZE_ALGORITHM = "http://www.w3.org/2001/10/xml-exc-c14n#";

	/**
	 * Get signature algorithm
	 *
	 * @return the algorithm (i.e. http://www.w3.org/2001/04/xmldsig-more#rsa-sha384)
	 */
	public static String getSignatureAlgorithm() {
		return currentSignatureAlgorithm;
	}

	/**
	 * Set signature algorithm
	 *
	 * @param algorithm
	 *            (i.e. rsa-sha256 | rsa-sha384 | rsa-sha512)
	 *
	 * @return <code>True</code> if algorithm argument is valid, or <code>False</code> otherwise (default rsa-sha384 is set in this case)
	 */
	public static boolean setSignatureAlgorithm(String algorithm) {
		// Only the short names are keys, and they are matched after trimming and lower-casing in
		// the root locale. For example " RSA-SHA512 " selects the sha512 URI, while a full
		// algorithm URI is not accepted.
		String selectedAlgorithm = StringUtils.isBlank(algorithm) ? null : signatureAlgorithms.get(algorithm.trim().toLowerCase(Locale.ROOT));

		// Blank or unknown input resets to the default rather than keeping the previous choice.
		currentSignatureAlgorithm = selectedAlgorithm != null ? selectedAlgorithm : DEFAULT_SIGNATURE_ALGORITHM;

		return selectedAlgorithm != null;
	}

	static {
		Map<String, String> algo = new HashMap<>();
		algo.put("rsa-sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		algo.put("rsa-sha384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		algo.put("rsa-sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		// An immutable copy, so the set of accepted names is fixed after class loading.
		signatureAlgorithms = Map.copyOf(algo);
	}

	private SAMLHelper() {
	}

	/**
	 * Builds a credential resolver for inline key info (RSA and DSA key values and X.509 data).
	 *
	 * @return Inline Key Info Credential
	 */
	public static KeyInfoCredentialResolver buildBasicInlineKeyInfoResolver() {
		// Builds a new resolver on every call, with providers for RSA and DSA key values and for
		// inline X.509 data.
		List<KeyInfoProvider> providers = new ArrayList<>();
		providers.add(new RSAKeyValueProvider());
		providers.add(new DSAKeyValueProvider());
		providers.add(new InlineX509DataProvider());
		return new BasicProviderKeyInfoCredentialResolver(providers);
	}

}
