package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.vlsi.binding.vdi.version.version33;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * The API version this server answers in: the newest released version of the vdi binding.
 */
public class VersionFactory {

   private static final VmodlVersion CURRENT = new MarkerVersion(version33.class);

   public static VmodlVersion get() {
      return CURRENT;
   }

   private static final class MarkerVersion implements VmodlVersion {
      private final Class<?> marker;

      MarkerVersion(Class<?> marker) {
         this.marker = marker;
      }

      @Override
      public String toString() {
         return marker.getName();
      }
   }
}
