/*
 * Page of service plans: Jackson reads the JSON "servicePlans" array into items, which getItems
 * returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedServicePlans extends HpePagedModel<HpeServicePlanInfo> {
    @JsonProperty("servicePlans")
    private List<HpeServicePlanInfo> items;
}
