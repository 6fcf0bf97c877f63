package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The status block of a Prism v3 entity, as Prism reports it; resources holds the kind-specific part.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status<T> {
    private String name;
    private String state;
    private String description;
    private T resources;
    private EntityReference cluster_reference;
    private Map<String, Object> execution_context;
}
