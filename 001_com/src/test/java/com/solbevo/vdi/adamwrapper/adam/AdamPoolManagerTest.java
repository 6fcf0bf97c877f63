/*
 * Stores desktop pools and a JWT authenticator in the shared ADAM directory through their managers
 * and reads them back. The pool tests create, change and delete a pool within one pooled context.
 * The authenticator test first adds the parent OU that its entries need.
 */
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
import com.solbevo.vdi.adamwrapper.objects.JwtAuthenticator;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdamPoolManagerTest {

    @BeforeAll
    static void startDirectory() throws Exception {
        // start() points the shared directory state back at this directory before any test.
        AdamTestSupport.start();
    }

    @Test
    void poolIsCreatedReadChangedAndDeleted() throws Exception {
        AdamPoolManager pools = AdamPoolManager.getInstance();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            // Only the id "sales", display name "Sales" and type are read back; the other
            // positional arguments are not checked.
            pools.create(ctx, new DesktopPool("sales", "Sales desktops", "Sales", false, List.of(), false, 120,
                    DesktopPool.Type.ManualUnmanagedPersistent, true, false, null, true, false,
                    Desktop.Protocols.BLAST, true));

            DesktopPool read = pools.getById(ctx, "sales");
            assertEquals("Sales", read.getDisplayName());
            assertEquals(DesktopPool.Type.ManualUnmanagedPersistent, read.getType());
            assertFalse(read.isDisabled());

            // false disables the pool, so isDisabled reads true afterwards.
            pools.enablePool(ctx, "sales", false);
            pools.appendMemberMachinesByDN(ctx, "sales", List.of("CN=pm1,OU=Servers," + AdamTestSupport.BASE));
            read = pools.getById(ctx, "sales");
            assertTrue(read.isDisabled());
            // The DN differs in case from the one appended, so the machine lookup must match
            // without regard to case.
            assertEquals("sales", pools.getByMachineDn(ctx, "cn=PM1,ou=servers," + AdamTestSupport.BASE).getId());

            pools.delete(ctx, "sales");
            // getById returns null once the pool is gone.
            assertNull(pools.getById(ctx, "sales"));
        }
    }

    @Test
    void updatedImageKeepsItsSnapshotPathAndMoidApart() throws Exception {
        AdamPoolManager pools = AdamPoolManager.getInstance();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            pools.create(ctx, new DesktopPool("images", "Image desktops", "Images", false, List.of(), false, 120,
                    DesktopPool.Type.ManualUnmanagedPersistent, true, false, null, true, false,
                    Desktop.Protocols.BLAST, true));
            // The image starts in the PUBLISHING state.
            DesktopPool.Image image = new DesktopPool.Image(DesktopPool.ImageState.PUBLISHING);
            image.setParentVMSnapshotPath("/gold/snap1");
            image.setParentVMSnapshotMOID("snapshot-1");
            // upgradeImage stores both the snapshot path and the MOID.
            pools.upgradeImage(ctx, "images", image, null);

            // The same object is passed again with only the MOID changed.
            image.setParentVMSnapshotMOID("snapshot-2");
            pools.updateImage(ctx, "images", image, null);
            DesktopPool.Image read = pools.getById(ctx, "images").getCurrentImage();
            // The path stays "/gold/snap1" while the MOID moves to "snapshot-2".
            assertEquals("/gold/snap1", read.getParentVMSnapshotPath());
            assertEquals("snapshot-2", read.getParentVMSnapshotMOID());
            // The pool is removed so it does not stay in the shared directory.
            pools.delete(ctx, "images");
        }
    }

    @Test
    void jwtAuthenticatorIsStoredAndReadBack() throws Exception {
        // The authenticator container must exist before create; it is added through the same
        // in-memory server that holds BASE.
        AdamTestSupport.addDomainEntry("dn: OU=Authenticator,OU=Properties," + AdamTestSupport.BASE,
                "objectClass: organizationalUnit");
        AdamJWTAuthenticatorManager jwts = AdamJWTAuthenticatorManager.getInstance();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            jwts.create(ctx, new JwtAuthenticator("jwt1", "https://idp.example/keys", Set.of("key-a", "key-b"),
                    "https://idp.example/", 300, 30, true, null));
            // get(0) expects this authenticator to come first in getAll.
            JwtAuthenticator read = jwts.getAll(ctx).get(0);
            // Set equality, so key order is not tested.
            assertEquals(Set.of("key-a", "key-b"), read.getPublicKeys());
            assertEquals(300, read.getRefreshIntervalInSec());
            assertEquals(30, read.getTimeoutInSec());
            assertTrue(read.isPodLevelEnabled());
        }
    }
}
