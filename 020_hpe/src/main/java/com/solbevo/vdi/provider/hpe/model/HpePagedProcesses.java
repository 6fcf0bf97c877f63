/*
 * Page of processes: Jackson reads the JSON "processes" array into items, which getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedProcesses extends HpePagedModel<HpeProcessInfo> {
    @JsonProperty("processes")
    private List<HpeProcessInfo> items;
}
