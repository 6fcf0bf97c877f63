/*
 * JAXB subtype of VimFault with no fields, told apart on the wire only by its XML type name
 * InvalidEvent.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidEvent")
public class InvalidEvent extends VimFault implements Serializable {

}
