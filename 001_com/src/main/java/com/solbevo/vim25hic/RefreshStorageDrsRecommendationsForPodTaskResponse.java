/*
 * Binds a reply whose only child, returnval, is a managed object reference. The root element name
 * carries an underscore, RefreshStorageDrsRecommendationsForPod_TaskResponse, which the class name
 * drops, so matching by XML name must use the annotation's value.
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
@XmlRootElement(name = "RefreshStorageDrsRecommendationsForPod_TaskResponse")
public class RefreshStorageDrsRecommendationsForPodTaskResponse
    implements Serializable
{

    @XmlElement(required = true)
    protected ManagedObjectReference returnval;

    public ManagedObjectReference getReturnval() {
        return returnval;
    }

    public void setReturnval(ManagedObjectReference value) {
        this.returnval = value;
    }

}
