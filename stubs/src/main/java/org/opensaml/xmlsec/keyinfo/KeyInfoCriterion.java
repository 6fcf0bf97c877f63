/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the KeyInfo to resolve credentials from.
 */
package org.opensaml.xmlsec.keyinfo;

import net.shibboleth.utilities.java.support.resolver.Criterion;

import org.opensaml.xmlsec.signature.KeyInfo;

public final class KeyInfoCriterion implements Criterion {

    private final KeyInfo keyInfo;

    public KeyInfoCriterion(KeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }
}
