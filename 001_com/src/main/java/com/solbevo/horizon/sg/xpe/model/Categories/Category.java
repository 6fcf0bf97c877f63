package com.solbevo.horizon.sg.xpe.model.Categories;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 category key (name) or one of its values (value), as sent to PUT /categories/...
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {
    private String name;
    private String value;
    private String description;
}
