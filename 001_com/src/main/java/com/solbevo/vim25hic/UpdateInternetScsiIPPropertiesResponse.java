/*
 * Maps the XML root element UpdateInternetScsiIPPropertiesResponse to a Java object that holds no
 * data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access over zero fields means the element is written and read with no content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateInternetScsiIPPropertiesResponse")
public class UpdateInternetScsiIPPropertiesResponse
    implements Serializable
{


}
