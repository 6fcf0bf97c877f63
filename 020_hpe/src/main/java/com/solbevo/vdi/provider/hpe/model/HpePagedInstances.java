/*
 * Page of instances: Jackson reads the JSON "instances" array into items, which getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedInstances extends HpePagedModel<HpeInstanceInfo> {
    @JsonProperty("instances")
    private List<HpeInstanceInfo> items;
}
