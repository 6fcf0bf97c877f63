/*
 * Jackson-mapped holders for VM guest customization: a config wraps a cloud-init script value, and
 * each level carries a preset "$objectType" tag, with Lombok generating accessors.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine.Deploy;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class GuestCustomizationV4 {
    private GuestCustomizationConfig config;

    @Data
    public static class GuestCustomizationConfig {
        private CloudInitV4 cloudInitScript;

        /**
         * Preset so serialized output carries this type tag even when callers never set it, unless
         * a setter replaces it.
         */
        @JsonProperty("$objectType")
        private String objectType = "vmm.v4.ahv.config.CloudInit";

    }

    @Data
    public static class CloudInitV4 {
        private String value;

        @JsonProperty("$objectType")
        private String objectType = "vmm.v4.ahv.config.Userdata";
    }
}
