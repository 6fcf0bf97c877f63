/*
 * Binds the placement of one disk: an integer disk id, a target datastore reference and a list of
 * profile specs. Instances appear as the elements of the relocate spec's disk list.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineRelocateSpecDiskLocator")
public class VirtualMachineRelocateSpecDiskLocator
    extends DynamicData
    implements Serializable
{

    /**
     * A new instance holds 0 here, which the class does not tell apart from an id explicitly set
     * to 0.
     */
    protected int diskId;

    public int getDiskId() {
        return diskId;
    }

    public void setDiskId(int value) {
        this.diskId = value;
    }

    protected ManagedObjectReference datastore;

    public ManagedObjectReference getDatastore() {
        return datastore;
    }

    public void setDatastore(ManagedObjectReference value) {
        this.datastore = value;
    }

    protected List<VirtualMachineProfileSpec> profile;

    public List<VirtualMachineProfileSpec> getProfile() {
        if (profile == null) {
            profile = new ArrayList<VirtualMachineProfileSpec>();
        }
        return this.profile;
    }

}
