/*
 * Empty JAXB-bound DynamicData subtype mapped to its XML type; it declares no fields, binding only
 * inherited data.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineConnection")
public class VirtualMachineConnection
    extends DynamicData
    implements Serializable
{

}
