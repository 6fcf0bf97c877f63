/*
 * Empty JAXB root element SetRegistryValueInGuestResponse with an anonymous type; having no
 * fields, it marshals to an element without content.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
   name = ""
)
@XmlRootElement(
   name = "SetRegistryValueInGuestResponse"
)
public class SetRegistryValueInGuestResponse implements Serializable {
}
