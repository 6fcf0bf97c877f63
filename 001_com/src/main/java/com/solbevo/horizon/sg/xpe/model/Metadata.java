package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The metadata block of a Prism v3 entity: kind, uuid, version and categories (key to value).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {
    private String kind;
    private String uuid;
    private String name;
    private Integer spec_version;
    private String entity_version;
    private Map<String, String> categories;
    private String creation_time;
    private String last_update_time;
}
