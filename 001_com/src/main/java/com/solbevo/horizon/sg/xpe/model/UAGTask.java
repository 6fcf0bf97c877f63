package com.solbevo.horizon.sg.xpe.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * A task deploying or deleting a UAG VM; id is the VM's extId.
 */
@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class UAGTask extends XpeTask {
    private UagOperation uagOperation;

    public enum UagOperation {
        DEPLOY,
        DELETE
    }
}
