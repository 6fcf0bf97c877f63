package com.solbevo.vdi.vccache;

import com.solbevo.vim25hic.SelectionSpec;
import com.solbevo.vim25hic.TraversalSpec;

/**
 * Walks of a vCenter's inventory shared by its readers.
 */
public final class VcCache {

   /**
    * The hops from one kind of object to the objects below it: folders to their children,
    * datacenters to their VM, host and datastore folders, compute resources to their pools, hosts
    * and datastores, pools to their child pools.
    */
   private static final String[][] HOPS = { { "Folder", "childEntity" }, { "Datacenter", "vmFolder" },
         { "Datacenter", "hostFolder" }, { "Datacenter", "datastoreFolder" }, { "ComputeResource", "resourcePool" },
         { "ComputeResource", "host" }, { "ComputeResource", "datastore" }, { "ResourcePool", "resourcePool" } };

   private VcCache() {
   }

   /**
    * @return the selection that, from the root folder, reaches every object of the inventory;
    *         each hop names all hops as its next steps, so the walk recurses
    */
   public static SelectionSpec[] getFullTraversal() {
      SelectionSpec[] specs = new SelectionSpec[HOPS.length];
      for (int i = 0; i < HOPS.length; i++) {
         TraversalSpec ts = new TraversalSpec();
         ts.setName(HOPS[i][0] + "." + HOPS[i][1]);
         ts.setType(HOPS[i][0]);
         ts.setPath(HOPS[i][1]);
         ts.setSkip(false);
         for (String[] next : HOPS) {
            SelectionSpec sel = new SelectionSpec();
            sel.setName(next[0] + "." + next[1]);
            ts.getSelectSet().add(sel);
         }
         specs[i] = ts;
      }
      return specs;
   }
}
