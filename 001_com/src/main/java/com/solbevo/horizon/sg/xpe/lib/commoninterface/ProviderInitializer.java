/*
 * Contract for setting up provider access with a TLS trust manager, plus an optional deployment
 * type and Nutanix API version. Implementors must supply the two- and three-argument forms.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface;

import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.vmware.horizon.sg.clouddriver.base.model.ProviderAccess;

import javax.net.ssl.X509TrustManager;

public interface ProviderInitializer<T extends ProviderAccess> {
    void init(T providerAccess, X509TrustManager trustManager);

    /**
     * Both version-taking defaults drop nutanixApiVersion and delegate, so an implementation that
     * needs the version must override them.
     */
    default void init(T providerAccess, X509TrustManager trustManager, NutanixApiVersion nutanixApiVersion){
        this.init(providerAccess, trustManager);
    }

    void init(T providerAccess, X509TrustManager trustManager, DeploymentType deploymentType);

    default void init(T providerAccess, X509TrustManager trustManager, DeploymentType deploymentType, NutanixApiVersion nutanixApiVersion){
        this.init(providerAccess, trustManager, deploymentType);
    }
}
