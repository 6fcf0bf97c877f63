/*
 * JAXB root element for the ClearExtensionDataResponse message; it has no fields, so only the
 * element's presence is read or written.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty anonymous type, so nothing inside the element is bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ClearExtensionDataResponse")
public class ClearExtensionDataResponse
    implements Serializable
{


}
