/*
 * Binds the generic UAG VM model to Nutanix network configs and adds the required target cluster
 * name. Lombok supplies the getters, setters and no-argument constructor.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Schema(description = "UAG virtual machine configuration for Nutanix.")
public class UagVmNutanix extends UagVm<UagNetworkConfigNutanix> {
	@Schema(description = "Nutanix cluster name where the VM will be placed", requiredMode = RequiredMode.REQUIRED)
	private String cluster;
}
