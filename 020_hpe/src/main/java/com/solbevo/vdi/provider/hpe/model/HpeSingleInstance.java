/*
 * Binds the JSON field named instance to item, whose Lombok getter implements HpeSingleModel's
 * getItem for instance payloads.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeSingleInstance extends HpeSingleModel<HpeInstanceInfo> {
    @JsonProperty("instance")
    private HpeInstanceInfo item;
}
