package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VirtualDeviceBusSlotInfo complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="VirtualDeviceBusSlotInfo">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:internalvim25}DynamicData">
 *       &lt;sequence>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *

 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualDeviceBusSlotInfo")
@XmlSeeAlso({
    // XmlSeeAlso registers the subclass with the JAXB context, so an xsi:type naming
    // VirtualDevicePciBusSlotInfo unmarshals to that subclass instead of this empty base.
    VirtualDevicePciBusSlotInfo.class
})
public class VirtualDeviceBusSlotInfo
    extends DynamicData
    implements Serializable
{


}
