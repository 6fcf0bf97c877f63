/*
 * Stand-in for OpenSAML 4 (not on Maven Central): turns one kind of KeyInfo child into credentials.
 */
package org.opensaml.xmlsec.keyinfo.impl;

import java.util.Collection;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.Credential;

public interface KeyInfoProvider {

    /**
     * @return the credentials the child stands for; empty if this provider does not handle it
     */
    Collection<Credential> process(XMLObject keyInfoChild) throws SecurityException;
}
