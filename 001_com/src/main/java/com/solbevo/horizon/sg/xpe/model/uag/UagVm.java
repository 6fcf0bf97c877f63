/*
 * Describes one gateway appliance VM to deploy: gateway settings, NICs, disk image, appliance
 * settings, CPU and memory, an optional category key and placement. The type parameter binds the
 * NIC list to one UagNetworkConfig subtype, so a platform adds its own NIC fields while the rest
 * stays shared.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import lombok.Data;

/**
 * A UAG virtual machine to deploy, whatever the platform; the type parameter is the platform's
 * NIC settings.
 */
@Data
@Schema(description = "UAG virtual machine configuration.")
public class UagVm<UagNetworkConfigType extends UagNetworkConfig> {
	/**
	 * RequiredMode only shapes the OpenAPI schema; nothing in this class checks that required
	 * fields are set.
	 */
	@Schema(description = "The gateway: name, passwords and config push settings", requiredMode = RequiredMode.REQUIRED)
	private UagGateway gateway;
	@Schema(description = "The NICs of the VM", requiredMode = RequiredMode.REQUIRED)
	private UagNetworks<UagNetworkConfigType> networks;
	@Schema(description = "URL of the UAG disk image", requiredMode = RequiredMode.REQUIRED)
	private String uagImage;
	@Schema(description = "Appliance settings", requiredMode = RequiredMode.REQUIRED)
	private UagVmConfig uagConfig;
	@Schema(description = "CPU and memory of the VM", requiredMode = RequiredMode.REQUIRED)
	private VmCustomization vmCustomization;
	/**
	 * The only field with no required mode, so it may be left null.
	 */
	@Schema(description = "Category key the VM is tagged with")
	private String categoryName;
	@Schema(description = "Where the VM is placed", requiredMode = RequiredMode.REQUIRED)
	private VmPlacementSpec vmPlacementSpec;
}
