package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for maintaining the info on all network labels available in a
 * pool. Manages the set of network labels by NIC name.
 *
 */
public class NetworkLabelAssigner
{
   
   private static final Logger log = Logger.getLogger(NetworkLabelAssigner.class);
   private static final EventLogger events = new EventLogger();

   /**
    * Key is the NIC names and values are NetworkLabelSpec objects sorted in
    * their natural order.
    */
   private Map<String, List<NetworkLabelSpec>> networkLabelSpecs = new HashMap<String, List<NetworkLabelSpec>>();

   /**
    * Processes information of label specs for all NICs in the pool and store the info in memory.
    * 
    * @param networkLabelSpecLdapStrings
    *            List of all possible label specs for all NICs of a pool.
    * @param poolDn
    *            pool DN, used only to print log
    */
   synchronized public void processNetworkLabelSpecs(List<String> networkLabelSpecLdapStrings, final String poolDn)
   {
       // Built in a fresh map and swapped in at the end, so readers holding this monitor never see
       // a half-built list. Null input yields an empty map, which disables assignment.
       Map<String, List<NetworkLabelSpec>> newSpecs = new HashMap<String, List<NetworkLabelSpec>>();
       
       // Create NetworkLabelSpec objects from input and group them by NIC name
       if (networkLabelSpecLdapStrings != null)
       {
           for (String specLdapString : networkLabelSpecLdapStrings)
           {
               NetworkLabelSpec spec = new NetworkLabelSpec(specLdapString);
               String specNicName = spec.getNicName();

               List<NetworkLabelSpec> specList = newSpecs.get(specNicName);
               if (specList == null)
               {
                   specList = new ArrayList<NetworkLabelSpec>();
                   newSpecs.put(specNicName, specList);
               }
               specList.add(spec);
           }
       }
       
       // Sort each NIC's spec list.
       sortSpecs(newSpecs);

       // The comparison runs only with debug enabled, and logs only when the spec set changed.
       if (log.isDebugEnabled() && !newSpecs.equals(networkLabelSpecs))
       {
           if (newSpecs.size() == 0)
           {
               log.debug("Pool::" + poolDn + "::Network label automatic assignment is now disabled.");
           }
           else
           {
               for (Map.Entry<String, List<NetworkLabelSpec>> entry : newSpecs.entrySet())
               {
                   log.debug("Pool::" + poolDn + "::Network label automatic assignment for NIC " + entry.getKey() + " is now the spec list " + entry.getValue());
               }   
           }
       }
       
       networkLabelSpecs = newSpecs;
   }

   /**
    * Natural order fixes the order in which assignNewNetworkLabels tries labels: the first enabled
    * spec under capacity wins.
    */
   private void sortSpecs(Map<String, List<NetworkLabelSpec>> specMap)
   {
       for (List<NetworkLabelSpec> specList : specMap.values())
       {
           if (specList != null)
               Collections.sort(specList);
       }
   }

   /**
    * Assign new network labels to VM. Sequentially goes through all network
    * label specs for each NIC to find the first spec that is under max VM
    * limit. Stores the new network label assignments in LDAP machine object
    * first, and then in memory.
    * <p>
    * We send a BROKER_NETWORK_LABEL_CURRENT_CAPACITY_REACHED event when a network label
    * assignment causes max VM limits to be reached for a network label, and a
    * BROKER_NETWORK_LABEL_ALL_CAPACITY_REACHED event when every enabled label of a NIC
    * is already at capacity.
    *
    * @param poolInfo
    *            pool we are processing.
    * @param vmInfo
    *            VM to which we are assigning the network labels
    * @param nicNames
    *            Names of all NICs on the VM. This function only assigns label
    *            values for these NICs.
    * @return Map of assigned label names keyed by NIC names. Returns null if
    *         can't read pool info or errors occur on the basic read/write
    *         operations to LDAP.
    */
   public Map<String, String> assignNewNetworkLabels(final PoolInformation poolInfo, final VmInformation vmInfo, List<String> nicNames)
   {
       Map<String, String> newLabelAssignsByNic = new HashMap<String, String>(); // The label assignments by NIC for this function call.

       // Get a copy of all VMs in the pool under the read lock.
       if (!poolInfo.lockForRead())
       {
           log.error("Fail to lock pool " + poolInfo.getName() + " for read in getNetworkLabelUsages");
           return null;
       }
       Set<VmInformation> vms;
       try
       {
           vms = poolInfo.getVms();
       }
       finally
       {
           poolInfo.releaseReadLock();
       }

       // Look at label usage and find a spot to assign this VM.
       synchronized (this)  // Synchronize so specs and usage stats don't change mid-way through.
       {
           Map<String, Map<String, Integer>> usages = getNetworkLabelUsages(vms);
           if (usages == null)
           {
               log.error("Failed to retrieve network label usages for pool " + poolInfo.getName() + ". Skipping automatic assignment for VM " + vmInfo.getName() + ".");
               return null;
           }
           
           // A NIC with no spec list gets no entry in the result.
           for (String nicName : nicNames)
           {
               List<NetworkLabelSpec> specs = networkLabelSpecs.get(nicName);
               if (specs == null || specs.isEmpty())
               {
                   continue;
               }
               
               Map<String, Integer> nicUsages = usages.get(nicName);
               NetworkLabelSpec lastSpec = null;
               // Holds the usage of the last enabled spec tried, for the over-capacity log.
               Integer lastUsage = 0;
               String assignedLabelName = null;
                
               for (NetworkLabelSpec spec : specs)
               {
                   if (!spec.isEnabled())
                   {
                       continue;
                   }
                   
                   lastSpec = spec;
                   String labelName = spec.getLabelName();
                   int maxUsage = spec.getMaxVM();
                   
                   if (nicUsages == null)  // No usage info. Assign label.
                   {
                       lastUsage = 0;
                   }
                   else
                   {
                       lastUsage = nicUsages.get(labelName); // Null if no usage info recorded for the label.
                       if (lastUsage == null)
                       {
                           lastUsage = 0;
                       }
                   }

                   // A maxVM of 0 means unlimited and never fires the capacity event. For example,
                   // with maxVM 5 and usage 4, the label is assigned and the new usage 5 fires the
                   // event; at usage 5 the spec is skipped.
                   if (maxUsage == 0 || lastUsage < maxUsage)
                   {
                       assignedLabelName = labelName;
                       // If we're assigning max capacity, then let the user know that the current capacity has been reached.
                       if (lastUsage + 1 == maxUsage)
                       {
                           sendCurrentCapacityReachedEvent(assignedLabelName, nicName, maxUsage, poolInfo, vmInfo);
                       }                        
                       if (log.isDebugEnabled())
                           log.debug("Assigning network label " + labelName + " on NIC " + nicName + " to VM " + vmInfo.getName()
                                   + " in pool " + poolInfo.getName() + " with new usage " + (lastUsage + 1) + " of " + maxUsage);
                       break;
                   }
               }
                
               // Perform logging for lack of available labels.
               if (lastSpec == null)
               {
                   log.error("All network labels available for NIC " + nicName + " in pool " + poolInfo.getName() + " are disabled");
               }
               else  // At least one enabled spec existed for this NIC.
               {
                   // When every enabled spec is full, the last enabled spec in sort order is still
                   // assigned, over capacity, and an all-capacity event is sent.
                   if (assignedLabelName == null)  // All enabled specs at max capacity.
                   {
                       String lastLabelName = lastSpec.getLabelName();
                       log.error("Total network label capacity for NIC " + nicName + " in pool " + poolInfo.getName() + " has been reached. " +
                               "Assigning label " + lastLabelName + " over capacity of " + lastSpec.getMaxVM() + " to " + (lastUsage + 1));
                       
                       sendAllCapacityReachedEvent(nicName, poolInfo, vmInfo);
                       assignedLabelName = lastLabelName;
                   }
                   
                   newLabelAssignsByNic.put(nicName, assignedLabelName);
               }
           }
           
           try
           {
               // LDAP is written before memory. On failure the method returns null and the VM's
               // in-memory labels stay unchanged. An empty map is still written.
               vmInfo.updateMachineAttrInLdap("pae-AutoAssignedNetworkLabels", Util.nameValuePairAttrAsStringList(newLabelAssignsByNic, true));
           }
           catch (Exception e)
           {
               log.error("Failed to write new VM network label values to LDAP for VM " + vmInfo.getName() + " in pool " + poolInfo.getName() 
                       + ". Skipping automatic assignment.");
               return null;
           }
           
           // Updated while still holding this monitor, so another assignment on this object cannot
           // count usages between the LDAP write and this update.
           vmInfo.setNetworkLabelsByNic(newLabelAssignsByNic);
           return newLabelAssignsByNic;
       }
   }

   /**
    * Get count of assigned network labels by NIC and by label names given a
    * set of VMs.
    * 
    * @param vms
    *           List of VMs in the same pool which usage is calculated against.
    * @return A map for network label usages by NIC. The keys are NIC names and
    *         values contain map of label name and its usage.
    */
   public Map<String, Map<String, Integer>> getNetworkLabelUsages(Set<VmInformation> vms)
   {
       // Counts per NIC, then per label; VMs with no label map are skipped. For example, two VMs
       // with nic1→A and one with nic1→B give {nic1: {A: 2, B: 1}}.
       Map<String, Map<String, Integer>> usagesByLabelByNic = new HashMap<String, Map<String, Integer>>();

       for (VmInformation curVM : vms)
       {
           Map<String, String> curLabelsByNic = curVM.getNetworkLabelsByNic();
           if (curLabelsByNic == null)
               continue;
           
           for (Map.Entry<String, String> nicAndLabel : curLabelsByNic.entrySet())
           {
               String curNic = nicAndLabel.getKey();
               String curLabel = nicAndLabel.getValue();

               Map<String, Integer> labelToUsage = usagesByLabelByNic.get(curNic);
               if (labelToUsage == null)
               {
                   labelToUsage = new HashMap<String, Integer>();
                   usagesByLabelByNic.put(curNic, labelToUsage);
               }

               Integer curUsage = labelToUsage.get(curLabel);
               if (curUsage == null)
                   curUsage = 0;
               labelToUsage.put(curLabel, curUsage + 1);
            }
        }

        return usagesByLabelByNic;
    }
   
   /**
    * Send event that the capacity of a network label has been reached.
    */
   public static void sendCurrentCapacityReachedEvent(String labelName, String nicName, int maxUsage, PoolInformation poolInfo, VmInformation vmInfo)
   {
       Event event = events.create(EventType.BROKER_NETWORK_LABEL_CURRENT_CAPACITY_REACHED);
       event.put(EventAttribute.PROP_NETWORK_LABEL_NAME, labelName);
       event.put(EventAttribute.PROP_NIC_NAME, nicName);
       event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
       event.put(EventAttribute.PROP_NETWORK_LABEL_CAPACITY, maxUsage);
       event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
       events.send(event);
   }

   /**
    * Send event that all label capacity has been reached for this NIC.
    */
   public static void sendAllCapacityReachedEvent(String nicName, PoolInformation poolInfo, VmInformation vmInfo)
   {
       Event event = events.create(EventType.BROKER_NETWORK_LABEL_ALL_CAPACITY_REACHED);
       event.put(EventAttribute.PROP_NIC_NAME, nicName);
       event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
       event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
       event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
       events.send(event);
   }

   /**
    * Unsynchronized read. Returns true once any NIC has a spec list, even if every spec in it is
    * disabled.
    */
   public boolean isEnabled()
   {
       if (networkLabelSpecs == null || networkLabelSpecs.isEmpty())
       {
           return false;
       }
       else
       {
           return true;
       }
   }
   
   /**
    * @return Unmodifiable copy of the label specs keyed by NIC name.
    */
   synchronized public Map<String, List<NetworkLabelSpec>> getNetworkLabelSpecs()
   {
       // The outer map is new each call. The lists are read-only views over the stored lists
       // rather than copies.
       Map<String, List<NetworkLabelSpec>> copy = new HashMap<String, List<NetworkLabelSpec>>();
       for (Map.Entry<String, List<NetworkLabelSpec>> entry : this.networkLabelSpecs.entrySet())
       {
           copy.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
       }
       return Collections.unmodifiableMap(copy);
   }
}
