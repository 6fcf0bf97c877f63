package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for HostNvmeTransportParameters complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="HostNvmeTransportParameters">
 *   <complexContent>
 *     <extension base="{urn:vim25}DynamicData">
 *     </extension>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HostNvmeTransportParameters")
@XmlSeeAlso({
    // Has no fields of its own. These subclasses are registered so JAXB can bind them when
    // xsi:type names one.
    HostNvmeOverFibreChannelParameters.class,
    HostNvmeOverRdmaParameters.class,
    HostNvmeOpaqueTransportParameters.class
})
public class HostNvmeTransportParameters
    extends DynamicData
    implements Serializable
{


}
