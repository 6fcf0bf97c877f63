package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The spec block of a Prism v3 entity, the wanted state; resources holds the kind-specific part.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Spec<T> {
    private String name;
    private String description;
    private T resources;
    private EntityReference cluster_reference;
    private List<EntityReference> cluster_reference_list;
}
