/*
 * Adds a required containerId string to the MacAddress data it inherits, and JAXB writes it after
 * the parent's elements; fields are bound directly, so the getter and setter are plain accessors
 * with no checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MacContainer", propOrder = {"containerId"})
public class MacContainer
        extends MacAddress
        implements Serializable
{

    @XmlElement(required = true)
    protected String containerId;

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String value) {
        this.containerId = value;
    }

}
