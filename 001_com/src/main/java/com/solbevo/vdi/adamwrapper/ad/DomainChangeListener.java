/*
 * Callback interface with one no-argument notification method, domainChanged.
 */
package com.solbevo.vdi.adamwrapper.ad;

public interface DomainChangeListener {

    void domainChanged();

}
