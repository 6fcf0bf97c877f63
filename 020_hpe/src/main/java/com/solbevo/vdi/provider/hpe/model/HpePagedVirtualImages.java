/*
 * Page of virtual images: Jackson reads the JSON "virtualImages" array into items, which getItems
 * returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedVirtualImages extends HpePagedModel<HpeVirtualImageInfo>  {
    @JsonProperty("virtualImages")
    private List<HpeVirtualImageInfo> items;
}
