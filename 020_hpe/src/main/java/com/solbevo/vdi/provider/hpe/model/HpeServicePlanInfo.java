/*
 * Holds a service plan's id and name and its core, memory and storage limits, with Lombok
 * accessors.
 */
package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeServicePlanInfo {
    private Integer id;
    private String name;
    private Integer maxCores;
    private Long maxMemory;
    private Long maxStorage;
}
