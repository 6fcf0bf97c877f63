/*
 * Describes a v3 VM NIC: its type, subnet reference, connection state, MAC address and IP
 * endpoints, with the endpoints kept as untyped maps.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solbevo.horizon.sg.xpe.model.EntityReference;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v3 VM NIC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Nic {
    private String uuid;
    private String nic_type;
    private EntityReference subnet_reference;
    /**
     * Maps the JSON key is_connected; without this annotation the generated getConnected getter
     * would give the key "connected".
     */
    @JsonProperty("is_connected")
    private Boolean connected;
    private String mac_address;
    private List<Map<String, Object>> ip_endpoint_list;
}
