/*
 * Binds the XML type OvfUnexpectedElement to an OvfElement subclass with no extra fields, so all
 * its content is inherited.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OvfUnexpectedElement")
public class OvfUnexpectedElement
    extends OvfElement
    implements Serializable
{


}
