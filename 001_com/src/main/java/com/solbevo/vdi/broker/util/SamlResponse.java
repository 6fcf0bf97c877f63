/*
 * Immutable pair of a SAML assertion and its binding identifier, kept in SamlCache's artifact
 * cache until removed or expired.
 */
package com.solbevo.vdi.broker.util;

import org.opensaml.saml.saml2.core.Assertion;

public class SamlResponse {
    private final Assertion assertion;
    private final String bindingIdentifier;

    public SamlResponse(Assertion assertion, String bindingIdentifier) {
        this.assertion = assertion;
        this.bindingIdentifier = bindingIdentifier;
    }

    public Assertion getAssertion() {
        return this.assertion;
    }

    public String getBindingIdentifier() {
        return this.bindingIdentifier;
    }
}
