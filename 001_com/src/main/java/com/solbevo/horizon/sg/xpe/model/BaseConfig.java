/*
 * Lombok data holder for metadata, status, spec and api_version, with a builder that subclasses
 * can extend.
 */
package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseConfig {
    private Metadata metadata;
    private Status status;
    private Spec spec;
    private String api_version;
}
