package com.solbevo.vdi.servercommon.auth;

import com.solbevo.vdi.certauth.CertFieldMapping;
import com.solbevo.vdi.certauth.CertMapper;
import com.solbevo.vdi.certauth.CertMappingHelper;
import com.solbevo.vdi.certauth.DERPrincipalNameParser;
import com.solbevo.vdi.certauth.TemplateParser;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.StringMessageDelegate;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.encoders.Hex;

/**
 * Encapsulates certificate auth parsing and the related configuration settings.
 */
public class CertificateAuthUtil {

    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(CertificateAuthUtil.class);

    /**
     * The single shared instance; its flags, templates and mappers are process-wide, so a change
     * made through setFlags or setTemplates affects every later extraction.
     */
    private static final CertificateAuthUtil INSTANCE = new CertificateAuthUtil();

    private static final String SID_EXTENSION = "1.3.6.1.4.1.311.25.2";

    /**
     * Bit flags for setFlags; each is tested on its own, so they combine freely, and bits above
     * these three are ignored.
     */
    private static final int CONTROL_LEGACY = 1;    // 0b001
    private static final int CONTROL_CUSTOM = 2;    // 0b010
    private static final int CONTROL_SID = 4;       // 0b100

    private boolean includeSid;
    private boolean includeCustomStrings;
    private boolean includeLegacyInfo;
    private boolean allowAlternateUPNType;
    /**
     * Unlike the other flags, this starts true, so DN rendering uses the custom mapping until
     * setFlags says otherwise.
     */
    private boolean dnCustomMapping = true;

    private final List<String> templates = new ArrayList<>();
    private final Set<CertFieldMapping> mappers = new HashSet<>();
    /**
     * The setters take the write lock and extractFields takes the read lock around the template
     * and mapper work, so an extraction never sees templates and mappers from different updates.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock writeLock = lock.writeLock();
    private final Lock readLock = lock.readLock();

    /**
     * The config lock--allows config methods to do multiple operations which are locked across all of them and the
     * ones inside.
     */
    public final Lock configLock = new ReentrantLock();


    /**
     * Construct controller.
     */
    private CertificateAuthUtil() {}

    /**
     * Obtain the instance.
     *
     * @return The instance.
     */
    public static CertificateAuthUtil getInstance() {
        return INSTANCE;
    }


    /**
     * Set what kind of info we gather from certificate.
     *
     * @param control controls what kind of info we gather
     *                from certificate.
     * @param allowAlternateUPNType controls whether we
     *                allow older UPN type when searching for users.
     * @param dnCustomMapping impact how we render some values in the
     *                resulting CertificateAuthFields.
     */
    public void setFlags(int control, boolean allowAlternateUPNType, boolean dnCustomMapping) {
        try {
            writeLock.lock();
            // Example: control 5 (0b101) turns on SID and legacy info and leaves custom strings
            // off; control 0 turns all three off.
            includeSid = (CONTROL_SID == (CONTROL_SID & control));
            includeLegacyInfo = (CONTROL_LEGACY == (CONTROL_LEGACY & control));
            includeCustomStrings = (CONTROL_CUSTOM == (CONTROL_CUSTOM & control));
            this.allowAlternateUPNType = allowAlternateUPNType;
            this.dnCustomMapping = dnCustomMapping;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Set the mapping templates. Only applicable if {@link #includeCustomStrings} is true.
     *
     * @param markers The template markers.
     * @param templates The mapping templates.
     */
    public void setTemplates(List<String> markers, List<String> templates) {
        // Both lists are required; if either is null, the current templates and mappers stay as
        // they were and only an error is logged.
        if (templates != null && markers != null) {
            try {
                writeLock.lock();
                // The templates are replaced wholesale, not merged with the previous set.
                this.templates.clear();
                this.templates.addAll(templates);

                // The shared mapper set is handed to the parser while the write lock is still
                // held, so readers never see it half-updated.
                new TemplateParser().setMappers(markers, mappers);
            } finally {
                writeLock.unlock();
            }
        } else {
            log.error("No certificate mapping templates to set!");
        }
    }

    /**
     * @return true if SID is included/parsed in the result
     */
    public boolean includeSid() {
        return includeSid;
    }

    /**
     * @return true if legacy values are included/parsed in the result
     */
    public boolean includeLegacyInfo() {
        return includeLegacyInfo;
    }

    /**
     * @return true if custom values are enabled in the result
     */
    public boolean includeCustomStrings() {
        return includeCustomStrings;
    }

    /**
     * @return true if user should be looked up using non-UPN.
     */
    public boolean allowAlternateUPNType() {
        return allowAlternateUPNType;
    }

    /**
     * @return true if DNs should be rendered using the custom mapping.
     */
    public boolean dnCustomMapping() {
        return dnCustomMapping;
    }


    /**
     * Extract the various fields.
     *
     * @param chain The chain.
     * @return The fields.
     */
    public CertificateAuthFields extractFields(X509Certificate[] chain) {
        // A null or empty chain yields error code 1 instead of fields.
        if (chain == null || chain.length <= 0) {
            return new CertificateAuthFields(Integer.valueOf(1));
        }

        // Only the first certificate, the leaf, feeds the custom strings, the SID and the
        // thumbprint; the legacy lists take every certificate in the chain.
        X509Certificate cert = chain[0];

        try {
            List<String> upns = new ArrayList<>();
            List<String> issuerDns = new ArrayList<>();
            List<String> subjectDns = new ArrayList<>();
            // A parse failure here is only logged, so the result still carries whatever legacy
            // values were gathered before the failure.
            if (includeLegacyInfo) {
                try {
                    readLock.lock();
                    parseLegacy(chain, upns, issuerDns, subjectDns);
                } catch(CertificateParsingException cpe) {
                    log.warn("Cannot build legacy strings: {}", cpe.getMessage());
                } finally {
                    readLock.unlock();
                }
            }

            List<String> customStrings = new ArrayList<>();
            if (includeCustomStrings) {
                try {
                    readLock.lock();
                    Set<String> custom = new HashSet<>();
                    // The mapper gets a copy of the template list, so it cannot alter the shared
                    // list, and duplicate templates collapse into one.
                    Set<String> tpl = new HashSet<>(templates);
                    new CertMapper().replaceAltSecIdHolders(cert, mappers, tpl , custom);
                    customStrings.addAll(custom);
                } catch (NoSuchAlgorithmException nse) {
                    log.warn("Cannot build custom strings: {}", nse.getMessage());
                } finally {
                    readLock.unlock();
                }
            }

            String sid = null;
            if (includeSid) {
                // The SID is read only when this extension is present; a certificate without it
                // leaves sid null and is not treated as an error.
                byte[] encoded = cert.getExtensionValue(SID_EXTENSION);
                if (encoded != null) {
                    CertMappingHelper helper = new CertMappingHelper();
                    // The first decoded value is a hex string of the SID bytes.
                    String hexSid = helper.asStrings(helper.decode(encoded)).get(0);
                    // This uses the platform default charset to turn the decoded bytes into text.
                    sid = new String(Hex.decode(hexSid));
                }
            }

            // The thumbprint is always computed with SHA-384, whatever the flags say.
            String thumbprint = SslUtils.generateThumbprint(cert, Thumbprint.Algorithm.SHA_384).getThumbprint();
            log.trace("Obtained sid:{}, customStrings:{}, upnset:{}, subjectDN:{},issuerdn:{}", sid,
                customStrings, upns, subjectDns, issuerDns);
            return new CertificateAuthFields(thumbprint, sid, customStrings, upns, subjectDns, issuerDns);
        } catch (MessageSecurityException mse) {
            // A MessageSecurityException gives error code 7; any other failure, including one from
            // the SID decode or the thumbprint, gives error code 2. In both cases no fields are
            // returned.
            log.error("Cannot protect certificate fields: {}", mse.getMessage());
            return new CertificateAuthFields(Integer.valueOf(7));
        } catch (Exception e) {
            log.error("Cannot extract certificate fields: {}", e.getMessage());
            return new CertificateAuthFields(Integer.valueOf(2));
        }
    }


    /**
     * Return any legacy info from certificates in the chain.
     *
     * @param chain The chain.
     * @param upns list of SubjectAlternativeNames of type upn.
     * @param issuerDns list of certificate chain issuer dn in the chain.
     * @param subjectDns list of certificate chain subject dns in the chain.
     * @throws CertificateParsingException If certificate is malformed.
     */
    private void parseLegacy(X509Certificate[] chain, List<String> upns, List<String> issuerDns, List<String> subjectDns) throws CertificateParsingException {
        // The helper takes the current dnCustomMapping value, which is read under the read lock
        // held by the caller.
        CertMappingHelper helper = new CertMappingHelper();
        helper.dnCustomMapping = dnCustomMapping;

        // The lists are filled in chain order, leaf first, so index 0 of subjectDns is the leaf's
        // subject.
        for (X509Certificate x509 : chain) {
            upns.addAll(getAlternativeNamesLegacy(x509.getSubjectAlternativeNames()));
            X500Principal subjectDn = x509.getSubjectX500Principal();
            if (subjectDn != null) {
                subjectDns.add(helper.dnToString(subjectDn));
            }

            X500Principal issuerDn = x509.getIssuerX500Principal();
            if (issuerDn != null) {
                issuerDns.add(helper.dnToString(issuerDn));
            }
        }
    }

    /**
     * Extract certificate SAN of type upn ( may optionally look for non-UPN but as string).
     *
     * @param altNames subjectAlternativeNames from the certificate.
     * @return list of certificate SAN of type UPN.
     * @throws CertificateParsingException in case of any extraction errors.
     */
    private List<String> getAlternativeNamesLegacy(Collection<List<?>> altNames) throws CertificateParsingException {
        List<String> upnList = new ArrayList<>();
        if (altNames != null) {
            // We only care about UPN, OTHERNAME type (0)
            for (List<?> typeAndValue : altNames) {
                // Each SAN entry is a two-element list of the integer name type followed by the
                // value, as returned by X509Certificate.getSubjectAlternativeNames.
                Integer type = (Integer) typeAndValue.get(0);
                Object value = typeAndValue.get(1);

                if (type != null && value != null) {
                    String principalName = null;
                    // Type 0 (otherName) arrives as DER-encoded bytes and must be parsed to get
                    // the principal name.
                    if (type == 0 && value instanceof byte[]) {
                        principalName = DERPrincipalNameParser.parse((byte[]) value);
                    } else if (allowAlternateUPNType && value instanceof String) {
                        // Allow LDAP lookup for STRING values of SAN.
                        // Alternatively AD may search over userPrincipalName property rather than principalName
                        principalName = (String) value;
                    } else if (log.isDebugEnabled()) {
                        // This branch runs only when neither branch above matched and debug
                        // logging is on; it just logs the skipped entry.
                        String anValue = null;
                        if (value instanceof byte[]) {
                            anValue = Hex.toHexString((byte[]) value);
                        } else if (value instanceof String) {
                            anValue = (String) value;
                        }
                        log.debug("Skipping unrecognised SAN/IAN of type {} and value '{}'", type, anValue);
                    }

                    // Check for UPN (require @)
                    if (principalName != null && principalName.contains("@")) {
                        upnList.add(principalName);
                    }
                }
            }
        }

        return upnList;
    }



    // SSL certificate attributes sign/verify

    /**
     * Sign the certificate fields encapsulating it as a plain-text signature.
     *
     * @param errorCode The error or null.
     * @param thumbprint The thumbprint.
     * @param sid The sid.
     * @param customStrings The customStrings.
     * @param legacyUpns The legacy upns
     * @param legacySubjectDNs The legacy subject DNs
     * @param legacyIssuerDNs The legacy issue DNs.
     *
     * @return The signature.
     *
     * @throws MessageSecurityException On error.
     */
    protected static String signSslAttrs(Integer errorCode,
        String thumbprint, String sid,
        List<String> customStrings, List<String> legacyUpns,
        List<String> legacySubjectDNs, List<String> legacyIssuerDNs)
        throws MessageSecurityException {
        try {
            String hash = buildSslAttrsHash(errorCode, thumbprint, sid, customStrings, legacyUpns,
                legacySubjectDNs, legacyIssuerDNs);
            // The Base64 SHA-384 digest is what gets signed, not the field values themselves.
            return JMSMessageSecurity.signWithDefaultHandler(hash);
        } catch (GeneralSecurityException gse) {
            throw new MessageSecurityException("Cannot sign: " + gse.getMessage(), gse);
        }
    }

    /**
     * Verify the certificate fields using the signature.
     *
     * @param signature The signature.
     * @param errorCode The error or null.
     * @param thumbprint The thumbprint.
     * @param sid The sid.
     * @param customStrings The customStrings.
     * @param legacyUpns The legacy upns
     * @param legacySubjectDNs The legacy subject DNs
     * @param legacyIssuerDNs The legacy issue DNs.
     * @param handler The message security handler.
     *
     * @throws MessageSecurityException On error.
     */
    public static void verifySslAttrs(String signature, Integer errorCode,
        String thumbprint, String sid,
        List<String> customStrings, List<String> legacyUpns,
        List<String> legacySubjectDNs, List<String> legacyIssuerDNs,
        MessageSecurityHandler handler)
        throws MessageSecurityException {

        StringMessageDelegate smd = null;
        try {
            String hash = buildSslAttrsHash(errorCode, thumbprint, sid, customStrings, legacyUpns,
                legacySubjectDNs, legacyIssuerDNs);
            smd = new StringMessageDelegate(hash, signature);
        } catch (GeneralSecurityException gse) {
            throw new MessageSecurityException("Cannot verify signature: " + gse.getMessage(), gse);
        }


        // The first attempt uses the default SHA-384 hash, and the signer must carry the TUNNEL
        // identity type.
        if (JMSMessageSecurity.validateAndCheckTypeWithHandler(smd, Identity.IdentityType.TUNNEL, handler)) {
            return;
        }

        // Try older algorithm...

        try {
            // This retries with SHA-256 so signatures made over the older hash still verify. It
            // throws only when both attempts fail.
            String legacyHash = buildSslAttrsHashWithAlgorithm(errorCode, thumbprint, sid, customStrings, legacyUpns,
                legacySubjectDNs, legacyIssuerDNs, Thumbprint.Algorithm.SHA_256.digest);
            smd = new StringMessageDelegate(legacyHash, signature);
        } catch (GeneralSecurityException gse) {
            throw new MessageSecurityException("Cannot verify signature (fallback): " + gse.getMessage(), gse);
        }

        if (!JMSMessageSecurity.validateAndCheckTypeWithHandler(smd, Identity.IdentityType.TUNNEL, handler)) {
            throw new MessageSecurityException("Signature not verified");
        }

    }

    /**
     * Build a hash of the certificate fields, using the default algorithm.
     *
     * @param errorCode The error or null.
     * @param thumbprint The thumbprint.
     * @param sid The sid.
     * @param customStrings The customStrings.
     * @param legacyUpns The legacy upns
     * @param legacySubjectDNs The legacy subject DNs
     * @param legacyIssuerDNs The legacy issue DNs.
     *
     * @return The hash.
     *
     * @throws GeneralSecurityException On error.
     */
    private static String buildSslAttrsHash(Integer errorCode,
        String thumbprint, String sid,
        List<String> customStrings, List<String> legacyUpns,
        List<String> legacySubjectDNs, List<String> legacyIssuerDNs)
        throws GeneralSecurityException {
        return buildSslAttrsHashWithAlgorithm(errorCode, thumbprint, sid,
            customStrings, legacyUpns, legacySubjectDNs, legacyIssuerDNs,
            Thumbprint.Algorithm.SHA_384.digest);
    }

    /**
     * Build a hash of the certificate fields, using a nominated algorithm.
     *
     * @param errorCode The error or null.
     * @param thumbprint The thumbprint.
     * @param sid The sid.
     * @param customStrings The customStrings.
     * @param legacyUpns The legacy upns
     * @param legacySubjectDNs The legacy subject DNs
     * @param legacyIssuerDNs The legacy issue DNs.
     * @param algorithm The hash algorithm.
     *
     * @return The hash.
     *
     * @throws GeneralSecurityException On error.
     */
    private static String buildSslAttrsHashWithAlgorithm(
        Integer errorCode, String thumbprint, String sid,
        List<String> customStrings, List<String> legacyUpns,
        List<String> legacySubjectDNs, List<String> legacyIssuerDNs,
        String algorithm)
        throws GeneralSecurityException {

        // The algorithm is a MessageDigest name; an unknown name raises NoSuchAlgorithmException,
        // which is a GeneralSecurityException.
        MessageDigest hash = MessageDigest.getInstance(algorithm);

        // The fields are fed in a fixed order with no separators, and null values are skipped.
        // Signer and verifier must pass the same values in the same order to get the same hash.
        if (errorCode != null) {
            // getBytes() uses the platform default charset, so both sides must share it for values
            // that are not ASCII.
            hash.update(errorCode.toString().getBytes());
        }

        // thumbprint
        if (thumbprint != null) {
            hash.update(thumbprint.getBytes());
        }

        if (sid != null) {
            hash.update(sid.getBytes());
        }

        if (customStrings != null) {
            for (String s : customStrings) {
                hash.update(s.getBytes());
            }
        }

        // legacyUpns
        if (legacyUpns != null) {
            for (String upn : legacyUpns) {
                hash.update(upn.getBytes());
            }
        }

        // legacySubjectDNs
        if (legacySubjectDNs != null) {
            for (String dn : legacySubjectDNs) {
                hash.update(dn.getBytes());
            }
        }

        // legacyIssuerDNs
        if (legacyIssuerDNs != null) {
            for (String dn : legacyIssuerDNs) {
                hash.update(dn.getBytes());
            }
        }

        // Example: a SHA-384 digest is 48 bytes and encodes to 64 characters; a SHA-256 digest is
        // 32 bytes and encodes to 44 characters, ending in one '='.
        return Base64.encodeToString(hash.digest());
    }


    /**
     * Do a base-64 decode if parameter is not null.
     *
     * @param str The base-64 encoded string.
     *
     * @return The decoded string or null.
     */
    public static String base64Decode(String str) {
        // A null value passes through as null, so a request attribute that is absent is not
        // treated as an error.
        if (str == null) {
            return null;
        }

        return Base64.decode(str);
    }

}
