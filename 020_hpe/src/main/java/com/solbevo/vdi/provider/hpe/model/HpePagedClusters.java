/*
 * Page of clusters: Jackson reads the JSON "clusters" array into items, which getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedClusters extends HpePagedModel<HpeClusterInfo> {
    @JsonProperty("clusters")
    private List<HpeClusterInfo> items;
}
