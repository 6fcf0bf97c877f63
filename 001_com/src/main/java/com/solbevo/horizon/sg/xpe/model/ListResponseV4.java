package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Prism v4 list answer: the entities of one page in data, paging totals in metadata.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResponseV4<T> {
    private List<T> data;
    private ResponseMetadata metadata;
    @JsonProperty("$objectType")
    private String objectType;

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseMetadata {
        private Integer totalAvailableResults;
    }
}
