/*
 * Empty JAXB root element for the DisableMultipathPath reply; it holds no data, so its presence is
 * the result.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name binds an anonymous schema type without child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DisableMultipathPathResponse")
public class DisableMultipathPathResponse implements Serializable
{


}
