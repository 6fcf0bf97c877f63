/*
 * Holds one answer of the v3 category list call: the category entries, with the list metadata kept
 * as an untyped map.
 */
package com.solbevo.horizon.sg.xpe.model.Categories;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v3 category key list (POST /categories/list).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Categories {
    private List<Category> entities;
    private Map<String, Object> metadata;
}
