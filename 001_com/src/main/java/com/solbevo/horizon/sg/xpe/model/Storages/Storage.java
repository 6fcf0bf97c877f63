/*
 * Holds one storage container from the v4 clustermgmt listing, with its cluster and its capacity
 * in bytes.
 */
package com.solbevo.horizon.sg.xpe.model.Storages;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A storage container as the v4 clustermgmt API lists it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Storage {
    /**
     * Reads the id from "id", "containerExtId" or "extId", whichever the JSON has; it is written
     * back out as "id".
     */
    @JsonAlias({"containerExtId", "extId"})
    private String id;
    private String name;
    private String clusterExtId;
    private String clusterName;
    private Long maxCapacityBytes;
}
