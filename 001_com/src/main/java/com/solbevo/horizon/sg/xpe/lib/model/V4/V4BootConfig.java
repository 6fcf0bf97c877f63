/*
 * Legacy boot settings, built with the Lombok builder or mapped by Jackson.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * v4 legacy BIOS boot settings: the device boot order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4BootConfig {
    @JsonProperty("$objectType")
    @Builder.Default
    private String objectType = "vmm.v4.ahv.config.LegacyBoot";
    private String[] bootOrder;
}
