/*
 * Holds a UAG gateway's identity, fallback passwords and first-boot bootstrap settings as a Lombok
 * bean with OpenAPI schema text. The only logic is isConfigPush, which checks whether the fields
 * needed for the config-URL bootstrap are all filled in.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@Schema(description = "UAG virtual machine info.")
public class UagGateway {

	@Schema(description = "ID of the UAG Gateway")
	private String id;

	@Schema(description = "Name of the UAG Gateway")
	private String name;

	@Schema(description = "The admin password used when we don't fetch the bootstrap configuration.")
	private String adminPassword;

	@Schema(description = "The root password used when we don't fetch the bootstrap configuration.")
	private String rootPassword;

	@Schema(description = "HTTPS endpoint that UAG calls on first boot to fetch its sensitive bootstrap configuration.")
	private String configUrl;

	@Schema(description = "One-time password (OTP) used to authenticate that initial call to configUrl.")
	private String configKey;

	@Schema(description = "Optional list of certificate thumbprints (SHA‑1) that UAG uses to pin and validate the TLS certificate of the configUrl endpoint.")
	private String configUrlThumbprint;

	@Schema(description = "Distinguished Name (DN) used as the subject of the admin certificate’s CSR that UAG generates on first boot. This is used for bootstrapping UAG to admin service.", example = "/CN=uag-name/OU=2dd3ab9e-63c4-4ad7-a9fa-5499988f4463")
	private String adminCsrSubject;

	@Schema(description = "Template for the Subject Alternative Name extension in that same CSR.", example = "IP:$ip_v4_addr_eth1")
	private String adminCsrSAN;

	@Schema(description = "Optional HTTP proxy URL that UAG should use when fetching its bootstrap configuration from the configUrl endpoint.")
	private String configURLHttpProxy;

	/**
	 * Returns true only when configUrl, configKey, configUrlThumbprint and adminCsrSubject are
	 * each non-null and non-empty. adminCsrSAN and configURLHttpProxy are not checked, so they may
	 * stay unset. isNotEmpty does not trim, so a value of a single space counts as set. If any one
	 * of the four is missing, the result is false.
	 */
	public boolean isConfigPush() {
		return StringUtils.isNotEmpty(this.configUrl)
				&& StringUtils.isNotEmpty(this.configKey)
				&& StringUtils.isNotEmpty(this.configUrlThumbprint)
				&& StringUtils.isNotEmpty(this.adminCsrSubject);
	}

}
