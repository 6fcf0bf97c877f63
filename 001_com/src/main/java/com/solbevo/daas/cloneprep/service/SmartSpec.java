package com.solbevo.daas.cloneprep.service;

/**
 * What the engine needs to size the provisioning of a pool.
 */
public class SmartSpec {
    /** The pool is an RDS host farm. */
    public boolean isRDSH;
    public int poolSize;
    public ProvisioningScheme provisioningScheme;
}
