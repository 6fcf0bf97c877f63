package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.common.saml.SamlLdapConfiguration;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.calvero.pae.profile.model.PAEContext;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Subject;

/**
 * The Class SamlTypeAIdentityResolver.
 */
public final class SamlTypeAIdentityResolver extends AbstractAuthFilter {

    /**
     * Instantiates a new saml type A identity resolver.
     */
    SamlTypeAIdentityResolver() {}

    /**
     * @param assertion the SAML assertion
     * @param samlLdapConfig
     *            the SAML LDAP configuration
     * @return the upn from the SAML assertion.
     */
    public static String resolveUpnFromAssertion(final Assertion assertion, final SamlLdapConfiguration samlLdapConfig) {
        // All resolution is delegated to the shared SamlAttributeResolver instance. This class
        // holds no state.
        return SamlAttributeResolver.INSTANCE.resolveUpn(assertion, samlLdapConfig);
    }

    /**
     * @param subject the SAML subject
     * @param props the profile settings
     * @return user context from the SAML subject.
     */

    public static PAEContext resolveContext(final Subject subject, final Map props) {
        return SamlAttributeResolver.INSTANCE.resolveContext(subject, props);
    }

    /**
     * @param subject the SAML subject
     * @param props the profile settings
     * @return the upn from the SAML subject.
     */

    public static String resolveUpn(final Subject subject, final Map props) {
        // A null context, a null UPN collection and an empty one all give null.
        PAEContext ctx = resolveContext(subject, props);
        if (ctx != null && ctx.getUpns() != null && !ctx.getUpns().isEmpty()) {
            // When there are several UPNs, the first in the collection's iteration order wins.
            return ctx.getUpns().iterator().next();
        }
        return null;
    }

    @Override
    public String getAuthType() {
        return "saml";
    }

    @Override
    public void authenticate(final HttpServletRequest request) {
        // Always throws. Only the static resolve helpers are meant to be called on this type.
        throw new UnsupportedOperationException(
                "SamlTypeAIdentityResolver is an identity-resolution collaborator, not an authentication filter");
    }

    @Override
    protected String getResolverName() {
        return "SAMLTypeAResolver";
    }

    @Override
    protected String getRequiredConfigKey() {
        // The key name the base filter reads to decide whether SAML is required.
        return "filters.auth.saml.required";
    }

}
