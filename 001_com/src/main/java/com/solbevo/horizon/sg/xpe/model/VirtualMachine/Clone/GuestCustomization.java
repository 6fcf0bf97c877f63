/*
 * Holds a v3 VM's cloud-init data; the nested CloudInit is also the type NutanixVmCustomization
 * uses for its cloudInit field.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Guest customization of a v3 VM; user_data and meta_data are Base64.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuestCustomization {
    private CloudInit cloud_init;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CloudInit {
        private String user_data;
        private String meta_data;
    }
}
