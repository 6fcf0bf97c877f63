/*
 * JAXB-bound request body with three values: the target object reference, the provider info and an
 * optional force flag. They are marshalled straight from the fields in the order _this, provider,
 * force.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterStatsProviderRequestType", propOrder = {

        "_this",
        "provider",
        "force"
})
public class RegisterStatsProviderRequestType  implements Serializable 
{


	@XmlElement(required = true)
    protected ManagedObjectReference _this;
    
	@XmlElement(required = true)
    protected ExternalStatsManagerProviderInfo provider;
    
    // Boxed Boolean rather than boolean, so it can stay null; having no required marker, a null
    // value is left out of the XML.
    protected Boolean force;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

  
    public ExternalStatsManagerProviderInfo getProvider() {
        return provider;
    }

   
    public void setProvider(ExternalStatsManagerProviderInfo value) {
        this.provider = value;
    }

    // Named isForce, not getForce, and returns null when the flag was never set.
    public Boolean isForce() {
        return force;
    }

    public void setForce(Boolean value) {
        this.force = value;
    }

}
