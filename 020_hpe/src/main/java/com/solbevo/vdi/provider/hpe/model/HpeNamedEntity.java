package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A named reference in HPE responses (tag, OS type, storage type, instance); tags carry a value.
 */
@Getter
@Setter
public class HpeNamedEntity {
    private Integer id;
    private String code;
    private String name;
    private String value;
}
