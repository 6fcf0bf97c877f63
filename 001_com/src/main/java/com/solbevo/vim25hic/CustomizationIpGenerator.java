/*
 * Base IP generator type with no fields. Its four listed subclasses are the concrete choices, and
 * xsi:type picks one of them on the wire.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationIpGenerator")
@XmlSeeAlso({
    CustomizationDhcpIpGenerator.class,
    CustomizationFixedIp.class,
    CustomizationUnknownIpGenerator.class,
    CustomizationCustomIpGenerator.class
})
public class CustomizationIpGenerator extends DynamicData implements Serializable
{


}
