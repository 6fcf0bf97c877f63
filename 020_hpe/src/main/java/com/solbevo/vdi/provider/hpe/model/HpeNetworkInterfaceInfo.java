package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A network interface of an HPE server.
 */
@Getter
@Setter
public class HpeNetworkInterfaceInfo {
    private Integer id;
    private String name;
    private String macAddress;
}
