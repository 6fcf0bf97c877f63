/*
 * Empty JAXB root element for the DisableSmartCardAuthentication reply; carrying no fields, it
 * only confirms that the call completed.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name binds an anonymous schema type with no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DisableSmartCardAuthenticationResponse")
public class DisableSmartCardAuthenticationResponse implements Serializable
{


}
