package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An HPE cluster, listed as a compute container.
 */
@Getter
@Setter
public class HpeClusterInfo {
    private Integer id;
    private String name;
}
