/*
 * Page of networks: Jackson reads the JSON "networks" array into items, which getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedNetworks extends HpePagedModel<HpeNetworkInfo> {
    @JsonProperty("networks")
    private List<HpeNetworkInfo> items;
}
