/*
 * Holds the v3 cluster list answer; each entry is a Cluster whose spec and status stay untyped,
 * and the paging metadata stays a raw map.
 */
package com.solbevo.horizon.sg.xpe.model.Cluster;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The v3 cluster list (POST /clusters/list).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clusters {
    private List<Cluster> entities;
    private Map<String, Object> metadata;
}
