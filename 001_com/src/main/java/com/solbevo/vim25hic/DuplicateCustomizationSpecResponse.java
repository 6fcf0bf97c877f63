/*
 * Empty response body: the root element DuplicateCustomizationSpecResponse has no child elements,
 * so an instance carries no return value at all.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "DuplicateCustomizationSpecResponse")
public class DuplicateCustomizationSpecResponse
    implements Serializable
{

}
