/*
 * Wraps a list of VirtualDevice items as the XML type ArrayOfVirtualDevice, extending DynamicData
 * and bound by field access.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVirtualDevice")
public class ArrayOfVirtualDevice
    extends DynamicData
    implements Serializable
{

    protected List<VirtualDevice> virtualDevice;

    /**
     * Creates the list on the first call, so the result is never null; with no setter, contents
     * change only through this returned list.
     */
    public List<VirtualDevice> getVirtualDevice() {
        if (virtualDevice == null) {
            virtualDevice = new ArrayList<VirtualDevice>();
        }
        return this.virtualDevice;
    }

}
