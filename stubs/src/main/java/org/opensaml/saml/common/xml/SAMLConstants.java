/*
 * Stand-in for OpenSAML 4 (not on Maven Central): SAML namespaces and binding URIs.
 */
package org.opensaml.saml.common.xml;

public final class SAMLConstants {

    public static final String SAML20_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String SAML20P_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    public static final String SAML20MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    public static final String SAML2_POST_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    public static final String SAML2_REDIRECT_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    public static final String SAML2_ARTIFACT_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
    public static final String SAML2_SOAP11_BINDING_URI = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";

    private SAMLConstants() {
    }
}
