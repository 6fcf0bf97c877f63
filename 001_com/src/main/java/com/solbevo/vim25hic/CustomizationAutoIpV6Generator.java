/*
 * Automatic form of the IPv6 generator type; it has no fields, so its XML type name alone selects
 * it.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomizationAutoIpV6Generator")
public class CustomizationAutoIpV6Generator extends CustomizationIpV6Generator implements Serializable
{


}
