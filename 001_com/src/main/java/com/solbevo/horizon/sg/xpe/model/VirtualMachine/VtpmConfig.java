/*
 * Maps the vTPM switch and version of a VM from JSON.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Virtual TPM settings of a v3 VM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VtpmConfig {
    /**
     * A primitive boolean, so an absent field reads as false, not null.
     */
    private boolean vtpm_enabled;
    private String version;
}
