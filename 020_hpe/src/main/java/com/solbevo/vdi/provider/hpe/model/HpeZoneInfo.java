package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An HPE zone (cloud), listed as a workload container.
 */
@Getter
@Setter
public class HpeZoneInfo {
    private Integer id;
    private String name;
    private String code;
}
