/*
 * Plain data holder for a category query and its nested filter; Lombok generates accessors,
 * equals/hashCode, no-arg and all-args constructors, and builders.
 */
package com.solbevo.horizon.sg.xpe.lib.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CategoryQuery {
    private String usage_type;
    private Integer group_member_offset;
    private Integer group_member_count;
    private CategoryFilter category_filter;

    @SuperBuilder
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CategoryFilter {
        private String type;
        /**
         * No default is assigned, so params stays null unless it is set.
         */
        private Map<String, List<String>> params;
    }
}
