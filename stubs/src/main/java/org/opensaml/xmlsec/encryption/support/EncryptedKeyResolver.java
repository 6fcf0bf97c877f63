/*
 * Stand-in for OpenSAML 4 (not on Maven Central): finds the xenc:EncryptedKey elements that may
 * hold the key of an xenc:EncryptedData.
 */
package org.opensaml.xmlsec.encryption.support;

import java.util.List;

import org.w3c.dom.Element;

public interface EncryptedKeyResolver {

    List<Element> resolve(Element encryptedData);
}
