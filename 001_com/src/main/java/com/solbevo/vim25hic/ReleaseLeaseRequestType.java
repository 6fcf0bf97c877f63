/*
 * JAXB-bound request body whose only content is the required target object reference, held in the
 * _this field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReleaseLeaseRequestType", propOrder = {

        "_this"
})
public class ReleaseLeaseRequestType  implements Serializable
{
 
	// Named _this because this is a Java keyword; with field access and no name given, the XML
	// element is also _this.
	@XmlElement(required = true)
    protected ManagedObjectReference _this;

   
    public ManagedObjectReference getThis() {
        return _this;
    }

    
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
