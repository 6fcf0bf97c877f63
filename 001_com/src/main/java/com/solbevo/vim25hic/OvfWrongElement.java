/*
 * Binds the XML type OvfWrongElement to an OvfElement subclass with no fields of its own; all
 * content is inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfWrongElement")
public class OvfWrongElement
    extends OvfElement
    implements Serializable
{


}
