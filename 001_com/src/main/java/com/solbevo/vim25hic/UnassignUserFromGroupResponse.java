/*
 * Empty root element UnassignUserFromGroupResponse with an anonymous type. It has no fields, so
 * its presence alone is the whole reply.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "UnassignUserFromGroupResponse")
public class UnassignUserFromGroupResponse
    implements Serializable
{


}
