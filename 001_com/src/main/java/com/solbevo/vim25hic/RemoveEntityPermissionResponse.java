/*
 * Binds the RemoveEntityPermissionResponse root element with no fields, so it carries nothing
 * beyond the fact that the call returned.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RemoveEntityPermissionResponse")
public class RemoveEntityPermissionResponse
    implements Serializable
{

}
