package com.solbevo.horizon.sg.xpe.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer of the v3 category query (POST /categories/query): per entity kind, the entities that
 * carry the queried category values.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryResult {
    private String api_version;
    private List<Result> results;

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private String kind;
        private Integer total_entity_count;
        private List<KindReference> kind_reference_list;

        @Data
        @NoArgsConstructor
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class KindReference {
            private String kind;
            private String uuid;
            private String name;
        }
    }
}
