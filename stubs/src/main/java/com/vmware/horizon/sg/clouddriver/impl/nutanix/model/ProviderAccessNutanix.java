// Stand-in for the cloud driver's Nutanix provider access model (outside code, not on Maven
// Central): Prism Central URL, credentials and the expected certificate thumbprint.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.ProviderAccess;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ProviderAccessNutanix extends ProviderAccess {
    private String thumbprint;
}
