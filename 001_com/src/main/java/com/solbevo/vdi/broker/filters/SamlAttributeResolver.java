package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.saml.SamlLdapConfiguration;
import com.solbevo.vdi.common.saml.SamlUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Subject;

/**
 * Works out who a SAML assertion names. A subject that is a UPN names the user directly; otherwise
 * the UPN comes from the assertion's UserPrincipalName (or upn) attribute, and a subject that is
 * no UPN is looked up through the authenticator's LDAP URLs ($NAMEID stands for it).
 */
final class SamlAttributeResolver extends AbstractAuthFilter {

    private static final Logger logger = Logger.getLogger(SamlAttributeResolver.class);
    static final SamlAttributeResolver INSTANCE = new SamlAttributeResolver();
    static final String[] UPN_ATTRIBUTES = {"UserPrincipalName", "upn"};

    private SamlAttributeResolver() {
    }

    /**
     * @return the UPN the assertion names, or null
     */
    String resolveUpn(final Assertion assertion, final SamlLdapConfiguration samlLdapConfig) {
        String name = SamlUtil.getSubjectName(assertion);
        if (name != null && AdminUtils.isAUpn(name)) {
            return name;
        }
        for (String attr : UPN_ATTRIBUTES) {
            try {
                String v = SamlUtil.getAttributeValueByName(assertion, attr, false, getServerRdn());
                if (v != null && AdminUtils.isAUpn(v)) {
                    return v;
                }
            } catch (Exception e) {
                logger.debug("No {} attribute in assertion: {}", attr, e.getMessage());
            }
        }
        return null;
    }

    /**
     * @param ldapUrls the authenticator's LDAP URLs; the values are used
     * @return the context of the one user the URLs find for the subject's name id, or null
     */
    PAEContext resolveContext(final Subject subject, final Map ldapUrls) {
        if (subject == null || subject.getNameID() == null || ldapUrls == null || ldapUrls.isEmpty()) {
            return null;
        }
        StringBuilder urls = new StringBuilder();
        for (Object v : ldapUrls.values()) {
            if (v != null) {
                urls.append(urls.length() == 0 ? "" : " ").append(v);
            }
        }
        try {
            return findUserByLdapUrls(LocalizedMessageSource.getInstance(), urls.toString(), null,
                    subject.getNameID().getValue());
        } catch (Exception e) {
            logger.warn("Cannot resolve SAML subject through LDAP URLs: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public String getAuthType() {
        return "saml";
    }

    @Override
    public void authenticate(final HttpServletRequest request) {
        throw new UnsupportedOperationException("SamlAttributeResolver only resolves identities");
    }
}
