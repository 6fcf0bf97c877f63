// Stand-in for the cloud driver's ImageConfig base model (outside code, not on Maven Central):
// one image (template) that VMs can be made from.
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class ImageConfig {
    private String id;
    private String name;
    private String description;
}
