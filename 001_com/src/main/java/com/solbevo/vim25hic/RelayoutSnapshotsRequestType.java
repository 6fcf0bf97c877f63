/*
 * JAXB-bound request body that pairs a target reference and a VM path string with a list of
 * snapshot layout specs. The list has no setter and is built lazily by its getter.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayoutSnapshotsRequestType", propOrder = {

        "_this",
        "vmPathName",
        "layoutSpec"
})
public class RelayoutSnapshotsRequestType  implements Serializable
{


	@XmlElement(required = true)
    protected ManagedObjectReference _this;
	@XmlElement(required = true)
    protected String vmPathName;
    // No setter exists for this list. Callers add to the live list that getLayoutSpec returns, and
    // JAXB fills it through field access.
    @XmlElement(required = true)
    protected List<HostLowLevelProvisioningManagerSnapshotLayoutSpec> layoutSpec;

    public ManagedObjectReference getThis() {
        return _this;
    }

    public void setThis(ManagedObjectReference value) {
        this._this = value;
    }

    public String getVmPathName() {
        return vmPathName;
    }

    public void setVmPathName(String value) {
        this.vmPathName = value;
    }

  
    // On first call, when the field is null, this creates an empty ArrayList; it then returns that
    // same instance, so additions made through it are kept by this object.
    public List<HostLowLevelProvisioningManagerSnapshotLayoutSpec> getLayoutSpec() {
        if (layoutSpec == null) {
            layoutSpec = new ArrayList<HostLowLevelProvisioningManagerSnapshotLayoutSpec>();
        }
        return this.layoutSpec;
    }

}
