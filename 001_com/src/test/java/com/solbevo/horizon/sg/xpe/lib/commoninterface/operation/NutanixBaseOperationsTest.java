/*
 * Checks that NutanixBaseOperations.init registers a library instance for the given URL even when
 * no Prism server answers there.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.operation;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.FutureManager;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;

import org.junit.jupiter.api.Test;

class NutanixBaseOperationsTest {

    @Test
    void initWithTheDefaultsConnectsThroughTheLibrary() {
        ProviderAccessNutanix access = new ProviderAccessNutanix();
        // A loopback address of its own, where no Prism answers; an HCS connection still starts.
        access.setUrl("https://127.0.0.3");
        access.setUsername("admin");
        access.setPassword("secret");

        // The access has no thumbprint, and the second argument is null, as in
        // XpeTestSupport.connect.
        new NutanixBaseOperations<XpeTask>(new FutureManager()).init(access, null);

        // The lookup key is the exact URL string given to init.
        assertNotNull(NutanixInterfaceFactory.getInstance("https://127.0.0.3"));
    }
}
