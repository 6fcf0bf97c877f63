package com.solbevo.vdi.adamwrapper.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdamPoolManagerTest {

    @BeforeAll
    static void startDirectory() throws Exception {
        AdamTestSupport.start();
    }

    @Test
    void poolIsCreatedReadChangedAndDeleted() throws Exception {
        AdamPoolManager pools = AdamPoolManager.getInstance();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            pools.create(ctx, new DesktopPool("sales", "Sales desktops", "Sales", false, List.of(), false, 120,
                    DesktopPool.Type.ManualUnmanagedPersistent, true, false, null, true, false,
                    Desktop.Protocols.BLAST, true));

            DesktopPool read = pools.getById(ctx, "sales");
            assertEquals("Sales", read.getDisplayName());
            assertEquals(DesktopPool.Type.ManualUnmanagedPersistent, read.getType());
            assertFalse(read.isDisabled());

            pools.enablePool(ctx, "sales", false);
            pools.appendMemberMachinesByDN(ctx, "sales", List.of("CN=pm1,OU=Servers," + AdamTestSupport.BASE));
            read = pools.getById(ctx, "sales");
            assertTrue(read.isDisabled());
            assertEquals("sales", pools.getByMachineDn(ctx, "cn=PM1,ou=servers," + AdamTestSupport.BASE).getId());

            pools.delete(ctx, "sales");
            assertNull(pools.getById(ctx, "sales"));
        }
    }
}
