/*
 * Extends XpeTask with a category operation, a category key and value pair, and a VM id; equality
 * and hash code also cover the inherited XpeTask fields.
 */
package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class CategoryTask extends XpeTask {

    private CategoryOperation categoryOperation;
    private String categoryKey;
    private String categoryValue;

    private String vmExtId;

    public enum CategoryOperation {
        CREATE_KEY,
        CREATE_VALUE,
        DELETE_KEY,
        DELETE_VALUE,
        ASSOCIATE_VM
    }

}
