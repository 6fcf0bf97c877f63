package com.solbevo.daas.cloneprep.service;

/**
 * Identifies the pool (template) a request works for and the VM container its VMs live in.
 */
public class TemplateSpec {

    /**
     * How a provider groups the VMs of a pool.
     */
    public enum VmContainerType {
        NONE,
        FOLDER,
        TAG,
        KEY_VALUE_ITEM
    }

    public String id;
    public String name;
    public String vmContainerName;
    public VmContainerType vmContainerType;
    /** Unprime also deletes the pool's VM containers. */
    public boolean unprimeCleanup;

    @Override
    public String toString() {
        return "TemplateSpec{id=" + id + ", name=" + name + ", vmContainerName=" + vmContainerName
                + ", vmContainerType=" + vmContainerType + "}";
    }
}
