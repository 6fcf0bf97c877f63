/*
 * Stand-in for OpenSAML 4 (not on Maven Central): always resolves the credentials it was given.
 */
package org.opensaml.xmlsec.keyinfo.impl;

import java.util.ArrayList;
import java.util.List;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;

public class StaticKeyInfoCredentialResolver implements KeyInfoCredentialResolver {

    private final List<Credential> credentials;

    public StaticKeyInfoCredentialResolver(List<? extends Credential> credentials) {
        this.credentials = new ArrayList<>(credentials);
    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteria) {
        return credentials;
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteria) {
        return credentials.isEmpty() ? null : credentials.get(0);
    }
}
