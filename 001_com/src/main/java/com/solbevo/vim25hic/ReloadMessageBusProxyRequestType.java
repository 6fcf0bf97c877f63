/*
 * JAXB-bound request body whose only content is the required target object reference, held in
 * _this.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReloadMessageBusProxyRequestType", propOrder = {

        "_this"
})
public class ReloadMessageBusProxyRequestType  implements Serializable
{

	// Element name _this comes from the field itself; setThis stores any value given, null
	// included.
	@XmlElement(required = true)
    protected ManagedObjectReference _this;

 
    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
