package com.solbevo.vdi.vccache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.coreadmin.vccache.CachedObject;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VimStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A read of the stand-in VC's inventory replaces the VC's cache entries and drops those the VC no
 * longer has.
 */
class VcCacheFederatedTaskTest {

   private static final String VC_DN = "cn=vc1,ou=virtualcenter,ou=properties,dc=vdi,dc=example,dc=int";
   private static final String VC_GUID = "vc1";

   @AfterEach
   void disconnect() {
      CachedObject.removeVc(VC_GUID);
      ServiceConnection25.exitInstance(VC_DN);
      ServiceConnection25.setVimPortFactory(null);
   }

   @Test
   void poolsAndDisksGoneFromTheVcAreDropped() throws Exception {
      new VimStandIn().install();
      ServiceConnection25 conn = ServiceConnection25.createInstanceOrFail(VC_DN, "admin", "secret", "https://127.0.0.1/sdk");
      // left by an earlier read: a resource pool and a VM's disk since deleted in the VC
      CachedObject.put(new CachedResourcePool(VC_GUID, "resgroup-9"));
      CachedObject.put(new CachedVirtualDisk(VC_GUID, "vm-9-2000"));

      VcCacheFederatedTask.refresh(VC_GUID, conn);

      assertEquals("Resources", CachedResourcePool.get(VC_GUID, "resgroup-1").getName());
      assertThrows(NotInCacheException.class, () -> CachedResourcePool.get(VC_GUID, "resgroup-9"));
      assertThrows(NotInCacheException.class, () -> CachedVirtualDisk.get(VC_GUID, "vm-9-2000"));
   }
}
