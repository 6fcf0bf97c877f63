/*
 * Empty anonymous-typed root element for this reply; with no fields, it marshals to a bare
 * element.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AddFilterEntitiesResponse")
public class AddFilterEntitiesResponse implements Serializable
{


}
