package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds the dvs reference after the elements inherited from EntityEventArgument.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DvsEventArgument", propOrder = {
    "dvs"
})
public class DvsEventArgument
    extends EntityEventArgument
    implements Serializable
{

    // Required in the schema; setDvs does not check for null.
    @XmlElement(required = true)
    protected ManagedObjectReference dvs;

    /**
     * Gets the value of the dvs property.
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getDvs() {
        return dvs;
    }

    /**
     * Sets the value of the dvs property.
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setDvs(ManagedObjectReference value) {
        this.dvs = value;
    }

}
