/*
 * Builds a GenericController from a provider configuration in an in-memory directory, then calls
 * CpeHelper.stopVm with a proxy service. The proxy records each method name and throws
 * ClonePrepFault on the first call. The fault ends stopVm at once, so the recorded list shows
 * which service method it calls first for these flags.
 */
package com.solbevo.vdi.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.InMemoryLdap;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class CpeHelperTest {

    @Test
    void gracefulStopShutsTheGuestDown() throws Exception {
        try (InMemoryLdap ldap = new InMemoryLdap()) {
            BasicAttributes attrs = new BasicAttributes(true);
            attrs.put("pae-URL", "https://provider.localhost");
            GenericController controller = new GenericController(
                    new ProviderConfig("cn=p1,ou=Properties," + InMemoryLdap.LOCAL, attrs), null);
            List<String> calls = new ArrayList<>();
            // The dynamic proxy implements the whole interface, so any method stopVm reaches lands
            // in this one handler.
            CommonProvisioningService service = (CommonProvisioningService) Proxy.newProxyInstance(
                    CommonProvisioningService.class.getClassLoader(), new Class<?>[] {CommonProvisioningService.class},
                    (p, m, a) -> {
                        calls.add(m.getName());
                        throw new ClonePrepFault("stop here");
                    });
            assertThrows(ClonePrepFault.class, () -> CpeHelper.stopVm(service,
                    new PoolInformation(null, "cn=pool1,ou=Server Groups," + InMemoryLdap.LOCAL),
                    new VmInformation(null, "cn=vm1,ou=Servers," + InMemoryLdap.LOCAL), controller, true, false));
            // Exactly one entry, shutdownClones, because the fault stops the call right after it.
            assertEquals(List.of("shutdownClones"), calls);
        }
    }
}
