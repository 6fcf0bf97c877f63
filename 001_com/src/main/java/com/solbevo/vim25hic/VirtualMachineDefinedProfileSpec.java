/*
 * Adds a single string, profileId, to VirtualMachineProfileSpec. The setter stores the value as
 * given, null included, and the getter returns it unchanged.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineDefinedProfileSpec")
public class VirtualMachineDefinedProfileSpec
    extends VirtualMachineProfileSpec
    implements Serializable
{

    protected String profileId;

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String value) {
        this.profileId = value;
    }

}
