// Stand-in for the cloud driver's Nutanix provider config model (outside code, not on Maven
// Central): the provider a template belongs to.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import lombok.Data;

@Data
public class ProviderConfigNutanix {
    private String id;
    private String name;
}
