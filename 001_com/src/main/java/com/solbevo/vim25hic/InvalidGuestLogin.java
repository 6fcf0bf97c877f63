/*
 * Empty JAXB subtype of GuestOperationsFault; it has no fields of its own, so only its XML type
 * name sets it apart.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidGuestLogin")
public class InvalidGuestLogin extends GuestOperationsFault implements Serializable {

}
