/*
 * Holds the settings for a clone request as a JAXB-bound bean: a relocate spec for placement, two
 * boolean flags and a customization spec. With field access, JAXB reads and writes the fields
 * directly, so the getters and setters serve only Java callers.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineCloneSpec")
public class VirtualMachineCloneSpec
    extends DynamicData
    implements Serializable
{

    protected VirtualMachineRelocateSpec location;

    public VirtualMachineRelocateSpec getLocation() {
        return location;
    }

    public void setLocation(VirtualMachineRelocateSpec value) {
        this.location = value;
    }

    /**
     * Both flags are primitives, so a new instance reports false until set, and a false flag
     * cannot be told apart from one never set.
     */
    protected boolean template;

    public boolean getTemplate() {
        return template;
    }

    public void setTemplate(boolean value) {
        this.template = value;
    }

    protected boolean powerOn;

    public boolean getPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean value) {
        this.powerOn = value;
    }

    protected CustomizationSpec customization;

    public CustomizationSpec getCustomization() {
        return customization;
    }

    public void setCustomization(CustomizationSpec value) {
        this.customization = value;
    }

}
