/*
 * Holds the Nutanix Guest Tools state of a v3 VM: the install and ISO mount states, the guest OS
 * and available tool versions, and the enabled capabilities.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nutanix Guest Tools (NGT) settings of a v3 VM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuestTools {
    private NutanixGuestTools nutanix_guest_tools;

    /**
     * Only this nested class has a builder; the outer GuestTools is made with its constructors or
     * setters.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NutanixGuestTools {
        private String state;
        private String iso_mount_state;
        private String ngt_state;
        private String guest_os_version;
        private String available_version;
        private List<String> enabled_capability_list;
    }
}
