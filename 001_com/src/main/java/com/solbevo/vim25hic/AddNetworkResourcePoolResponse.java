/*
 * Field-less root element AddNetworkResourcePoolResponse with an anonymous type. Marshalling
 * produces only the empty element itself.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AddNetworkResourcePoolResponse")
public class AddNetworkResourcePoolResponse implements Serializable
{

}
