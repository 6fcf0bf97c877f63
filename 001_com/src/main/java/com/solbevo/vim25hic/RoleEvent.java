package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RoleEvent complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleEvent", propOrder = {
    "role"
})
@XmlSeeAlso({
    // Listing the subclasses lets a context built from RoleEvent bind them too, so an xsi:type
    // added, updated or removed event unmarshals to its own class.
    RoleAddedEvent.class,
    RoleUpdatedEvent.class,
    RoleRemovedEvent.class
})
public class RoleEvent
    extends AuthorizationEvent
    implements Serializable
{

    // The role argument is required but has no default, so it stays null until set.
    @XmlElement(required = true)
    protected RoleEventArgument role;

    /**
     * Gets the value of the role property.
     * 
     * @return
     *     possible object is
     *     {@link RoleEventArgument }
     *     
     */
    public RoleEventArgument getRole() {
        return role;
    }

    /**
     * Sets the value of the role property.
     * 
     * @param value
     *     allowed object is
     *     {@link RoleEventArgument }
     *     
     */
    public void setRole(RoleEventArgument value) {
        this.role = value;
    }

}
