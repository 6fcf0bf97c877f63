/*
 * Request body with two managed object references, _this and then pod. The propOrder lists them in
 * that order, which fixes their sequence in the XML.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RefreshStorageDrsRecommendationRequestType", propOrder = {
    "_this",
    "pod"
})
public class RefreshStorageDrsRecommendationRequestType
    implements Serializable
{

    // Required in the generated schema only; null is omitted rather than rejected.
    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Same rule as _this: a null pod produces no pod element, and JAXB does not complain.
    @XmlElement(required = true)
    protected ManagedObjectReference pod;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public ManagedObjectReference getPod() {
        return pod;
    }

    public void setPod(ManagedObjectReference value) {
        this.pod = value;
    }

}
