/*
 * Maps the XML root element UpdateInternetScsiAuthenticationPropertiesResponse to a Java object
 * with no fields.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With no fields to bind, field access gives an element without children or attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateInternetScsiAuthenticationPropertiesResponse")
public class UpdateInternetScsiAuthenticationPropertiesResponse
    implements Serializable
{


}
