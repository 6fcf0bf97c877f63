package com.solbevo.horizon.sg.xpe.model.Health;

/**
 * Health states reported for the library and its Prism connection.
 */
public class SystemHealth {

    public enum HealthStatus {
        HEALTHY,
        UNHEALTHY
    }
}
