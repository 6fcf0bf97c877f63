/*
 * Base for paged responses: a shared meta field, plus each subclass's own item list through
 * getItems.
 */
package com.solbevo.vdi.provider.hpe.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class HpePagedModel<T> {
    private HpePageMetadata meta;

    public abstract List<T> getItems();
}
