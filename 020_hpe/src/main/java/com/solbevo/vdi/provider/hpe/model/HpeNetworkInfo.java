package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An HPE network, listed as a provider network.
 */
@Getter
@Setter
public class HpeNetworkInfo {
    private Integer id;
    private String name;
}
