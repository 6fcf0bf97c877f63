/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the metadata of one entity.
 */
package org.opensaml.saml.saml2.metadata;

import java.time.Instant;
import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface EntityDescriptor extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "EntityDescriptor", "md");

    default String getEntityID() {
        return xmlAttribute("entityID");
    }

    default void setEntityID(String value) {
        xmlSetAttribute("entityID", value);
    }

    default String getID() {
        return xmlAttribute("ID");
    }

    default void setID(String value) {
        xmlSetAttribute("ID", value);
    }

    default Instant getValidUntil() {
        return xmlInstant("validUntil");
    }

    default void setValidUntil(Instant value) {
        xmlSetAttribute("validUntil", value);
    }

    default List<RoleDescriptor> getRoleDescriptors() {
        return xmlChildren(RoleDescriptor.class);
    }


    default IDPSSODescriptor getIDPSSODescriptor(String protocol) {
        for (IDPSSODescriptor d : xmlChildren(IDPSSODescriptor.class)) {
            if (d.isSupportedProtocol(protocol)) {
                return d;
            }
        }
        return null;
    }

    default SPSSODescriptor getSPSSODescriptor(String protocol) {
        for (SPSSODescriptor d : xmlChildren(SPSSODescriptor.class)) {
            if (d.isSupportedProtocol(protocol)) {
                return d;
            }
        }
        return null;
    }
}
