/*
 * Plain Jackson and Lombok holder for one category as Prism returns it. Unknown JSON properties
 * are skipped, and all five fields are strings.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v4 category (prism config/categories): one key and value pair.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4Category {
    private String extId;
    private String key;
    private String value;
    private String type;
    private String description;
}
