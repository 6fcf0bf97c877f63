/*
 * Request body containing one managed object reference, marshalled as the _this child element via
 * field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshStorageInfoRequestType", propOrder = {
    "_this"
})
public class RefreshStorageInfoRequestType
    implements Serializable
{

    // Required only in the schema: a null value is left out of the XML rather than causing a
    // marshalling error.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
