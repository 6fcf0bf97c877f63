/*
 * Binds an empty response root element, so the class declares no fields.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The element name starts lower-case, unlike the class name, and must match the XML exactly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "setCustomValueResponse")
public class SetCustomValueResponse
    implements Serializable
{


}
