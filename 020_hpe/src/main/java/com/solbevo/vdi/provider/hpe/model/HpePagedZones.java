/*
 * Page of zones: Jackson reads the JSON "zones" array into items, which getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedZones extends HpePagedModel<HpeZoneInfo> {
    @JsonProperty("zones")
    private List<HpeZoneInfo> items;
}
