/*
 * Empty root element class, so a RegisterKmipServerResponse element maps to an instance holding
 * nothing.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RegisterKmipServerResponse")
public class RegisterKmipServerResponse
    implements Serializable
{


}
