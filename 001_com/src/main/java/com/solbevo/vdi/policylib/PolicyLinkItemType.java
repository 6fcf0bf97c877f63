package com.solbevo.vdi.policylib;

/**
 * Kinds of item a policy can be attached to. Policies of a more specific link override those of
 * the items it joins.
 */
public enum PolicyLinkItemType {
    USER,
    DESKTOP
}
