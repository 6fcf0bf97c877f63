/*
 * Describes one virtual GPU profile of a cluster with its vendor, frame buffer size, fraction and
 * per-VM instance limit; the boxed fields stay null when the JSON omits them.
 */
package com.solbevo.horizon.sg.xpe.model.CustomResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A virtual GPU profile a cluster offers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GpuProfileDetail {
    private Integer profileId;
    private String name;
    private String type;
    private String vendorName;
    private Long frameBufferSizeMb;
    private Integer fraction;
    private Integer maxInstancesPerVm;
}
