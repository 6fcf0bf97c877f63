/*
 * Forms the body of the v3 clone call: metadata for the new VM and, under the JSON key
 * override_spec, the settings that differ from the source VM.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the v3 clone call (POST /vms/{uuid}/clone).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneRequest {
    private Metadata metadata;
    private CloneRequestParams override_spec;
}
