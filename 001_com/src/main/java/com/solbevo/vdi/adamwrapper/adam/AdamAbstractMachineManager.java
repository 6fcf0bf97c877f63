package com.solbevo.vdi.adamwrapper.adam;

/**
 * Abstract base class for machine managers, holding the attribute names
 * they share.
 *
 */
public abstract class AdamAbstractMachineManager<T> extends AdamEntityManager<T> {

    /**
     * Shared attribute names, so every subclass reads and writes the same attributes.
     */
    public static final String ATTR_MEMBER = "member";
    public static final String ATTR_PAE_SID_STRING = "pae-SIDString";
}
