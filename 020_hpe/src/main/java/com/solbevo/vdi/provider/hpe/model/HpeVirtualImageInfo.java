package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

/**
 * An HPE virtual image, listed as a golden image.
 */
@Getter
@Setter
public class HpeVirtualImageInfo {
    private Integer id;
    private String name;
    private HpeNamedEntity osType;
}
