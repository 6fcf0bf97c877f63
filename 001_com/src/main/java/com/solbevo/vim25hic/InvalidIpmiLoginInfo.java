/*
 * Empty JAXB subtype of VimFault; it carries no extra data and is told apart only by its XML type
 * name.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidIpmiLoginInfo")
public class InvalidIpmiLoginInfo extends VimFault implements Serializable {

}
