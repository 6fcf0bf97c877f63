package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.solbevo.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.pendingoperations.ConfigureVmDigestsPO;
import com.solbevo.vdi.pendingoperations.RecomputeVmDigestsPO;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vim25hic.CbrcDigestConfigureResult;
import com.solbevo.vim25hic.CbrcDigestInfo;
import com.solbevo.vim25hic.CbrcDigestInfoResult;
import com.solbevo.vim25hic.CbrcVmdkLockFailure;
import com.solbevo.vim25hic.DeviceNotFound;
import com.solbevo.vim25hic.InvalidPowerState;
import com.solbevo.vim25hic.InvalidState;
import com.solbevo.vim25hic.LocalizedMethodFault;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.NotSupported;
import com.solbevo.vim25hic.NotSupportedFaultMsg;
import com.solbevo.vim25hic.RuntimeFaultFaultMsg;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterDriver extends Driver {

    static Logger   log                     = Logger.getLogger(VirtualCenterDriver.class);

    private static long cbrcLastGreyWarningTime = 0L;

    private boolean guestOsShutdownUseTools = false;
    private long guestOsShutdownToolsTimeout = 60000L;
    private long guestOsShutdownAgentTimeout = 120000L;

    private String              vcUsername;
    private String              vcPassword;
    private String              vcUrl;
    protected ServiceConnection25 serviceConnection25;
    private boolean cbrcEnable = false;

    /**
     * Time in milliseconds that must pass since a VM's last CBRC error before
     * its CBRC digest configuration is checked again (unless forced).
     */
    public long cbrcOnErrorCheckDelay = 7200001L;

    /**
     * Enabling/disabling optional features, see {@link Feature}.
     */
    private BigInteger  featureSetVal = Feature.getDefaultFeatureSet();

    /**
     * Whether or not parent VMs are disabled.
     */
    private boolean parentsDisabled     = false;

    /**
     * Enable instant clone features that only a debugger would want
     */
    private boolean instantCloneDebugEnabled    = false;

    /**
     * Returns a case-insensitive regular expression pattern to match VM names
     * generated with the given vmNamePrefix string. A fixed-width number
     * token such as "{n:fixed=4}" becomes "(\d{4})", a plain number token
     * "{n}" becomes "(\d+)", and later plain number tokens refer back to the
     * first one.
     * 
     * @param vmNamePrefix
     * @return a compiled pattern, or null if the prefix cannot be parsed
     */
    public static Pattern getVmPrefixPattern(String vmNamePrefix) {

        // Builds a regex from the parsed template: string tokens are appended as their argument
        // values, and number tokens become capturing digit groups. For example,
        // "{n:fixed=2}-{n}-{n}" yields "(\d{2})-(\d+)-(\2)\b".
        VmNameTemplateParser vntp = new VmNameTemplateParser();
        try {
            List<ExpansionObject> expansions = vntp.parse(vmNamePrefix);
            Iterator<ExpansionObject> eos = expansions.iterator();
            boolean nFound = false;
            int count = 0;
            int backRef = 0;
            StringBuilder buf = new StringBuilder();
            while(eos.hasNext()) {
                ExpansionObject expObj = eos.next();
                ExpansionObject.ExpansionType eType = expObj.getExpansionType();
                if(eType == ExpansionObject.ExpansionType.Number) {
                    Map<String, String> nvp = expObj.getArguments();
                    boolean isFixed = false;
                    if(nvp != null && nvp.size() > 0) {
                        for(String key: nvp.keySet()) {
                            String value = nvp.get(key);
                            // The argument name is matched case-insensitively. A "fixed" value
                            // that is not an integer is ignored, so the token falls back to plain
                            // number handling below.
                            if(key.toLowerCase().equals("fixed")) {
                                try {
                                    int len = Integer.parseInt(value);
                                    buf.append("(\\d{"+len+"})");
                                    isFixed = true;
                                    // Counts only fixed-width groups. Plain groups are not
                                    // counted, because backRef is taken once, before any
                                    // back-reference group exists.
                                    count++;
                                } catch (NumberFormatException e) {

                                }
                            }
                        }//end of for arguments
                    }
                    if(!isFixed) {
                        // Every plain number token after the first must repeat the same digits.
                        // This works because backRef points at the first plain token's group.
                        if(nFound) {
                            buf.append("(\\"+backRef+")");
                        } else {
                            buf.append("(\\d+)");
                            nFound = true;
                            // The first plain group's number is one more than the fixed groups
                            // before it. With one fixed token ahead, it is group 2, so later plain
                            // tokens become "(\2)".
                            backRef = (count+1);
                        }
                    }
                } else if(eType == ExpansionObject.ExpansionType.String) {
                    Map<String, String> nvp = expObj.getArguments();
                    String value = null;
                    for(String key: nvp.keySet()) {
                        value = nvp.get(key);
                        buf.append(value);
                    }
                    
                }
                
            }
            // Requires a word boundary right after the last token. With "vm-(\d+)\b", the name
            // "vm-12x" does not match, because the digits cannot end before a word character.
            buf.append("\\b");
            return Pattern.compile(buf.toString(), Pattern.CASE_INSENSITIVE );
        } catch(VmNameTemplateException e) {
            // An unparseable template yields null rather than an exception, so callers must check
            // for null.
            return null;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return guid;
    }

    /**
     * Returns a short name, useful for UI disclosure.
     * 
     * @return short identifier used on the UI
     */
    public String getShortName() {
        return getName();
    }

    /**
     * Returns the distinguished name of the virtual center this driver is
     * monitoring.
     * 
     * @return this driver's VC DN
     */
    public String getVcDn() {
        return dn;
    }

    /**
     * Returns the url of the virtual center this driver is monitoring.
     * 
     * @return this driver's VC URL
     */
    public String getVcUrl() {
        return vcUrl;
    }

    /**
     * Returns the vc username this driver uses to connect to VC.
     * 
     * @return this driver's VC username
     */
    public String getVcUsername() {
        return vcUsername;
    }

    /**
     * Returns the vc password this driver uses to connect to VC.
     * 
     * @return this driver's VC Password
     */
    public String getVcPassword() {
        return vcPassword;
    }

    /**
     * Are parent VMs disabled?
     * 
     * @return true, if parent VMs are disabled
     */
    public boolean isParentsDisabled() {
        return parentsDisabled;
    }

    /**
     * Is the instantClones debug flag enabled?
     * 
     * @return true, if debug flag should be enabled
     */
    public boolean getInstantCloneDebugEnabled() {
        return instantCloneDebugEnabled;
    }

    /**
     * Returns the VC 2.5 service connection used by this driver.
     * 
     * @return service connection
     */
    public ServiceConnection25 getServiceConnection25() {
        return serviceConnection25;
    }

    /**
     * Whether the CBRC feature set is enabled for this driver.
     * 
     * @return true if this feature set is enabled
     */
    public boolean isCbrcEnabled() {
        return cbrcEnable;
    }

    /**
     * Returns the guest OS shutdown agent timeout in milliseconds.
     * 
     * @return timeout value
     */
    public long getGuestOsShutdownAgentTimeout() {
        return guestOsShutdownAgentTimeout;
    }

    /**
     * Returns guest OS shutdown using tools timeout in milliseconds.
     * 
     * @return timeout value
     */
    protected long getGuestOsShutdownToolsTimeout() {
        return guestOsShutdownToolsTimeout;
    }

    /**
     * Returns true if guest OS shutdown should first be attempted with the
     * tools.
     * 
     * @return <code>true</code> if using tools
     */
    protected boolean isGuestOsShutdownUsingTools() {
        return guestOsShutdownUseTools;
    }

    private static long getLongValue(String number, String description, long def) {
        // Blank or unparseable input yields the default. Surrounding whitespace is trimmed before
        // parsing.
        if (!StringUtils.isBlank(number)) {
            try {
                return Long.parseLong(number.trim());
            } catch (NumberFormatException e) {
                log.warn("Cannot parse value for " + description + ": " + number);
                return def;
            }
        }
        return def;
    }

    private static Set<VmInformation> sortBySchedulingPriorityAndSessions(Set<VmInformation> vms) {
        // Orders ascending by scheduling priority, then by brokered sessions, so a VM with
        // priority 1 and 5 sessions comes before one with priority 1 and 7.
        Set<VmInformation> sortedVms = new TreeSet<VmInformation>(new Comparator<VmInformation>() {

            @Override
            public int compare(final VmInformation o1, final VmInformation o2) {
                int diff = o1.getSchedulingPriority() - o2.getSchedulingPriority();
                if (diff != 0)
                    return diff;

                int totalSession1 = o1.getBrokeredSessions();
                int totalSession2 = o2.getBrokeredSessions();

                diff = totalSession1 - totalSession2;
                if (diff != 0)
                    return diff;

                // Never returns 0, so VMs that tie on both keys stay as separate entries instead
                // of being merged by the TreeSet. Lookups by equality on the returned set will not
                // find elements, so use it only for iteration.
                return 1;
            }
        });

        sortedVms.addAll(vms);
        return sortedVms;
    }

    /**
     * Initializes CBRC digests for a single VM. If the pool is not configured
     * for CBRC, any current CBRC digests will be disabled for the VM.
     * 
     * @param vmInfo
     * @param poolInfo
     */
    public void initCbrcDigests(final VmInformation vmInfo, final PoolInformation poolInfo) {

        if (Feature.CBRC.isSupported(featureSetVal)
            && vmInfo != null
            && poolInfo != null && serviceConnection25.supportsCBRC()) {

            // The status is cleared first so the forced check below works from a fresh state
            // rather than a stored error.
            vmInfo.resetCbrcStatus();

            // Runs synchronously and forced. This bypasses the error back-off, the
            // already-configured shortcut and the already-disabled shortcut.
            checkCbrcDigestsConfiguration(vmInfo, poolInfo, false, true);
        }

    }

    /**
     * Checks that the VM's disk digests are configured as the pool requires,
     * configuring them asynchronously if needed. If no configuration change
     * was needed, starts a recompute of the digests when they are out of
     * date.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param queryItem
     */
    private void checkCbrcDigests(final VmInformation vmInfo,
                            final PoolInformation poolInfo,
                            final VcVmQuery queryItem) {

        if (Feature.CBRC.isSupported(featureSetVal)
            && vmInfo != null
            && poolInfo != null && serviceConnection25.supportsCBRC()) {

            // VMs in transition are skipped entirely this round.
            if (vmInfo.isInTransition()) {
                return;
            }

            // Asynchronous and not forced, so a VM in error is left alone until
            // cbrcOnErrorCheckDelay has passed.
            if (checkCbrcDigestsConfiguration(vmInfo, poolInfo, true, false)) {

                //  Configuration is being changed or can't be checked now; don't check digests
                return;
            }

            //
            //  No disk configuration change is needed on this round, so check
            //  whether a recompute is needed.
            //
            if (cbrcIsRefreshRequired(vmInfo, poolInfo, queryItem)) {
                RecomputeVmDigestsPO.doStart(this, poolInfo, vmInfo);
            }
        }

    }

    /**
     * Checks whether a digest/recompute is required on a VM. Logs cases where
     * we would recompute, but VM status is GREY.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param queryItem
     * @return true if a recompute should be started
     */
    private static boolean cbrcIsRefreshRequired(final VmInformation vmInfo,
                                          final PoolInformation poolInfo,
                                          VcVmQuery queryItem) {

        boolean required = cbrcAreDigestsOutOfDate(vmInfo, poolInfo);
        if (!required) {
            return false;
        }

        // Without query data, the VM's overall status is unknown and the recompute goes ahead.
        if (queryItem == null) {
            return true;
        }

        //
        //  Recomputes are needed on this VM, but are not attempted
        //  while the VM is in GREY state.
        //  The warning is logged at most once a day.
        //
        if (queryItem.overallStatus == CachedVirtualMachine.Status.GREY) {
            long now = System.currentTimeMillis();
            // The timestamp is static, so this warning is limited to once per 24 hours (86,400,000
            // ms) across all driver instances, not per VM or per driver. Per-VM detail is
            // available at debug level.
            if (now - cbrcLastGreyWarningTime > 86400000L) {
                cbrcLastGreyWarningTime = now;
                log.warn("CBRC digests for one or more VMs are out-of-date, " +
                    "but recompute will not be attempted given current VM status: "+queryItem.overallStatus);

            }
            if (log.isDebugEnabled()) {
                log.debug("CBRC digests for VM "+vmInfo.getVmPath()+" are out-of-date, "+
                    "but recompute will not be attempted given current VM status: "+queryItem.overallStatus);

            }
            return false;
        }

        return true;
    }

    /**
     * Are digests out-of-date. If in {@link VmInformation.CBRC_STATUS#CURRENT}
     * and the pool's refresh interval has passed since the last refresh, the
     * status will be switched to {@link VmInformation.CBRC_STATUS#OUTOFDATE}
     * and we return true.
     * 
     * @param vmInfo
     * @param poolInfo
     * @return true if digests definitely need to be recomputed
     */
    private static boolean cbrcAreDigestsOutOfDate(final VmInformation vmInfo, final PoolInformation poolInfo) {

        // OUTOFDATE is sticky: once stored, every later call returns true without looking at the
        // interval.
        if (vmInfo.getCbrcStatus() == VmInformation.CBRC_STATUS.OUTOFDATE) {
            return true;
        }

        // Any status other than CURRENT or OUTOFDATE (for example ERROR) never triggers a
        // recompute here.
        if (vmInfo.getCbrcStatus() != VmInformation.CBRC_STATUS.CURRENT) {
            return false;
        }

        // The pool interval is in minutes. For example, 60 gives 3,600,000 ms, and a refresh at
        // 10:00 becomes due after 11:00.
        long intervalMs = poolInfo.getCbrcCacheRefreshInterval() * 60L * 1000L;
        Date lastRefresh = vmInfo.getCbrcCacheRefreshLastTime();

        //  If last refresh time is not set, we'll assume the refresh is very overdue
        long nextRefresh = 0;

        if (lastRefresh != null) {
            nextRefresh = lastRefresh.getTime() + intervalMs;
        }

        // With no last refresh time, nextRefresh is 0 and the refresh is always due. An interval
        // of 0 makes digests due right after each refresh.
        if (System.currentTimeMillis() > nextRefresh) {
            // The status is persisted, so the next call returns at the OUTOFDATE check above.
            vmInfo.updateCbrcStatusInLdap(VmInformation.CBRC_STATUS.OUTOFDATE, null);
            return true;
        }

        return false;
    }

    /**
     * Checks whether the CBRC configuration of the VM's disks needs to change
     * to match the pool and driver settings, and configures the digests if so.
     * Returns true if no further digest checks should be attempted now: the
     * configuration was changed, is pending, or can't be checked at the moment.
     * 
     * @param vmInfo
     * @param poolInfo
     * @param async
     *            true to configure through a pending operation, false to
     *            configure synchronously
     * @param force
     *            true to configure even if the VM is in error or already
     *            appears configured
     * @return true if disk configuration was attempted or deferred
     */
    private boolean checkCbrcDigestsConfiguration(final VmInformation vmInfo,
                                           final PoolInformation poolInfo,
                                           final boolean async,
                                           final boolean force) {

        if (VmInformation.CBRC_STATUS.ERROR == vmInfo.getCbrcStatus() && !force) {
            //
            //  If in error, avoid this VM for at least a little while
            //
            long sinceError = System.currentTimeMillis() - vmInfo.getCbrcTimeOfError();
            if (sinceError < cbrcOnErrorCheckDelay) {
                if (log.isTraceEnabled()) {
                    log.trace("Not checking CBRC digests for VM " + vmInfo.getVmPath()
                        + " while it's in error."
                        + " Delay until next check: " + (cbrcOnErrorCheckDelay - sinceError) + " ms.");
                }
                // Returning true also suppresses the recompute check in checkCbrcDigests while the
                // VM is in back-off.
                return true;
            }
        }

        // The disks come from the vccache. Disks or VMs missing from the cache are left out, so
        // this set may be empty.
        Set<Integer> allDiskKeys = getAllDiskKeys(vmInfo).keySet();

        // Digests are enabled only when both the pool and this driver have CBRC on. Otherwise
        // every disk is set to disabled.
        if (poolInfo.isCbrcEnabled() && cbrcEnable) {

            Set<Integer> disksDisabled = null;

            //  Enable CBRC cached digests on all disks
            Set<Integer> disksEnabled = allDiskKeys;

            // This is the only path that returns false, allowing a recompute check. A null
            // cached-disk set never equals the key set, so it always leads to configuration.
            if (!force && disksEnabled.equals(vmInfo.getCbrcCachedDisks())) {
                //  CBRC digests are current - nothing to do
                return false;
            }

            // Disk digests are not configured while the VM is powered on. Returning true postpones
            // both configuration and recompute to a later check.
            if (vmInfo.isPoweredOn()) {

                if (log.isTraceEnabled()) {
                    log.trace("Unable to configure CBRC digests for VM "
                        + vmInfo.getVmPath() + " while it's powered on.");
                }
                return true;
            }

            if (async) {
                // This is going to configure VmInfo Properties later.
                ConfigureVmDigestsPO.initiateVmDigestsConfiguration(this, poolInfo,
                    vmInfo, disksEnabled, disksDisabled);
            } else {
                // Synchronized approach
                configureDigests(vmInfo, disksEnabled, disksDisabled);
            }

            return true;

        } else {
            // A VM already marked as CBRC-disabled needs no work unless forced. It still returns
            // true, so no recompute is considered.
            if (vmInfo.isCbrcDisabled() && !force) {
                return true;
            }

            if (vmInfo.isPoweredOn()) {

                if (log.isTraceEnabled()) {
                    log.trace("Unable to disable CBRC digests for VM "
                        + vmInfo.getVmPath() + " while it's powered on.");
                }
                return true;
            }

            // Disable CBRC cached digests on all disks
            Set<Integer> disksEnabled = null;

            Set<Integer> disksDisabled = allDiskKeys;

            if (async) {
                // This is going to configure VmInfo Properties later.
                ConfigureVmDigestsPO.initiateVmDigestsConfiguration(this, poolInfo,
                    vmInfo, disksEnabled, disksDisabled);
            } else {
                //  Synchronized approach
                configureDigests(vmInfo, disksEnabled, disksDisabled);
            }

            return true;
        }

    }

    /**
     * Retrieves the VM's disk keys and file names from the vccache
     * 
     * @return map of disk key to disk file name, empty if none are found
     */
    private Map<Integer, String> getAllDiskKeys(VmInformation vmInfo) {
        Map<Integer, String> diskKeys = new HashMap<Integer, String>();

        try {
            CachedVirtualMachine vm = CachedVirtualMachine.get(guid, vmInfo.getMoid());
            List<String> vdIds = vm.getVirtualDiskIds();
            if (vdIds != null) {
                for (String vdId : vdIds) {
                    try {

                        CachedVirtualDisk vd = CachedVirtualDisk.get(guid, vdId);
                        diskKeys.put(vd.getKey(), vd.getFileName());
                    } catch (NotInCacheException e) {
                        if (log.isDebugEnabled())
                            log.debug("getAllDiskKeys: VCCache reports that VirtualDisk no longer exists: " + vdId);
                    }
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("Recieved 'null' Virtual Disk IDs for VM: " + vm.getMoid());
            }
        } catch (NotInCacheException e) {
            if (log.isDebugEnabled())
                log.debug("getAllDiskKeys: VCCache reports that VM no longer exists: " + vmInfo.getMoid());
        }

        return diskKeys;
    }

    /**
     * Synchronously configures digests for a single VM and records the
     * outcome in the VM's CBRC status. It does not check if the VM is
     * powered on.
     * 
     * @param vmInfo
     * @param targetDisksEnabled
     *            A set of disk keys that should be enabled, if any
     * @param targetDisksDisabled
     *            A set of disk keys that should be disabled, if any
     */
    public void configureDigests(final VmInformation vmInfo,
                                 final Set<Integer> targetDisksEnabled,
                                 final Set<Integer> targetDisksDisabled) {

        // vmInfo must not be null, because it is dereferenced before the try block.
        String vmPath = vmInfo.getVmPath();
        String moid = vmInfo.getMoid();
        PoolInformation poolInfo = vmInfo.getPoolInformation();
        String pool = poolInfo == null ? "unknown" : poolInfo.getName();

        if (log.isDebugEnabled()) {
            log.debug("Pool " + pool + "::Configuring VM CBRC disk digests " + vmPath
                + ", to enable=" + targetDisksEnabled + ", to disable=" + targetDisksDisabled);
        }

        try {
            VmController25 vm = new VmController25(moid, vmPath, getServiceConnection());
            CbrcResult overallResult = new CbrcResult();

            // Enabling runs before disabling, and both passes add to one CbrcResult, so a single
            // status update covers both. Empty or null sets cause no call to the VM.
            if (targetDisksEnabled != null && !targetDisksEnabled.isEmpty()) {

                List<CbrcDigestConfigureResult> results = vm.configureDigests(
                    VCUtils.toIntArray(targetDisksEnabled), true);
                cbrcProcessResults(pool, vm, results, true, overallResult);
            }

            if (targetDisksDisabled != null && !targetDisksDisabled.isEmpty()) {

                List<CbrcDigestConfigureResult> results = vm.configureDigests(
                    VCUtils.toIntArray(targetDisksDisabled), false);
                cbrcProcessResults(pool, vm, results, false, overallResult);
            }

            // Stored even when no disk succeeded. In that case the actual enabled or disabled sets
            // are passed as null, not empty.
            vmInfo.updateCbrcStatusInLdap(targetDisksEnabled,
                targetDisksDisabled, overallResult.actualDisksEnabled,
                overallResult.actualDisksDisabled, overallResult.error, overallResult.incomplete);

        } catch (Exception e) {
            // Any failure, including faults thrown while processing results, skips the status
            // update, so the VM keeps its previous CBRC status.
            log.error("Problem configuring CBRC digests for VM " + vmPath + ": " +e);
        }
    }

    /**
     * Collects results of disk-level digest configuration for a VM.
     */
    private static class CbrcResult {

        private boolean error = false;

        private boolean incomplete = false;

        /**
         * Stays null until the first disk is reported as enabled.
         */
        private Set<Integer> actualDisksEnabled;

        /**
         * Stays null until the first disk is reported as disabled.
         */
        private Set<Integer> actualDisksDisabled;
    }

    /**
     * Logs each expected (and unexpected) result. Takes additional actions
     * for select failures. Updates overall result with breakdown of all disks
     * by their enabled status, and flags errors and incomplete configuration.
     * 
     * @param pool
     * @param vm
     * @param results
     * @param enable
     * @param overallResult
     * @throws RuntimeFaultFaultMsg 
     * @throws VmException25 
     * @throws NotSupportedFaultMsg 
     */
    private static void cbrcProcessResults(final String pool,
                                           final VmController25 vm,
                                           final List<CbrcDigestConfigureResult> results,
                                           final boolean enable,
                                           final CbrcResult overallResult) 
                                               throws NotSupportedFaultMsg, VmException25, RuntimeFaultFaultMsg {

        for (CbrcDigestConfigureResult result : results) {
            LocalizedMethodFault lmf = result.getFault();

            //  The spec may be missing
            int diskKey = -1;
            if (result.getSpec() != null) {
                diskKey = result.getSpec().getDeviceKey();
            }

            if (lmf == null) {

                //  All OK
                if (log.isDebugEnabled()) {
                    log.debug("Pool " + pool + "::Successfully configured CBRC digest for" +
                        " VM:" + vm.getVmPath()+", disk:"+diskKey);
                }

                cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                continue;
            }

            // Only InvalidState, NotSupported and unrecognised faults set error. A power-state
            // fault or a missing disk is only logged, and a lock failure only marks the result
            // incomplete.
            MethodFault mf = lmf.getFault();

            if (mf instanceof InvalidPowerState) {

                //  The VM is powered on; not treated as an error
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

            } else if ((Object) mf instanceof CbrcVmdkLockFailure) {

                //  The disk is locked; configuration is incomplete and
                //  will be attempted again on a later update.
                log.debug("Pool " + pool + "::Currently unable to configure CBRC digest for" +
                    " VM:" + vm.getVmPath()+", disk:"+diskKey+
                    " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");

                overallResult.incomplete = true;

            } else if (mf instanceof InvalidState) {

                //  Query the digest to see whether it is already in the requested state
                List<CbrcDigestInfoResult> digestInfoResults = vm.queryDigestInfo(new int[] { diskKey });
                // Expects one result per requested key; an empty list throws and aborts the whole
                // configuration.
                CbrcDigestInfoResult digestInfoResult = digestInfoResults.get(0);

                // A digest that can be queried without a fault means it is present, so an enable
                // request that hit InvalidState already has the target state.
                if (enable && digestInfoResult.getFault() == null) {
                    cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                    if (log.isDebugEnabled()) {
                        log.debug("Pool " + pool + "::Already enabled while configuring CBRC digest for" +
                            " VM:" + vm.getVmPath()+", disk:"+diskKey+
                            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
                    }
                } else if (!enable && digestInfoResult.getFault() != null) {
                    cbrcOnSuccessfulConfigure(diskKey, enable, overallResult);

                    if (log.isDebugEnabled()) {
                        log.debug("Pool " + pool + "::Already disabled while configuring CBRC digest for" +
                            " VM:" + vm.getVmPath()+", disk:"+diskKey+
                            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
                    }
                } else {
                    cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

                    overallResult.error = true;
                }

            } else if ((Object) mf instanceof NotSupported) {

                //  Because host does not support CBRC, for example
                log.warn("Pool " + pool + "::Host does not support CBRC digests, VM:" + vm.getVmPath());

                overallResult.error = true;

            } else if ((Object) mf instanceof DeviceNotFound) {

                //  The disk is missing, nothing to configure
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

            } else {

                //  Unexpected error
                cbrcLogProblemConfiguring(pool, vm.getVmPath(), lmf, diskKey);

                overallResult.error = true;

            }

        }

    }

    private static void cbrcOnSuccessfulConfigure(final int diskKey,
                                                  final boolean enable,
                                                  final CbrcResult overallResult) {
        if (enable) {
            if (overallResult.actualDisksEnabled == null) {
                overallResult.actualDisksEnabled = new HashSet<Integer>();
            }

            overallResult.actualDisksEnabled.add(diskKey);
        } else {
            if (overallResult.actualDisksDisabled == null) {
                overallResult.actualDisksDisabled = new HashSet<Integer>();
            }

            overallResult.actualDisksDisabled.add(diskKey);
        }

    }

    private static void cbrcLogProblemConfiguring(final String pool,
                                                  final String vm,
                                                  final LocalizedMethodFault lmf,
                                                  final int diskKey) {

        // The whole method, including fetching the fault, runs only at debug level.
        if (!log.isDebugEnabled()) {
            return;
        }

        MethodFault mf = lmf.getFault();

        log.debug("Pool " + pool + "::Problem configuring CBRC digest for" +
            " VM:" + vm+", disk:"+diskKey+
            " - " + mf.getClass().getSimpleName() + "(" + lmf.getLocalizedMessage() + ")");
    }

    /**
     * Queue of VMs whose CBRC digests are waiting to be validated; null when
     * validation is not in use.
     */
    private LinkedBlockingQueue<VmInformation> vmsToValidate = null;

    /**
     * Validate the digests of a VM.
     * 
     * @param vmInfo Vm to validate
     */
    public void cbrcValidateDigests(final VmInformation vmInfo) {

        // A null queue makes this a no-op. VMs are queued only on the managing node.
        if (vmsToValidate != null) {
            if (!onManagingNode) {
                return;
            }

            // Queue each VM only once
            if (!vmsToValidate.contains(vmInfo))
                vmsToValidate.offer(vmInfo);
        }
    }

    /**
     * Validate the CBRC digests of a VM.
     * 
     * @param vmInfo
     *            Vm to validate
     */
    private void cbrcDoValidateDigests(final VmInformation vmInfo) {

        if (vmInfo == null) {
            log.debug("cbrcDoValidateDigests returning as vmInfo is null");
            return;
        }
        ServiceConnection25 vcConn = getServiceConnection();
        if (vcConn == null) {
            log.debug("cbrcDoValidateDigests returning as getServiceConnection() returned null");
            return;
        }
        String vmMoid = vmInfo.getMoid();
        if (StringUtils.isBlank(vmMoid)) {
            log.debug("cbrcDoValidateDigests returning as VM's MOID is currently blank");
            return;
        }
        String vmPath = vmInfo.getVmPath();
        if (StringUtils.isBlank(vmPath)) {
            log.debug("cbrcDoValidateDigests returning as VM's path is currently blank");
            return;
        }

        Set<Integer> cachedDisks = vmInfo.getCbrcCachedDisks();
        // Only disks recorded as CBRC-cached are queried. A VM with none has nothing to validate.
        if (cachedDisks == null || cachedDisks.isEmpty()) {
            log.debug("cbrcDoValidateDigests returning as VM has no CBRC-cached disks");
            return;
        }

        try {
            VmController25 vm = new VmController25(vmMoid, vmPath, vcConn);
            int[] diskKeys = VCUtils.toIntArray(cachedDisks);
            List<CbrcDigestInfoResult> results = vm.queryDigestInfo(diskKeys);
            for (CbrcDigestInfoResult result : results) {
                CbrcDigestInfo info = result.getInfo();
                // One result without info ends validation for the whole VM, and the remaining
                // disks are not checked.
                if (info == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to determine if CBRC disk digests are valid for VM " + vmPath);
                    }
                    return;
                }

                //  A disk with hashes but no valid ones has an invalid digest
                if (info.getNumberValidHashes() == 0 && info.getNumberHashes() > 0) {
                    log.debug("CBRC disk digest is invalid for VM " + vmPath
                        + " disk " + result.getSpec().getDeviceKey());

                    // Besides marking the VM OUTOFDATE, this sets the last refresh time to the
                    // epoch (new Date(0)), so any interval-based check also treats the refresh as
                    // overdue.
                    vmInfo.updateCbrcStatusInLdap(VmInformation.CBRC_STATUS.OUTOFDATE, new Date(0));

                    return;
                }
            }

            log.debug("CBRC disk digests are still valid for VM " + vmPath);

        } catch (VmException25 e) {
            // Only these two failure types are caught and logged. Other runtime exceptions
            // propagate to the caller.
            log.debug("Unable to validate CBRC disk digests for VM " + vmPath, e);
        } catch (RuntimeFaultFaultMsg e) {
            log.debug("Unable to validate CBRC disk digests for VM " + vmPath, e);
        }

        return;
    }

}
