package com.solbevo.vdi.servercommon.auth;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.Set;
import java.util.TreeSet;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Smart card (certificate) login of administrators on this connection server, as set on the
 * server's entry (pae-CertAuthAdmin: 0 off, 1 optional, 2 required).
 */
public class CertificateAuthHandler {
    private static final Logger log = Logger.getLogger(CertificateAuthHandler.class);

    private static final String ATTR_CERT_AUTH_ADMIN = "pae-CertAuthAdmin";

    /**
     * Whether administrators may, must or cannot log in with a certificate.
     */
    public enum CertAuthMode {
        OFF, OPTIONAL, REQUIRED
    }

    private static final CertificateAuthHandler instance = new CertificateAuthHandler();

    /**
     * The mode last read; kept when the directory cannot be read.
     */
    private volatile CertAuthMode lastMode = CertAuthMode.OFF;

    public static CertificateAuthHandler getCertificateAuthHandler() {
        return instance;
    }

    private CertificateAuthHandler() {
    }

    /**
     * @return the administrator certificate mode set on this server's entry now; a value out of
     *         range counts as OFF
     */
    public CertAuthMode getCertAuthMode() {
        final String serverRdn = Util.determineServerRdn();
        DirContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            final Attributes attrs = ctx.getAttributes(serverRdn, new String[] {ATTR_CERT_AUTH_ADMIN});
            final int value = Util.parseIntAttr(attrs, ATTR_CERT_AUTH_ADMIN, 0);
            lastMode = (value >= 0 && value < CertAuthMode.values().length) ? CertAuthMode.values()[value] : CertAuthMode.OFF;
        } catch (Exception e) {
            log.warn("Cannot read the certificate login mode of " + serverRdn + ", keeping " + lastMode + ": " + e.getMessage());
        } finally {
            Util.closeContext(ctx, false);
        }
        return lastMode;
    }

    /**
     * A certificate may name several UPNs; the login takes the first in alphabetical order (case
     * ignored), so every request of a session logs on the same one.
     *
     * @return that UPN, or null when there is none
     */
    public static String getLogonUpn(final Set<String> upns) {
        if (upns == null || upns.isEmpty()) {
            return null;
        }
        final TreeSet<String> sorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        sorted.addAll(upns);
        return sorted.first();
    }
}
