/*
 * Runs a fresh PKIX validation of an already built certificate path with a revocation checker
 * attached, and turns any failure into a CertificateException. The path, trust anchor, chain and
 * stapled responses all come from a RevocationCheckerParams. The shared instance keeps no state
 * between calls.
 */
package com.jaldetro.directory.certutil;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks that no certificate of a validated path is revoked, by OCSP (a stapled response for the
 * server certificate is used when present) with CRLs as the fallback.
 */
public class RevocationChecker {

    private static final RevocationChecker instance = new RevocationChecker();

    public static RevocationChecker getInstance() {
        return instance;
    }

    public void validate(RevocationCheckerParams params) throws CertificateException {
        PKIXCertPathBuilderResult result = params.getPathBuilderResult();
        // Checked before the try, so this message is not wrapped in the Revocation check failed
        // text.
        if (result == null) {
            throw new CertificateException("No validated certificate path to check for revocation");
        }
        try {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
            X509Certificate[] chain = params.getChain();
            if (chain != null && chain.length > 0 && !params.getStapledOcspResponses().isEmpty()) {
                Map<X509Certificate, byte[]> responses = new HashMap<>();
                // Only the first stapled response is used, and it is tied to the first chain
                // entry; any other certificate gets no stapled response.
                responses.put(chain[0], params.getStapledOcspResponses().get(0));
                checker.setOcspResponses(responses);
            }
            PKIXParameters pkix = new PKIXParameters(Collections.singleton(result.getTrustAnchor()));
            // Revocation is off in the parameters so that the validator adds no default checker of
            // its own; the checker added next does the revocation work.
            pkix.setRevocationEnabled(false);
            pkix.addCertPathChecker(checker);
            // This is full PKIX validation against the single anchor, so a bad signature or an
            // expired certificate also fails here, not only a revoked one.
            validator.validate(result.getCertPath(), pkix);
        } catch (Exception e) {
            throw new CertificateException("Revocation check failed: " + e.getMessage(), e);
        }
    }
}
