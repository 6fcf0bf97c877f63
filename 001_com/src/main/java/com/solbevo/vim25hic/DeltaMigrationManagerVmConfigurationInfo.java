package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeltaMigrationManagerVmConfigurationInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DeltaMigrationManagerVmConfigurationInfo"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{urn:vim25}DeltaMigrationManagerVmInfo"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="vm" type="{urn:vim25}ManagedObjectReference" minOccurs="0"/&gt;
 *         &lt;element name="relocateSpec" type="{urn:vim25}VirtualMachineRelocateSpec" minOccurs="0"/&gt;
 *         &lt;element name="diskInfo" type="{urn:vim25}DeltaMigrationManagerDiskInfo" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaMigrationManagerVmConfigurationInfo", propOrder = {"vm", "relocateSpec", "diskInfo"})
public class DeltaMigrationManagerVmConfigurationInfo extends DeltaMigrationManagerVmInfo implements Serializable {

    // This class extends DeltaMigrationManagerVmInfo, so the inherited vmId is written before vm,
    // relocateSpec and diskInfo. vm and relocateSpec are optional: leaving either null omits its
    // element.
    protected ManagedObjectReference vm;
    protected VirtualMachineRelocateSpec relocateSpec;
    protected List<DeltaMigrationManagerDiskInfo> diskInfo;


    public ManagedObjectReference getVm() {
        return vm;
    }


    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }


    public VirtualMachineRelocateSpec getRelocateSpec() {
        return relocateSpec;
    }

    public void setRelocateSpec(VirtualMachineRelocateSpec value) {
        this.relocateSpec = value;
    }


    // Lazily created and never null. With no setter, disk entries are managed through this live
    // list, and an empty list writes no diskInfo elements.
    public List<DeltaMigrationManagerDiskInfo> getDiskInfo() {
        if (diskInfo == null) {
            diskInfo = new ArrayList<DeltaMigrationManagerDiskInfo>();
        }
        return this.diskInfo;
    }

}
