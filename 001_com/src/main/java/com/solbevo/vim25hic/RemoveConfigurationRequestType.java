package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both fields are required elements, written in propOrder sequence: _this, then spec.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoveConfigurationRequestType", propOrder = {
    "_this",
    "spec"
})
public class RemoveConfigurationRequestType
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // The spec is marshalled as a nested element. setSpec stores the given instance as is, so
    // later changes to that object show up in this request.
    @XmlElement(required = true)
    protected DeltaMigrationManagerConfigurationSpec spec;

    /**
     * 获取This属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getThis() {
        return _this;
    }

    /**
     * 设置This属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    /**
     * 获取spec属性的值。
     * 
     * @return
     *     possible object is
     *     {@link DeltaMigrationManagerConfigurationSpec }
     *     
     */
    public DeltaMigrationManagerConfigurationSpec getSpec() {
        return spec;
    }

    /**
     * 设置spec属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link DeltaMigrationManagerConfigurationSpec }
     *     
     */
    public void setSpec(DeltaMigrationManagerConfigurationSpec value) {
        this.spec = value;
    }

}
