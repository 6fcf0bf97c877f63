package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Virtual machine powering on
 * 
 * <p>Java class for VmStartingEvent complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="VmStartingEvent">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}VmEvent">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VmStartingEvent")
@XmlSeeAlso({
    // Listing the subclass lets a JAXB context built from this class also read and write
    // VmUnsupportedStartingEvent when an xsi:type attribute names it.
    VmUnsupportedStartingEvent.class
})
public class VmStartingEvent
    extends VmEvent
    implements Serializable
{


}
