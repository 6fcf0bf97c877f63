/*
 * Anonymous-typed root element whose result is a single int. JAXB binds the field directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "AddAuthorizationRoleResponse")
public class AddAuthorizationRoleResponse implements Serializable
{

    // Primitive int, so an absent element unmarshals as 0 and the value is always written when
    // marshalling.
    protected int returnval;

    public int getReturnval()
    {
        return returnval;
    }

    public void setReturnval(int value) {
        this.returnval = value;
    }

}
