/*
 * JAXB-bound data object with one flag, rollbackSupported, which JAXB reads and writes straight
 * through the field because of FIELD access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "DVSRollbackCapability", propOrder = {"rollbackSupported"})
public class DVSRollbackCapability extends DynamicData
implements Serializable {

    // A primitive boolean, so an unset or absent value reads as false, never null, unlike the
    // Boolean flags in DVSPolicy.
    protected boolean rollbackSupported;

    /**
     * Gets the value of the rollbackSupported property.
     * 
     */
    public boolean isRollbackSupported() {
        return rollbackSupported;
    }

    /**
     * Sets the value of the rollbackSupported property.
     * 
     */
    public void setRollbackSupported(boolean value) {
        this.rollbackSupported = value;
    }

}
