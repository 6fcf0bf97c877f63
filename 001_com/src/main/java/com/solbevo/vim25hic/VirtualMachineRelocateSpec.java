/*
 * Binds placement targets for a move or clone: datastore and pool references, a disk move type
 * string, profile specs and per-disk locators. The clone spec points to it through its location
 * field.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineRelocateSpec")
public class VirtualMachineRelocateSpec
    extends DynamicData
    implements Serializable
{

    protected ManagedObjectReference datastore;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference value) {
        this.datastore = value;
    }

    protected ManagedObjectReference pool;

    public ManagedObjectReference getPool() {
        return pool;
    }

    public void setPool(ManagedObjectReference value) {
        this.pool = value;
    }

    /**
     * Held as a free string, with no check against any set of allowed values.
     */
    protected String diskMoveType;

    public String getDiskMoveType() {
        return diskMoveType;
    }

    public void setDiskMoveType(String value) {
        this.diskMoveType = value;
    }

    protected List<VirtualMachineProfileSpec> profile;

    /**
     * Each list getter creates its list on the first call and returns the same live list
     * afterwards; callers fill it through the returned reference, since no setter exists.
     */
    public List<VirtualMachineProfileSpec> getProfile() {
        if (profile == null) {
            profile = new ArrayList<VirtualMachineProfileSpec>();
        }
        return this.profile;
    }

    protected List<VirtualMachineRelocateSpecDiskLocator> disk;

    public List<VirtualMachineRelocateSpecDiskLocator> getDisk() {
        if (disk == null) {
            disk = new ArrayList<VirtualMachineRelocateSpecDiskLocator>();
        }
        return this.disk;
    }

}
