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
            logger.debug("Cannot read the certificate sign-in setting: {}", e.getMessage());
        } finally {
            Util.closeContext(ctx, true);
        }
    }

    @Override
    protected boolean shouldAuthenticate(HttpServletRequest request) {
        return certAuthRequirement > 0;
    }

    /**
     * Signs in the account of the client certificate, when the client presented one.
     */
    @Override
    public void authenticate(HttpServletRequest request) {
        X509Certificate[] chain = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");
        if (chain == null || chain.length == 0) {
            return;
        }
        CertificateAuthFields fields = CertificateAuthUtil.getInstance().extractFields(chain);
        if (fields.errorCode != null) {
            logger.info("Client certificate refused, error {}", fields.errorCode);
            failAuthentication(request);
            return;
        }
        Set upns = new LinkedHashSet(fields.legacyUpns);
        if (authenticateWithUpns(request, upns, getAuthType(), null, null, null, true) != null) {
            markAuthTypeUsed(request.getSession(true));
        }
    }
}
