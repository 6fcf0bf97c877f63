// Stand-in for the cloud driver's Nutanix image model (outside code, not on Maven Central): a
// template or source VM with its version.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ImageConfigNutanix extends ImageConfig {
    public String versionId;
    public String versionName;
}
