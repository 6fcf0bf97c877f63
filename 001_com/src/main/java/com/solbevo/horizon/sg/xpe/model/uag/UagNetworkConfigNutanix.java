/*
 * Adds a Nutanix network MOID to the common UAG network settings. Because callSuper is true,
 * equals, hashCode and toString also cover the inherited fields.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
@Schema(description = "UAG Network configuration for Nutanix")
public class UagNetworkConfigNutanix extends UagNetworkConfig {

    @Schema(description = "MOID of the network", example = "fa5a93fd-ab9d-454c-ad61-3afa07b11fc9")
	private String moid;
}
