/*
 * Binds a configuration change request that holds two lists, device changes and extra option
 * values. Its propOrder fixes that these two elements are written in that order.
 */
package com.solbevo.vim25hic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualMachineConfigSpec", propOrder = {
    "deviceChange",
    "extraConfig"
})
public class VirtualMachineConfigSpec
    extends DynamicData
    implements Serializable
{

    protected List<VirtualDeviceConfigSpec> deviceChange;

    // Creates the list on the first call while the field is null, then returns that same live
    // list, so callers add entries through it; there is no setter.
    public List<VirtualDeviceConfigSpec> getDeviceChange() {
        if (deviceChange == null) {
            deviceChange = new ArrayList<>();
        }
        return this.deviceChange;
    }

    protected List<OptionValue> extraConfig;

    public List<OptionValue> getExtraConfig() {
        if (extraConfig == null) {
            extraConfig = new ArrayList<OptionValue>();
        }
        return this.extraConfig;
    }

}
