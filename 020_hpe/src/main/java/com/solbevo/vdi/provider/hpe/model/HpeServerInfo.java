/*
 * Holds a server's id, power state and network interfaces, with Lombok accessors.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeServerInfo {
    private String id;
    private String powerState;
    private List<HpeNetworkInterfaceInfo> interfaces;
}
