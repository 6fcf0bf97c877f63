package com.solbevo.horizon.sg.xpe.model.uag;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * Static IPv4 settings of one UAG NIC; read only when the VM's IP mode is STATICV4.
 */
@Data
@Schema(description = "UAG Network configuration")
public class UagNetworkConfig {
	@Schema(description = "IPv4 address of the NIC", example = "192.168.1.10")
	private String ip;
	@Schema(description = "Netmask of the NIC", example = "255.255.255.0")
	private String netmask;
	@Schema(description = "Static routes of the NIC")
	private String route;
}
