/*
 * Holds one disk entry as a JAXB bean for schema type GuestDiskInfo; field access marshals the
 * three fields directly, and the accessors read and write them without checks.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GuestDiskInfo")
public class GuestDiskInfo
    extends DynamicData
    implements Serializable
{

    protected String diskPath;

    public String getDiskPath() {
        return diskPath;
    }

    public void setDiskPath(String value) {
        this.diskPath = value;
    }

    /**
     * Primitive long, so an unset capacity reads as 0 rather than null.
     */
    protected long capacity;

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long value) {
        this.capacity = value;
    }

    /**
     * Also a primitive, so freeSpace defaults to 0 until set.
     */
    protected long freeSpace;

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long value) {
        this.freeSpace = value;
    }

}
