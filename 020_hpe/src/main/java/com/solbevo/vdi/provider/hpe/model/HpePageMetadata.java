/*
 * Holds paging metadata for list responses: offset, max, size and total counts.
 */
package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpePageMetadata {
    private Integer offset;
    private Integer max;
    private Integer size;
    private Integer total;
}
