/*
 * Request wrapper carrying the target reference and a configuration spec, both required. They
 * marshal in propOrder sequence, so _this always comes before spec.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddConfigurationRequestType", propOrder = {
    "_this",
    "spec"
})
public class AddConfigurationRequestType implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference _this;
    // Required in the schema mapping, but the setter accepts null and the spec object is stored by
    // reference, not copied.
    @XmlElement(required = true)
    protected DeltaMigrationManagerConfigurationSpec spec;

    public ManagedObjectReference getThis()
    {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public DeltaMigrationManagerConfigurationSpec getSpec()
    {
        return spec;
    }

    public void setSpec(DeltaMigrationManagerConfigurationSpec value) {
        this.spec = value;
    }

}
