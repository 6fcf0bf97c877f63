/*
 * Page of provision types: Jackson reads the JSON "provisionTypes" array into items, which
 * getItems returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedProvisionTypes extends HpePagedModel<HpeProvisionTypeInfo>  {
    @JsonProperty("provisionTypes")
    private List<HpeProvisionTypeInfo> items;
}
