package com.solbevo.vdi.desktopcontroller;
import com.solbevo.vdi.commonutils.GraphicsMemoryUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedVC;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.MachineId;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vdi.vlsivc.vsansupport.PBMClient;
import java.util.Map;
import javax.naming.directory.Attributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Driver for a VC. It holds the VC and PBM connections and settings refreshed from LDAP. It also
 * checks whether video settings in LDAP differ from the VM's values in VC.
 */
public class VirtualCenterDriver extends Driver {
    static Logger log = Logger.getLogger(VirtualCenterDriver.class);
    //Driver delay time for allowing the VM recently added to pool to be discovered by VC cache
    public long  missingVmScanDelay =  10*60*1000 + 1;

    /**
     * The value is in milliseconds, so the default of 90000 is 90 s.
     */
    private long pollSuspendTimeout = 90000;      /* suspend request on Vc  timeout counter */
    private long pollSuspendTime = 1000;          /* sleep interval for Vm status checks After a suspend request on Vc*/
    private long cloneprepCustomizationTimeout = 10 * 60 * 1000;
    private boolean errorOnCloneprepCustomizationTimeout = false;
    // Timeout for NGVC clone post barrier timeout default - 1hour.
    private long ngvcSysprepCustomizationTimeout = 60 * 60 * 1000;
    private boolean errorOnNgvcSysprepCustomizationTimeout = false;

    private String vcUsername;
    private String vcPassword;
    private String vcUrl;
    protected ServiceConnection25 serviceConnection25;
    private VCServiceStatusListener vcServiceStatusListener;
    protected PBMClient pbmClient;

    public boolean skipdisableCBRC = false;
    private String cloudChannelConfigData = null;
    public static String CLOUD_CHANNEL_CONFIG_DATA_DEFAULT = null;
    //Delay for the CBRC onError check
    public long cbrcOnErrorCheckDelay = 2* 60 * 60 * 1000 + 1;
    //Retry delay after an "incomplete CBRC configuration" error
    public long cbrcIncompleteConfigRetryDelay = 60 * 60 * 1000 + 1;

    /**
     * These defaults match those in updateGlobalSettings, so no change is logged unless LDAP
     * supplies a different value.
     */
    private long svgaBaseNumDisplays = 2;
    private long svgaBaseMaxWidth = 3840;
    private long svgaBaseMaxHeight = 1920;
    private long svgaBaseVramSize = 28800;

    // global auto-recovery disabled
    public boolean autoRecoveryDisabledGlobal = false;

    /**
     * MAX_VALUE means no VM version passes the check until LDAP sets a lower version.
     */
    private int allowHpetFromVmVersion = Integer.MAX_VALUE; // By default, Don't allow any versions of VM to have HPET enabled by default

    //Indicates how long after controller startup to ensure pool power ops are only protected from getting undone.
    private long startupProtectionWindowForPoolPowerOps = 5 * 60L;
    /**
     * Controls whether VMs will be created with HPET or not.
     */
    private boolean allowHpet = true;
    /**
     * Checks whether the LDAP video RAM value, rounded to the granularity and capped at
     * the maximum, differs from the VC value. A capped value is written back to the map.
     */
    private boolean checkVideoConfigRamValueChanged(String vcValue, Map<String, String> ldapExtraConfig, String ldapKey, int granularityPower2, long maxNewValue, String vmLog) {
        String newValue = ldapExtraConfig.get(ldapKey);
        // isEmpty covers both null and "", so nothing past this point sees an empty LDAP value. A
        // whitespace-only value still gets through.
        if (StringUtils.isEmpty(newValue)) {
            if (log.isTraceEnabled()) {
                log.trace("Checking extraConfig - value in LDAP is empty for "+ldapKey+" will assume no change needed for "+vmLog);
            }
            return false;
        }

        if (vcValue != null) {
            // Because newValue is non-empty here, this only matches when it is whitespace and VC
            // is blank too.
            if (StringUtils.isBlank(newValue) && StringUtils.isBlank(vcValue)) {
                return false;
            }
            long newRamSize;
            try {
                newRamSize = Long.parseLong(newValue);
            } catch (NumberFormatException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to compare settings for "+ldapKey+": ldapValue=" + newValue + " (not a valid number), vcValue=" + vcValue+" for "+vmLog);
                }
                return false;
            }

            long vcRamSize;
            try {
                vcRamSize = Long.parseLong(vcValue);
            } catch (NumberFormatException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to compare settings for "+ldapKey+": ldapValue=" + newValue + ", vcValue=" + vcValue+" (not a valid number) for "+vmLog);
                }
                return false;
            }

            // Only negatives are rejected here; zero is allowed through to rounding and
            // comparison.
            if (newRamSize < 0) {
                if (log.isDebugEnabled()) {
                    log.debug("LDAP value for "+ldapKey+" is illegal: ldapValue=" + newValue+" for "+vmLog);
                }
                return false;
            }

            // LDAP vram size may not match VC vram size if it isn't a multiple of the granularity (E.g. if it has been manually tampered with in LDAP or in VC)
            // so for comparison purposes round this value to desired granularity level
            newRamSize = GraphicsMemoryUtil.roundToBoundary(newRamSize, granularityPower2);

            if (log.isTraceEnabled()) {
                log.trace("Checking extraConfig ("+ldapKey+") - vcValue=" + vcValue + ", ldapValue=" + newValue+", rounded to "+newRamSize+" for "+vmLog);
            }

            if (newRamSize > maxNewValue) {
                // The capped value is written back into the caller's map, so later use of that map
                // sees the capped value and not the raw LDAP value.
                ldapExtraConfig.put(ldapKey, maxNewValue+"");
                // The warning is skipped when VC already holds the cap, so an oversized LDAP value
                // that keeps being capped does not log on every pass.
                if(maxNewValue != vcRamSize) {
                    // Values are divided by 1024 to log MB, so they are taken as KB. For example,
                    // a cap of 262144 logs as 256MB.
                    log.warn(ldapKey+" cannot be greater than "+(maxNewValue / (1<<10))+"MB, was: "+(newRamSize / (1<<10))+"MB, value has been capped for "+vmLog);
                }
                newRamSize = maxNewValue;
            }

            // The comparison uses the rounded and capped value. An LDAP value above the cap counts
            // as unchanged when VC already holds exactly the cap.
            return newRamSize != vcRamSize;
        } else {
            // A missing VC value counts as a change whenever LDAP has a non-blank value, with no
            // parsing or capping.
            if (!StringUtils.isBlank(newValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=null, ldapValue=" + newValue +" for "+vmLog);
                }
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Checks whether the LDAP value differs (ignoring case) from the VC value.
     *
     * @param vcValue    value received from VC
     * @param ldapExtraConfig   extra config values from LDAP
     * @param ldapKey   key of the value to compare
     * @param vmLog  VM description used in log messages
     */
    private boolean checkVideoConfigValueChanged(String vcValue, Map<String, String> ldapExtraConfig, String ldapKey, String vmLog) {
        String newValue = ldapExtraConfig.get(ldapKey);

        if(vcValue != null) {
            if(newValue == null) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value in LDAP is null will assume no change needed, vcValue=" + vcValue+" for "+vmLog);
                }
                return false;
            }

            if (StringUtils.isBlank(newValue) && StringUtils.isBlank(vcValue)) {
                return false;
            }
            if (!StringUtils.equalsIgnoreCase(newValue, vcValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=" + vcValue + ", ldapValue=" + newValue+" for "+vmLog);
                }
                return true;
            }
        } else {
            if (!StringUtils.isBlank(newValue)) {
                if (log.isTraceEnabled()) {
                    log.trace("Checking extraConfig - value changed - vcValue=null, ldapValue=" + newValue+" for "+vmLog);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Attempt to reresolve the VM in the cache. If it cannot be reresolved, then
     * return false, otherwise store the VM's new MOID in LDAP and in the VM information.
     *
     * @param vmInfo The VM to attempt to reresolve
     *
     * @return true if the VM was reresolved, false if it cannot be reresolved
     */
    protected boolean reresolveVm(VmInformation vmInfo) throws Exception
    {
        String vmPath = vmInfo.getVmPath();
        if (log.isDebugEnabled())
        {
            log.debug("Reresolving VM: " + vmPath);
        }

        CachedVirtualMachine vm = null;
        // All cached MOIDs for this VC are scanned, and the first one whose full VC path equals
        // the recorded path is used.
        for (String moid : CachedVirtualMachine.getMoids(guid))
        {
            try
            {
                vm = CachedVirtualMachine.get(guid, moid);
                if (!vmPath.equals(vm.getFullVcPath()))
                {
                    // This is reset so a non-matching entry is never left in vm when the loop
                    // ends.
                    vm = null;
                }
                else
                {
                    break;
                }
            }
            catch (NotInCacheException e)
            {
                // An entry that cannot be fetched is skipped, and the scan continues with the next
                // MOID.
                vm = null;
            }
        }

        // No matching VM found in the cache
        if (vm == null)
        {
            log.debug("Could not reresolve VM, reporting as missing: " + vmPath);
            // The VM is reported as no longer found before returning false. Callers do not need to
            // report it again.
            vmInfo.onNoLongerFound();
            return false;
        }

        // Get the user mapping from the extra config
        String moid = vm.getMoid();
        MachineId mid = null;

        // The machine id only counts as configured when both the item DN name and the broker list
        // are present. Without it, the VM is accepted on its path alone.
        String ecmi = vm.getExtraConfig(CachedVirtualMachine.ExtraConfig.MACHINE_ID_FILTERED);
        if (ecmi != null)
        {
            mid = new MachineId(ecmi);
        }

        boolean configured = false;
        if (mid != null)
        {
            String cn = Util.nameFromDn(mid.get("vdi.broker.itemDn"));
            String brokers = mid.get("vdi.broker.brokers");

            if ((cn != null) && (brokers != null))
            {
                // Does the reresolved VM match the expected VM?
                if (!cn.equals(vmInfo.getCn()))
                {
                    log.debug("Reresolved VM does not match expected VM: {}", new Object[]{vmPath});
                    vmInfo.onNoLongerFound();
                    return false;
                }

                configured = true;
            }
        }

        if (!configured && log.isDebugEnabled())
        {
            log.debug("Reresolved VM is not configured, accepting: " + vmPath);
        }

        log.info("VM reresolved: " + vmPath + ", MOID is now: " + moid);

        // A failed LDAP write is only logged. The in-memory MOID is still updated and true is
        // returned, so LDAP can keep holding the old MOID.
        try
        {
            vmInfo.updateVmMoidInLdap(moid);
        }
        catch (Exception e)
        {
            log.warn("Unable to update MOID in LDAP for VM: " + vmPath);
        }

        vmInfo.setMoid(moid);

        return true;
    }

    @Override
    protected synchronized void updateGlobalSettings(boolean allowRetries)
    {
        Attributes attrs = DesktopTracker.getInstance().fetchConfigFromLDAP(allowRetries);

        // The locals start at the defaults. If LDAP returns no attributes, every field below is
        // reset to its default, not left as it was.
        long _vcPollDelay = 60 * 1000;
        // The missing VM scan, CBRC onError and CBRC retry fields start 1 ms above these defaults.
        // So the first call always takes their branches and logs the effective value once.
        long _missingVmScanDelay = 10 * 60 * 1000;
        long _vcResubmitDelay = 20 * 1000;
        long _cbrcOnErrorCheckDelay = 2 * 60 * 60 * 1000;
        long _cbrcIncompleteConfigRetryDelay = 60 * 60 * 1000;
        long _svgaBaseNumDisplays = 2;
        long _svgaBaseMaxWidth = 3840;
        long _svgaBaseMaxHeight = 1920;
        long _svgaBaseVramSize = 28800;
        long _pollSuspendTimeout = 90000;      /* suspend request on Vc  timeout counter */
        long _pollSuspendTime = 1000;          /* sleep interval for Vm status checks After a suspend request on Vc*/
        // 5 * 60 has no 1000 factor, unlike the millisecond delays here, so this value is in a
        // different unit from them.
        long _startupProtectionWindowForPoolPowerOps = 5 * 60;
        long _cloneprepCustomizationTimeout = 10 * 60 * 1000;
        // Timeout for NGVC clone post barrier timeout default - 1hour.
        long _ngvcSysprepCustomizationTimeout = 60 * 60 * 1000;
        boolean _allowHpet = true;
        int _allowHpetFromVmVersion = Integer.MAX_VALUE;
        boolean _skipdisableCBRC = false;
        boolean _autoRecoveryDisabledGlobal = false;
        String _cloudChannelConfigData = CLOUD_CHANNEL_CONFIG_DATA_DEFAULT;

        // An exception while reading the name-value pairs skips all the assignments below, so
        // every field keeps its previous value. It is logged only at debug level.
        try {
            if (attrs != null) {

                Map <String, String> nvp = Util.processNameValuePairsAttr(attrs, dn, "pae-NameValuePair", false);

                _vcPollDelay = getLongValue(nvp.get("cs-vcPollDelay"), "VC Poll Delay", 60 * 1000);
                _vcResubmitDelay = getLongValue(nvp.get("cs-vcResubmitDelay"), "VC Resubmit Delay", 20 * 1000);
                _missingVmScanDelay = getLongValue(nvp.get("cs-missingVmScanDelay"), "Missing VM Scan Delay", 10 * 60 * 1000);
                _cbrcOnErrorCheckDelay = getLongValue(nvp.get("cs-cbrcOnErrorCheckDelay"), "CBRC onError Check Delay", 2 * 60 * 60 * 1000);
                _cbrcIncompleteConfigRetryDelay = getLongValue(nvp.get("cs-cbrcIncompleteConfigRetryDelay"), "CBRC Incomplete Config Retry Delay", 60 * 60 * 1000);
                _svgaBaseNumDisplays = getLongValue(nvp.get("cs-svgaBaseNumDisplays"), "SVGA Base Max Displays", 2);
                _svgaBaseMaxWidth = getLongValue(nvp.get("cs-svgaBaseMaxWidth"), "SVGA Base Max Width", 3840);
                _svgaBaseMaxHeight = getLongValue(nvp.get("cs-svgaBaseMaxHeight"), "SVGA Base Max Height", 1920);
                _svgaBaseVramSize = getLongValue(nvp.get("cs-svgaBaseVramSize"), "SVGA Base VRAM Size", 28800);
                _pollSuspendTimeout = getLongValue(nvp.get("cs-suspendpolltimeout"), "SUSPEND poll timeout", 90000);
                _pollSuspendTime = getLongValue(nvp.get("cs-suspendpolltime"), "SUSPEND poll time", 1000);
                _cloneprepCustomizationTimeout = getLongValue(nvp.get("cs-cloneprepcustomizationtimeout"), "Cloneprep customization timeout", 10 * 60 * 1000);
                _ngvcSysprepCustomizationTimeout = getLongValue(nvp.get("cs-ngvcsysprepcustomizationtimeout"), "Ngvc sysprep customization timeout", 60 * 60 * 1000);
                _allowHpet = Util.getBoolNVP(nvp, "cs-allowhpet", true);
                // Integer.MAX_VALUE is the default, so by default no VM version qualifies for
                // HPET.
                _allowHpetFromVmVersion = Util.getIntNVP(nvp, "cs-allowhpetfromvmversion", Integer.MAX_VALUE);
                _startupProtectionWindowForPoolPowerOps = getLongValue(nvp.get("cs-vcPoolStopVMsProtectionWindow"), "cs-vcPoolStopVMsProtectionWindow", 5*60);
                _skipdisableCBRC = Util.getBoolNVP(nvp, "cs-skipdisablecbrc", false);
                _autoRecoveryDisabledGlobal = Util.getBoolNVP(nvp, "cs-autorecoverydisabled", false);
                _cloudChannelConfigData = Util.processStringAttr(attrs, "pae-CloudChannelConfig");
                log.debug("Cloud channel Data: {}", new Object[]{_cloudChannelConfigData});
            }

            if (_vcPollDelay != pollDelay)
            {
                pollDelay = _vcPollDelay;
                log.info("Setting VC Poll Delay to " + pollDelay + " ms");
            }

            if (_vcResubmitDelay != resubmitDelay)
            {
                resubmitDelay = _vcResubmitDelay;
                log.info("Setting VC Resubmit Delay to " + resubmitDelay + " ms");
            }

            if (_missingVmScanDelay != missingVmScanDelay)
            {
                missingVmScanDelay = _missingVmScanDelay;
                log.info("Setting Missing VM Scan Delay to " + missingVmScanDelay + " ms");
            }

            if (_cbrcOnErrorCheckDelay != cbrcOnErrorCheckDelay)
            {
                cbrcOnErrorCheckDelay = _cbrcOnErrorCheckDelay;
                log.info("Setting CBRC onError Check Delay to " + cbrcOnErrorCheckDelay + " ms");
            }

            if (_cbrcIncompleteConfigRetryDelay != cbrcIncompleteConfigRetryDelay)
            {
                cbrcIncompleteConfigRetryDelay = _cbrcIncompleteConfigRetryDelay;
                log.info("Setting CBRC Incomplete Config Retry Delay to " + cbrcIncompleteConfigRetryDelay + " ms");
            }

            if( _svgaBaseNumDisplays != svgaBaseNumDisplays ) {
                svgaBaseNumDisplays = _svgaBaseNumDisplays;
                log.info("Setting SVGA Base Max Displays to " + svgaBaseNumDisplays);
            }

            if( _svgaBaseMaxWidth != svgaBaseMaxWidth ) {
                svgaBaseMaxWidth = _svgaBaseMaxWidth;
                log.info("Setting SVGA Base Max Width to " + svgaBaseMaxWidth);
            }

            if( _svgaBaseMaxHeight!= svgaBaseMaxHeight) {
                svgaBaseMaxHeight= _svgaBaseMaxHeight;
                log.info("Setting SVGA Base Max Height to " + svgaBaseMaxHeight);
            }

            if( _svgaBaseVramSize != svgaBaseVramSize) {
                svgaBaseVramSize= _svgaBaseVramSize;
                log.info("Setting SVGA Base VRAM Size to " + svgaBaseVramSize);
            }

            if (_pollSuspendTimeout != pollSuspendTimeout) {
                pollSuspendTimeout = _pollSuspendTimeout;
                log.info("Setting SUSPEND poll timeout to " + pollSuspendTimeout);
            }

            if (_pollSuspendTime != pollSuspendTime) {
                pollSuspendTime = _pollSuspendTime;
                log.info("Setting SUSPEND poll time to " + pollSuspendTime);
            }

            if (_cloneprepCustomizationTimeout != cloneprepCustomizationTimeout) {
                // Out-of-range values (below 5 min or above 75 min) keep the current timeout.
                // Since the stored value then still differs on every call, the flag limits the
                // error to one log until a valid value is accepted.
                if (_cloneprepCustomizationTimeout >= 300000 && _cloneprepCustomizationTimeout <= 4500000 ) {
                    log.info("Setting cloneprep customization timeout from " + cloneprepCustomizationTimeout + " ms to " + _cloneprepCustomizationTimeout + "ms");
                    cloneprepCustomizationTimeout =_cloneprepCustomizationTimeout;
                    errorOnCloneprepCustomizationTimeout = false;
                }
                else {
                    if (!errorOnCloneprepCustomizationTimeout) {
                        log.error("cs-cloneprepcustomizationtimeout value:  " + _cloneprepCustomizationTimeout + " is invalid (valid range is from 300000 ms to 4500000 ms). Using cloneprep customization timeout as: " + cloneprepCustomizationTimeout + " ms");
                        errorOnCloneprepCustomizationTimeout = true;
                    }
                }
            }

            if (_ngvcSysprepCustomizationTimeout != ngvcSysprepCustomizationTimeout) {
                // The same one-time error scheme applies, with the range 5 min to 120 min.
                if (_ngvcSysprepCustomizationTimeout >= 300000 && _ngvcSysprepCustomizationTimeout <= 7200000 ) {
                    log.info("Setting ngvc sysprep customization timeout from " + ngvcSysprepCustomizationTimeout + " ms to " + _ngvcSysprepCustomizationTimeout + "ms");
                    ngvcSysprepCustomizationTimeout = _ngvcSysprepCustomizationTimeout;
                    errorOnNgvcSysprepCustomizationTimeout = false;
                }
                else {
                    if (!errorOnNgvcSysprepCustomizationTimeout) {
                        log.error("cs-ngvcsysprepcustomizationtimeout value:  " + _ngvcSysprepCustomizationTimeout + " is invalid (valid range is from 300000 ms to 7200000 ms). Using ngvc sysprep customization timeout as: " + ngvcSysprepCustomizationTimeout + " ms");
                        errorOnNgvcSysprepCustomizationTimeout = true;
                    }
                }
            }

            if (_allowHpet != allowHpet) {
                allowHpet = _allowHpet;
                log.info("Setting Allow HPET to " + allowHpet);
            }

            if (_allowHpetFromVmVersion != allowHpetFromVmVersion) {
                allowHpetFromVmVersion = _allowHpetFromVmVersion;
                log.info("Setting Allow HPET From VM Version to " + allowHpetFromVmVersion);
            }

            if (_startupProtectionWindowForPoolPowerOps != startupProtectionWindowForPoolPowerOps) {
                startupProtectionWindowForPoolPowerOps = _startupProtectionWindowForPoolPowerOps;
                log.info("Setting startup protection window for pool power ops to "+_startupProtectionWindowForPoolPowerOps);
            }

            if (_skipdisableCBRC != skipdisableCBRC) {
                skipdisableCBRC = _skipdisableCBRC;
                log.info("Setting skip disable CBRC to " + skipdisableCBRC);
            }

            if (_autoRecoveryDisabledGlobal != autoRecoveryDisabledGlobal) {
                autoRecoveryDisabledGlobal = _autoRecoveryDisabledGlobal;
                log.info("Setting auto-recovery disabled global value to " + autoRecoveryDisabledGlobal);
            }

            // equals treats two nulls as equal, so a null config read twice in a row is not logged
            // as a change.
            if (!StringUtils.equals(_cloudChannelConfigData, cloudChannelConfigData)) {
                cloudChannelConfigData = _cloudChannelConfigData;
                log.info("Setting the Cloud channel info to " + cloudChannelConfigData);
            }
        }
        catch (Exception e)
        {
            log.debug("Failed to process config: " + e.getMessage(), e);
        }
    }

    @Override
    protected boolean checkAdditionalDependencies()
    {
        // VcCache must have completed its first run before the driver can proceed

        try
        {
            CachedVC cachedVC = CachedVC.get(guid);
            // A null result is treated as not ready, the same as false.
            Boolean ready = cachedVC.isFirstRunComplete();
            if (ready != null && ready)
            {
                return true;
            }
            else
            {
                log.debug("Waiting for VcCache to initialize.");
                return false;
            }
        }
        catch (NotInCacheException e)
        {
            log.debug("Waiting for VcCache to start.");
            return false;
        }
    }

    private void initializeVCConnections() {
        // Retries until the VC connection and, where vSAN is supported, the PBM client both exist,
        // or until cancelled.
        do {
            // Get latest vc access details from ldap
            readLdapParametersAndEntries();

            // Checked after the LDAP read so a cancel during that read stops before any connection
            // attempt.
            if(cancelled) {
                return;
            }

            // A connection made on an earlier pass is kept. Later passes only retry the PBM
            // client.
            if (serviceConnection25 == null) {
                log.debug("Connecting to VC<" + vcUrl + "> using VIM 2.5 binding");
                serviceConnection25 = ServiceConnection25.createInstance(this.dn, vcUsername, vcPassword, vcUrl);
                if (serviceConnection25 == null) {
                    log.warn("Unable to establish a connection with VC <" + vcUrl + "> using VIM 2.5 binding");
                } else {
                    //Register listener for VC service status
                    vcServiceStatusListener = new VCServiceStatusListener(vcUrl);
                    // The listener is registered only when a new connection was created.
                    ServiceConnection25.registerStatusListener(vcServiceStatusListener);
                }
            }
            if (serviceConnection25 != null && serviceConnection25.supportsVSAN()) {
                if (pbmClient == null) {
                    pbmClient = PBMClient.createClientInstance(dn, vcUsername, vcPassword, vcUrl);
                }
                if (pbmClient == null) {
                    log.warn("Unable to establish a connection with PBM subsystem <" + vcUrl + ">");
                }
            }

            // When vSAN is not supported, a missing PBM client does not block completion.
            if (serviceConnection25 != null && (!serviceConnection25.supportsVSAN() || pbmClient != null)) {
                break;
            } else {
                //retry creating ServiceConnection25 or PBMClientConnection25 if it failed
                try {
                    // Waits 5 s between attempts. An interrupted sleep only ends the wait early;
                    // the loop still stops only on success or cancel.
                    Thread.sleep(5000);
                } catch (Exception ie) {
                    //ignore
                }
            }
        } while(!cancelled);
    }

}
