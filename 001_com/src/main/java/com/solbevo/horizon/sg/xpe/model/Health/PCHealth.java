package com.solbevo.horizon.sg.xpe.model.Health;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Health of the Prism Central connection; the description says what is wrong when UNHEALTHY.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PCHealth {

    public SystemHealth.HealthStatus status;
    public String healthDescription;
}
