/*
 * Binds the RemoveAllSnapshots_TaskResponse root element, whose only content is the returnval
 * managed object reference. The XML element name keeps the underscore that the Java class name
 * drops, so any lookup by element name must use the XmlRootElement value.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "returnval"
})
@XmlRootElement(name = "RemoveAllSnapshots_TaskResponse")
public class RemoveAllSnapshotsTaskResponse
    implements Serializable
{

    // Null until unmarshalling or setReturnval supplies it.
    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    /**
     * 获取returnval属性的值。
     * 
     * @return
     *     possible object is
     *     {@link ManagedObjectReference }
     *     
     */
    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    /**
     * 设置returnval属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link ManagedObjectReference }
     *     
     */
    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
