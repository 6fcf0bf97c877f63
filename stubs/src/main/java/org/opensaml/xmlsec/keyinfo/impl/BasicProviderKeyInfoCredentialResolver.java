/*
 * Stand-in for OpenSAML 4 (not on Maven Central): resolves the credentials of the KeyInfo in a
 * KeyInfoCriterion by handing each of its children to the providers.
 */
package org.opensaml.xmlsec.keyinfo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCriterion;

public class BasicProviderKeyInfoCredentialResolver implements KeyInfoCredentialResolver {

    private final List<KeyInfoProvider> providers;

    public BasicProviderKeyInfoCredentialResolver(List<KeyInfoProvider> keyInfoProviders) {
        this.providers = new ArrayList<>(keyInfoProviders);
    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteria) throws ResolverException {
        KeyInfoCriterion kic = criteria == null ? null : criteria.get(KeyInfoCriterion.class);
        List<Credential> found = new ArrayList<>();
        if (kic == null || kic.getKeyInfo() == null) {
            return found;
        }
        for (XMLObject child : kic.getKeyInfo().getOrderedChildren()) {
            // Every provider's credentials for a child are added, so one child may yield several;
            // OpenSAML stops at the first provider that resolves any.
            for (KeyInfoProvider p : providers) {
                try {
                    found.addAll(p.process(child));
                } catch (SecurityException e) {
                    throw new ResolverException("Key info could not be read: " + e.getMessage(), e);
                }
            }
        }
        return found;
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteria) throws ResolverException {
        Iterator<Credential> it = resolve(criteria).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
