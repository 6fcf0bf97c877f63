/*
 * Groups three UAG network roles, each typed by the same platform-specific network config subtype.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import lombok.Data;

@Data
public class UagNetworks<UagNetworkConfigType extends UagNetworkConfig> {
	private UagNetworkConfigType internet;
	private UagNetworkConfigType managementNetwork;
	private UagNetworkConfigType backendNetwork;
}
