package com.solbevo.vdi.desktoptracker;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.Driver;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.loadbalancing.ILoadBalancingPolicy;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.CompositeMap;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Information about a desktop pool
 */
public class PoolInformation extends InformationBase {

   private static final Logger log = Logger.getLogger(PoolInformation.class);

   private final ReadWriteLock updateLock = new ReentrantWriterPreferenceReadWriteLock();

    /**
     * Defensive approach to concurrency.  Do not give out references to the "internals"
     * but always return copies (unsynched anyway)
     *
     * Thread-safe
     */
   private final Map<String, VmInformation> memberVms = Collections.synchronizedMap(new HashMap<String, VmInformation>());

   /**
    * Must hold the same VMs as memberVms. Every insert or rename of a VM has to update both under
    * the write lock.
    */
   private final Set<VmInformation> sortedVms = Collections.synchronizedSortedSet(new TreeSet<VmInformation>(new VMInfoComparator()));

   private final Map<String, MachineInformation> memberMachines = Collections.synchronizedMap(new HashMap<String, MachineInformation>());

   /**
    * A live view over memberMachines and memberVms, not a copy. Reads and sizes cover both maps,
    * while additions go through the underlying maps (addMachine, addVm). A DN held in both would
    * be counted twice by getMachineCount.
    */
   private final Map<String,MachineInformation> allMembers = Collections.synchronizedMap(new CompositeMap(new Map[] {memberMachines, memberVms}));

    /**
     * Tracking of machines assigned to users
     */
    private final Map<String, MachineInformation> sidMachineMap = Collections.synchronizedMap(new HashMap<String, MachineInformation>());

    /**
     * Error state of the pool
     */
    private final ErrorState errorState = new ErrorState();
    private boolean consistent = false;

    private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;
    private Map<String, String> extraConfig = new HashMap<String, String>();
    private int vcGraphicsType = 0;
    private boolean holdCustomization = false;


    private String vmFolder = null;

    private int vmMinimumCount = 0;
    private int vmMaximumCount = 0; 
    private int vmHeadroomCount = 0;

    private String vmPowerPolicy = "";
    private String vmDeletePolicy = "";

    private String vmTemplateName = "";

    private String controllerDN = "";

    private String vmCreatedDate = "";

    private String vmTemplateCustomizationSpec = "";

    private String vmTemplateUpdatePolicy = "";

    private String vmNamePrefix = "";

    private String vmResourcePool = "";

    private List<String> vmDatastores = new ArrayList<String>();

    private String vmReferralTemplate = "";

    private int vmDisconnectTimeout = 0;

    private int vmGracePeriod = 120;

    private boolean startClonedVMs = true;

    private boolean provisioningEnabled = true;
    private boolean provisioningSuspendedOnError = true;

    private boolean assignOnFirstLogon = true;

    private List<String> netLabelSpecs;

    private Set<String> rawBlackouts;

    private final NetworkLabelAssigner netLabelAssigner = new NetworkLabelAssigner();
    private final String denormalizedPoolDN;

   @Override
   public Element getStateXml() {
      Element ret = super.getStateXml();
      ret.setName("PoolInformation");

      addTextElement(ret, "poolType", poolType.getCode());
      addTextElement(ret, "consistent", consistent);
      addTextElement(ret, "vmFolder", vmFolder);
      addTextElement(ret, "vmMaximumCount", vmMaximumCount);
      addTextElement(ret, "vmMinimumCount", vmMinimumCount);
      addTextElement(ret, "vmHeadroomCount", vmHeadroomCount);
      addTextElement(ret, "vmPowerPolicy", vmPowerPolicy);
      addTextElement(ret, "vmDeletePolicy", vmDeletePolicy);
      addTextElement(ret, "vmTemplateName", vmTemplateName);
      addTextElement(ret, "controllerDN", controllerDN);
      addTextElement(ret, "vmCreatedDate", vmCreatedDate);
      addTextElement(ret, "vmTemplateCustomizationSpec", vmTemplateCustomizationSpec);
      addTextElement(ret, "vmTemplateUpdatePolicy", vmTemplateUpdatePolicy);
      addTextElement(ret, "vmNamePrefix", vmNamePrefix);
      addTextElement(ret, "vmResourcePool", vmResourcePool);
      
      Element vmdse = DocumentHelper.createElement("vmDatastores");
      for (String ent : vmDatastores) {
          addTextElement(vmdse, "vmDatastore", ent);
      }
      ret.add(vmdse);
      
      addTextElement(ret, "vmReferralTemplate", vmReferralTemplate);
      addTextElement(ret, "vmDisconnectTimeout", vmDisconnectTimeout);
      addTextElement(ret, "vmGracePeriod", vmGracePeriod);
      addTextElement(ret, "startClonedVMs", startClonedVMs);
      addTextElement(ret, "provisioningEnabled", provisioningEnabled);
      addTextElement(ret, "provisioningSuspendedOnError", provisioningSuspendedOnError);
      addTextElement(ret, "holdCustomization", holdCustomization);

      Element ec_list = DocumentHelper.createElement("extraConfig");
      for (Map.Entry<String,String> i : extraConfig.entrySet()) {
          Element ent = DocumentHelper.createElement("configItem");
          addTextElement(ent, "key", i.getKey());
          addTextElement(ent, "value", i.getValue());
          ec_list.add(ent);
      }
      ret.add(ec_list);

      addTextElement(ret, "vcGraphicsType", vcGraphicsType);

      Element niclist = DocumentHelper.createElement("networkLabelSpecs");
      Map<String, java.util.List<NetworkLabelSpec>> nl_map = netLabelAssigner.getNetworkLabelSpecs();
      // The assigner may have no specs; the element is still added, empty.
      if (null != nl_map) {
          for (java.util.List<NetworkLabelSpec> nl_spec_list : nl_map.values()) {
              addTextElement(niclist, "nicSpecList", nl_spec_list.toString());
          }
      }
      ret.add(niclist);

      ret.add(errorState.getStateXML());

      // A failure building stats is written into the XML as a "problem" element rather than
      // aborting the whole state dump.
      try {
          PoolStats stats = buildStats();
          for (Map.Entry<String, Integer> me : stats.toMap().entrySet()) {
              addTextElement(ret, me.getKey(), me.getValue());
          }
      }
      catch (Exception e) {
          addTextElement(ret, "problem", "Exception while populating PoolStats - " + e);
      }

      return ret;
   }

   /**
     * Create a PoolInformation.
     */
   public PoolInformation(DesktopTracker tracker, String dn) {
        this(tracker, dn, null);
    }

    /**
     * denormalizedPoolDN is null when the two-argument constructor is used.
     */
    public PoolInformation(DesktopTracker tracker, String dn, String denormalizedPoolDN) {
     super(tracker, dn);
     this.denormalizedPoolDN = denormalizedPoolDN;
   }

    /**
     * Returns false when the lock cannot be taken, for example if the thread is interrupted while
     * waiting. Callers must release only after a true result. Writer preference means a waiting
     * writer blocks new readers.
     */
    public boolean lockForRead() {
      try {
         updateLock.readLock().acquire();
         return true;
      } catch(Exception e) {
         log.debug("Unable to lock for read: " + getStringID(), e);
         return false;
      }
   }

   public boolean lockForWrite() {
      try {
         updateLock.writeLock().acquire();
         return true;
      } catch(Exception e) {
         log.debug("Unable to lock for write: " + getStringID(), e);
         return false;
      }
   }

   public void releaseReadLock() {
      updateLock.readLock().release();
   }

   public void releaseWriteLock() {
      updateLock.writeLock().release();
   }

   /**
    * Always returns a new list, empty when no blackouts were set, so callers cannot change the
    * stored set.
    */
   public List<String> getRawBlackouts() {
       return (null == this.rawBlackouts) ? new ArrayList<String>() : new ArrayList<String>(this.rawBlackouts);
   }

   public Driver getDriver() {
      return PoolManager.GetPoolManager().getDriver(getControllerDN());
   }

   public GenericController getGenericController() {
      return PoolManager.GetPoolManager().getGenericController(getControllerDN());
   }

   /**
    * A copy in comparator order; LinkedHashSet keeps that order for the caller.
    */
   public Set<VmInformation> getVms() {
      return new LinkedHashSet<VmInformation>(sortedVms);
   }

   public Set<String> getVmNames() {
      Set<String> ret = new HashSet<String>();
      for (VmInformation vm : memberVms.values()) {
         if (!StringUtils.isBlank(vm.getName())) {
            ret.add(vm.getName());
         }
      }
      return ret;
   }

   public List<String> getVmMoids() {
      return memberVms.values().stream().filter(vm -> !StringUtils.isBlank(vm.getMoid()))
                                        .map(VmInformation::getMoid)
                                        .collect(Collectors.toList());
   }

   public Set<MachineInformation> getMachines() {
      return new HashSet<MachineInformation>(allMembers.values());
   }

   public int getMachineCount() {
      return allMembers.size();
   }

   /**
    * A null state matches nothing and counts as 0.
    */
   public int getVmCountByState(VmInformation.VmState vmState) {
      if (vmState == null) {
         return 0;
      }
      
      Collection<VmInformation> vmsInPool =  memberVms.values();
      int count = 0;
      for (VmInformation vm : vmsInPool) {
         if (vm.getState() == vmState) {
            count++;
         }
      }
      return count;
   }

   public int getVmCountByImage(DesktopPool.Image image) {
       Collection<VmInformation> vmsInPool =  memberVms.values();
       int count = 0;
       try {
           for (VmInformation vm : vmsInPool) {
               // && binds tighter than ||, so a VM counts if either its pending snapshot or its
               // current snapshot matches the image. An exception ends the scan, and the count so
               // far is returned.
               if (vm.getSviVmPendingSnapshotMOID() != null 
                       && vm.getSviVmPendingSnapshotMOID().equals(image.getParentVMSnapshotMOID()) 
                       || vm.getSviVmSnapshotMOID().equals(image.getParentVMSnapshotMOID())) {
                   count++;
               }
           }
       } catch (Exception e) {
           log.warn("Unable to retrieve VMs for Image {} with snapshot moid {} in the pool {}. {}",
                   new Object[]{image.getParentVMPath(), image.getParentVMSnapshotMOID(), getName(), e.getMessage()});
       }
       return count;
   }

   public Set<VmInformation> getVmsOnImage(VM.ImageType imageType) {
       Set<VmInformation> vmsOnImage =  new HashSet<>();
       // A failure on one VM skips only that VM; the rest are still checked.
       for (VmInformation vmInfo : memberVms.values()) {
           try {
               if (vmInfo.getSviVmCurrentImage() == imageType.getType()) {
                   vmsOnImage.add(vmInfo);
               }
           } catch (Exception e) {
               log.warn("Unable to retrieve VM {} for Image {} in the pool {}. {}",
                       new Object[]{vmInfo.getName(), imageType.toString(), getName(), e.getMessage()});
           }
       }
       return vmsOnImage;
   }

   public VmInformation getVmByNormalisedDn(String normalisedVmDn) {
      if(normalisedVmDn == null) {
         return null;
      }
      return memberVms.get(normalisedVmDn);
   }

   /**
    * memberVms lookups expect the normalised DN form; use getVmByNormalisedDn when the DN is
    * already normalised.
    */
   public VmInformation getVm(String vmDn) {
      if(vmDn == null) {
         return null;
      }
      String normalisedVmDn = Util.normaliseDN(vmDn);
      return getVmByNormalisedDn(normalisedVmDn);
   }

   public String getName() {
      return getCn();
   }

   private String displayDNs(Collection<MachineInformation> c) {
        StringBuilder sb = new StringBuilder();
        for (MachineInformation mi : c) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(mi.getNormalizedItemDn());
        }
        return sb.toString();
    }

  /**
   * Dedicated pools return at most the user's assigned machine. Every other pool type, including a
   * null poolType, returns all member DNs whatever their assignment.
   */
  public Set<String> getAssignedMachinesForUser(String userSid) {
      Set<String> returnSet = new HashSet<String>();
      // if the pool is dedicated only the previously assigned machine is returned
      if (poolType != null && poolType.isDedicated()) {
         MachineInformation machineInfo = sidMachineMap.get(userSid);
         if (machineInfo != null) {
            returnSet.add(machineInfo.getItemDn());
         }
      }
      else {
         for (String dn : allMembers.keySet()) {
            returnSet.add(dn);
         }
      }

      if (log.isDebugEnabled()) {
         log.debug("getAssignedMachinesForUser, userSid=" + userSid + ", returnSet=" + returnSet + ", cn=" + getCn());
      }
      return returnSet;
   }

   public Set<MachineInformation> getMachinesForUser(String userSid, boolean powerOn, boolean ignorePowerState) {
      return getMachinesForUser(userSid, powerOn, ignorePowerState, null, true, null);
   }

  /**
    * Get the machines that the user could potentially connect to.
    * @param includeUnassignedIfPersistent whether to include an unassigned machine when the user has no assigned machine
    *   in a persistent pool
    */
   public Set<MachineInformation> getMachinesForUser(String userSid, boolean powerOn, boolean ignorePowerState,
           TimingProfiler timings, boolean includeUnassignedIfPersistent, ILoadBalancingPolicy loadBalancingPolicy) {
      Set<MachineInformation> returnSet = new HashSet<MachineInformation>();
      // A pool with no headroom has no spare VMs to power on in advance, so its candidate
      // filtering below is stricter.
      boolean isAwsPoolWithoutSpare = isAwsProvisioned() && getVmHeadroomCount() == 0;

      // check if the user has a machine assigned explicitly
      MachineInformation machineInfo = sidMachineMap.get(userSid);
      // A user with an explicit assignment only ever gets that one machine, or an empty set if it
      // is not ready. Unassigned machines are never offered in that case, and nothing is powered
      // on.
      if (machineInfo != null) {
            // is this machine eligible for connection?
            if (ignorePowerState || machineInfo.isReadyAndPoweredOn(powerOn, timings)) {
                  returnSet.add(machineInfo);
               }
         else {
            if(log.isDebugEnabled()) {
                        log.debug("assigned machine " + machineInfo.getItemDn() + " is currently unavailable");
            }
         }
      

         if (log.isDebugEnabled()) {
            log.debug("getMachinesForUser machineInfo != null, userSid=" + userSid + ", returnSet=" + displayDNs(returnSet) + ", cn=" + getCn());
         }
      }
      else {
         if(log.isDebugEnabled()) {
            log.debug("getMachinesForUser machineInfo == null, userSid=" + userSid + ", cn=" + getCn());
         }

         if (poolType.isPersistent()) {
            String msg = null;

            // persistent pools that require manual assignment get no unassigned
            // machine; automatic assignment can also be disabled by the caller.
            if (!assignOnFirstLogon) {
               msg = "(the pool requires manual assignment)";
            } else if (!includeUnassignedIfPersistent) {
               msg = "(automatic assignment disabled by caller)";
            }

            // Returns an empty set without scanning members or powering anything on.
            if (msg != null) {
               log.debug("The user has not been assigned to a VM {}", new Object[]{msg});
               return returnSet;
            }
         }

         for (MachineInformation pos : allMembers.values()) {
            // Load is recorded for every member, including machines later filtered out as
            // ineligible.
            if (loadBalancingPolicy != null) {
               loadBalancingPolicy.addLoadForMachine(pos);
            }
           // list the members that could take an unassigned session
           if (pos.couldHaveUnassignedSession()) {
              if (isAwsPoolWithoutSpare) {
                 // AWS pools without spare capacity only offer VMs that are not powering on
                 // and are either free or already hold a session for the user.
                 if (!((VmInformation) pos).isPoweringOn()) {
                    if (!pos.isBusy() || pos.hasActiveSessionForUser(userSid)) {
                       if (log.isTraceEnabled()) {
                          log.trace("AWS-provisioned pool with no spare capacity: adding VM {} (already available or logged in) for user '{}'.",
                                  new Object[]{pos.getCn(), userSid});
                       }
                       returnSet.add(pos);
                    }
                 }
              }
              else {
                 returnSet.add(pos);
              }
           }
         }

         // If no current candidates are ready then power on a pool member if possible
         if (powerOn && shouldPowerOnMachine(returnSet, poolType, isAwsPoolWithoutSpare)) {
            // Powers on at most one VM per call: the first ready, idle, unassigned, unpowered VM
            // found. HashMap iteration order decides which one is chosen when several qualify.
            for (VmInformation pos : memberVms.values()) {
                    boolean isVmNotPowered = (isAwsPoolWithoutSpare && !pos.isPoweringOn() && !pos.isPoweredOn())|| !pos.isPoweredOn();
                    if (isVmNotPowered) {
                     if (pos.isReady() && !pos.isInTransition() && !pos.isAssigned()) {
                        addStartVMTimingsToLaunchTimings(pos.getCn(), timings);
                        returnSet.add(pos);
                       if (log.isTraceEnabled()) {
                          log.trace("Powering on VM {} for user {} in pool {}", new Object[]{pos.getCn(), userSid, getCn()});
                       }
                        handlePowerOnAction(pos);
                        break;
                     }
                  }
               }
         }
      }
      
      return returnSet;
   }

    /**
     * Returns true as soon as the rename is handed to a new thread, not when it has been applied,
     * so callers may still read the old name for a while. It returns false only when no member VM
     * is stored under this VM's item DN.
     */
    public boolean onVmNameChange(final VmInformation theVm, final String newName) {
        if (!memberVms.containsKey(theVm.getItemDn())) {
            return false;
        }
        (new Thread("PoolInformationSetVmName-" + theVm.getItemDn())
        {
            @Override
            public void run()
            {
                String oldName = theVm.getName();
                boolean isWriteLockAcquired = lockForWrite();
                if (isWriteLockAcquired) {
                    try {
                        // Remove, rename, then re-add, in that order, so the TreeSet re-sorts the
                        // VM. If ordering depends on the name, removing after the rename could
                        // fail to find the element and leave a stale entry.
                        sortedVms.remove(theVm);
                        theVm.setMachineName(newName);
                        sortedVms.add(theVm);
                    } finally {
                        releaseWriteLock();
                }
                }
                else {
                    // If the lock cannot be taken, the rename is dropped entirely: neither the
                    // name nor the sorted position changes.
                    log.fatal("Unable to acquire write lock in onVmNameChange - " + theVm.getItemDn());
                    return;
               }

                if(log.isDebugEnabled()) {
                    log.debug("Changed name of VM from " + oldName + " to " + newName);
         }
      }
        })
                .start();
        return true;
     }

    public void addVm(VmInformation theVm) {
      boolean isWriteLockAcquired = lockForWrite();
      if (isWriteLockAcquired) {
        try {
           // Adding a VM that is already a member does nothing, so no duplicate assignment or
           // membership event is raised.
           if (!memberVms.containsValue(theVm)) {
              memberVms.put(theVm.getItemDn(), theVm);
              boolean addedFlag = sortedVms.add(theVm);
              if (log.isDebugEnabled()) {
                 log.debug("Added member " + theVm.getStringID() + " to " + getStringID() + " with status=" + addedFlag);
              }
              // Runs after the VM is in both collections, so the back-reference never points at a
              // pool that does not yet list it.
              theVm.setPoolInformation(this);

              // Assigned VMs are registered in sidMachineMap on entry, so getMachinesForUser finds
              // them as the user's assigned machine.
              if (theVm.isAssigned()) {
                 if(isAllowMultipleAssignments()) {
                        setMachineForUsers(theVm);
                 }
                 else {
                        setMachineForUser(theVm, theVm.getOwnerSid());
                 }
              }

              onMembershipChange(theVm, true);
           }
        } finally {
          releaseWriteLock();
        }
        return;
      }

      log.fatal("Unable to acquire write lock on addVm - " + getItemDn());
   }

   protected void addMachine(MachineInformation theMachine) {
      boolean isWriteLockAcquired = lockForWrite();
      if (isWriteLockAcquired) {
         try {
            // Adding the same machine twice does nothing, as in addVm.
            if (!memberMachines.containsValue(theMachine)) {
               if(log.isDebugEnabled()) {
                  log.debug("Added member " + theMachine.getStringID() + " to " + getStringID());
               }
               memberMachines.put(theMachine.getItemDn(), theMachine);
               theMachine.setPoolInformation(this);

              if (theMachine.isAssigned()) {
                         if(isAllowMultipleAssignments()) {
                                setMachineForUsers(theMachine);
                         }
                         else {
                                setMachineForUser(theMachine, theMachine.getOwnerSid());
                         }
                      }

               onMembershipChange(theMachine, true);
            }
         } finally {
            releaseWriteLock();
         }
         return;
      }

      log.fatal("Unable to acquire write lock on addMachine - " + getItemDn());
   }

    /**
     * Each owner SID takes and releases the write lock separately, so other threads can see a
     * partial assignment between SIDs.
     */
    public void setMachineForUsers(MachineInformation theMachine) {
        // A machine with null owner SIDs registers no users.
        if (theMachine.getOwnerSids() != null) {
            for (final String ownerSid : theMachine.getOwnerSids()) {
                setMachineForUser(theMachine, ownerSid);
            }
        }
    }

     public void setMachineForUser(MachineInformation theMachine, String userSid) {
        // The lock is reentrant, so this nested acquisition works when called from addVm or
        // addMachine, which already hold the write lock.
        boolean isWriteLockAcquired = lockForWrite();
        if (isWriteLockAcquired) {
            try {
                if(log.isDebugEnabled()) {
                    log.debug("setMachineForUser before, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));
                }

               if (sidMachineMap.containsKey(userSid)) {
                  sidMachineMap.remove(userSid);
                }
                // Each user SID maps to exactly one machine. A later call for the same SID
                // replaces the earlier machine.
                sidMachineMap.put(userSid, theMachine);

                if(log.isDebugEnabled()) {
                    log.debug("setMachineForUser after, userSid=" + userSid + ", cn=" + getCn() + ", containsKey=" + sidMachineMap.containsKey(userSid) + ", theMachine.getItemDn()=" + (theMachine == null ? "" : theMachine.getItemDn()));
                }
            } finally {
                releaseWriteLock();
            }
            return;
        }

        log.fatal("Unable to acquire write lock on set VM for user - " + getItemDn());
    }

    
}
