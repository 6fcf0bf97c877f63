package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeselectVnicForNicTypeResponse element declaration.
 * 
 * <pre>
 * &lt;element name="DeselectVnicForNicTypeResponse"&gt;
 *   &lt;complexType&gt;
 *   &lt;/complexType&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DeselectVnicForNicTypeResponse")
public class DeselectVnicForNicTypeResponse implements Serializable {

}
