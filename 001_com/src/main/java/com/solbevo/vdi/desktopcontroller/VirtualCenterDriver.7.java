package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.pendingoperations.TaggingPO;
import com.solbevo.vdi.vcsupport25.MachineId;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {

    static Logger log = Logger.getLogger(VirtualCenterDriver.class);

    /**
     * Per-pool cap on outstanding refits plus VMs collected for logoff notification.
     */
    protected int vmAllRefitLimit = 12;

    private String cloudChannelConfigData = null;

    private void determineScheduledOperations(PoolInformation poolInfo,
                                              PoolInformation.PoolStats currentStats) throws Exception {
        Iterator<VmInformation> pos = null;
        // Automated instant clone farms are ordered by session count as well as scheduling
        // priority.
        if (poolInfo.isAutomatedInstantCloneFarm()) {
            pos = sortBySchedulingPriorityAndSessions(poolInfo.getVms()).iterator();
        } else {
            pos = sortBySchedulingPriority(poolInfo.getVms()).iterator();
        }

        Date currentTime = new Date();
        // variables for logoff
        String logoffMsg = "Your desktop is scheduled for an important update and will be restarted in 300000 minutes. Please save any unsaved work now.";
        // 300000 ms is 5 minutes. This default stays when common config cannot be read.
        long gracefulTime = 300000;
        boolean showLogoffMessage = true;

        boolean hasRefitVmCapacity = true;

        // Combined budget of refits and logoff notifications for this pool. For example, 12 minus
        // 5 outstanding refits leaves room to collect 7 VMs. If outstanding refits exceed the
        // limit the value is negative, and no VM is collected.
        int notificationCapacity = vmAllRefitLimit - pendingOperationSet.outstandingRefitOps( poolInfo );
        boolean icSysprepCustomizingLimitReached = false;

        List<VmInformation> vmsToNotify = new LinkedList<VmInformation>();

        int refitsScheduled = 0;  //only tracks refits in the loop, not queued to queue

        SVIConstants.SviOperation operation = null;

        boolean rollingRefitDisabled = true; //backend Refit config
        // fetching Common config even if not required at this point, since its also used later on
        CommonConfiguration commonConfig = null;
        try {
            commonConfig = getCommonConfig();
            if (null == commonConfig) {
                log.error("Failed to retrieve CommonConfig object.");
                rollingRefitDisabled = true;
            } else {
                //config param says rolling refit is allowed
                rollingRefitDisabled = commonConfig.getRollingRefitDisabled();

                // Fetch logoff notification parameters
                showLogoffMessage = commonConfig.isShowForcedLogoffMessage();
                logoffMsg = commonConfig.getForcedLogoffMessage();
                // Minutes to milliseconds. For example, 5 gives 300000.
                gracefulTime = commonConfig.getForcedLogoffTimeout() * 60 * 1000; // in milliseconds
            }

        } catch (Exception ex) {
            log.error("Failed to retrieve CommonConfig object:" + ex.getMessage());
            rollingRefitDisabled = true; //taking safest approach
        }

        //RollingRefit per pool config param, zero implies rolling refit not allowed
        int minNumReadyVMs = poolInfo.getSviRollingRefitMinReadyVM();
        boolean applyRollingRefit = (minNumReadyVMs > 0);
        // Number of VMs that may still leave READY for a rolling refit in this pass. For example,
        // 10 ready, 1 disabled and a minimum of 3 gives 6. Zero or negative means none may go.
        int refitVMforRolling = poolInfo.getVmCountByState(VmInformation.VmState.READY) - poolInfo.getDisabledVmCount() - minNumReadyVMs;

        // check to see whether we have reached the vc ic sysprep ngvc customizing vm creation limit
        if (poolInfo.isSysprepNgvcPool()) {
            int icNgvcCustomizingVMs = currentStats.getCustomizingVMs();
            int icSysprepCustomizingLimit = getICSysprepCustomizingLimit(poolInfo);
            if (icNgvcCustomizingVMs >= icSysprepCustomizingLimit) {
                icSysprepCustomizingLimitReached = true;
            }
        }

        while (pos.hasNext()) {

            VmInformation vmInfo = pos.next();

            VmInformation.VmState s = vmInfo.getState();
            //initial local check of VM
            if (s == VmInformation.VmState.MAINTENANCE || s == VmInformation.VmState.MAINTENANCE_INTERNAL ||
                    s == VmInformation.VmState.CUSTOMIZING || s == VmInformation.VmState.READY ||
                    s == VmInformation.VmState.ERROR || s == VmInformation.VmState.MAINTENANCE_ADMIN) {

                SVIConstants.SviOperationStatus rstatus = vmInfo.localSviOperationStatus();
                SVIConstants.SviOperationPolicy autoRefreshPolicy = vmInfo.localSviPendingAutoRefreshPolicy();


                // This cheap local check runs before the ADAM read. It keeps VMs that show a
                // scheduled or cancelling operation, or a pending auto-refresh, and that are not
                // in transition or already in the pending set.
                if ((rstatus != SVIConstants.SviOperationStatus.scheduled &&
                        rstatus != SVIConstants.SviOperationStatus.cancelling && autoRefreshPolicy == null) ||
                        vmInfo.isInTransition() || pendingOperationSet.isInSet(vmInfo.getVmPath())) {
                    continue;
                }

                VM vm;
                try {
                    vm = vmInfo.getAdamVm();
                    // The cached status is refreshed from ADAM before the stored values are
                    // re-checked below.
                    vmInfo.setVmSviOperationStatus(vm.getSviOperationStatus());
                } catch (Exception ex) {
                    log.error("Error getting VM " + vmInfo.getName() + " from ADAM:");
                    if (log.isDebugEnabled()) {
                        log.debug("Error getting VM " + vmInfo.getName() + " from ADAM:", ex);
                    }
                    continue;
                }

                // check to see whether we have reached the vc ic sysprep ngvc customizing vm creation limit
                // don't reach out to start IC finalize operation as it will again create 1 or more vm's in customizing state
                if (icSysprepCustomizingLimitReached && vm.getSviPendingOperation() != SVIConstants.SviOperation.finalize) {
                    continue;
                }

                // check to see if the stored state still indicates a scheduled or cancelling operation
                rstatus = vm.getSviOperationStatus();
                autoRefreshPolicy = vm.getSviPendingAutoRefreshPolicy();

                if (rstatus != SVIConstants.SviOperationStatus.scheduled && autoRefreshPolicy == null) {
                    // A cancel is started only while fewer than 64 local pending operations exist.
                    // Otherwise this VM gets no cancel in this pass.
                    if (rstatus == SVIConstants.SviOperationStatus.cancelling && PendingOperation.getLocalPOCount() < 64) {
                        PendingOperation.CancelRefitVm(this, poolInfo, vmInfo);
                    }
                    continue;
                }

                // Tagging is dispatched before any capacity check, so it never uses refit
                // capacity.
                if (startSheduledOperations(vmInfo, poolInfo, vm.getSviPendingOperation())) {
                    continue; //tagging operation scheduled
                }

                // Once capacity is found lacking it is not queried again in this pass. Archive
                // operations are judged by ArchiveNGVC capacity, which replaces the Refitting
                // result.
                if (hasRefitVmCapacity) {
                    hasRefitVmCapacity = hasCapacity("Refitting");
                    if (vm.getSviPendingOperation() == SVIConstants.SviOperation.archive) {
                        hasRefitVmCapacity = hasCapacity("ArchiveNGVC");
                    }
                }


                // Stop only when both refit capacity and the notification budget are used up.
                if (!hasRefitVmCapacity && notificationCapacity == vmsToNotify.size()) {
                    //no capacity for refit or notification
                    break; //nothing else to process even in this pool
                }

                // The ADAM state must also be one of the states accepted by the local check above.
                VM.VmState theVmState = vm.getState();
                if (theVmState != VM.VmState.READY && theVmState != VM.VmState.ERROR &&
                        theVmState != VM.VmState.CUSTOMIZING && theVmState != VM.VmState.MAINTENANCE && theVmState != VM.VmState.MAINTENANCE_ADMIN &&
                        theVmState != VM.VmState.MAINTENANCE_INTERNAL) {
                    continue; // vm is not in proper state to schedule/processing
                }

                // A future schedule date delays only explicitly scheduled operations. An
                // auto-refresh runs regardless of date.
                if (autoRefreshPolicy == null) {
                    // if the operation was scheduled for a certain date and that date is in the future, then skip it
                    Date scheduledTime = vm.getSviOperationSchedule();
                    if (scheduledTime != null && scheduledTime.after(currentTime)) {
                        continue;
                    }
                }

                boolean hasSessions = !vmInfo.isEmptyOrNoSessions();

                if (hasSessions) {
                    // A nextLogoff operation waits for the session to end. When the RDS
                    // maintenance feature is on, the machine is marked for maintenance, and each
                    // mark uses one rolling-refit slot.
                    if (autoRefreshPolicy == SVIConstants.SviOperationPolicy.nextLogoff ||
                            (autoRefreshPolicy == null && vm.getSviPendingOperationPolicy() != SVIConstants.SviOperationPolicy.immediate)) {
                        //scheduled nextLogoff for refit
                        //with no operation specified in PO or operation specified in PO but not to start immediately
                        if (CommonConfigCache.getInstance().isDisableRDSHostForMaintenanceFeatureEnabled()) {
                            //Change in machine status when rolling refit and nextLogoff feature enabled
                            if (refitVMforRolling > 0) {
                                vmInfo.changeMachineStatusForMaintenance(true);
                                --refitVMforRolling;
                            }
                        }
                        continue;
                    }

                    // check if we are using the notification mechanism
                    if (showLogoffMessage) {
                        // There are three cases. Queued but not yet marked is skipped. Not queued
                        // is collected for notification. Marked for logoff goes on toward refit.
                        if (vmInfo.isInNotificationQueue() && !vmInfo.isMarkedForLogoff()) {
                            // if the VM is in the notification queue then skip
                            // it
                            continue;
                        } else if (!vmInfo.isInNotificationQueue() && !vmInfo.isMarkedForLogoff()) {
                            // if it is not in the notification queue, then collect it for notification after the loop
                            if (notificationCapacity > vmsToNotify.size()) {
                                vmsToNotify.add(vmInfo);
                                // The first collected VM's operation decides how the queue is
                                // asked for spare room. A pending auto-refresh counts as refresh.
                                if (null == operation) {
                                    // cache the first operation type and use to determine capacity based on if its Refresh or OnDemand
                                    if (null != autoRefreshPolicy) {
                                        operation = SVIConstants.SviOperation.refresh;
                                    } else {
                                        operation = vm.getSviPendingOperation();
                                    }
                                }
                                continue;
                            } else {
                                // we don't have additional capacity, so skip to refit
                                if (!hasRefitVmCapacity) {
                                    // nothing else to process
                                    break;
                                } else {
                                    continue;
                                }
                            }
                        } else {
                            // the logoff message has been sent so we can reschedule the operation, if we have capacity for refit
                            if (hasRefitVmCapacity) {
                                // The mark is cleared only when refit capacity exists. Otherwise
                                // the VM stays marked and reaches the refit check below, which
                                // skips it.
                                vmInfo.setMarkedForLogoff(false);
                                if (log.isDebugEnabled()) {
                                    log.debug("VM " + vmInfo.getName()
                                            + " out of logoff notification queue and about to be scheduled. Extra time waited "
                                            + ((TimeUtil.getElapsedTimeMillis() - vmInfo.getTimeForLogoff()) / 1000)
                                            + " secs");
                                }
                            }
                        }
                    }
                }

                //rolling refit limit only applies if -
                //1. rolling refit is not disabled in the common config
                //2. rolling refit is enabled for this pool
                //3. vm has a sviOperationId
                //4. vm state is READY
                if (!rollingRefitDisabled && applyRollingRefit && vmInfo.getSviOperationId() != null && theVmState == VM.VmState.READY) {
                    // Each READY VM refitted under rolling refit uses one slot of the allowance.
                    if (refitVMforRolling > 0) {
                        --refitVMforRolling;
                    } else {
                        //skip this vm
                        if (log.isDebugEnabled()) {
                            log.debug("Rolling refit limit exceed for pool: " + poolInfo.getName() + ". Resume when more VMs becomes ready.");
                        }
                        continue;
                    }
                }

                if (hasRefitVmCapacity) {
                    startSheduledMaintenance(vmInfo, poolInfo, false, vm.getSviPendingOperation());
                    // Counts only refits started in this loop. The notification sizing below
                    // relies on it.
                    refitsScheduled++;
                }

            }
        }

        // Notify any vm's for scheduling based on Notify Capacity
        // if logoff notification requested and queue is not full
        if (applyRollingRefit && !vmsToNotify.isEmpty() && poolInfo.getPoolType().isNgvcProvisioned() && poolInfo.isAutomatedInstantCloneFarm()) {
            // Rolling Refit (by Sending Logoff Notification) is only applied to automated instant clone farms
            int numToRemove = 0;
            // Trim the notification list to the rolling-refit allowance. For example, 5 collected
            // with an allowance of 2 removes 3.
            if (refitVMforRolling <= 0) {
                // no vm may be refitted, remove all except those with immediate maintenance
                numToRemove = vmsToNotify.size();
            } else if (refitVMforRolling < vmsToNotify.size()) {
                // need to remove rest in vmsToNotify for every rolling refit run
                numToRemove = vmsToNotify.size() - refitVMforRolling;
            }

            // immediate maintenance should not wait for rolling refit
            if (numToRemove > 0) {
                // Removal starts at the front of the priority-ordered list and skips VMs flagged
                // for immediate maintenance. Those are never removed, so more VMs than the
                // allowance can remain.
                for (Iterator<VmInformation> itr = vmsToNotify.iterator(); itr.hasNext(); ) {
                    if (!itr.next().getSviOperationFlags().isImmediateMaintenance()) {
                        itr.remove();
                        if (--numToRemove == 0) {
                            break;
                        }
                    }
                }
            }
        }

        if (!vmsToNotify.isEmpty()) {
            int additionalVmsToQueue = queryNotificationQueueForAdditionalSpace(
                    refitsScheduled, operation, gracefulTime);
            // Refits started in the loop count as queue slots, on top of what the queue reports as
            // spare. For example, 2 refits plus 3 spare lets the first 5 collected VMs be
            // notified.
            int sizeToQueue = refitsScheduled + additionalVmsToQueue;

            if (log.isDebugEnabled()) {
                log.debug("Number of vms we can surely queue=" + refitsScheduled +
                        " Additional capacity that the queue can take=" + additionalVmsToQueue);
            }

            if (sizeToQueue > 0) {
                // When the size equals the list size, subList takes the whole list, so both
                // branches agree.
                if (sizeToQueue > vmsToNotify.size()) {
                    //adjustment not required
                    addVmsToNotify(vmsToNotify, gracefulTime, logoffMsg);
                } else {
                    addVmsToNotify(vmsToNotify.subList(0, sizeToQueue),
                            gracefulTime, logoffMsg);
                }
            }
        }
    }

    /**
     * Always returns true once the logout operation has been started.
     */
    public boolean logoutSession(VmInformation vmInfo, final PoolInformation pool, final String sessionId) {
        PendingOperation.logoutSession(this, vmInfo, pool, sessionId);
        return true;
    }

    /**
     * Always returns true. Non-NGVC pools start nothing. Snapshot, finalize and archive have their
     * own operations. Any other operation resyncs persistent or up-front pools and deletes the VM
     * otherwise.
     */
    public boolean startSheduledMaintenance(VmInformation theVm, PoolInformation poolInfo, boolean hasSessions, SVIConstants.SviOperation sviOp) {
        // set the VM into maintenance mode
        if (poolInfo.getPoolType().isNgvcProvisioned()) {
            if ((poolInfo.isAutomatedInstantCloneFarm() || poolInfo.getPoolType().isPersistent()) && theVm.getVmState() == VM.VmState.READY) {
                try {
                    // A failed switch to maintenance is only logged. The maintenance operation
                    // still starts.
                    theVm.publishStateChange(VmInformation.VmState.MAINTENANCE);
                } catch (Exception e) {
                    log.warn("Unable to set VM " + theVm.getName() + " to maintenance mode");
                }
            }

            // start NGVC maintenance

            if (SVIConstants.SviOperation.ngvcSnapshot == sviOp) {
                log.trace("Invoking CreateSnapshotPO on vm {} for ngvcSnapshot op", new Object[]{theVm.getName()});
                PendingOperation.CreateSnapshot(this, poolInfo, theVm, false);
                return true;

            } else if (SVIConstants.SviOperation.finalize == sviOp) {
                log.trace("Invoking Finalize on vm {} ", new Object[]{theVm.getName()});
                PendingOperation.FinalizeCloneVm(this, poolInfo, theVm, false);
                return true;

            } else if (SVIConstants.SviOperation.archive == sviOp) {
                log.trace("Invoking ResyncNgvcVmPO on vm {} for archive op", new Object[]{theVm.getName()});
                PendingOperation.ResyncVm(this, poolInfo, theVm, true);
                return true;
            }

            // ngvc default maintenance operation
            if (poolInfo.getPoolType().isPersistent() || poolInfo.isUpFrontProvisioning()) {
                PendingOperation.ResyncVm(this, poolInfo, theVm, false);
            } else {
                PendingOperation.DeleteVm(this, poolInfo, theVm, false);
            }
        }

        return true;
    }

    /**
     * Returns true only when a tagging operation was started for an NGVC pool. The caller then
     * skips the VM.
     */
    public boolean startSheduledOperations(VmInformation theVm, PoolInformation poolInfo, SVIConstants.SviOperation sviOp) {
        // start NGVC operation
        if (poolInfo.getPoolType().isNgvcProvisioned() && SVIConstants.SviOperation.tagging == sviOp) {
            log.debug("Invoking TaggingPO on vm {}", new Object[]{theVm.getName()});
            TaggingPO.doStart(this, poolInfo, theVm);
            return true;
        }

        return false;
    }

    /**
     * Compare the captured current-config MachineId value to the current pool and message-security
     * related values for this machine.
     *
     * @param vmInfo VM to compare MachineId properties to.
     * @param currentMid MachineId instance representing the capture current configuration of the guest-agent.
     * @return New MachineId instance for given vm and pool, to join to the guest-agent if there are detectable
     * changes, else null.
     */
    private MachineId determineUpdateMachineId(VmInformation vmInfo, MachineId currentMid) {
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        MachineId expectedMid = new MachineId();
        DesktopTracker tracker = DesktopTracker.getInstance();

        // Add machine Dn
        String machineDn = vmInfo.getItemDn();
        String currentMachineDn = currentMid.get("vdi.broker.itemDn");

        expectedMid.put("vdi.broker.itemDn", machineDn);
        expectedMid.put("vdi.broker.poolDn", poolInfo.getItemDn());

        if (StringUtils.isNotEmpty(machineDn) && StringUtils.isNotEmpty(currentMachineDn)) {
            // Only the last character of the two DNs is compared. A mismatch clears the VM's
            // message-security keys before the new config is built. An empty DN on either side
            // skips the check.
            if (machineDn.charAt(machineDn.length() - 1) != currentMachineDn.charAt(currentMachineDn.length() - 1)) {
                vmInfo.resetMessageSecurityKeys();
            }
        }
        // Calculate effective delete-machine-policy and singleUse, taking machine-held status into account.
        String deletePolicy = poolInfo.getVmDeletePolicy();
        boolean deleteOnUse = "deleteonuse".equalsIgnoreCase(deletePolicy);
        boolean isMachineHeld = tracker.isMachineHeld(vmInfo.getCn());
        // A held machine is never reported as single-use, whatever the pool policy.
        expectedMid.put("vdi.broker.singleuse", isMachineHeld ? false : deleteOnUse);
        expectedMid.put("vdi.broker.singleuse2", isMachineHeld ? false : poolInfo.isSingleUse());

        // Calculate useSVI, true if SVI provisioning is used
        boolean useSvi = poolInfo.getPoolType().isSviProvisioned() || poolInfo.getPoolType().isNgvcProvisioned();
        expectedMid.put("vdi.broker.useSvi", useSvi);
        
        // Calculate useSysprep, kept from the current configuration or derived from the customization spec
        boolean useSysprep;
        // Once the agent reports useSysprep, that value is kept. The customization spec decides it
        // only when the key is absent.
        if (null != currentMid && currentMid.containsKey("vdi.broker.useSysprep")) {
            useSysprep = currentMid.getBool("vdi.broker.useSysprep");
        } else {
            useSysprep = !StringUtils.isBlank(poolInfo.getVmTemplateCustomizationSpec());
        }
        expectedMid.put("vdi.broker.useSysprep", useSysprep);
        int disconnectTimeout = poolInfo.getVmDisconnectTimeout();
        expectedMid.put("vdi.broker.disconnecttimeout", disconnectTimeout);
        expectedMid.put("vdi.broker.brokers", thePoolManager.getVdmServersString());
        expectedMid.put("vdi.broker.asyncSessionSeconds", DesktopTracker.getInstance().getAsyncSessionSeconds());
        expectedMid.put("vdi.broker.dedicatedPool", poolInfo.getPoolType().isPersistent());

        //add mirage server url
        expectedMid.put("vdi.broker.mirageServerUrl", vmInfo.getEffectiveMirageServerURL());
        //add vmops server url
        expectedMid.put("vdi.broker.vcopsServerUrl", vmInfo.getEffectiveVCOpsServerURL());
        // Calculate message-security status from the available MessageSecurityHandler instance, if any.
        MessageSecurityHandler msHandler = JMSMessageSecurity.getHandler();
        String brokerPublicKey = null, brokerPublicKeyHash = null;
        if (null != msHandler) {
            // Hash the broker public-key, to represent it more compactly in the MachineId instance. The
            // actual public-key will only be included if there is a mismatch between what the agent has,
            // and the expected values.
            brokerPublicKey = msHandler.getBrokerPublicKeyString();
            brokerPublicKeyHash = JMSMessageSecurity.stringToConfigurationHash(brokerPublicKey);
        }
        String[] agentPrivateKey = null;
        // Without a handler or a broker key hash, no MachineId update is produced at all, even if
        // pool settings differ.
        if (null == msHandler || null == brokerPublicKeyHash) {
            log.debug("Missing Message Security Configuration: no message security configuration being used");
            return null;
        }
        
        MessageSecurityHandler.MSSecMode mode = msHandler.getMode();
        MessageSecurityHandler.MSSecLevel level = msHandler.getLevel();
        // An ENHANCED handler mode is passed to the agent as ON unless the level is ENHANCED or
        // PENDING_ENHANCED.
        if ((mode == MessageSecurityHandler.MSSecMode.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.ENHANCED) && (level != MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED)) {
            // Downgrade guest-agent mode to ON, if agent is not at ENHANCED level
            mode = MessageSecurityHandler.MSSecMode.ON;
        }
        expectedMid.put("vdi.broker.msMode", mode.toString());

        expectedMid.put("vdi.broker.agentIdentity", vmInfo.getIdentity());

        agentPrivateKey = vmInfo.getPrivateKey();
        expectedMid.put("vdi.broker.agentPrivateKeyHash", agentPrivateKey == null ? "" : agentPrivateKey[1]);
        expectedMid.put("vdi.broker.brokerPublicKeyHash", brokerPublicKeyHash);

        String maxSessions = vmInfo.getMaximumSessions();
        if (maxSessions != null) {
            expectedMid.put("vdi.broker.maxSessions", maxSessions);
        }

        //application remoting settings
        expectedMid.put("vdi.broker.appRemotingEnabled", poolInfo.isApplicationRemotingEnabled());

        //empty session related settings
        expectedMid.put("vdi.broker.emptySessionTimeout", poolInfo.getEmptySessionTimeout());
        expectedMid.put("vdi.broker.emptySessionLogoff", poolInfo.getEmptySessionLogoff());
        //preLaunch session related settings
        expectedMid.put("vdi.broker.preLaunchSessionTimeout", poolInfo.getPreLaunchSessionTimeout());
        expectedMid.put("vdi.broker.cloudChannelConfigData", cloudChannelConfigData);
        // If no effective differences between the current configuration and the
        // properties that have been set above, then
        // just return, as no update is required.
        if (expectedMid.equivalent(currentMid)) {
            return null;
        }
        //adding the full keys since the configuration has to be updated
        expectedMid.put("vdi.broker.agentPrivateKey", agentPrivateKey == null ? "" : agentPrivateKey[0]);
        expectedMid.put("vdi.broker.brokerPublicKey", brokerPublicKey);
        expectedMid.put("vdi.broker.agentPrivateKeyHash", agentPrivateKey == null ? "" : agentPrivateKey[1]);
        return expectedMid;
    }

    /**
     * Compare the supplied current VM configuration with the expected configuration generated from the current
     * pool and the agent identity. If they differ, or screen DMA configuration is required, a configure
     * operation is started for the VM.
     *
     * @param vmInfo VM to configure from VDM.
     * @param currentConfig String supplying the captured reported MachineId values from the guest-agent.
     * @param brokerPublicKey BrokerPublicKey used by the guest-message-security mechanism.
     * @param brokerPublicKeyHash hash of the brokerPublicKey parameter.
     * @return true if the MachineId configuration changed, else false.
     */
    private boolean reconfigureVm(VmInformation vmInfo, String currentConfig, String brokerPublicKey, String brokerPublicKeyHash) {

        if (vmInfo == null) {
            if (log.isTraceEnabled()) {
                log.trace("Not configuring, null vmInfo provided");
            }
            return false;
        }
        // Get the expected configuration based on the expected agent identity and pool configuration
        MachineId currentMid = new MachineId(currentConfig);
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        if (poolInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("Not configuring " + vmInfo.getName() + " (" + vmInfo.getFormattedIpHostNumber() + ") as it is being removed");
            }
            return false;
        }
        MachineId expectedMid = determineUpdateMachineId(vmInfo, currentMid);
        boolean isMachineIdChanged = true;

        if (null == expectedMid) {
            isMachineIdChanged = false;
        }

        // Screen DMA config needs the global switch, the pool setting and the per-VM decision. FSR
        // is considered only when DMA config is required.
        boolean isScreenDMAConfigRequired = thePoolManager.isEnableScreenDMA() && poolInfo.isScreenDMAManaged() && (determineEnableScreenDMA(vmInfo));
        boolean isFSRRequired = isScreenDMAConfigRequired && determineScreenDMARequireFSR(vmInfo);

        if (isMachineIdChanged || isScreenDMAConfigRequired) {
            if (log.isDebugEnabled()) {
                // configuration contents are not logged, as they carry the agent private key
                log.debug("Configuring " + vmInfo.getName() + " (" + vmInfo.getFormattedIpHostNumber() + ")");
            }

            String configureString = null;
            // When only screen DMA config is needed, the configure operation gets a null config
            // string.
            if (expectedMid != null) {
                // Expected values are merged over the reported ones. The result is stored as the
                // VM's current config.
                configureString = currentMid.merge(expectedMid).toString();
                vmInfo.setCurrentConfig(configureString);
            }

            PendingOperation.ConfigureVm(this, poolInfo, vmInfo, configureString, false, isScreenDMAConfigRequired, isFSRRequired);
        }
        // Reports only a MachineId change. A configure started only for screen DMA still returns
        // false.
        return isMachineIdChanged;
    }

    /**
     * allow hpet settings information for all vms with a version higher than specified here
     */
    private int allowHpetFromVmVersion = Integer.MAX_VALUE;

    private long startupProtectionWindowForPoolPowerOps = 300;
    private boolean allowHpet = true;
}
