/*
 * Wraps the GpuProfileDetail entries of a template's cluster; unlike the list in ClustersResponse,
 * this one has no default and is null until set.
 */
package com.solbevo.horizon.sg.xpe.model.CustomResponse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The virtual GPU profiles of a template's cluster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GpuProfilesResponse {
    private List<GpuProfileDetail> gpuProfiles;
}
