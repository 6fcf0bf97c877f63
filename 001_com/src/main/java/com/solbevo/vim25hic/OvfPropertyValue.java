/*
 * Maps the XML type OvfPropertyValue onto a subclass of OvfProperty that adds no fields of its
 * own.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfPropertyValue")
public class OvfPropertyValue
    extends OvfProperty
    implements Serializable
{


}
