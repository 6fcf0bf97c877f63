/*
 * Maps the XML root element UpdateInternetScsiDigestPropertiesResponse to an object with no fields
 * or state.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Serializable with no state, so a serialized instance holds nothing but its class identity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateInternetScsiDigestPropertiesResponse")
public class UpdateInternetScsiDigestPropertiesResponse
    implements Serializable
{


}
