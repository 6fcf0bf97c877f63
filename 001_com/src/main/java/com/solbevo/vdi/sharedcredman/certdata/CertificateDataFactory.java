/*
 * Builds CertificateData from a guid, raw certificate bytes and a map of named string parameters,
 * mapping each key onto one builder call. Numeric entries go through getInt, and the pending id is
 * read only when the caller asks for it.
 */
package com.solbevo.vdi.sharedcredman.certdata;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.CertificateId;

import java.util.Map;

public final class CertificateDataFactory {

    private static final Logger log = Logger.getLogger(CertificateDataFactory.class);

    /**
     * Same as the six-argument form, but leaves the pending certificate id null.
     */
    public static CertificateData createCertData(String guid, boolean noMgmt, byte[] certData, Map<String,String> certParams,
            int defaultRsaKeyLifeDays) {
        return createCertData(guid, noMgmt, certData, certParams, defaultRsaKeyLifeDays, false);
    }

    public static CertificateData createCertData(String guid, boolean noMgmt, byte[] certData, Map<String,String> certParams,
            int defaultRsaKeyLifeDays, boolean includePendingCertId) {
        // A present "rekey" entry both sets the flag and becomes the rekey node, so the flag is
        // true exactly when a node name is stored; manageCerts is the inverse of noMgmt.
        CertificateData.CertificateDataBuilder builder = new CertificateData.CertificateDataBuilder(guid)
            .certificates(certData)
            .certificateId(new CertificateId(certParams.get("certIssuer"), certParams.get("certId")))
            .rekey(certParams.get("rekey") != null)
            .rekeyNode(certParams.get("rekey"))
            .sanIndex(getInt(certParams, "sanIndex"))
            .certLifetime(getInt(certParams, "certLifetime"))
            .manageCerts(!noMgmt)
            .defaultRsaKeyLifeDays(defaultRsaKeyLifeDays);

        if (includePendingCertId) {
            builder.pendingCertId(new CertificateId(certParams.get("pendingCertIssuer"), certParams.get("pendingCertID")));
        }

        return builder.build();
    }

    /**
     * A missing key and unparseable text both yield 0, which CertificateData treats as an unset
     * lifetime; only the parse failure is logged.
     */
    public static int getInt(Map<String,String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {
            log.warn("Cannot parse NVP {} as integer: using 0", new Object[]{name});
            return 0;
        }
    }

    private CertificateDataFactory() {}
}
