/*
 * JAXB-bound request body with four required values: the target reference, id, a datastore
 * reference and a relocate spec. They are emitted in that propOrder sequence. Each getter and
 * setter reads or writes its field directly, without checks or copies.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelocateVStorageObjectRequestType", propOrder = {

        "_this",
        "id",
        "datastore",
        "spec"
})
public class RelocateVStorageObjectRequestType  implements Serializable
{


	@XmlElement(required = true)
    protected ManagedObjectReference _this;
	// The element name id comes from the field, since the annotation gives no name.
	@XmlElement(required = true)
    protected ID id;
	@XmlElement(required = true)
    protected ManagedObjectReference datastore;
	// Like the other three fields, this is marked required for the schema only; setSpec still
	// accepts null, and a null value is simply omitted on marshal.
	@XmlElement(required = true)
    protected VslmRelocateSpec spec;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

   
    public ID getId() {
        return id;
    }

   
    public void setId(ID value) {
        this.id = value;
    }

   
    public ManagedObjectReference getDatastore() {
        return datastore;
    }

   
    public void setDatastore(ManagedObjectReference value) {
        this.datastore = value;
    }

    
    public VslmRelocateSpec getSpec() {
        return spec;
    }

   
    public void setSpec(VslmRelocateSpec value) {
        this.spec = value;
    }

}
