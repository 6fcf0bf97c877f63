/*
 * Maps the XML root element UpdateHppMultipathLunPolicyResponse to a Java object that holds no
 * data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access over zero fields means JAXB writes and reads this element with no child content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UpdateHppMultipathLunPolicyResponse")
public class UpdateHppMultipathLunPolicyResponse
    implements Serializable
{


}
