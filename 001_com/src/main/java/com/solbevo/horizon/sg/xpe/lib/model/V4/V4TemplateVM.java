package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the v4 template deploy call (content/templates/{id}/$actions/deploy); the override map
 * is keyed by VM index ("0" for the first).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4TemplateVM {
    private Integer numberOfVms;
    private String clusterReference;
    private String versionId;
    private Map<String, Resources> overrideVmConfigMap;
}
