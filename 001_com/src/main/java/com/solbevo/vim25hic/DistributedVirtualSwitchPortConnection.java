/*
 * Binds DistributedVirtualSwitchPortConnection, a DynamicData subclass whose one declared element
 * is the portgroupKey string.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributedVirtualSwitchPortConnection", propOrder = {
    "portgroupKey"
})
public class DistributedVirtualSwitchPortConnection
    extends DynamicData
    implements Serializable
{

    // JAXB accesses this through the field, not the getter or setter; it stays null until set, and
    // a null value is left out of the marshalled XML.
    protected String portgroupKey;

    public String getPortgroupKey() {
        return portgroupKey;
    }

    public void setPortgroupKey(String value) {
        this.portgroupKey = value;
    }

}
