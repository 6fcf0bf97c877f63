package com.solbevo.vdi.common.winauth;

/**
 * Told when the list of trusted domains changes.
 */
public interface DomainConfigListener {

    void trustedDomainListChanged();
}
