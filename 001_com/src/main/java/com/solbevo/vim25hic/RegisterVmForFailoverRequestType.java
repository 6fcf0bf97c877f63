/*
 * JAXB-bound request body with a target reference, a required path string and three optional
 * values: name, pool and host. These are marshalled as elements in that propOrder sequence. The
 * getters and setters only read or write their fields, without checks or copies.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisterVmForFailoverRequestType", propOrder = {

        "_this",
        "path",
        "name",
        "pool",
        "host"
})
public class RegisterVmForFailoverRequestType  implements Serializable
{


	// Required in the schema, but setThis stores whatever it is given, null included.
	@XmlElement(required = true)
    protected ManagedObjectReference _this;
	@XmlElement(required = true)
    protected String path;
    // name, pool and host have no required marker, so each may stay null, and a null one is then
    // left out of the marshalled XML.
    protected String name;
    protected ManagedObjectReference pool;
    protected ManagedObjectReference host;

    public ManagedObjectReference getThis() {
        return _this;
    }

    
    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    
    public String getPath() {
        return path;
    }

   
    public void setPath(String value) {
        this.path = value;
    }

 
    public String getName() {
        return name;
    }

    
    public void setName(String value) {
        this.name = value;
    }

 
    public ManagedObjectReference getPool() {
        return pool;
    }

    
    public void setPool(ManagedObjectReference value) {
        this.pool = value;
    }

  
    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }

}
