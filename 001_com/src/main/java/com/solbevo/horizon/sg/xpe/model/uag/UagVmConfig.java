/*
 * Describes the guest settings for a UAG VM: DNS, gateway, NIC layout, IP mode, FQDN, SSL key and
 * SSH switches. It is a Lombok bean with OpenAPI hints. DeploymentOption reads its JSON value in
 * any letter case, while IpMode must match the constant name exactly.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Data
@Schema(description = "UAG virtual machine configuration.")
public class UagVmConfig {

	/**
	 * This stays one string, and nothing in this class splits or checks the addresses.
	 */
	@Schema(description = "Space separated DNS servers", requiredMode = RequiredMode.NOT_REQUIRED, example = "192.168.1.1 192.168.1.1")
	String dns;
	@Schema(description = "DNS search domain", requiredMode = RequiredMode.NOT_REQUIRED)
	String dnsSearchDomain;
	@Schema(description = "Default gateway", requiredMode = RequiredMode.NOT_REQUIRED)
	String defaultGateway;
	@Schema(description = "Deployment option", requiredMode = RequiredMode.REQUIRED)
	DeploymentOption deploymentOption;
	@Schema(description = "IP mode", requiredMode = RequiredMode.REQUIRED)
	IpMode ipMode;
	@Schema(description = "Fully qualified domain name", requiredMode = RequiredMode.REQUIRED)
	String fqdn;
	@Schema(description = "SSL private key for the UAG VM")
	String sslPrivateKey;
	/**
	 * These three are primitives, so a field missing from the JSON leaves it false rather than
	 * null.
	 */
	@Schema(description = "Whether SSH is enabled on the UAG VM", requiredMode = RequiredMode.REQUIRED)
	boolean sshEnabled;
	@Schema(description = "Whether SSH password access is enabled on the UAG VM", requiredMode = RequiredMode.REQUIRED)
	boolean sshPasswordAccessEnabled;
	@Schema(description = "Whether SSH key access is enabled on the UAG VM", requiredMode = RequiredMode.REQUIRED)
	boolean sshKeyAccessEnabled;

	/**
	 * The generated constructor fills the final name field, so each constant carries its lowercase
	 * label, readable through getName.
	 */
	@RequiredArgsConstructor
	public enum DeploymentOption {
		
		ONENIC("onenic"),
		
		TWONIC("twonic"),
		
		THREENIC("threenic");
		
		@Getter
		private final String name;
		
		/**
		 * Jackson calls this to read the value: "twonic" or "TwoNic" upper-cases to TWONIC. An
		 * unknown label makes valueOf throw IllegalArgumentException, and null input throws
		 * NullPointerException.
		 */
		@JsonCreator
        public static DeploymentOption fromValue(String value) {
            return DeploymentOption.valueOf(value.toUpperCase());
        }
	}

	public enum IpMode {
		DHCPV4,
		STATICV4
	}
}
