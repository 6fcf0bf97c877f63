package com.solbevo.daas.cloneprep.service;

/**
 * How the guest of a clone is customized.
 */
public class GuestCustomizationSpec {

    public enum CloneCustomizationType {
        CLONEPREP,
        SYSPREP,
        NONE
    }

    /** How a SysPrep customized guest joins the domain. */
    public enum DomainJoinType {
        MICROSOFT_SYSPREP
    }

    public CloneCustomizationType custType;
    public DomainJoinType joinType;
}
