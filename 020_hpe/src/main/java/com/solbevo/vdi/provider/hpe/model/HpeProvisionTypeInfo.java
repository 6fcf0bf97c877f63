/*
 * Holds a provision type's id and name plus its root storage types and storage profiles, with
 * Lombok accessors.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeProvisionTypeInfo {
    private Integer id;
    private String name;
    private List<HpeNamedEntity> rootStorageTypes;
    private List<HpeNamedEntity> storageProfiles;
}
