package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "ScheduleIncomingVmsResponse")
public class ScheduleIncomingVmsResponse
    implements Serializable
{

    // This is the root element ScheduleIncomingVmsResponse with an anonymous type. Its single
    // required returnval stays null until set or unmarshalled, because the schema rule is not
    // checked here.
    @XmlElement(required = true)
    protected ClusterXdrsPlacementResult returnval;

    /**
     * Gets the value of the returnval property.
     * 
     * @return
     *     possible object is
     *     {@link ClusterXdrsPlacementResult }
     *     
     */
    public ClusterXdrsPlacementResult getReturnval() {
        return returnval;
    }

    /**
     * Sets the value of the returnval property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClusterXdrsPlacementResult }
     *     
     */
    public void setReturnval(ClusterXdrsPlacementResult value) {
        this.returnval = value;
    }

}
