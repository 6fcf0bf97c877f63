/*
 * Page of datastores: Jackson reads the JSON "datastores" array into items, which getItems
 * returns.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePagedDatastores extends HpePagedModel<HpeDataStoreInfo> {
    @JsonProperty("datastores")
    private List<HpeDataStoreInfo> items;
}
