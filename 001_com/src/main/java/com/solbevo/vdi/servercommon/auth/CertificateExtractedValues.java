package com.solbevo.vdi.servercommon.auth;

import com.solbevo.vdi.commonutils.RenderList;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * Provides methods to extract and verify certificate values injected into the request.
 */
public class CertificateExtractedValues {

    /**
     * The Sid.
     */
    public final String sid;

    public final String signature;

    public final String thumbprint;

    /**
     * Encapsulates values passed in the request.
     *
     * @param req         The current request.
     * @param errorCode The error code.
     * @param handler The message security handler.
     *
     * @throws MessageSecurityException On signing errors.
     */
    public CertificateExtractedValues(HttpServletRequest req,
        Integer errorCode, MessageSecurityHandler handler)
        throws MessageSecurityException {

        // These attribute names must match the ones used when the request attributes are set; a
        // name that differs just reads as null.
        sid = (String) req.getAttribute("com.solbevo.vdi.cert.sid");
        signature = (String) req.getAttribute("com.solbevo.vdi.cert.signature");
        thumbprint = (String) req.getAttribute("com.solbevo.vdi.cert.thumbprint");
        String s = null;

        // The lists arrive Base64-encoded; a missing attribute decodes to null before it is turned
        // into a list.
        s = CertificateAuthUtil.base64Decode((String) req.getAttribute("com.solbevo.cert.list.altsecid"));
        customStrings = RenderList.stringToList(s);

        s = CertificateAuthUtil.base64Decode((String) req.getAttribute("com.solbevo.vdi.cert.list.upn"));
        legacyUpns = RenderList.stringToList(s);

        s = CertificateAuthUtil.base64Decode((String) req.getAttribute("com.solbevo.vdi.cert.list.subject.dn"));
        legacySubjectDNs = RenderList.stringToList(s);

        s = CertificateAuthUtil.base64Decode((String) req.getAttribute("com.solbevo.vdi.cert.list.issuer.dn"));
        legacyIssuerDNs = RenderList.stringToList(s);

        // Verification runs only when a signature attribute is present. The caller's errorCode
        // must equal the one that was signed, or verification fails.
        if (signature != null) {
            // The arguments follow the same order as signSslAttrs, since the hash depends on that
            // order.
            CertificateAuthUtil.verifySslAttrs(signature, errorCode,
                    thumbprint, sid, customStrings, legacyUpns, legacySubjectDNs, legacyIssuerDNs, handler);
        }
    }

    /**
     * The custom strings (from alternativeSecIdentities).
     */
    public final List<String> customStrings;

    /**
     * All UPN options, passed as a base-64 encoded string list.
     */
    public final List<String> legacyUpns;

    /**
     * The subject DNs, passed as a base-64 encoded string list.
     */
    public final List<String> legacySubjectDNs;

    /**
     * The issuer DNs, passed as a base-64 encoded string list.
     */
    public final List<String> legacyIssuerDNs;
}
