/*
 * Request body consisting of one managed object reference serialized as the _this element through
 * field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshRequestType", propOrder = {
    "_this"
})
public class RefreshRequestType
    implements Serializable
{

    // Marked required only in the schema; setting null leaves the element out of the marshalled
    // XML.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
