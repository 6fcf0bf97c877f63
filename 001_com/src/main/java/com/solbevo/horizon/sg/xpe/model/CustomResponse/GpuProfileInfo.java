package com.solbevo.horizon.sg.xpe.model.CustomResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The virtual GPU profile to attach to a VM: device id, mode (type) and vendor.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GpuProfileInfo {
    private Integer profileId;
    private String type;
    private String vendorName;
}
