package com.solbevo.horizon.sg.xpe.lib.model;

/**
 * Where this library runs: inside a Horizon 8 pod or in the hosted cloud service (HCS), which
 * keeps an internal parent VM per template and cluster.
 */
public enum DeploymentType {
    Horizon8,
    HCS
}
