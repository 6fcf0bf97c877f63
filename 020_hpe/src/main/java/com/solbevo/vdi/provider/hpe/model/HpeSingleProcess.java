/*
 * Binds the JSON field named process to item, whose Lombok getter implements HpeSingleModel's
 * getItem for process payloads.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeSingleProcess extends HpeSingleModel<HpeProcessInfo> {
    @JsonProperty("process")
    private HpeProcessInfo item;
}
