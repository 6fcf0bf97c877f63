/*
 * Holds a datastore's id, name, total storage size and free space.
 */
package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeDataStoreInfo {
    private Integer id;
    private String name;
    private Long storageSize;
    private Long freeSpace;
}
