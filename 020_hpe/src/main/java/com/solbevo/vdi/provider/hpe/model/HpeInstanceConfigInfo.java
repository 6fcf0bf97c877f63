/*
 * Holds instance configuration: only a TPM flag, false by default.
 */
package com.solbevo.vdi.provider.hpe.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HpeInstanceConfigInfo {
    private boolean tpm;
}
