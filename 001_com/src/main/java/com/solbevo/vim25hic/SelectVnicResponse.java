/*
 * Empty root element SelectVnicResponse with an anonymous type and no fields, so it carries no
 * return value.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SelectVnicResponse")
public class SelectVnicResponse
    implements Serializable
{


}
