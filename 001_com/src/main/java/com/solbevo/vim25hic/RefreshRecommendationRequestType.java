/*
 * Request body whose one child element, _this, carries a managed object reference, and propOrder
 * lists it alone.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshRecommendationRequestType", propOrder = {
    "_this"
})
public class RefreshRecommendationRequestType
    implements Serializable
{

    // Adding a field here also needs a propOrder entry, because JAXB requires every bound property
    // to appear there.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

}
