/*
 * Holds one VM entity read by Jackson: metadata, a spec and a status whose payload types are left
 * as wildcards, and the API version. Unknown JSON properties are dropped instead of failing the
 * read.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Spec;
import com.solbevo.horizon.sg.xpe.model.Status;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A Prism v3 VM entity.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachine {
    private Metadata metadata;
    private Spec<?> spec;
    private Status<?> status;
    private String api_version;
}
