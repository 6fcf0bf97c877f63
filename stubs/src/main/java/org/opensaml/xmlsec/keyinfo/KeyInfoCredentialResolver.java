/*
 * Stand-in for OpenSAML 4 (not on Maven Central): resolves credentials, e.g. from a KeyInfo.
 */
package org.opensaml.xmlsec.keyinfo;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.Resolver;

import org.opensaml.security.credential.Credential;

public interface KeyInfoCredentialResolver extends Resolver<Credential, CriteriaSet> {
}
