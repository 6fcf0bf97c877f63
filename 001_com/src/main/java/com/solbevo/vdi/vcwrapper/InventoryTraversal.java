package com.solbevo.vdi.vcwrapper;

/**
 * What a walk of the VC inventory takes on each hop, named source "2" target: f (folder),
 * dc (datacenter), hf/vf (host and VM folders), df (datastore folder), cr (compute resource),
 * rp (resource pool), host, vm, ds (datastore), net (network), "all" for every target, "self" for
 * the object itself. Subclasses fill in a T per hop: traversal specs, or the properties to read.
 */
public abstract class InventoryTraversal<T> {

   protected T f2allTraversal;
   protected T f2fTraversal;
   protected T f2dfTraversal;
   protected T f2hfTraversal;
   protected T f2vfTraversal;
   protected T f2dcTraversal;
   protected T f2crTraversal;
   protected T f2rpTraversal;
   protected T f2hostTraversal;
   protected T f2vmTraversal;
   protected T f2dsTraversal;
   protected T dc2allTraversal;
   protected T dc2fTraversal;
   protected T dc2hfTraversal;
   protected T dc2vfTraversal;
   protected T dc2selfTraversal;
   protected T dc2crTraversal;
   protected T dc2rpTraversal;
   protected T dc2hostTraversal;
   protected T dc2vmTraversal;
   protected T dc2dsTraversal;
   protected T cr2allTraversal;
   protected T cr2selfTraversal;
   protected T cr2rpTraversal;
   protected T cr2hostTraversal;
   protected T cr2dsTraversal;
   protected T cr2netTraversal;
   protected T rp2allTraversal;
   protected T rp2rpTraversal;
   protected T rp2selfTraversal;
   protected T host2selfTraversal;
   protected T vm2selfTraversal;

   /**
    * @param hop the hop's name without the "Traversal" suffix, e.g. "f2vm"
    * @return what the hop takes, null for an unknown hop
    */
   public T getTraversal(String hop) {
      switch (hop) {
         case "f2all": return f2allTraversal;
         case "f2f": return f2fTraversal;
         case "f2df": return f2dfTraversal;
         case "f2hf": return f2hfTraversal;
         case "f2vf": return f2vfTraversal;
         case "f2dc": return f2dcTraversal;
         case "f2cr": return f2crTraversal;
         case "f2rp": return f2rpTraversal;
         case "f2host": return f2hostTraversal;
         case "f2vm": return f2vmTraversal;
         case "f2ds": return f2dsTraversal;
         case "dc2all": return dc2allTraversal;
         case "dc2f": return dc2fTraversal;
         case "dc2hf": return dc2hfTraversal;
         case "dc2vf": return dc2vfTraversal;
         case "dc2self": return dc2selfTraversal;
         case "dc2cr": return dc2crTraversal;
         case "dc2rp": return dc2rpTraversal;
         case "dc2host": return dc2hostTraversal;
         case "dc2vm": return dc2vmTraversal;
         case "dc2ds": return dc2dsTraversal;
         case "cr2all": return cr2allTraversal;
         case "cr2self": return cr2selfTraversal;
         case "cr2rp": return cr2rpTraversal;
         case "cr2host": return cr2hostTraversal;
         case "cr2ds": return cr2dsTraversal;
         case "cr2net": return cr2netTraversal;
         case "rp2all": return rp2allTraversal;
         case "rp2rp": return rp2rpTraversal;
         case "rp2self": return rp2selfTraversal;
         case "host2self": return host2selfTraversal;
         case "vm2self": return vm2selfTraversal;
         default: return null;
      }
   }
}
