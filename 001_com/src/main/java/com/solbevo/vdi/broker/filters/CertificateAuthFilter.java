package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.auth.CertificateAuthFields;
import com.solbevo.vdi.servercommon.auth.CertificateAuthUtil;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.model.PAEContext;
import net.calvero.portal.filters.CalveroAuthFilter;

/**
 * Smart card (client certificate) sign-in: the user is the account that the UPNs of the
 * certificate the client presented on the TLS connection name.
 */
public class CertificateAuthFilter extends CalveroAuthFilter {
    private static final Logger logger = Logger.getLogger(CertificateAuthFilter.class);

    /**
     * This server's certificate sign-in setting (pae-CertAuth): 0 off, 1 optional, 2 required.
     */
    public static volatile int certAuthRequirement = 0;

    public static String getCertAuthType() {
        return "cert-auth";
    }

    @Override
    public String getAuthType() {
        return getCertAuthType();
    }

    @Override
    public void init(FilterConfig config) {
        super.init(config);
        LdapContext ctx = null;
        try {
            ctx = ldapContextManager.getLdapContext();
            Attributes attrs = ctx.getAttributes(getServerRdn(), new String[] {"pae-CertAuth"});
            certAuthRequirement = Util.parseIntAttr(attrs, "pae-CertAuth", 0);
        } catch (Exception e) {
            // an unread setting is taken as required, not off
            certAuthRequirement = 2;
            logger.error("Cannot read the certificate sign-in setting, certificate sign-in required: {}", e.getMessage());
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    /**
     * Required: every request; optional: a request that carries a certificate, one without goes on
     * down the chain to the other sign-ins.
     */
    @Override
    protected boolean shouldAuthenticate(HttpServletRequest request) {
        return certAuthRequirement > 1
                || certAuthRequirement == 1 && request.getAttribute("jakarta.servlet.request.X509Certificate") != null;
    }

    /**
     * Signs in the account of the client certificate, when the client presented one and submits
     * the certificate sign-in (its cert-auth screen, whose answer carries the session's CSRF token).
     */
    @Override
    public void authenticate(HttpServletRequest request) {
        X509Certificate[] chain = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");
        if (chain == null || chain.length == 0 || getRequestedAuthType(request) == null) {
            return;
        }
        CertificateAuthFields fields = CertificateAuthUtil.getInstance().extractFields(chain);
        if (fields.errorCode != null) {
            logger.info("Client certificate refused, error {}", fields.errorCode);
            failAuthentication(request);
            return;
        }
        Set upns = new LinkedHashSet(fields.legacyUpns);
        PAEContext context = authenticateWithUpns(request, upns, getAuthType(), null, null, null, true);
        if (context != null) {
            // the signed-in user's context goes with the request and its session, as in the other sign-ins
            context.initialize(request);
            markAuthTypeUsed(request.getSession(true));
        }
    }
}
