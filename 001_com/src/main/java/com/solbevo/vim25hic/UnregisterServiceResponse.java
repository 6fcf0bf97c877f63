/*
 * Empty JAXB root element for the unregister-service reply; it binds no fields and marshals as a
 * bare element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnregisterServiceResponse")
public class UnregisterServiceResponse implements Serializable {
}
