/*
 * Mutable holder for a single provisioning limit, with Lombok-generated getter and setter.
 */
package com.solbevo.vdi.provider.api.config;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RateLimitSettings {
    private int provisioningLimit;
}
