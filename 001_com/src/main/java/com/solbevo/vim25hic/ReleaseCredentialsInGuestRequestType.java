/*
 * JAXB-bound request body with three required values: a target reference, a VM reference and a
 * GuestAuthentication. They are emitted in the order _this, vm, auth, and the accessors read and
 * write the fields directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReleaseCredentialsInGuestRequestType", propOrder = {

        "_this",
        "vm",
        "auth"
})
public class ReleaseCredentialsInGuestRequestType  implements Serializable
{

	@XmlElement(required = true)
    protected ManagedObjectReference _this;
	@XmlElement(required = true)
    protected ManagedObjectReference vm;
	// setAuth keeps the very object passed in, so later changes the caller makes to it are seen
	// here and in the marshalled XML.
	@XmlElement(required = true)
    protected GuestAuthentication auth;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

   
    public ManagedObjectReference getVm() {
        return vm;
    }

    
    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }

    
    public GuestAuthentication getAuth() {
        return auth;
    }

   
    public void setAuth(GuestAuthentication value) {
        this.auth = value;
    }

}
