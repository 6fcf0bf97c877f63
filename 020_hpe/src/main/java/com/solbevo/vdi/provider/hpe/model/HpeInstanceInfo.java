/*
 * Holds an instance's id, name, config, tags and container details, and looks up the container
 * detail that belongs to a given instance id.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * Instance/VM information returned from HPE
 */
@Getter
@Setter
public class HpeInstanceInfo {
    private Integer id;
    private String name;
    private List<HpeContainerDetailsInfo> containerDetails;
    private HpeInstanceConfigInfo config;
    private List<HpeNamedEntity> tags;

    /**
     * Returns the first detail whose nested instance id equals id, and a null list gives empty. A
     * detail with no instance compares as -1, so it matches only id -1.
     */
    public Optional<HpeContainerDetailsInfo> getContainerDetail(Integer id) {
        return Optional.ofNullable(containerDetails).orElse(List.of()).stream()
                .filter(containerDetail -> id.equals(Optional.ofNullable(containerDetail.getInstance())
                        .map(HpeNamedEntity::getId)
                        .orElse(-1)
                ))
                .findFirst();
    }
}
