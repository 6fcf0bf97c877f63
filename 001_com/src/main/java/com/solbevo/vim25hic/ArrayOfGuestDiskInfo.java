/*
 * Wraps a list of GuestDiskInfo items as the XML type ArrayOfGuestDiskInfo; it extends DynamicData
 * and JAXB reads and writes its field directly.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfGuestDiskInfo")
public class ArrayOfGuestDiskInfo
    extends DynamicData
    implements Serializable
{

    protected List<GuestDiskInfo> guestDiskInfo;

    /**
     * Creates an empty list on the first call, so the result is never null; with no setter,
     * callers change contents through this live list.
     */
    public List<GuestDiskInfo> getGuestDiskInfo() {
        if (guestDiskInfo == null) {
            guestDiskInfo = new ArrayList<GuestDiskInfo>();
        }
        return this.guestDiskInfo;
    }

}
