/*
 * Maps the XML root element UpdateMemMirrorFlagResponse to a Java object that holds no data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Serializable with no state, so a serialized instance carries only its class identity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateMemMirrorFlagResponse")
public class UpdateMemMirrorFlagResponse
    implements Serializable
{


}
