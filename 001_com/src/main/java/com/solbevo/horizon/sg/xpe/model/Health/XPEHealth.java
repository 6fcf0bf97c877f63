package com.solbevo.horizon.sg.xpe.model.Health;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Health of this library for one provider: the overall status follows the Prism Central one.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class XPEHealth {

    public SystemHealth.HealthStatus status;
    public PCHealth pcHealth;
}
