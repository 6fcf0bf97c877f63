package com.solbevo.daas.cloneprep.service;

/**
 * Compute profile of a clone, overriding the one of its source.
 */
public class ComputeOverrideSpec {
    public String profileName;
    public String profileMoId;
    public int numCPU;
    public int memoryInMB;
    public int coresPerSocket;
    public int threadsPerCore;
}
