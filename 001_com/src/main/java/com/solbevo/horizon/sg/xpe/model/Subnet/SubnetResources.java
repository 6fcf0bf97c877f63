/*
 * Holds the type, VLAN id and VPC reference of a v3 subnet; the snake_case field names match the
 * v3 JSON keys through the generated getters and setters.
 */
package com.solbevo.horizon.sg.xpe.model.Subnet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.EntityReference;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of a v3 subnet.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubnetResources {
    private String subnet_type;
    private Integer vlan_id;
    private EntityReference vpc_reference;
}
