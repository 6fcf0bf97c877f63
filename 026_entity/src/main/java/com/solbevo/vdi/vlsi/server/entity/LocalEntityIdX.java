/*
 * Base for ids of entities that live in the local cluster: every such id reports a cluster id, and
 * that id is the local cluster GUID. The GUID is read once from the common configuration object
 * under the global configuration base DN. It is then cached in a static field shared by every
 * subclass and thread.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

import java.util.List;

/**
 * An entity id for cluster-local entities
 */
public abstract class LocalEntityIdX extends EntityIdX {
   private static final Logger log = Logger.getLogger(LocalEntityIdX.class);
   private static final long serialVersionUID = 1L;

   protected LocalEntityIdX() {
   }

   protected LocalEntityIdX(List<String> typeHierarchy) {
      super(typeHierarchy);
   }

   protected LocalEntityIdX(List<String> typeHierarchy, String internalId) {
      super(typeHierarchy, internalId);
   }

   protected LocalEntityIdX(String internalId) {
      super(internalId);
   }

   protected LocalEntityIdX(EntityId id) {
      super(id);
   }

   @Override
   protected final boolean hasClusterId() {
      return true;
   }

   @Override
   protected final String getClusterId() {
      return getClusterGuid();
   }

   /**
    * Uses double-checked locking: the volatile read skips the lock once a value is cached, and the
    * second check inside the lock stops two threads from both querying the directory. A directory
    * failure is rethrown unchecked and leaves the cache null, so the next call tries again.
    */
   public static String getClusterGuid() {
      if (clusterGuid != null) {
         return clusterGuid;
      }
      synchronized (LocalEntityIdX.class) {
         if (clusterGuid == null) {
            VDIContext ctx = null;
            try {
               ctx = VDIContext.getDefaultContext();
               CommonConfiguration cfg = ADAMCommonConfigManager.Factory.getInstance()
                     .getByDN(ctx, "CN=Common," + ctx.getGlobalConfigurationBaseDN());
               clusterGuid = cfg.getBrokerGUID();
            } catch (LinkageError e) {
               // just set to "null" so we don't keep trying
               clusterGuid = "null";
            } catch (ADAMServerException ase) {
               throw new RuntimeException("Failed to determine local cluster GUID", ase);
            } finally {
               // Runs on every path out of the try, including the rethrow.
               VDIContext.release(ctx);
            }
            if (log.isDebugEnabled()) {
               log.debug("Determined local cluster GUID to be " + clusterGuid);
            }
         }
      }
      return clusterGuid;
   }

   private static volatile String clusterGuid = null;
}
