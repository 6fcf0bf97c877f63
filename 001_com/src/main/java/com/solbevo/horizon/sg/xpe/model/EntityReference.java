/*
 * References an entity by kind, name and uuid; it has getters and builders but no setters.
 */
package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class EntityReference {
    private String kind;
    private String name;
    private String uuid;
}
