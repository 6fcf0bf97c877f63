/*
 * Binds the RemoveAuthorizationRoleResponse root element with no fields, so a caller learns only
 * that the removal returned.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "RemoveAuthorizationRoleResponse")
public class RemoveAuthorizationRoleResponse
    implements Serializable
{

}
