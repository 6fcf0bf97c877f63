/*
 * Picks the datastore for a new clone by querying the virtual center live rather than a cache.
 * selectDatastoreToClone splits each pool path at its last '/', resolves the compute resource by
 * inventory path, reads its datastore list, then reads name, accessibility and free space of each
 * datastore and keeps the accessible name match with the most free space. The choice stays in
 * selected and selectedFreeSpace, which getStateXml reports after the last call.
 */
package com.solbevo.vdi.vcsupport25;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vim25hic.ArrayOfManagedObjectReference;
import com.solbevo.vim25hic.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Chooses the datastore for a new VM by asking the virtual center directly: each of the pool's
 * datastore paths (compute resource path and datastore name) is resolved and the accessible
 * datastore with the most free space wins.
 */
public class DatastoreSelector25 {

   private static final Logger log = Logger.getLogger(DatastoreSelector25.class);

   private final List<String> datastorePaths;
   private final String poolName;
   private final ServiceConnection25 connection;
   private final VmController25 template;
   private String selected;
   private long selectedFreeSpace;

   public DatastoreSelector25(List<String> datastorePaths, String poolName, ServiceConnection25 connection,
         VmController25 template) {
      // A null list becomes empty, so selection then throws VmException25 instead of failing on
      // the loop.
      this.datastorePaths = datastorePaths == null ? new ArrayList<>() : datastorePaths;
      this.poolName = poolName;
      this.connection = connection;
      this.template = template;
   }

   /**
    * @return the moid of the chosen datastore
    * @throws AllDatastoresFullException25 when the accessible ones have no free space
    * @throws VmException25 when none can be found
    */
   public String selectDatastoreToClone() throws VmException25 {
      // Reset per call so an earlier choice never survives; -1 lets the first positive free space
      // win.
      selected = null;
      selectedFreeSpace = -1;
      boolean found = false;
      for (String path : datastorePaths) {
         int index = path.lastIndexOf('/');
         // Skips paths without '/' (index -1) or with only a leading one, e.g. "/ds1" (index 0),
         // since no parent path remains.
         if (index < 1) {
            continue;
         }
         ManagedObjectReference parent = connection.findManagedObject(path.substring(0, index));
         if (parent == null) {
            log.warn("Pool " + poolName + ": " + path.substring(0, index) + " not found");
            continue;
         }
         Object list = connection.getPropertyValue(parent, "datastore");
         if (!(list instanceof ArrayOfManagedObjectReference)) {
            continue;
         }
         for (ManagedObjectReference ds : ((ArrayOfManagedObjectReference) list).getManagedObjectReference()) {
            Object[] summary = connection.getProperties(ds,
                  new String[] { "summary.name", "summary.accessible", "summary.freeSpace" });
            // Only a name equal to the text after the last '/' counts; a null accessible flag
            // counts as inaccessible.
            if (!path.substring(index + 1).equals(summary[0]) || !Boolean.TRUE.equals(summary[1])) {
               continue;
            }
            // Set even when the datastore is full, so the "all full" error can be told from "none
            // found".
            found = true;
            long free = summary[2] instanceof Long ? (Long) summary[2] : 0L;
            // Strictly greater keeps the first of equal datastores; zero free space is never
            // chosen.
            if (free > selectedFreeSpace && free > 0) {
               selected = ds.getValue();
               selectedFreeSpace = free;
            }
         }
      }
      if (selected == null) {
         if (found) {
            throw new AllDatastoresFullException25("All datastores of pool " + poolName + " are full");
         }
         throw new VmException25("No accessible datastore for pool " + poolName + " (template "
               + template.getVmPath() + ")");
      }
      return selected;
   }

   public Element getStateXml() {
      Element e = DocumentHelper.createElement("DatastoreSelector25");
      e.addAttribute("pool", poolName);
      // Before any selection this writes "null" and a free space of -1.
      e.addAttribute("selected", String.valueOf(selected));
      e.addAttribute("freeSpace", Long.toString(selectedFreeSpace));
      for (String path : datastorePaths) {
         e.addElement("datastore").setText(path);
      }
      return e;
   }
}
