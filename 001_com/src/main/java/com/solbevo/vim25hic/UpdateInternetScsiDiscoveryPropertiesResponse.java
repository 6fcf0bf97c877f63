/*
 * Maps the XML root element UpdateInternetScsiDiscoveryPropertiesResponse to a Java object that
 * holds no data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name keeps the schema type anonymous, tied only to this root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateInternetScsiDiscoveryPropertiesResponse")
public class UpdateInternetScsiDiscoveryPropertiesResponse
    implements Serializable
{


}
