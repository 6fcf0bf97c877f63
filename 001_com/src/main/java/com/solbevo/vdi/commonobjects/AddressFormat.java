package com.solbevo.vdi.commonobjects;

/**
 * The forms an agent's address can be handed out in.
 */
public enum AddressFormat {
    DNS,
    IPV4,
    IPV6
}
