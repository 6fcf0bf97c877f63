package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Placement of VMs with NVIDIA GRID (vGPU) graphics: when the host a VM was placed on has no
 * graphics resources left, the other hosts of the pool's cluster are tried.
 */
public final class GRIDUtil {

   private static final Logger log = Logger.getLogger(GRIDUtil.class);

   private GRIDUtil() {
   }

   /**
    * @return the moids of the hosts of the pool's cluster other than the one the VM is on; empty
    *         when the cache does not know them
    */
   public static List<String> getAlternativeGRIDHosts(String vmMoid, PoolInformation poolInfo) {
      List<String> hosts = new ArrayList<>();
      String vcGuid = Util.nameFromDn(poolInfo.getVmVCDN());
      try {
         CachedResourcePool rp = CachedResourcePool.get(vcGuid, poolInfo.getRpMoid());
         CachedComputeResource cr = CachedComputeResource.get(vcGuid, rp.getOwnerMoid());
         String current = null;
         try {
            current = CachedVirtualMachine.get(vcGuid, vmMoid).getSummaryRuntimeHost();
         } catch (NotInCacheException e) {
            log.debug("VM " + vmMoid + " not in cache, trying all hosts");
         }
         if (cr.getHostMoids() != null) {
            for (String host : cr.getHostMoids()) {
               if (!host.equals(current)) {
                  hosts.add(host);
               }
            }
         }
      } catch (NotInCacheException e) {
         log.debug("No alternative GRID hosts for " + vmMoid + ": " + e.getMessage());
      }
      return hosts;
   }
}
