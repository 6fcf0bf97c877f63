/*
 * Fault type AdminDisabled that adds no fields to HostConfigFault. Only its XML type name sets it
 * apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminDisabled")
public class AdminDisabled extends HostConfigFault implements Serializable
{

}
