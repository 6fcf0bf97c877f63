/*
 * Carries the name of the cluster where a VM is to be placed, declared as a required field in the
 * generated API schema.
 */
package com.solbevo.horizon.sg.xpe.model.uag;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Schema(description = "VM placement specification.")
public class VmPlacementSpec {
    @Schema(description = "Cluster where the VM will be placed", requiredMode = Schema.RequiredMode.REQUIRED)
    @Setter
    @Getter
    String cluster;
}
