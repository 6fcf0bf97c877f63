package com.solbevo.daas.cloneprep.service;

/**
 * How the clones of a pool are customized.
 */
public enum CustomizationStrategy {
    CLONEPREP,
    SYSPREP,
    SYSPREP_DOMAIN_JOIN;

    /**
     * The strategy of the given name (case is ignored); ClonePrep, the default, for null or an
     * unknown name.
     */
    public static CustomizationStrategy fromString(String name) {
        if (name != null) {
            for (CustomizationStrategy strategy : values()) {
                if (strategy.name().equalsIgnoreCase(name.trim())) {
                    return strategy;
                }
            }
        }
        return CLONEPREP;
    }

    public static CustomizationStrategy determineCustomizationStrategy(GuestCustomizationSpec guestCustSpec) {
        if (guestCustSpec == null || guestCustSpec.custType != GuestCustomizationSpec.CloneCustomizationType.SYSPREP) {
            return CLONEPREP;
        }
        return guestCustSpec.joinType == GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP
                ? SYSPREP_DOMAIN_JOIN : SYSPREP;
    }
}
