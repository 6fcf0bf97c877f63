/*
 * Stateless root element class: marshalling writes an empty RegisterEntityResponse element and
 * unmarshalling fills nothing.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RegisterEntityResponse")
public class RegisterEntityResponse
    implements Serializable
{


}
