package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Container details information returned from HPE
 */
@Getter
@Setter
public class HpeContainerDetailsInfo {
    private Integer id;
    /**
     * Its id links this detail to an instance through HpeInstanceInfo.getContainerDetail.
     */
    private HpeNamedEntity instance;
    private HpeServerInfo server;
}
