// Stand-in for the cloud driver's Nutanix VM template model (outside code, not on Maven Central):
// what a VM is made from (image), where (container, network) and how big (vmSpec).
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;

import lombok.Data;

@Data
public class VmTemplateNutanix {
    private String id;
    private String name;
    private String orgId;
    private ProviderConfigNutanix provider;
    private ImageConfigNutanix image;
    private ResourceContainerConfigNutanix container;
    private NetworkConfigNutanix network;
    private VmCustomization vmSpec;
}
