/*
 * Binds CustomizationIpV6Generator as a field-less DynamicData subclass; @XmlSeeAlso pulls its two
 * listed subclasses into the same JAXB context, so either can appear where this type is expected.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationIpV6Generator")
@XmlSeeAlso({
    CustomizationAutoIpV6Generator.class,
    CustomizationDhcpIpV6Generator.class
})
public class CustomizationIpV6Generator
    extends DynamicData
    implements Serializable
{

}
