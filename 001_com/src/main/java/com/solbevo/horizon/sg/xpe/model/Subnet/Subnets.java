/*
 * Carries one page of v3 subnets: the Subnet entities, and a SubnetMetadata that gives the total
 * number of matches and this page's length and offset.
 */
package com.solbevo.horizon.sg.xpe.model.Subnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of the v3 subnet list (POST /subnets/list).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subnets {
    private List<Subnet> entities;
    private SubnetMetadata metadata;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubnetMetadata {
        /**
         * The field names stay snake_case so they map straight to the v3 keys.
         */
        private String kind;
        private Integer total_matches;
        private Integer length;
        private Integer offset;
    }
}
