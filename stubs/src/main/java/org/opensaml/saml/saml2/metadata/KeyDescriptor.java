/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a key of a role and what it is used for.
 */
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;

public interface KeyDescriptor extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "KeyDescriptor", "md");

    default KeyInfo getKeyInfo() {
        return xmlChild(KeyInfo.class);
    }

    default void setKeyInfo(KeyInfo value) {
        xmlSetChild(KeyInfo.class, value);
    }


    /**
     * @return SIGNING or ENCRYPTION, or UNSPECIFIED when the key is for both
     */
    default UsageType getUse() {
        String use = xmlAttribute("use");
        if ("signing".equals(use)) {
            return UsageType.SIGNING;
        }
        return "encryption".equals(use) ? UsageType.ENCRYPTION : UsageType.UNSPECIFIED;
    }

    default void setUse(UsageType use) {
        xmlSetAttribute("use", use == null || use == UsageType.UNSPECIFIED ? null : use.getValue());
    }
}
