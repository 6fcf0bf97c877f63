/*
 * Coordinates one VM action (clone, configure, stop, delete, suspend, restart, reset, rebuild,
 * state change, logout, cancel refit) across brokers and then runs it on a thread of its own.
 * Static factory methods check the controller's pending-operation set for a clash on the VM path,
 * fill in a new instance, and then either queue it as a required operation or add it to the set
 * and call Start. Start checks cluster quorum and spawns a thread whose run negotiates a two-phase
 * commit with the other pool managers through an HA resource request. On OK, run dispatches
 * runTheOp by the operationType string. Most operation bodies end in finishOperation, which
 * releases the cluster lock, removes the set entry, updates the VM's transition state, refreshes
 * the pool and notifies any callback.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.vdi.adamwrapper.adam.AdamVMManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.CachedResourcePool;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.GRIDUtil;
import com.solbevo.vdi.desktoptracker.NetworkLabelAssigner;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.generic.pendingoperations.PendingOperationLimiter;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.pendingoperations.AwsCreateWorkspacePO;
import com.solbevo.vdi.pendingoperations.AwsCreateWorkspacesPO;
import com.solbevo.vdi.pendingoperations.AwsDeleteWorkspacePO;
import com.solbevo.vdi.pendingoperations.AwsWorkspacePowerPO;
import com.solbevo.vdi.pendingoperations.CloneNgvcVmPO;
import com.solbevo.vdi.pendingoperations.CreateSnapshotPO;
import com.solbevo.vdi.pendingoperations.FinalizeNgvcVmPO;
import com.solbevo.vdi.pendingoperations.ResyncNgvcVmPO;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;
import com.solbevo.vdi.timingprofiler.TimingProfiler;
import com.solbevo.vdi.timingprofiler.broker.desktopcontroller.StartVMTimingProfiler;
import com.solbevo.vdi.vcsupport25.AllDatastoresFullException25;
import com.solbevo.vdi.vcsupport25.DatastoreSelector25;
import com.solbevo.vdi.vcsupport25.DatastoreSelectorCached25;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcsupport25.VmConfigException25;
import com.solbevo.vdi.vcsupport25.VmController25;
import com.solbevo.vdi.vcsupport25.VmDiskException25;
import com.solbevo.vdi.vcsupport25.VmDisposableDiskReconfigException25;
import com.solbevo.vdi.vcsupport25.VmException25;
import com.solbevo.vdi.vcsupport25.VmFileLockedException25;
import com.solbevo.vdi.vcsupport25.VmGraphicsResourceException25;
import com.solbevo.vdi.vcsupport25.VmResourceException25;
import com.solbevo.vdi.vlsivc.vsansupport.PBMException;
import com.solbevo.vim25hic.DeviceNotSupported;
import com.solbevo.vim25hic.InvalidPropertyFaultMsg;
import com.solbevo.vim25hic.LocalizableMessage;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.MethodFault;
import com.solbevo.vim25hic.OptionValue;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class representing a single operation on VMs.
 * 
 * State stored currently:
 * <ul>
 * <li> {@link #operationType} - the type of operation
 * <li> {@link #forceReset} - whether forceReset is required
 * <li> {@link #skipGracefulShutdown} - whether <code>VmController25.powerOff()</code> should be used
 * <li> {@link #configureString} - the (partial) config string to apply
 * <li> {@link #enableScreenDMA} - whether to enable ScreenDMA 
 * <li> {@link #transactionState} - state of this transaction
 * <li> {@link #owningNodeName} - the broker that initiated this transaction (last applied state)
 * <li> {@link #initiatedAt} - time the operation was initiated
 * <li> {@link #vmPath}
 * <li> {@link #vmName}
 * <li> {@link #poolInfo}
 * <li> {@link #vmInfo}
 * <li> {@link #serverDn}
 * </ul>
 * 
 * State not stored:
 * <ul>
 * <li> {@link #initiatedDateTime} -- computed from {@link #initiatedAt}
 * <li> {@link #callback} -- only used within a given run
 * </ul>
 */
public class PendingOperation implements Runnable
{
	/**
	 * Class to encapsulate the changes to the extra config setting, if any,
	 * and possibly information about why the extra config is being changed.
	 */
	protected static class ExtraConfigChanges
	{
		/**
		 * Map of the changes to be made. Will be null if
		 * there are no outstanding changes to apply.
		 */
		private Map<String, String> changes = null;
		
		/** True if the changes includes any changes to svga settings */
		private boolean includesSvgaChanges = false;
		/** True if the changes includes any changes to share pages */
		private boolean includesPageShareChanges = false;
		
		/**
		 * Adds the supplied changes to the internal map of changes if any
		 * @param c the changes to be added
		 * 
		 * @return true if there were any changes
		 */
		private boolean addChanges(Map<String, String> c)
		{
			// Null and empty maps both count as no change, so the flag setters below stay false
			// and hasChanges keeps returning false when nothing real was supplied.
			if ((c != null) && !c.isEmpty())
			{
				// The map is created lazily as a copy of the first non-empty input, so the
				// caller's map is not written to by later putAll calls; on a key present in two
				// inputs the later call's value wins.
				if (changes == null)
					changes = new HashMap<>(c);
				else
					changes.putAll(c);
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Adds the supplied map to the internal map of changes if needed.
		 * This map contains any changes applied to the SVGA settings.
		 * 
		 * @param svgaChanges any svga changes to add
		 */
		void addSvgaChanges(Map<String, String> svgaChanges)
		{
			// The svga flag is raised only when this call actually added entries;
			// configureExtraConfig uses it to decide whether to send the video-settings event.
			if (addChanges(svgaChanges))
				includesSvgaChanges = true;
		}

		/**
		 * Adds the supplied map to the internal map of changes if needed.
		 * This map contains any changes applied to the share pages settings.
		 * 
		 * @param pageShareChanges any page sharing changes to add
		 */
		void addPageShareChanges(Map<String, String> pageShareChanges)
		{
			// Same rule as for svga: the flag drives the page-sharing event and stays false for
			// null or empty input.
			if (addChanges(pageShareChanges))
				includesPageShareChanges = true;
		}
		
		/**
		 * Returns whether there's any state changes to apply
		 * @return true if there are changes
		 */
		public boolean hasChanges()
		{
			// A non-null map always holds at least one entry, because addChanges only creates or
			// fills it from a non-empty map.
			return (changes != null);
		}
	}
	

// The following are both the legal states for a transaction, and the replies from a remote end
public enum CommitReply { OK, COLLISION, SAMEPATH, LIMIT, MISSING, ILLEGAL }

/**
 * Fixed lookup order for toCommitReply; it lists every CommitReply constant, so any name the enum
 * prints maps back to its constant.
 */
protected static CommitReply[] commitReplyValues = { CommitReply.OK, CommitReply.COLLISION,
	CommitReply.SAMEPATH, CommitReply.LIMIT, CommitReply.MISSING, CommitReply.ILLEGAL };

/**
 * Maps a remote node's COMMITREPLY text back to the enum by exact, case-sensitive name, e.g.
 * "LIMIT" gives LIMIT but "limit" gives null; null or unknown text also gives null, and
 * commitRequest then treats that null on an abort vote as the overall result.
 */
public static CommitReply toCommitReply(String reply)
{
	for (CommitReply cr : commitReplyValues)
	{
		if (cr.toString().equals(reply))
			return cr;
	}

	return null;
}
	protected static final Logger log = Logger.getLogger(PendingOperation.class);
	
    private static final Logger profilingLog = ProfilingLog.getLogger(PendingOperation.class);
	
	/**
	 * Per-instance event sender used for provisioning, configuration, power-on and resync failure
	 * events.
	 */
	private final EventLogger events = new EventLogger();

	public    LdapContextManager			ldap = LdapContextManager.getInstance();
	public 	  String 						operationType;
	/**
	 * Request object from the HA resource manager, made in Start and reused for commitRequest's
	 * first round; null means there are no other pool managers, so the commit succeeds at once.
	 */
	private	  HAResourceRequest				commitRequest;
	/**
	 * When true, the agent is told to reset client sessions during Disable; the reset, rebuild,
	 * graceful-restart and FSR factories set it, and NGVC refit deletes force it on.
	 */
	private   boolean						forceReset;
	/**
	 * When true, stopVirtualMachine powers the VM off directly instead of going through the tools
	 * and agent shutdown chain.
	 */
	private   boolean						skipGracefulShutdown;
	/**
	 * Observer told of commit failure, of the start of the run and of the finish; it lives only
	 * for this run and is not written to getStateXml.
	 */
	public 	  PendingOpCallback 			callback = null;
    public    String 						configureString;
    public    boolean						enableScreenDMA;
	/**
	 * Cluster-wide lock key sent as LOCKID; factories set it to either the VM path or the MOID,
	 * and canProceed checks the local set with this value.
	 */
	public    String						lockId;
	/**
	 * Ordered set of every VM path in a batch create, sent comma-joined as LOCKIDS and used to
	 * build the thread name.
	 */
	public	  Set<String>					lockIds;	// For createVms: All lockIds involved
	/**
	 * Required operations are queued through addRequiredOperation on a clash or a capacity limit
	 * instead of being dropped, and failed commits may be retried.
	 */
	public	  boolean						required = false;
	public	  boolean						unprimedItVm = false;
	/**
	 * Free-form payload: the target state name for state changes, the session id for logout.
	 */
	public	  String						taskInfo = null;
	/**
	 * Count of MISSING or ILLEGAL commit replies for a required operation; once it passes
	 * ALLOWED_STRIKES, run stops requeuing it.
	 */
	public    int                           strikes = 0;

	public 	  String						serverDn;

	/**
	 * Which driver field is set depends on the constructor used; the VC operation bodies below
	 * dereference myVcDriver directly, so they need an operation built with a VirtualCenterDriver.
	 */
	protected VirtualCenterDriver						myVcDriver;
	protected Driver							 myAwsDriver; 
	protected GenericController				  	 genericController;
	/**
	 * Common controller interface behind the pending-operation set, the required-operation queue,
	 * capacity checks and the timeout.
	 */
	protected IPendingOpsController 			myOpsController;
	/**
	 * VM state captured when a cancel refit is created; checkAndHandleCancellation publishes it
	 * again after cleaning up SVI fields.
	 */
	private	  VmInformation.VmState			 	vmSavedState = null;
	/**
	 * Set when a pending auto-refresh policy overrides the VM's pending SVI operation;
	 * cancellation checks then return early and SVI cleanup keeps the secondary operation's
	 * pending fields.
	 */
	private   boolean						 	isAutoRefreshing = false;
	/**
	 * SVI status of the secondary operation, saved in maintainVm and written back after an
	 * auto-refresh completes.
	 */
	private   SVIConstants.SviOperationStatus	savedSviStatusForSecondarySviOperation;
	private   SVIConstants.SviOperation			effectiveSviOperation = null;

	/**
	 * Datastore chosen under the clone lock in cloneFC; stays null when an SDRS cluster is
	 * configured instead.
	 */
	public    String						selectedDatastore;
	public    DatastoreSelector25			selector;
	public    DatastoreSelectorCached25		selectorCached;

	/**
	 * Worker thread created by Start; getStateXml reports isRunning from it and Stop interrupts
	 * it.
	 */
	private Thread me;

	/**
	 * Number of run calls currently executing in this JVM, changed only inside run under
	 * localPOCountLock.
	 */
	private static int localPOCount = 0;
	private static Object localPOCountLock = new Object();
	
	/**
	 * Gets the number of PendingOperations running in this broker
	 * 
	 * @return the localPOCount
	 */
	public static int getLocalPOCount()
	{
		// Read under the same lock that run uses for its increments and decrements, so the caller
		// sees the latest count.
		synchronized(localPOCountLock)
		{
			return localPOCount;
		}
	}

	/*
	 * XML serialization functions
	 */
	public Element getStateXml()
	{
		// Builds a diagnostic snapshot with one child element per field; a null pool, VM info,
		// datastore or selector is written as the literal text NULL so the element is still
		// present.
		Element result = DocumentHelper.createElement("PendingOperation");

		Element temp = DocumentHelper.createElement("operationtype");
		temp.setText(operationType);
		result.add(temp);

		temp = DocumentHelper.createElement("forceReset");
		temp.setText(Boolean.toString(forceReset));
		result.add(temp);

		temp = DocumentHelper.createElement("skipGracefulShutdown");
		temp.setText(Boolean.toString(skipGracefulShutdown));
		result.add(temp);
		
		temp = DocumentHelper.createElement("configureString");
		temp.setText(configureString);
		result.add(temp);
		
		temp = DocumentHelper.createElement("enableScreenDMA");
		temp.setText(Boolean.toString(enableScreenDMA));
		result.add(temp);

		temp = DocumentHelper.createElement("transactionState");
		temp.setText(transactionState);
		result.add(temp);

		temp = DocumentHelper.createElement("owningNodeName");
		temp.setText(owningNodeName);
		result.add(temp);

		temp = DocumentHelper.createElement("initiatedAt");
		temp.setText(initiatedAt);
		result.add(temp);

		temp = DocumentHelper.createElement("vmPath");
		temp.setText(vmPath);
		result.add(temp);

		temp = DocumentHelper.createElement("vmName");
		temp.setText(vmName);
		result.add(temp);

		Element temp1 = DocumentHelper.createElement("poolInfo");
		if (null == poolInfo)
		{
			temp1.setText("NULL");
		}
		else
		{
			temp1.add(poolInfo.getStateXml());
		}
		result.add(temp1);

		temp1 = DocumentHelper.createElement("vmInfo");
		if (null == vmInfo)
		{
			temp1.setText("NULL");
		}
		else
		{
			temp1.add(vmInfo.getStateXml());
		}
		result.add(temp1);

		temp = DocumentHelper.createElement("serverDn");
		temp.setText(serverDn);
		result.add(temp);

		temp = DocumentHelper.createElement("requestTimeout");
		// Reports the fixed 25000 ms agent request timeout, not the controller's operation timeout
		// used by isTimedOut.
		temp.setText(Integer.toString(PendingOperation.REQUEST_TIMEOUT));
		result.add(temp);

		temp = DocumentHelper.createElement("isRunning");
		// True only while the worker thread exists and is alive, so queued or finished operations
		// report false.
		temp.setText(Boolean.toString((null == me) ? false : me.isAlive()));
		result.add(temp);
		
		temp = DocumentHelper.createElement("myController");
		// Reads the controller id from myOpsController, which every constructor assigns.
		temp.setText(myOpsController.getControllerId());
		result.add(temp);
		
		temp = DocumentHelper.createElement("selectedDatastore");
		if(selectedDatastore == null)
		{
			temp.setText("NULL");
		}
		else
		{
			temp.addText(selectedDatastore);
		}
		result.add(temp);
		
		temp = DocumentHelper.createElement("datastoreSelector");
		if(selector == null)
		{
			temp.setText("NULL");
		}
		else
		{
			temp.add(selector.getStateXml());
		}
		result.add(temp);

		return result;
	}

	/**
	 * Gates the operation on cluster quorum and then runs it on a new thread; the resource request
	 * made here also serves as commitRequest's first round.
	 */
	public void Start()
	{
		PoolManager pm = PoolManager.GetPoolManager();
		int totalServerCount = pm.getVdmServersForAgent().size();
		commitRequest = pm.theHAResourceManager.newResourceRequest(myOpsController.getControllerId());
		// The quorum is only checked with more than two servers
		if (totalServerCount > 2 && CommonConfigCache.getInstance().isSplitBrainCheckEnabled()) {
			// Majority quorum counting this node: with 5 servers quorumSize is 5/2+1 = 3, so at
			// least 2 remote responses are needed; with 3 servers it is 2, so 1 is needed.
			int quorumSize = (totalServerCount / 2) + 1;
			int remotePoolManagers = 0;
			// A null request counts as zero remote responders, so with more than two servers and
			// the check enabled the operation aborts.
			if (commitRequest != null)
				remotePoolManagers = commitRequest.getResponseSize();
			if ((remotePoolManagers+1) < quorumSize) {
				log.trace("response Size from Remote Pool Managers = {}", remotePoolManagers);
				log.warn("Not able to form the quorum size: {}", quorumSize);
				// On a failed quorum the entry leaves the local set before any lock was
				// negotiated, and subclasses get cleanUpVmOnCloneAbort to undo VM setup.
				myOpsController.getPendingOperationSet().removeFromSet(this);
				cleanUpVmOnCloneAbort();
				return;
			}

		}
		// Cleared so that an operation stopped earlier and later resubmitted can run again;
		// commitRequest, finishOperation and the error paths read this flag.
		cancelled = false;
		// The thread name carries the lock id, or first-last path for a batch, plus the operation
		// type.
		me = new Thread(this, "PendingOperation-" + getLockIdForThread() + "-" + operationType);
		me.start();
	}

	/**
	 * Sets cancelled and interrupts the worker, which ends a sleep in commitRequest's collision
	 * backoff, turns an interrupted shutdown into VmException25 and stops a power-state poll;
	 * finishOperation then skips lock release and set removal.
	 */
	public void Stop()
	{
		cancelled = true;
		// Interrupt the running thread, if any
		if (null != me)
		    me.interrupt();
	}

	/**
	 * Releases the cluster lock and removes the set entry itself, because once Stop sets cancelled
	 * the worker's own finishOperation skips both steps.
	 */
	public void abortOperation()
	{
		StringBuilder sb = new StringBuilder();
		if (myVcDriver != null) {
			sb.append("VirtualCenter ").append(myVcDriver.getDn());
		} else {
			sb.append("Controller ").append(myOpsController.getControllerId());
		}
		sb.append("::").append("Aborting operation ").append(operationType);
		if (null != vmPath)
			sb.append(" on VM ").append(vmPath);
		log.warn(sb.toString());
		
		releaseRequest();
		Stop();
		getPendingOperationSet().removeFromSet(this);
	}

	protected void finishOperation()
	{
		finishOperation(true);
	}

	/**
	 * Finishes the operation with the supplied result.
	 * 
	 * @param success whether the result is successful
	 */
	protected final void finishOperation(boolean success)
	{
		if (log.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder();
			if (myVcDriver != null) {
				sb.append("VirtualCenter ").append(myVcDriver.getDn());
			} else {
				sb.append("Controller ").append(myOpsController.getControllerId());
			}
			sb.append("::").append("Finishing operation ").append(operationType);
			if (null != vmPath)
				sb.append(" on VM ").append(vmPath);
			sb.append(success ? " success" : " failed");
			log.debug(sb.toString());
		}
		
		// Reclaim-space and configure operations never mark the VM deleted, even on failure; they
		// only clear the transition flag.
		if (operationType.equals(PendingOperation.VM_RECLAIM_SPACE) || 
			operationType.equals(VM_CONFIGURING))
		{
			if (vmInfo != null) {
				vmInfo.setInTransition(false);
			}
		}
        else if (success && !cancelled)
		{
			if (vmInfo != null) {
				vmInfo.setInTransition(false);
			}
		}
		else 
		{
			// Reached when success is false or the operation was cancelled, and the VM info is
			// then treated as deleted; most callers use finishOperation() and so take the success
			// branch unless cancelled.
			if (vmInfo != null) {
				vmInfo.onDeleted();
			}
		}

		// A cancelled operation skips release and set removal here; abortOperation does both
		// before it calls Stop.
		if (!cancelled)
		{
			releaseRequest();
			getPendingOperationSet().removeFromSet(this);
		}

		// Inform the pool it needs to refresh
		if (operationType.equals(VM_CLONING)
			|| operationType.equals(VM_CLONING_NGVC)
			|| operationType.equals(VM_DELETING)
			|| operationType.equals(VM_DELETING_NGVC)
			|| operationType.equals(VM_REFITTING_NGVC)
			|| operationType.equals(NGVC_INITIAL_PUBLISH)
			|| operationType.equals(NGVC_SCHEDULED_PUSH)
			|| operationType.equals(NGVC_RECURRING_SCHEDULED_PUSH)
			|| operationType.equals(VM_REBUILDING)
			|| operationType.equals(VM_RESYNC_NGVC)
			|| operationType.equals(VM_SNAPSHOT_NGVC)
			|| operationType.equals(VM_FINALIZE_NGVC)
			|| operationType.equals(VM_ARCHIVE_NGVC)
			|| operationType.equals(VM_TAGGING_NGVC)
			|| operationType.equals(AWS_CREATE_WORKSPACE)
			|| operationType.equals(AWS_BATCH_CREATE_WORKSPACE)
			|| operationType.equals(AWS_DELETE_WORKSPACE)
			|| operationType.equals(VM_REFITTING)
			|| operationType.equals(VM_REFRESHING_CLONE)
			|| operationType.equals(VM_FINALIZING_CLONE))
		{
			// Types that add, remove or replace VMs make the pool propagate its state, so poolInfo
			// must be non-null for these types.
			poolInfo.propagate(null);
		}
		
		if (callback != null)
		{
			// The callback runs last, after the entry has left the pending set, so it can submit a
			// follow-up on the same VM path without a clash, as VmFSRCallback does.
			callback.onFinished(this, success);
		}
	}

	/**
	 * Creates and starts a clone for a path with nothing pending. A null vmDn makes a brand-new VM
	 * record; otherwise the existing pre-provisioned record is reused, renamed, marked not alive
	 * and in transition, and kept assigned to the same users.
	 */
	static void CloneVm(VirtualCenterDriver theController, PoolInformation poolInfo, String vmDn, String vmName,
			String vmPath)
	{
		// Clones are never queued: a clash on the path only logs at debug level and returns.
		if (theController.pendingOperationSet.isInSet(vmPath))
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmName);
			return;
		}
		if (!poolInfo.isProvisioningEnabledInAdam())
			return;

		PendingOperation theOperation = null;
		// NGVC-provisioned pools use CloneNgvcVmPO; other pools get VM_CLONING, which runTheOp
		// sends to cloneFC.
		if (poolInfo.getPoolType().isNgvcProvisioned())
		{
			theOperation = new CloneNgvcVmPO(theController);
		}
		else
		{
			theOperation = new PendingOperation(theController);
			theOperation.operationType = VM_CLONING;
		}
		theOperation.poolInfo = poolInfo;
		theOperation.vmName = vmName;
		theOperation.vmPath = vmPath;
		// Clones lock on the path, because no MOID exists until the clone task finishes.
		theOperation.lockId = vmPath;
		if (vmDn == null)
		{
			theOperation.vmInfo = DesktopTracker.getInstance().createNewVmInfo(poolInfo, vmName, vmPath);
		}
		else
		{
			theOperation.vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmDn);
			if (theOperation.vmInfo == null)
			{
				log.error("Failed to clone VMs: Expected PRE_PROVISIONED Vm does not exist with Dn: " + vmDn);
				return;
			}
			theOperation.vmInfo.setName(vmName);
			theOperation.vmInfo.setVmPath(vmPath);
			theOperation.vmInfo.setAlive(false);
			theOperation.vmInfo.setInTransition(true);
			theOperation.vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
			poolInfo.setMachineForUser(theOperation.vmInfo, theOperation.vmInfo.getOwnerSid());
			poolInfo.setMachineForUsers(theOperation.vmInfo);
		}
		// Post-clone state is applied only when the record has none yet.
		theOperation.vmInfo.setPostCloneStateIfNotSet(poolInfo.getVmPostCloneState());
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		// Added to the set before Start, so a concurrent factory call for the same path sees the
		// clash.
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is provisioning VM " + vmName);
		theOperation.Start();
	}

	static void createVm(Driver theController, PoolInformation poolInfo, String vmDn, String vmName, String vmPath,
			String userSid)
	{
		if (theController.pendingOperationSet.isInSet(vmPath))
		{
			log.debug("Concurrent operation attempt on {}", vmName);
			return;
		}
		if (!poolInfo.isProvisioningEnabledInAdam())
			return;

		// Same flow as CloneVm for one cloud workspace, with an optional user assignment for new
		// records and a callback bound to the VM info.
		PendingOperation theOperation = new AwsCreateWorkspacePO(theController, vmName, userSid);
		theOperation.poolInfo = poolInfo;
		theOperation.vmName = vmName;
		theOperation.vmPath = vmPath;
		theOperation.lockId = vmPath;
		if (vmDn == null)
		{
			theOperation.vmInfo = DesktopTracker.getInstance().createNewVmInfo(poolInfo, vmName, vmPath);
			if (userSid != null)
				poolInfo.setMachineForUser(theOperation.vmInfo, userSid);
		}
		else
		{
			theOperation.vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmDn);
			if (theOperation.vmInfo == null)
			{
				log.error("Failed to create machine. Expected PRE_PROVISIONED LDAP record does not exist with DN: {}",
						vmDn);
				return;
			}
			theOperation.vmInfo.setName(vmName);
			theOperation.vmInfo.setVmPath(vmPath);
			theOperation.vmInfo.setAlive(false);
			theOperation.vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
			poolInfo.setMachineForUser(theOperation.vmInfo, theOperation.vmInfo.getOwnerSid());
			poolInfo.setMachineForUsers(theOperation.vmInfo);
		}
		theOperation.vmInfo.setPostCloneStateIfNotSet(poolInfo.getVmPostCloneState());
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.callback = new AwsCreateWorkspacePO.AwsCreateWorkspaceCallback(theOperation.vmInfo);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop {} is provisioning machine {}", poolInfo.getName(), vmName);
		theOperation.Start();
	}

	/**
	 * Batch version: names and paths must be non-empty and of equal length, any already-pending
	 * path cancels the whole batch, and one operation is registered whose lock covers every path.
	 */
	static void createVms(Driver theController, PoolInformation poolInfo, List<String> vmDns, List<String> vmNames,
			List<String> vmPaths, List<String> userIds)
	{
		if (vmNames == null || vmNames.isEmpty() || vmPaths == null || vmPaths.isEmpty()
				|| vmNames.size() != vmPaths.size())
		{
			log.error("Failed to create batch VMs: Invalid parameters supplied {},{}", vmNames, vmPaths);
			return;
		}
		log.debug("Starting batch create of {} VMs with paths {}", vmNames.size(), vmPaths);
		// A single clashing path aborts the whole batch rather than creating the other machines.
		for (String vmPath : vmPaths)
		{
			if (theController.pendingOperationSet.isInSet(vmPath))
			{
				log.debug("Concurrent operation attempt on {}", vmPath);
				return;
			}
		}
		if (!poolInfo.isProvisioningEnabledInAdam())
			return;

		PendingOperation theOperation = new AwsCreateWorkspacesPO(theController, vmNames, userIds);
		List<VmInformation> vmInfos = new ArrayList<>();
		if (vmDns != null && !vmDns.isEmpty())
		{
			// vmDns is indexed in step with vmNames and vmPaths, so it must not be longer than
			// them; a missing record is logged and skipped, which leaves vmInfos shorter than
			// vmNames.
			for (int i = 0; i < vmDns.size(); i++)
			{
				String vmDn = vmDns.get(i);
				VmInformation vmInfo = DesktopTracker.getInstance().getVmInfoByDn(vmDn);
				if (vmInfo == null)
				{
					log.error("Failed to create machine. Expected PRE_PROVISIONED LDAP record does not exist with DN: {}",
							vmDn);
				}
				else
				{
					String vmName = vmNames.get(i);
					String vmPath = vmPaths.get(i);
					vmInfo.setName(vmName);
					vmInfo.setVmPath(vmPath);
					vmInfo.setAlive(false);
					vmInfo.setVmTemplateCustomizationSpec(poolInfo.getVmTemplateCustomizationSpec());
					poolInfo.setMachineForUser(vmInfo, vmInfo.getOwnerSid());
					poolInfo.setMachineForUsers(vmInfo);
					vmInfos.add(vmInfo);
				}
			}
		}
		else
		{
			vmInfos = DesktopTracker.getInstance().createMultipleNewVmInfo(poolInfo, vmNames, vmPaths);
			if (userIds != null && !userIds.isEmpty())
			{
				// userIds may be shorter than the batch; entries past its end, or null entries,
				// leave that VM unassigned.
				for (int i = 0; i < vmInfos.size(); i++)
				{
					if (i < userIds.size() && userIds.get(i) != null)
						poolInfo.setMachineForUser(vmInfos.get(i), userIds.get(i));
				}
			}
		}
		for (VmInformation vmInfo : vmInfos)
		{
			vmInfo.setPostCloneStateIfNotSet(poolInfo.getVmPostCloneState());
		}
		theOperation.poolInfo = poolInfo;
		theOperation.vmInfos = vmInfos;
		// lockId is the first path so single-key code such as canProceed still has a key; the full
		// set travels as LOCKIDS.
		theOperation.lockId = vmPaths.get(0);
		theOperation.lockIds = new LinkedHashSet<>(vmPaths);
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.callback = new AwsCreateWorkspacesPO.AwsCreateWorkspacesCallback(vmInfos);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop {} is provisioning {} machines: {}",
				poolInfo.getName(), vmNames.size(), String.join(",", vmNames));
		theOperation.Start();
	}

	static void StopVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		StopVm(theController, poolInfo, vmInfo, false, false, required);
	}

	/**
	 * Shared pattern of the VC power factories: a clash without required drops the request, a
	 * clash with required queues it, and a capacity shortage queues it only when required;
	 * otherwise the operation starts even without capacity.
	 */
	static void StopVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean forceReset, boolean skipGracefulShutdown, boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.forceReset = forceReset;
		theOperation.skipGracefulShutdown = skipGracefulShutdown;
		theOperation.operationType = VM_STOPPING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		// Power operations lock on the MOID, while the clash check above uses the path.
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		if (localClash)
		{
			// Queued operations are neither added to the set nor marked in transition here;
			// resubmitRequest does both through canProceed when they are retried.
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		// Without capacity, a non-required stop still starts.
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is stopping VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void ConfigureVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			String configureString, boolean required, boolean enableScreenDMA, boolean isFSRRequired)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.configureString = configureString;
		theOperation.operationType = VM_CONFIGURING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		theOperation.enableScreenDMA = enableScreenDMA;
		// With FSR required, VmFSRCallback either runs a fast suspend-resume after a successful
		// configure or re-enables the agent on failure or commit failure.
		theOperation.callback = isFSRRequired ? VmFSRCallback.getInstance() : null;
		// The agent is disabled before the clash and capacity checks, so the VM stays disabled
		// while the operation waits in the queue.
		if (isFSRRequired && !theOperation.requestDisable())
		{
			log.error("Failed to disable VM - {}", theOperation.vmPath);
			// finishOperation(false) on a configure only clears the transition flag; the callback
			// then re-enables the agent.
			theOperation.finishOperation(false);
			return;
		}
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		theOperation.Start();
	}

	static void DeleteVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		DeleteVm(theController, poolInfo, vmInfo, required, null);
	}

	/**
	 * VC delete: builds a delete, NGVC delete or NGVC refit operation, with an optional callback
	 * passed through to finishOperation.
	 */
	static void DeleteVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required, PendingOpCallback theCallback)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		// In NGVC pools a pending image push turns the delete into a refit, which
		// deleteVirtualMachine runs with forced session reset.
		if (poolInfo.getPoolType().isNgvcProvisioned())
		{
			if (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.pushImage)
				theOperation.operationType = VM_REFITTING_NGVC;
			else
				theOperation.operationType = VM_DELETING_NGVC;
		}
		else
		{
			theOperation.operationType = VM_DELETING;
		}
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		// Deletes lock on the path, unlike stop and suspend, which lock on the MOID.
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		theOperation.callback = theCallback;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			// When a required delete must wait for capacity, the VM is published as DELETING at
			// once; a failure to publish is only logged.
			if (vmInfo.getState() != VmInformation.VmState.DELETING)
			{
				try
				{
					vmInfo.publishStateChange(VmInformation.VmState.DELETING);
				}
				catch (Exception ex)
				{
					log.debug("Unable to set VMstate to deleting", ex);
				}
			}
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is deleting VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void DeleteVm(Driver theController, PoolInformation poolInfo, VmInformation vmInfo, boolean required,
			PendingOpCallback theCallback)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			log.debug("Concurrent operation attempt on {}", vmInfo.getName());
			return;
		}
		// Workspace delete subclass; unlike the VC delete it does not mark the VM in transition
		// before starting.
		PendingOperation theOperation = new AwsDeleteWorkspacePO(theController);
		theOperation.operationType = AWS_DELETE_WORKSPACE;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		theOperation.callback = theCallback;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on {}, queuing for later", vmInfo.getName());
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			if (vmInfo.getState() != VmInformation.VmState.DELETING)
			{
				try
				{
					vmInfo.publishStateChange(VmInformation.VmState.DELETING);
				}
				catch (Exception ex)
				{
					log.debug("Unable to set VM state to deleting", ex);
				}
			}
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on {}, queuing for later", vmInfo.getName());
			return;
		}
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop {} is deleting machine {}", poolInfo.getName(), vmInfo.getName());
		theOperation.Start();
	}

	/**
	 * Logout is always required but is never queued on a clash; it is queued only when capacity is
	 * short.
	 */
	static void logoutSession(VirtualCenterDriver theController, VmInformation vmInfo, PoolInformation poolInfo,
			String sessionId)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on {}", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.operationType = VM_LOGOUT;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = true;
		// The session id travels in taskInfo to the worker's logoutSession.
		theOperation.taskInfo = sessionId;
		if (!theController.hasCapacity(theOperation.operationType))
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on {}, queuing for later", vmInfo.getName());
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop {} is logoff VM {} session {}",
				poolInfo.getName(), vmInfo.getName(), sessionId);
		theOperation.Start();
	}

	static void CancelRefitVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash)
		{
			log.debug("Concurrent operation attempt on {}", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.operationType = VM_CANCELLING_REFIT;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = true;
		// Saved so checkAndHandleCancellation can put the VM back into this state after cleaning
		// up SVI fields.
		theOperation.vmSavedState = vmInfo.getState();
		try
		{
			// Reads the VM's directory object; any failure abandons the cancel before anything is
			// added to the set.
			theOperation.setEffectiveSviOperation(vmInfo);
		}
		catch (Exception e)
		{
			log.error("Error setting effective SviPendingOperation for VM {} : {}", vmInfo.getName(), e.getMessage());
			return;
		}
		// Cancel refit starts without any capacity check.
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.debug("Pool control for desktop {} is cancelling refit VM {}", poolInfo.getName(), vmInfo.getName());
		theOperation.Start();
	}

	static void SuspendVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on {}", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.operationType = VM_SUSPENDING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on {}, queuing for later", vmInfo.getName());
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on {}, queuing for later", vmInfo.getName());
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is suspending VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void ReStartVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		ReStartVm(theController, poolInfo, vmInfo, required, null);
	}

	static void ReStartVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required, PendingOpCallback theCallback)
	{
		ReStartVm(theController, poolInfo, vmInfo, false, required, theCallback);
	}

	/**
	 * forceReset asks the agent to reset client sessions when disabling before the hard power-off
	 * and power-on cycle.
	 */
	static void ReStartVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean forceReset, boolean required, PendingOpCallback theCallback)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on {}", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.forceReset = forceReset;
		theOperation.operationType = VM_RESTARTING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		theOperation.callback = theCallback;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is restarting VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void AwsWorkspacePowerOp(Driver theController, VmInformation vmInfo, String operationType, boolean required,
			String taskInfo)
	{
		// Only types that PendingOperationSet recognises as power operations are accepted;
		// anything else is logged and dropped.
		if (!PendingOperationSet.isPowerOperation(operationType))
		{
			log.error("Invalid power operation {} attempt on {}", operationType, vmInfo.getName());
			return;
		}
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			log.debug("Concurrent {} operation attempt on {}", operationType, vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new AwsWorkspacePowerPO(theController);
		theOperation.forceReset = false;
		theOperation.operationType = operationType;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		// The pool comes from the VM record, since callers don't pass one.
		theOperation.poolInfo = vmInfo.getPoolInformation();
		theOperation.required = required;
		theOperation.taskInfo = taskInfo;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop {} is initiating {} operation on VM {}",
				theOperation.poolInfo.getName(), operationType, vmInfo.getName());
		theOperation.Start();
	}

	static void RebuildVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		// Rebuild resets client sessions on disable because the VM is deleted and recreated.
		theOperation.forceReset = true;
		theOperation.operationType = VM_REBUILDING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.vmName = vmInfo.getName();
		theOperation.vmInfo = vmInfo;
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		// A powered-on VM is disabled before any queuing; if the agent refuses, the request ends
		// through finishOperation without starting.
		if (vmInfo.isPoweredOn() && !theOperation.requestDisable())
		{
			log.error("VC " + theOperation.myVcDriver.getDn() + "::Unable to rebuild " + theOperation.vmPath
					+ " as server refused.");
			theOperation.finishOperation();
			return;
		}
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is rebuilding VM " + vmInfo.getName());
		theOperation.Start();
	}

	public static void CreateSnapshot(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		// operationType is not set here and is left to CreateSnapshotPO; it feeds the capacity
		// check below.
		PendingOperation theOperation = new CreateSnapshotPO(theController);
		theOperation.moid = vmInfo.getMoid();
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.vmName = vmInfo.getName();
		theOperation.vmInfo = vmInfo;
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is creating snapshot for vm:  " + vmInfo.getName());
		theOperation.Start();
	}

	public static void FinalizeCloneVm(VirtualCenterDriver theController, PoolInformation poolInfo,
			VmInformation vmInfo, boolean required)
	{
		// Unlike the other factories, this one handles null arguments by logging and returning.
		if (theController == null || poolInfo == null || vmInfo == null)
		{
			log.warn("Invalid parameters VCD: {} pool: {} vm: {}.", theController, poolInfo, vmInfo);
			return;
		}
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			log.debug("Concurrent operation attempt on {}, queuing for later", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new FinalizeNgvcVmPO(theController);
		theOperation.moid = vmInfo.getMoid();
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.vmName = vmInfo.getName();
		theOperation.vmInfo = vmInfo;
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on {}, queuing for later", vmInfo.getName());
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on {}, queuing for later", vmInfo.getName());
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Starting finalize PO for NGVC VM {} in pool {}", vmInfo.getName(), poolInfo.getName());
		theOperation.Start();
	}

	public static void ResyncVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		ResyncVm(theController, poolInfo, vmInfo, required, null);
	}

	/**
	 * Decides whether the resync should also archive, then builds a ResyncNgvcVmPO whose type
	 * reflects the VM's pending SVI operation.
	 */
	public static void ResyncVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required, PendingOpCallback callback)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		boolean archive = false;
		DesktopTracker tracker = DesktopTracker.getInstance();
		// A held VM with a pending image push is archived only when archival datastores are
		// configured.
		if (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.pushImage
				&& tracker.isMachineHeld(vmInfo.getCn()))
		{
			if (theController.getArchivalDatastores() == null)
			{
				if (log.isDebugEnabled())
					log.debug("Skipping setting archive for push image operation for VM {} since archive datastore is not set",
							vmInfo.getMoid());
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("Setting archive for push image operation for VM {}", vmInfo.getMoid());
				archive = true;
			}
		}
		// An explicit archive operation needs both a held VM and archival datastores.
		if (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.archive)
		{
			if (!tracker.isMachineHeld(vmInfo.getCn()))
			{
				if (log.isDebugEnabled())
					log.debug("Skipping archive operation for VM {} since it is not held", vmInfo.getMoid());
			}
			else if (theController.getArchivalDatastores() == null)
			{
				if (log.isDebugEnabled())
					log.debug("Skipping archive operation for VM {} since archive datastore is not set",
							vmInfo.getMoid());
			}
			else
			{
				if (log.isDebugEnabled())
					log.debug("Invoking archive operation on VM {}", vmInfo.getMoid());
				archive = true;
			}
		}
		// Proactive data collection forces archiving for archive operations, or for VMs in
		// ARCHIVEERROR when provisioning is enabled, whatever the hold or datastore checks
		// decided.
		if (poolInfo.isProactiveDataCollection()
				&& (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.archive
					|| (vmInfo.getVmState() == VM.VmState.ARCHIVEERROR && poolInfo.isProvisioningEnabled())))
		{
			log.debug("Invoking proactive data collection operation on VM {}", vmInfo.getMoid());
			archive = true;
		}
		if (archive)
		{
			// Only retry archiving if the previous error was an archive disk failure
			String sviOperationError = vmInfo.getSviOperationError();
			// Any earlier SVI error other than the archive-disk failure text turns archiving off;
			// an empty error keeps it on.
			if (StringUtils.isNotEmpty(sviOperationError)
					&& !sviOperationError.contains("Disk operation failed when archiving vm"))
			{
				archive = false;
			}
		}
		PendingOperation theOperation = new ResyncNgvcVmPO(theController, archive);
		// Other pending operations keep the type set by ResyncNgvcVmPO.
		if (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.pushImage)
			theOperation.operationType = VM_REFITTING_NGVC;
		else if (vmInfo.localSviPendingOperation() == SVIConstants.SviOperation.archive)
			theOperation.operationType = VM_ARCHIVE_NGVC;
		theOperation.moid = vmInfo.getMoid();
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.vmName = vmInfo.getName();
		theOperation.vmInfo = vmInfo;
		theOperation.lockId = vmInfo.getVmPath();
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		theOperation.callback = callback;
		if (VM_REFITTING_NGVC.equals(theOperation.operationType))
		{
			// Refits reset sessions and must disable a powered-on VM before they are queued or
			// run.
			theOperation.forceReset = true;
			if (vmInfo.isPoweredOn() && !theOperation.requestDisable())
			{
				log.error("VC " + theOperation.myVcDriver.getDn() + "::Unable to resync " + theOperation.vmPath
						+ " as server refused.");
				theOperation.finishOperation();
				return;
			}
		}
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is resyncing VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void ResetVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.forceReset = true;
		theOperation.operationType = VM_RESETTING;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		// A refusal from a powered-on VM's agent ends the reset before it is queued.
		if (vmInfo.isPoweredOn() && !theOperation.requestDisable())
		{
			log.error("VC " + theOperation.myVcDriver.getDn() + "::Unable to reset " + theOperation.vmPath
					+ " as server refused.");
			theOperation.finishOperation();
			return;
		}
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is resetting VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void ReStartVmGraceful(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		// Graceful restart disables a powered-on VM here, since reStartVirtualMachineGraceful
		// sends no disable itself.
		theOperation.forceReset = true;
		theOperation.operationType = VM_RESTART_GRACEFUL;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		if (vmInfo.isPoweredOn() && !theOperation.requestDisable())
		{
			log.error("VC " + theOperation.myVcDriver.getDn() + "::Unable to restart " + theOperation.vmPath
					+ " as server refused.");
			theOperation.finishOperation();
			return;
		}
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			if (log.isDebugEnabled())
				log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is restarting VM Gracefully " + vmInfo.getName());
		theOperation.Start();
	}

	static void FastSuspendResumeVm(VirtualCenterDriver theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.forceReset = true;
		theOperation.operationType = VM_FASTSUSPENDRESUME;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.required = required;
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theController.pendingOperationSet.addToSet(theOperation);
		log.info("Pool control for desktop " + poolInfo.getName() + " is FastSuspendResume VM " + vmInfo.getName());
		theOperation.Start();
	}

	static void ChangeState(Driver theController, PoolInformation poolInfo, VmInformation vmInfo, boolean required,
			VmInformation.VmState newState)
	{
		boolean localClash = theController.pendingOperationSet.isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on " + vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.operationType = VM_CHANGING_STATE;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.GetPoolManager().nodeName;
		theOperation.required = required;
		// Target state name, parsed back by localChangeState through VmInformation.stringToState.
		theOperation.taskInfo = newState.toString();
		if (localClash)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		if (!theController.hasCapacity(theOperation.operationType) && required)
		{
			theController.addRequiredOperation(theOperation);
			log.debug("Limits exceeded for operation on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		theOperation.vmInfo.setInTransition(true);
		theController.pendingOperationSet.addToSet(theOperation);
		log.debug("Pool control for desktop " + poolInfo.getName() + " is changing state for VM " + vmInfo.getName()
				+ " to " + newState);
		theOperation.Start();
	}

	static void ChangeState(GenericController theController, PoolInformation poolInfo, VmInformation vmInfo,
			boolean required, VmInformation.VmState newState)
	{
		boolean localClash = theController.getPendingOperationSet().isInSet(vmInfo.getVmPath());
		if (localClash && !required)
		{
			if (log.isDebugEnabled())
				log.debug("Concurrent operation attempt on {} ", vmInfo.getName());
			return;
		}
		PendingOperation theOperation = new PendingOperation(theController);
		theOperation.operationType = VM_CHANGING_STATE;
		theOperation.vmPath = vmInfo.getVmPath();
		theOperation.moid = vmInfo.getMoid();
		theOperation.lockId = vmInfo.getMoid();
		theOperation.vmInfo = vmInfo;
		theOperation.poolInfo = poolInfo;
		theOperation.owningNodeName = theController.getPoolManager().nodeName;
		theOperation.required = required;
		theOperation.taskInfo = newState.toString();
		if (localClash)
		{
			// On a clash this variant adds the operation to the pending set as well as to the
			// required list, unlike the driver variants, which only queue it.
			theController.getPendingOperationSet().addToSet(theOperation);
			theController.getRequiredOperations().add(theOperation);
			log.debug("Concurrent operation attempt on " + vmInfo.getName() + ", queuing for later");
			return;
		}
		// The generic-controller variant makes no capacity check.
		theOperation.vmInfo.setInTransition(true);
		theController.getPendingOperationSet().addToSet(theOperation);
		log.debug("Pool control for desktop " + poolInfo.getName() + " is changing state for VM " + vmInfo.getName()
				+ " to " + newState);
		theOperation.Start();
	}

	/**
	 * Milliseconds to wait for the agent's reply to the Disable and Enable messages.
	 */
	private static final int REQUEST_TIMEOUT = 25000;
	/**
	 * Pause used by throttle to slow remote calls.
	 */
	public static final long THROTTLE_DELAY_MS = 2000L;

	// Constants for operations
	public static final int POWEROFF_DELAY = 20000;

	/**
	 * Request-map keys and operation type strings exchanged with other brokers; runTheOp matches
	 * most types case-insensitively.
	 */
	public static final String VM_TAG = "OPERATIONTYPE";
	public static final String TEST_PO = "Testing_PendingOps";
	public static final String VM_CLONING = "Cloning";
	public static final String VM_CLONING_NGVC = "CloningNGVC";
	public static final String AWS_CREATE_WORKSPACE = "CreateAWS";
	public static final String AWS_BATCH_CREATE_WORKSPACE = "BatchCreateAWS";
	/**
	 * The AWS push constants share their values with the NGVC push constants below, so the two
	 * cannot be told apart by string.
	 */
	public static final String AWS_SCHEDULED_PUSH = DesktopPool.NgvcOperationType.SchedulePushImage.toString();
	public static final String AWS_RECURRING_SCHEDULED_PUSH = DesktopPool.NgvcOperationType.RecurringSchedulePushImage.toString();
	public static final String AWS_DELETE_WORKSPACE = "DeleteAWS";
	public static final String AWS_START_WORKSPACE = "StartAWS";
	public static final String AWS_STOP_WORKSPACE = "StopAWS";
	public static final String AWS_RESTART_WORKSPACE = "RestartAWS";
	public static final String NGVC_INITIAL_PUBLISH = DesktopPool.NgvcOperationType.InitialPublish.toString();
	public static final String NGVC_SCHEDULED_PUSH = DesktopPool.NgvcOperationType.SchedulePushImage.toString();
	public static final String NGVC_RECURRING_SCHEDULED_PUSH = DesktopPool.NgvcOperationType.RecurringSchedulePushImage.toString();
	public static final String NGVC_CANCEL_SCHEDULED_PUSH = DesktopPool.NgvcOperationType.CancelScheduledPushImage.toString();
	public static final String NGVC_INFRASTRUCTURE_CHANGE = DesktopPool.NgvcOperationType.InfrastructureChange.toString();
	public static final String NGVC_FINAL_UNPUBLISH = DesktopPool.NgvcOperationType.NgvcFinalUnpublish.toString();
	public static final String VM_CONFIGURING = "Configuring";
	public static final String VM_CONFIGURE_EXTRA_CONFIG = "ConfiguringExtraConfig";
	public static final String VM_STARTING = "Starting";
	public static final String VM_RESTARTING = "Restarting";
	public static final String VM_REBUILDING = "Rebuilding";
	public static final String VM_RESETTING = "Resetting";
	public static final String VM_RESTART_GRACEFUL = "RestartingGraceful";
	public static final String VM_FASTSUSPENDRESUME = "InvokeFastSuspendResume";
	public static final String VM_SUSPENDING = "Suspending";
	public static final String VM_RESUMING = "Resuming";
	
	public static final String VM_SHUTTING_DOWN = "ShuttingDown";
	public static final String VM_FINALIZING_CLONE = "FinalizingVmClone";
	public static final String VM_REFRESHING_CLONE = "RefreshingVmClone";
	public static final String VM_STOPPING = "Stopping";
	public static final String VM_DELETING = "Deleting";
	public static final String VM_DELETING_NGVC = "DeletingNGVC";
	public static final String VM_REFITTING_NGVC = "RefittingNGVC";
	public static final String VM_RESYNC_NGVC = "ResyncNGVC";
	public static final String VM_ARCHIVE_NGVC = "ArchiveNGVC";
	public static final String VM_SNAPSHOT_NGVC = "SnapshotNGVC";
	public static final String VM_FINALIZE_NGVC = "FinalizeNGVC";
	public static final String VM_TAGGING_NGVC = "TaggingNGVC";
	public static final String VM_REFITTING = "Refitting";
	public static final String VM_WARNING_THEN_REFITTING = "WarningThenRefitting";
	public static final String VM_CANCELLING_REFIT = "CancellingRefit";
	public static final String VM_CHANGING_STATE = "Changing State";
	public static final String VM_LOGOUT = "Logout";
	public static final String VM_CONFIGURE_DIGESTS = "ConfigureDigests";
	public static final String VM_RECOMPUTE_DIGESTS = "RecomputeDigests";
	public static final String APPLICATION_OPERATION = "ApplicationOperation";
	public static final String VM_RECLAIM_SPACE = "ReclaimSpace";
	
	/**
	 * Two-phase status of this operation across brokers; commitRequest moves it between Pending,
	 * Collision, Commit and Abort.
	 */
	public String transactionState;

	/**
	 * Keys and values of the request map; VoteAbort is read from peer replies and Release is sent
	 * by releaseRequest.
	 */
	public static final String TXN_TAG = "TRANSACTIONSTATE";
	public static final String TXN_PENDING = "Pending";
	public static final String TXN_PREPARE = "Prepare";
	public static final String TXN_COLLISION = "Collision";
	public static final String TXN_VOTEABORT = "VoteAbort";
	public static final String TXN_VOTECOMMIT = "VoteCommit";
	public static final String TXN_ABORT = "Abort";
	public static final String TXN_COMMIT = "Commit";
	public static final String TXN_RELEASE = "Release";
	public static final String TXN_ACK = "Ack";
	public static final String TXN_NACK = "Nack";

	/**
	 * Node that owns the operation; OnFoundSuspended acts only when this matches the local node.
	 */
	public String owningNodeName;

	/**
	 * Reset on resubmission, so isTimedOut measures from the latest start rather than from
	 * creation.
	 */
	public Date	  initiatedDateTime;
	/**
	 * Timestamp string for serialization; unlike initiatedDateTime it is not refreshed on
	 * resubmission.
	 */
	public String initiatedAt;

	public String vmPath;
	public String moid;
	public String vmName;
	public List<VmInformation> vmInfos;
	public PoolInformation poolInfo;
	public VmInformation   vmInfo;

	/**
	 * How long startVm and the restart path wait for the agent port before treating the start as
	 * failed.
	 */
	protected static final long VM_STARTUP_TIME = 300000; // 5 minutes
	
	public PendingOperation(IPendingOpsController theController) {
		this(theController, true);
	}
	
	/**
	 * Every instance starts Pending with fresh timestamps and no forced reset or skipped shutdown;
	 * passing false leaves owningNodeName unset for callers that fill it in themselves.
	 */
	public PendingOperation(IPendingOpsController theController, boolean initOwningNode)
	{
		myOpsController    = theController;
		initiatedDateTime  = new Date();
		initiatedAt		   = Util.dateTimeStamp();
		transactionState   = TXN_PENDING;
		forceReset = false;
		skipGracefulShutdown = false;
		
		if (initOwningNode) {
			initOwningNode();
		}
	}
	
	private void initOwningNode() {
		owningNodeName = PoolManager.GetPoolManager().nodeName;	
	}
	
	/**
	 * Assigns the VC driver after chaining, so the VC-dependent methods below work only for
	 * operations built through this constructor or its boolean twin.
	 */
	public PendingOperation(VirtualCenterDriver theController) {
		this((IPendingOpsController) theController);
		myVcDriver = theController;
	}
	
	public PendingOperation(Driver theController) {
		this((IPendingOpsController) theController);
		myAwsDriver = theController;	
	}
	
	/**
	 * Takes the shared set, queue and capacity checks from the generic controller's pending-ops
	 * controller.
	 */
	public PendingOperation(GenericController theController) {
		this(theController.getPendingOpsController());
		genericController = theController;
	}
	
	public PendingOperation(VirtualCenterDriver theController, boolean initOwningNode) {
		this((IPendingOpsController) theController, initOwningNode);
		myVcDriver = theController;
	}

	private void setSuspendedInLdap(boolean suspended)
	{
		// A timestamp marks the VM suspended and a single space is written to clear the mark; the
		// replace keeps one value either way.
		String value = suspended ? Util.dateTimeStamp() : " ";
		ModificationItem vmModification = new ModificationItem(
			DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmSuspended", value));
			
		DirContext context = null;
		try
		{
			context = myVcDriver.getLdapContext();
			String vmRdn = Util.dnToRdn(vmInfo.getItemDn(), ldap.getBaseDN());
			context.modifyAttributes(vmRdn, new ModificationItem[]{vmModification});
		}
		catch (Exception e)
		{
			log.error("Unable to update suspend state in LDAP to " + suspended + 
				" for VM " + this.vmPath + ", VC " + myVcDriver.getName() + " - " + e.getMessage());
		}
		finally
		{
			// Failures above are only logged, so the power operations that call this are never
			// failed by it.
			Util.closeContext(context, false);
		}
	}

	public void OnFoundSuspended()
	{
		// Completes a suspend once the VM is seen suspended, but only for suspend operations owned
		// by this node; other nodes leave the operation alone.
		if (operationType.equalsIgnoreCase(VM_SUSPENDING) && 
			myVcDriver.GetPoolManager().nodeName.equalsIgnoreCase(owningNodeName))
		{
			try
			{
				vmInfo.onFoundSuspended();
				setSuspendedInLdap(true);
			}
			catch (Exception e)
			{
				log.error("VirtualCenter " + myVcDriver.getDn() + "::Unable to run onFoundSuspended for VM " + 
					 vmPath + " - " + e.getMessage());
			}
			this.finishOperation();
			log.debug("VirtualCenter " + myVcDriver.getDn() + "::Suspended VM " + this.vmPath + " successfully");
		}
	}

	/**
	 * Two-phase negotiation with the other pool managers: sends a Prepare describing the lock,
	 * collects votes, retries with random backoff on collisions, then broadcasts the final Commit
	 * or Abort. Returns OK when every responder accepts or there are no peers.
	 */
	private CommitReply commitRequest()
	{
		CommitReply result = CommitReply.OK;

		// Build the set of information for the request
		HashMap<String, String> requestMap = new HashMap<>();

		requestMap.put(VM_TAG, operationType);
		requestMap.put(TXN_TAG, TXN_PREPARE);
		requestMap.put("LOCKID", lockId);
		if (null != vmPath) {
			requestMap.put("VMPATH", vmPath);
		}
		if (null != poolInfo) {
			requestMap.put("POOLINFODN", poolInfo.getItemDn());
		}
		if (null != vmInfo) {
			requestMap.put("VMINFODN", vmInfo.getItemDn());
		}
		if (null != taskInfo) {
			requestMap.put("TASKINFO", taskInfo);
		}
		// Batch operations send every path, so remote nodes can detect a clash on any of them.
		if (lockIds != null && !lockIds.isEmpty()) {
			String lockIdsStr = String.join(",", lockIds);
			requestMap.put("LOCKIDS", lockIdsStr);
		}

		/*
		 * Now proceed to negotiate with the pool managers,
		 * keeping track of whether there are any collisions
		 * with other requests
		 */
		int retries = 0;
		boolean tryAgain;
		// Up to ten rounds; each collision round sleeps and builds a fresh request object, since
		// the previous one has been marked completed.
		do
		{
			tryAgain = false;
			transactionState = TXN_PENDING;

			log.debug(PoolManager.GetPoolManager().nodeName + " - attempting to commitRequest for " + operationType +
						" on " + vmPath + ", lockId: " + lockId);

			result = CommitReply.OK;
			boolean collision = false;
			// If there are no other PoolManagers, proceed
			if (commitRequest == null)
			{
				// With no peers the lock is taken locally and no Commit broadcast is sent.
				log.debug(PoolManager.GetPoolManager().nodeName + " - no other pool managers for " + operationType + " on " + vmPath + " - performing operation immediately" );
				transactionState = TXN_COMMIT;
				return CommitReply.OK;
			}
			commitRequest.setRequest(requestMap);
			commitRequest.request();

			Iterator pos = commitRequest.getResponse();
			while (pos.hasNext())
			{
				Map.Entry entry = (Map.Entry)pos.next();
				String nodeName = (String)(entry.getKey());
				Object obj = entry.getValue();
				// A String value marks a node that failed to answer and gives MISSING; across
				// nodes the last non-collision problem seen sets the result.
				if (obj instanceof String)
				{
					log.debug("Node " + nodeName + " didn't respond to request for " + operationType + " on " + vmPath + " - aborting, lockId: " + lockId);
					result = CommitReply.MISSING;
				}
				else
				{
					Map nodeResponse = (Map)(entry.getValue());
					String txnState = (String)(nodeResponse.get(PendingOperation.TXN_TAG));
					CommitReply commitReply = toCommitReply((String) nodeResponse.get("COMMITREPLY"));
					log.debug("Node " + nodeName + " returned " + txnState + " with reason " +
						nodeResponse.get("REASON") + " for request for " + operationType + " on " +
						vmPath + ", lockId: " + lockId + " " + (commitReply == null ? "" : commitReply));
					// A missing transaction state counts as a vote to abort.
					if (txnState == null || txnState.equalsIgnoreCase(TXN_VOTEABORT))
					{
						log.debug("Node " + nodeName + " aborted with reason " +
							nodeResponse.get("REASON") + " request for " + operationType + " on " +
							vmPath + ", lockId: " + lockId);
						// Collisions are only flagged; any other abort reason, including an
						// unknown reply that maps to null, becomes the result and rules out a
						// retry.
						if (CommitReply.COLLISION.equals(commitReply))
						{
							// Note the collisions, but also ensure there's no GENUINE abort given the 
							// end result can't then be right 
							collision = true;
						}
						else
						{
							result = commitReply;
						}
					}
				}
			}

			PoolManager.GetPoolManager().theHAResourceManager.ResourceRequestCompleted(commitRequest);
			
			// Retries only when collisions were the sole problem; e.g. retries reaches 1 after the
			// first collided round, and the tenth collided round makes it 10, which gives up with
			// COLLISION.
			if (result == CommitReply.OK && collision)
			{
				// Try again in a few seconds, if we're not especially unlucky.
				retries++;
				if (retries < 10)
				{
					// Try again very soon
					log.debug(PoolManager.GetPoolManager().nodeName + " - saw collisions for " + operationType + " on " + vmPath + 
							", trying again soon, lockId: " + lockId);
					tryAgain = true;
					transactionState = TXN_COLLISION;
					// Sleeps a random 0 to 9999 ms so colliding nodes fall out of step; an
					// interrupt from Stop ends the sleep early and the cancelled check below
					// returns.
					try
					{
						// Random sleep to reduce chances of pool managers starting an infinitely colliding
						// series of requests
						Thread.sleep(new Random().nextInt(10000));
					}
					catch (InterruptedException e)
					{
					}
					// Returns COLLISION without broadcasting Commit or Abort, leaving
					// transactionState at Collision.
					if (cancelled)
					{
						// We're stopping, there's no point in attempting a retry
						return CommitReply.COLLISION;
					}
					// A null new request means peers have gone, and the next round commits at
					// once.
					commitRequest = PoolManager.GetPoolManager().theHAResourceManager.newResourceRequest(myOpsController.getControllerId());
				}
				else
				{
					log.debug(PoolManager.GetPoolManager().nodeName + " - too many attempts for " +
						operationType + " on " + vmPath + ", failing, lockId: " + lockId);
					result = CommitReply.COLLISION;
				}
			}
		} while (tryAgain);

		// If the result is still OK by now, notify the nodes.  On
		// collisions we'll have already finished this part of the 
		// process.
		if (result == CommitReply.OK)
		{
			transactionState = TXN_COMMIT;
		}
		else
		{
			transactionState = TXN_ABORT;
		}

		// Log new transaction state before sending requests
		requestMap.put(TXN_TAG, transactionState);

		// Update the state in all the nodes with a commit
		HAResourceRequest theRequest = PoolManager.GetPoolManager().theHAResourceManager.newResourceRequest(myOpsController.getControllerId());
		// The final state goes out on a new request; with no peers nothing is sent.
		if (theRequest != null)
		{
			theRequest.setRequest(requestMap);
			theRequest.request();
			PoolManager.GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);
		}

		return result;
	}

	/**
	 * Broadcasts Release for this lock; returns true when there are no peers or the send succeeds,
	 * and false only when building or sending the request throws.
	 */
	private boolean releaseRequest()
	{
		boolean result = true;
		try
		{
			// Build the set of information for a release message
			HAResourceRequest theRequest = PoolManager.GetPoolManager().theHAResourceManager.newResourceRequest(myOpsController.getControllerId());
			if (theRequest == null)
				return result;
			Map<String, String> requestMap = new HashMap<>();
	
			requestMap.put(VM_TAG, operationType);
			requestMap.put(TXN_TAG, TXN_RELEASE);
			requestMap.put("LOCKID", lockId);
			if (null != vmPath) {
				requestMap.put("VMPATH", vmPath);
			}
			if (null != poolInfo) {
				requestMap.put("POOLINFODN", poolInfo.getItemDn());
			}
			if (null != vmInfo) {
				requestMap.put("VMINFODN", vmInfo.getItemDn());
				
				// Note that this machine was deleted.  This is used 
				// to avoid node abort notifications for deleted VMs.
				if ((operationType == VM_DELETING || operationType == VM_DELETING_NGVC || operationType == VM_REFITTING_NGVC) 
					&& DesktopTracker.getInstance().getVmInfoByDn(vmInfo.getItemDn()) == null)
				{
					// PARAM1 marks a delete or refit whose VM record is already gone from the
					// tracker.
					requestMap.put("PARAM1", "VMINFO_DELETED");
				}
			}
	
			// Send the release message
			theRequest.setRequest(requestMap);
			theRequest.request();

			PoolManager.GetPoolManager().theHAResourceManager.ResourceRequestCompleted(theRequest);

		} catch (Exception e) {
			log.error("Unable to release resource request", e); 
			return false;
		}
		log.debug("Release request for " + vmPath + ", lockId: " + lockId);

		return result;
	}

	/**
	 * Retries a queued operation: canProceed re-checks clash and capacity and requeues required
	 * ones, and on success the timeout clock restarts before Start.
	 */
	public static void resubmitRequest(PendingOperation theOperation)
	{
		// Check is still ok to do this operation
		if (!theOperation.canProceed())
		{
			log.debug("Re-queueing: " + theOperation);
			return;
		}

		if (log.isTraceEnabled())
		{
			log.trace("Starting resubmitted request: " + theOperation);
		}

		theOperation.initiatedDateTime = new Date();
		if (theOperation.vmInfo != null) {
			theOperation.vmInfo.setInTransition(true);
		}
		theOperation.Start();
	}

	/** 
	 * A check to see if this operation has timed out
	 */
	public boolean isTimedOut()
	{
		// Elapsed time runs from initiatedDateTime, e.g. with a 600000 ms controller timeout an
		// operation started 601 s ago returns true.
		long elapsed = System.currentTimeMillis() - initiatedDateTime.getTime();
		long timeout = getOperationTimeout();
		if (log.isTraceEnabled())
			log.trace("Checking operation on " + vmPath + ", lockId: " + lockId + " - elapsed is now " + elapsed + " compared with " + timeout);
		return (elapsed > timeout);
	}
	
	/**
	 * Used after a failed commit: clears the VM's local-not-in-LDAP flag and its transition flag.
	 */
	private static void setAutoDeleteOnAbort(VmInformation vm) {
		vm.setLocalNotInLDAP(false);
		vm.setInTransition(false);
	}

	/**
	 * Applies a state change on this node only, for state-change and refit types; every other type
	 * returns without action.
	 */
	public void localOperation()
	{
		// Check there's nothing more to do locally
		if (!(operationType.equalsIgnoreCase(VM_CHANGING_STATE)) &&
			!(operationType.equalsIgnoreCase(VM_REFITTING)) &&
			!(operationType.equalsIgnoreCase(VM_WARNING_THEN_REFITTING)))
			return;

		log.debug((poolInfo != null ? "Pool " + poolInfo.getName() : "") +
					"::Locally changing state of VM " + vmPath + " to  " + taskInfo);
		localChangeState();
	}
	
	/** Whether we got a cancellation request. */
	protected boolean cancelled;

	/**
	 * Worker body: counts itself in localPOCount, commits with peers, then runs the operation. Any
	 * Throwable that escapes finishes the operation as a success, so the lock and the set entry
	 * are still released.
	 */
	@Override
	public final void run()
	{
		synchronized(localPOCountLock)
		{
			localPOCount++;
		}

		try
		{
			long beforeCommitReply = TimeUtil.getElapsedTimeMillis();
			// Decide if we're going to run this operation, possibly with collisions to resolve
			CommitReply commitReply = commitRequest();
			if (vmPath != null && profilingLog.isDebugEnabled()) {
				profilingLog.debug(ProfilingLog.message(ProfilingLog.operationName("commitReply@PendingOperation", operationType),
						"VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - beforeCommitReply));
			}
	
			// A failed commit never runs the operation; the callback hears of it first.
			if (commitReply != CommitReply.OK)
			{
				log.debug("Handling failure to commit request.");
				
				if (callback != null) 
				{
					callback.onCommitFailure(this);
				}
	
				// COLLISION results keep their set entry here; every other result removes it.
				if (commitReply != CommitReply.COLLISION)
				{
					getPendingOperationSet().removeFromSet(this);
				}
				else
				{
					log.debug("PO has collided therefore it will already have been deleted. We will not delete it");
				}
	
				// If there's an operation on the vmInfo in progress on another
				// node, don't try to delete its record in ldap.
				if (vmInfo != null)
				{
					setAutoDeleteOnAbort(vmInfo);
				}
	
				// If this isn't required, we just let it be requested again in the usual way.
				if (required)
				{
					// Limit and same-path denials requeue a required operation without costing a
					// strike.
					if (commitReply == CommitReply.LIMIT)
					{
						// Queue it up for later
						log.debug("Remote end denied request due to provision/power limits, will retry");
						addAsRequiredOperation();
						return;
					}
					else if (commitReply == CommitReply.SAMEPATH)
					{
						// Queue it up for later
						log.debug("Remote end denied request due to clash, will retry");
						addAsRequiredOperation();
						return;
					}
					else if (commitReply == CommitReply.MISSING || commitReply == CommitReply.ILLEGAL)
					{
						// Missing or illegal replies cost a strike; with ALLOWED_STRIKES at 3, the
						// fourth such failure gives up without requeuing.
						strikes++;
						if (strikes > ALLOWED_STRIKES)
						{
							// Log another warning because at this point we're actually giving up
							log.warn("Required pending operation failed to often, will not retry: " + commitReply + ": " + this);
							return;
						}
						// Queue it up for later
						log.debug("Remote end denied request due to error, will retry");
						addAsRequiredOperation();
						return;
					}
					else
					{
						// Log the request failed but DON'T queue it up for retry 
						log.warn("Required pending operation failed, will not retry: " + commitReply + ": " + this);
					}
				}
				log.debug("Operation was not committed, forgetting: " + this);
				return;
			}
	
			// Run the operation now
			if (callback != null)
			{
				callback.onRunning(this);
			}
	
			long beforeRunTheOp = TimeUtil.getElapsedTimeMillis();
			runTheOp();
			if (vmPath != null && profilingLog.isDebugEnabled()) {
				profilingLog.debug(ProfilingLog.message(ProfilingLog.operationName("runTheOp@PendingOperation", operationType),
						"VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - beforeRunTheOp));
			}
		}
		catch (Throwable t)
		{
			log.error("Pending operation failed unexpectedly with: " + t, t);
			this.finishOperation();
		}
		finally
		{
			synchronized(localPOCountLock)
			{
				localPOCount--;
			}
		}
	}

	/**
	 * Number of MISSING or ILLEGAL commit failures tolerated before a required operation is
	 * abandoned.
	 */
	public static final int ALLOWED_STRIKES = 3;

	/**
	 * Dispatches on type, and subclasses override it for their own types. The checks are
	 * independent ifs, but each type string matches only one branch, so one body runs for a listed
	 * type and none for any other.
	 */
	protected void runTheOp() throws Exception
	{
		if (operationType.equalsIgnoreCase(VM_CLONING))
			cloneFC();
		if (operationType.equalsIgnoreCase(VM_CONFIGURING))
			configureVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_STOPPING))
			stopVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_DELETING) || operationType.equalsIgnoreCase(VM_DELETING_NGVC)|| operationType.equalsIgnoreCase(VM_REFITTING_NGVC))
			deleteVirtualMachine();
		if (operationType.equals(VM_CANCELLING_REFIT))
		    maintainVm();
		if (operationType.equalsIgnoreCase(VM_SUSPENDING))
			suspendVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_RESTARTING))
			reStartVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_RESTART_GRACEFUL))
			reStartVirtualMachineGraceful();
		if (operationType.equalsIgnoreCase(VM_RESETTING))
			resetVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_REBUILDING))
			rebuildVirtualMachine();
		if (operationType.equalsIgnoreCase(VM_FASTSUSPENDRESUME))
			invokeFSRVm();
		if (operationType.equalsIgnoreCase(VM_CHANGING_STATE))
			changeVMState();
		if (operationType.equalsIgnoreCase(VM_LOGOUT)) {
			logoutSession();
		}
	}

	/**
	 * Used when the VM is already missing from VC: drops the directory entry and the tracker
	 * record.
	 */
	private void cleanupVmRecord()
	{
		removeFromLdap();
		vmInfo.onDeleted();
	}

	/**
	 * Remove vm record from LDAP (only supported for pending operations with a driver and vm information)
	 * 
	 * @return an error message if the vm couldn't be removed from LDAP; currently always null
	 */
	protected String removeFromLdap()
	{
		String error = null;
		// Needs a driver and VM info; when both drivers are set the AWS context is the one used,
		// because it is assigned last.
		if ((this.myVcDriver == null && myAwsDriver == null) || this.vmInfo == null)
		{
			throw new UnsupportedOperationException("removeFromLdap() is only supported for POps with a VCDriver and VMInfo");
		}
		VDIContext defaultCtx = null;
		DirContext context = null;
		try
		{
			defaultCtx = VDIContextFactory.defaultVDIContext();
		    if ( myVcDriver != null) {
		    	context = myVcDriver.getLdapContext();
		    }
			if ( myAwsDriver != null) {
				context = myAwsDriver.getLdapContext();
			}
			
		    String baseDN = ldap.getBaseDN();
			String vmRdn = Util.dnToRdn(vmInfo.getItemDn(), baseDN);
		    // Failures, including a null context, are logged rather than thrown.
		    context.destroySubcontext(vmRdn);
		}
		catch (Exception e)
		{
			String msg = "Pool " + poolInfo.getName() + "::Unable to remove from LDAP VM " + vmPath + " - " + e.getMessage();
			log.warn(msg);
			if (log.isDebugEnabled())
				log.debug(msg, e);
		}
		finally
		{
			VDIContext.release(defaultCtx);
			defaultCtx = null;
			Util.closeContext(context, false);
		}
		return error;
	}

	public static void callDeleteVmScript(PropertyBag params)
	{
		ScriptingEventHandler.callEvent("DeleteVm", params, false);
	}

	/**
	 * Disables the agent, shuts the VM down, then under the driver read lock destroys it or
	 * removes it from NGVC, deletes the directory entry and runs the DeleteVm script. Under
	 * VM_REBUILDING it skips finishOperation so rebuildVirtualMachine can go on to clone.
	 */
	private void deleteVirtualMachine()
	{
		// Script parameters are gathered up front so Error and MAC entries can be added along the
		// way.
		PropertyBag scriptParams = new PropertyBag();
		scriptParams.add("VmName", vmInfo.getName());
		scriptParams.add("VmDnsName", vmInfo.getIpHostNumber());
		scriptParams.add("VmDn", vmInfo.getItemDn());
		scriptParams.add("VmPath", vmPath);
		scriptParams.add("PoolDn", poolInfo.getItemDn());
		scriptParams.add("VcDn", myVcDriver.getDn());
		ScriptingEventHandler.addMachineInfoToEnvironment(vmInfo, scriptParams);

		log.debug("Pool " + poolInfo.getName() + "::Stopping & deleting VM " + vmPath);

		// Stop the VM before killing it

		// Prior to deleting this VM, request it stops.  This ensures we don't leave
		// the user logged in and ensures we 'force' through the change by brokering
		// a reset
		
		boolean isRebuildOperation = operationType.equals(VM_REBUILDING);
		
		boolean force = forceReset;
		// NGVC refits always reset sessions, whatever the factory set.
		if ( operationType.equals(VM_REFITTING_NGVC) ) {
			force = true;
		} 
		// A refusal from the agent stops the delete and leaves the VM in place.
		if (!requestDisable(force, false))
		{
			log.error("Pool " + myVcDriver.getDn() + "::Unable to stop " + vmPath + " as server refused.");
			if(!isRebuildOperation)
				this.finishOperation();
			else
				log.debug("deleteVm(): Not calling finishOperation as this is part of Rebuild operation.");				
			return;
		}
		VmController25 vm = null;

		// DELETING is published before shutdown; the factory may already have done this when the
		// delete was queued.
		if(vmInfo.getState() != VmInformation.VmState.DELETING)
		{
			try
			{
				vmInfo.publishStateChange(VmInformation.VmState.DELETING);
			}
			catch (Exception ex)
			{
				log.debug("Unable to set VMstate to deleting", ex);
			}
		}
		
		try
		{
			vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			
			// Get MAC addresses to be cleaned up
			try
			{
				// Indexes start at 0, so two NICs give VmMac.0 and VmMac.1; a failed read leaves
				// the MACs out without failing the delete.
				Set<String> macs = myVcDriver.serviceConnection25.fetchVmMacAddresses(this.moid);
				int i = 0;
				for (String mac : macs)
					scriptParams.add("VmMac." + i++, mac);
			}
			catch (Exception e)
			{
				log.warn("Unable to fetch MAC addresses for VM " + vmName);
				log.debug("Unable to fetch MAC addresses for VM " + vmName, e);
			}

			// Priority is lowered only for the shutdown and restored after it succeeds; an
			// exception skips the restore.
			vmInfo.lowerSchedulingPriority();
			shutdownVm(vm);
			vmInfo.resetSchedulingPriority();

			log.debug("Pool " + poolInfo.getName() + "::Stopped VM " + vmPath + " successfully");
		}
		catch (VmException25.NotFound e)
		{
			// A VM already gone from VC counts as deleted: records are cleaned up and the script
			// still runs, with an Error entry.
			if (vmInfo != null && poolInfo != null) 
			{
				cleanupVmRecord();
			}
			scriptParams.add("Error", "VM not found in VC");
			if(!isRebuildOperation)
				this.finishOperation();
			else
				log.debug("deleteVm(): Not calling finishOperation as this is part of Rebuild operation.");				
			callDeleteVmScript(scriptParams);
			return;
		}
		catch (VmException25 e)
		{
			String message = "Pool " + myVcDriver.getDn() + "::Unable to stop VM " + vmPath + " - " + e.getMessage(); 
			// After cancellation the error is neither logged nor used to disable the driver, but
			// the VM is still put into ERROR.
			if (!cancelled)
			{
				log.error(message);
				disableVCD(e);
			}
			// Set operation failed if failed to stop
			try
			{
				vmInfo.publishStateChange(VmInformation.VmState.ERROR, message);
			}
			catch (Exception ex)
			{
				log.error("Pool " + poolInfo.getName() + "::Unable to put VM into error state " + vmPath + " - " + ex.getMessage());
			}
			if(!isRebuildOperation)
				this.finishOperation();
			else
				log.debug("deleteVm(): Not calling finishOperation as this is part of Rebuild operation.");				
			return;
		}

		DirContext context = null;

		// Destroy runs under the driver's read lock, which the finally below releases; if the lock
		// cannot be taken the VM is left shut down but not destroyed.
		if (!myVcDriver.LockForRead())
		{
			if(!isRebuildOperation)
				this.finishOperation();
			else
				log.debug("deleteVm(): Not calling finishOperation as this is part of Rebuild operation.");				
			return;
		}
		try
		{
			log.debug("Pool " + poolInfo.getName() + "::Deleting VM " + vmPath);
			
			try 
			{
				// NGVC clones with a clone id go through the NGVC helper; everything else is
				// destroyed directly and, unless names may be reused, its computer account is
				// deleted.
				if ( poolInfo.getPoolType().isNgvcProvisioned() && vmInfo.getSviCloneId() != null) {
					// Remove from NGVC
					NgvcHelper.deleteVmFromNgvc(myVcDriver, poolInfo, vmInfo);
				} else {
					vm.destroyVm(true);				
					// Delete the computer account
					if (!poolInfo.isVmNameReuseAllowed())
						AdServiceManager.getInstance().deleteComputerAccount(poolInfo, myVcDriver, vmInfo.getName());
					log.debug("Pool " + poolInfo.getName() + "::Removed from inventory and deleted VM " + vmPath + " successfully");
				}
			}
			catch (Exception e)
			{
				if (!cancelled)
				{
					log.error("Pool " + poolInfo.getName() + "::Unable to remove from inventory VM " + vmPath + " - " + e.getMessage());
					disableVCD(e);
				}
				scriptParams.add("Error", "Exception: " + e.getMessage());
				// SVI maintenance and error state
				if (poolInfo.getPoolType().isSviProvisioned() || poolInfo.getPoolType().isNgvcProvisioned())
				{
					// In SVI and NGVC pools a failed destroy leaves the VM in ERROR and keeps the
					// directory entry; other pools fall through and remove the entry anyway.
					String message = "Failed to delete VM - " + e.getMessage();
					try
					{
						// Create event to log error
						Event event = events.create(EventType.BROKER_PROVISIONING_SVI_ERROR_REMOVING_VM);
						event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
						event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
						events.send(event);

						vmInfo.publishStateChange(VmInformation.VmState.ERROR, message);
						vmInfo.setSviOperationError(message);
					}
					catch (Exception ex)
					{
						log.error("Pool " + poolInfo.getName() + "::Unable to put VM into error state " + vmPath + " - " + ex.getMessage());
					}
					// This return still passes through the finally, so the operation finishes and
					// the read lock is released.
					return;
				}
			}

			// Delete the VM from LDAP
			String ldapError = this.removeFromLdap();
			if (ldapError != null) {
				scriptParams.add("Error", ldapError);
			}
			vmInfo.onDeleted();
			log.debug("VirtualCenter " + myVcDriver.getDn() + "::Deleted VM " + vmPath);

			callDeleteVmScript(scriptParams);
		}
		finally
		{
			try
			{
				Util.closeContext(context, false);
			}
			catch (Throwable t)
			{
				log.error("Problem closing LDAP context: " + t);
				log.debug("Problem closing LDAP context", t);
			}
			try
			{
				if (!isRebuildOperation)
					this.finishOperation();
				else
					log.debug("deleteVm(): Not calling finishOperation as this is part of Rebuild operation.");				
			}
			catch (Throwable t)
			{
				log.error("Problem calling finishOperation: " + t);
				log.debug("Problem calling finishOperation", t);
			}
			// The read lock is released last, after finishOperation has run.
			myVcDriver.ReleaseReadLock();
		}
	}

	// Wait logoff session till vmState update from in use to available.
	private void logoutSession () {
		// Polls up to 8 times, 15 s apart, and returns as soon as the VM leaves LOGOUT; only a VM
		// still in LOGOUT after all polls gets LogoutSession with timeout 120. Interrupts are
		// swallowed, so Stop does not shorten the wait.
		try {
			// wait for some time before logging off so that agent can update vm state to available.
			for (int index = 0;index < 8; index++) {
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
					// ignore
				}
				VM.VmState vmState = vmInfo.getVmState();
				if (vmState != VM.VmState.LOGOUT) {
					return;
				}
			}
			logoutSession(taskInfo, 120);
		} catch (Exception e) {
			log.error("Failed to logout VM session");
		} finally {
			this.finishOperation();
		}
	}
	

	/**
	 * Shutdown the VM using the View Agent, VMWare Tools or VMWare, depending
	 * on what's available/enabled.  Does not return until the shutdown is completed
	 * or has timed out/otherwise failed.
	 * 
	 * @param vmc the controller for the VM
	 * @param timeout the time to wait for the shutdown
	 * @throws VmException25 if the VM could not be shutdown
	 */
	protected void shutdownVm(VmController25 vmc, long timeout) throws VmException25
	{
		// Fallback chain: tools shutdown if the driver prefers tools; if that fails, the agent
		// Shutdown message; then tools if not yet tried and the agent failed; then vmc.shutdown.
		// With tools off and the agent answering, toolsResult stays false, so vmc.shutdown still
		// runs.
		boolean toolsTried = false;
		boolean toolsResult = false;
		boolean agentTried = false;
		boolean agentResult = false;
		boolean shutdown = false;
		try {
			try {
				if (myVcDriver.isGuestOsShutdownUsingTools()) {
					toolsTried = true;
					toolsResult = vmc.shutdownGuest(timeout);
				}
				if (!toolsResult) {
					agentTried = true;
					agentResult = sendShutdownCmd(vmc);
					// If we haven't tried VM tools shutdown already,
					// do it if the agent was unsuccessful
					if (!agentResult && !toolsTried) {
						toolsResult = vmc.shutdownGuest(timeout);
					}
					if (!toolsResult) {
						vmc.shutdown(timeout, false);
					}
				}
			} catch (InterruptedException e) {
				log.debug("shutdownVm was interrupted, throwing a VmException");
				// An interrupt, for example from Stop, becomes a VmException25, so callers handle
				// it like any other shutdown failure.
				throw new VmException25("Operation was interrupted");
			}
			shutdown = true;
		} finally {
			// The finally logs which methods were tried even when one of them threw.
			if (log.isDebugEnabled()) {
				log.debug("shutdownVm result: tools(tried=" + toolsTried + ",result=" + toolsResult + "), agent(tried=" + agentTried + ",result=" + agentResult + "), shutdown=" + shutdown);
			}
		}
	}
	
	
	/**
	 * Shutdown the VM using the View Agent, VMWare Tools or VMWare, depending
	 * on what's available/enabled.  Does not return until the shutdown is completed
	 * or has timed out/otherwise failed.
	 * 
	 * @param vmc the controller for the VM
	 * @throws VmException25 if the VM could not be shutdown
	 */
	private void shutdownVm(VmController25 vmc) throws VmException25
	{
		// The timeout comes from the driver's tools shutdown setting.
		shutdownVm(vmc, myVcDriver.getGuestOsShutdownToolsTimeout());
	}

	/*
	 * Get the property by key. Key is specified in ExtraConfig Key Value pair
	 * Example extraConfig {
	 *  key = "key1",
	 *  value = "val1"
	 * }
	 */
	protected String getVmExtraConfigProperty(String extraConfigKey) 
	{
		OptionValue option = null;
		// Joining with a double quote as separator builds a property path such as
		// config.extraConfig["key1"].
		String extraConfigProp = String.join("\"", "config.extraConfig[", extraConfigKey, "]");
		ManagedObjectReference vmRef = null;
		try {
			// Looks the VM up by path, not MOID; a failed lookup or read, or a missing option,
			// returns null.
			vmRef = myVcDriver.serviceConnection25.findManagedObject(vmPath);
			option = (OptionValue)myVcDriver.serviceConnection25.getProperty(vmRef, extraConfigProp);
		} catch (Exception e) {
			log.warn("Failed to retrieve extraConfigKey {} for VM {}. Error: {}", extraConfigKey, vmPath, e.getMessage());
			return null;
		}
		if (option == null) {
			log.warn("Failed to retrieve extraConfigKey {} for VM {}. OptionValue is null", extraConfigKey, vmPath);
			return null;
		}
		
		return (String)option.getValue();
	}

	/**
	 * Stops this vm, forced if necessary or configured, with API/agent calls if possible depending
	 * on configuration.
	 * Handles the disabling of the Client session.
	 */
	private void stopVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Stopping VM " + vmPath);

		// Disable uses forceReset; a refusal finishes the operation without touching power.
		if (!requestDisable())
		{
			log.error("Pool " + myVcDriver.getDn() + "::Unable to stop " + vmPath + " as server refused.");
			this.finishOperation();
			return;
		}

		try
		{
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			// skipGracefulShutdown goes straight to a hard power-off.
			if (skipGracefulShutdown) {
				vm.powerOff(true);
			} else {
				shutdownVm(vm);
			}
			vmInfo.setPoweredOn(false);
			log.debug("Pool " + poolInfo.getName() + "::Stopped VM " + vmPath + " successfully");
		}
		catch (VmDisposableDiskReconfigException25 e) {
			try {
				// This failure puts the VM into ERROR and disables the driver even when the
				// operation was cancelled.
				log.error("Disposable disk cleanup has left the vm in error state: " + this.vmPath 
						+ ": " + e.getMessage());
				vmInfo.publishStateChange(
						VmInformation.VmState.ERROR, 
						e.getMessage());
			} catch (Exception ex) {
				log.error("Unable to set VM to be in error state: " + this.vmPath + ": " + ex.getMessage());
				if(log.isDebugEnabled()) {
					log.debug("Unable to set VM to be in error state while stopping: " + this.vmPath + ": " + ex.getMessage(), ex);
				}
			}
			disableVCD(e);
		}
		catch (VmException25 e)
		{
			if (!cancelled)
			{
				log.error("Pool " + myVcDriver.getDn() + "::Unable to stop VM " + vmPath + " - " + e.getMessage());
				disableVCD(e);
			}
		}
		// Runs after both success and failure; finishOperation() reports success, so the VM is
		// marked deleted only if cancelled.
		this.finishOperation();
	}

	private void configureVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Configuring VM " + vmPath);
		boolean success = false;
		try
		{
			VmController25 vmController = new VmController25(vmInfo.getMoid(), vmInfo.getVmPath(), myVcDriver.serviceConnection25);
			
			// A blank configure string means the machine id is already configured
			boolean isMachineIdAlreadyConfigured = StringUtils.isBlank(configureString);
			
			// Four cases: DMA with a blank string only sets DMA; DMA with a string sets both and
			// sends the configured event when DMA was unset or disabled; no DMA with a string sets
			// only the machine id; no DMA and blank does nothing but still succeeds.
			if (enableScreenDMA)
			{
				if (isMachineIdAlreadyConfigured)
				{
					vmController.setScreenDMA();
				}
				else 
				{
					vmController.setMachineIdWithScreenDMA(configureString);
					if (vmInfo.isScreenDMAConfigUnsetOrDisabled())
					{
						Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIGURED);
						event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
						event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
						event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
					    events.send(event);
					}
				}
				vmInfo.setScreenDMAConfig(true);
			}
			else if (!isMachineIdAlreadyConfigured)
			{
				vmController.setMachineId(configureString);
			}
			
			// The stored current config and the configured flag change only when a machine id was
			// written.
			if (!isMachineIdAlreadyConfigured) {
				vmInfo.setCurrentConfig(configureString);
				vmInfo.setConfigured(true);
				if (log.isTraceEnabled())
				{
					log.trace("The current config of VM " + vmInfo.getName() + " after successful reconfigure is: " + configureString);
				}
			}
			success = true;
		}
		catch (VmException25 e)
		{
			log.warn("Problem configuring VM " + vmInfo.getItemDn() + ": " + e.getMessage());
			// On failure with DMA requested, the failure event goes out only when DMA was unset or
			// enabled, and DMA is then recorded as off.
			if (enableScreenDMA && vmInfo.isScreenDMAConfigUnsetOrEnabled())
			{
				Event event = events.create(EventType.BROKER_MACHINE_SCREEN_DMA_CONFIG_FAILED);
				event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
				event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
				event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
			    events.send(event);
				vmInfo.setScreenDMAConfig(false);
			}
		}
		finally
		{
			// finishOperation exempts configure from deletion, so the flag matters mainly to
			// VmFSRCallback.
			this.finishOperation(success);
		}	
	}

	/**
	 * Configures the virtual tpm capability.
	 */
	protected void configureVirtualTPM()
	{
		if (log.isDebugEnabled())
		{
			log.debug("configureVirtualTPM: Pool " + poolInfo.getName() + "::Configuring VirtualTPM on VM "
					+ vmPath);
		}

		// Set parameters
		int numRetry = 5;
		boolean isKMSServerAvailable = false;
		// Key-server verification is skipped when the driver's feature set supports the skip
		// feature.
		boolean isKMSVerificationRequired = !Feature.SKIP_KMSERVER_VERIFICATION
				.isSupported(myVcDriver.getFeatureSetVal());
		final String version = myVcDriver.getServiceConnection().getProductVersion();

		// vTPM is added only when the VC version compares at or above 6.7.0 and the pool asks for
		// it.
		final boolean isVC67Onward = VCUtils.compareVersions(version, "6.7.0") >= 0;
		final boolean isAddvTPM = poolInfo.isAddVirtualTPM();

		if (!isVC67Onward || !isAddvTPM)
		{
			log.trace("configureVirtualTPM: Not adding vTPM device VC version = " + version + "isAddvTPM = "
					+ isAddvTPM);
			return;
		}

		// In case add fails, retry a few times
		for (int i = 0; i < numRetry; i++)
		{
			// Up to 5 attempts: the key-server check repeats until it reports available, and each
			// still-unavailable check uses up an attempt through continue, so 5 negative checks
			// add no device.
			log.trace("configureVirtualTPM: trial number = " + i);
			try
			{
				if (!isKMSServerAvailable && isKMSVerificationRequired)
				{
					isKMSServerAvailable = myVcDriver.getServiceConnection().IsKMSServerAvailable();
				}
				VmController25 vmController = new VmController25(moid, vmPath,
						myVcDriver.getServiceConnection());
				if (!isKMSServerAvailable && isKMSVerificationRequired)
				{
					log.info("configureVirtualTPM: Pool " + poolInfo.getName() + "::Configured VM " + vmPath
							+ " virtual TPM device not added isKMSServerAvailable = " + isKMSServerAvailable);
					continue;
				}

				log.trace("configureVirtualTPM: All conditions mettrying to add vTPM device");
				// Only the two caught exception types are retried; others propagate to the caller.
				vmController.addvTPM();
				log.info("configureVirtualTPM: Pool " + poolInfo.getName() + "::Configured VM " + vmPath
						+ " virtual TPM device added successfully");
				break;
			}
			catch (InvalidPropertyFaultMsg | VmException25 e)
			{
				log.warn("configureVirtualTPM: Failed to add vTPM device to the VMtrial number " + i
						+ vmInfo.getItemDn() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Configures the supplied {@code extraConfig} updates the VC.
	 * Also sends events related to the update.
	 * 
	 * @param extraConfig the updated extra config to be applied
	 * @param persistNetworkLabel whether the network labels should be persisted
	 */
	protected void configureExtraConfig(ExtraConfigChanges extraConfig, boolean persistNetworkLabel)
	{
		if (log.isDebugEnabled()) {
			log.debug("Pool " + poolInfo.getName() + "::Configuring ExtraConfig on VM " + vmPath +
					" Persist network label = " + persistNetworkLabel);
		}
		try
		{
			VmController25 vmController = new VmController25(moid, vmPath, myVcDriver.getServiceConnection());
			Map<String, String> assignedNetworkLabels = null;
			// Network labels are assigned only when not persisting; the result is passed alongside
			// the extra config changes.
			if (!persistNetworkLabel) {
				assignedNetworkLabels = getNetworkLabelAssignments(vmController);
			}
			// Nothing is written when there are neither changes nor labels; labels alone still
			// cause a write but send no events.
			if ((extraConfig == null || !extraConfig.hasChanges()) 
					&& (assignedNetworkLabels == null || assignedNetworkLabels.size() == 0)) {
				log.trace("No ExtraConfig changes detected");
				return;
			}
			// The internal change map is passed directly, or null when only labels apply.
			vmController.setExtraConfig(extraConfig != null ? extraConfig.changes : null, assignedNetworkLabels);
			log.info("Pool " + poolInfo.getName() + "::Configured VM " + vmPath + " with extraConfig successfully");
			if (extraConfig == null || !extraConfig.hasChanges()) {
				return;
			}
			if (extraConfig.includesSvgaChanges)
			{
				Event event = events.create(EventType.BROKER_MACHINE_CONFIGURED_VIDEO_SETTINGS);
				event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
				event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
				event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
				events.send(event);
			}
			if (extraConfig.includesPageShareChanges)
			{
				Event event = events.create(EventType.BROKER_MACHINE_CONFIGURED_PAGE_SHARING_SETTINGS);
				event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
				event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
				event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
				events.send(event);
			}
		}
		catch (VmException25 e)
		{
			// VC failures are logged, not rethrown, so a clone continues after a failed extra
			// config.
			log.warn("Problem configuring ExtraConfig on VM " + vmInfo.getItemDn() + ": " + e.getMessage());
		}
	}

	/**
	 * Get network labels to be assigned to newly added network interfaces for the given vm
	 * with name i.e. file path {@code vmPath}.  Returns null if no assignments need 
	 * to be made or if network label assignment is disabled.
	 * 
	 * @param controller the VmController for the desktop
	 * 
	 * @return a map of nic device name to NetworkLabel to be assigned to the nic.
	 */
	protected Map<String, String> getNetworkLabelAssignments(VmController25 controller)
	{
		Map<String, String> assignedLabels = null;
		NetworkLabelAssigner netLabelAssigner = poolInfo.getNetworkLabelAssigner();
		// Returns null when the assigner is disabled, the VM already has labels or the VM has no
		// NICs; otherwise every NIC name is passed to the assigner.
		if (netLabelAssigner.isEnabled()) {
			Map<String, String> curLabels = vmInfo.getNetworkLabelsByNic();
			// If the vm has already been assigned network labels, don't assign again
			if (curLabels == null || curLabels.isEmpty()) {
				List<String> nicNames = controller.getNicNames();
				if (nicNames != null && !nicNames.isEmpty()) {
					assignedLabels = netLabelAssigner.assignNewNetworkLabels(poolInfo, vmInfo, nicNames);
				}
			}
		}
		return assignedLabels;
	}

	/**
	 * Send a message to the VM and returns the result.
	 *
	 * @param command message to send
	 * @param msgMap parameters to attach to the command
	 * @param timeout the timeout in milliseconds (until when to wait for response)
	 * @param logMap true if map parameters should be logged
	 * 
	 * @return the result of sending the message, or null if there was no answer
	 */
	protected Object sendMessageToVm(String command, HashMap<?,?> msgMap, int timeout, boolean logMap)
	{
		if ( this.vmInfo == null) {
			throw new UnsupportedOperationException("sendMessageToVm is only supported with a vmInfo");
		}
		Object lastResult = null;
		if (log.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("sendMessageToVm for ").append(this.vmInfo.getNormalizedItemDn());
			sb.append(": ").append(command);
			// msgMap must be non-null when debug logging is on and logMap is set, since its size
			// is read here.
			if (logMap && msgMap.size() > 0)
			{
				sb.append(", params=").append(msgMap);
			}
			log.debug(sb);
		}
		// The target is the VM's normalised DN and the reply is looked up under that same key; the
		// server pool DN falls back to the pool's DN.
		String serverDn = vmInfo.getNormalizedItemDn();
		String serverPoolDn = vmInfo.getServerPoolDn();
		if (serverPoolDn == null && poolInfo != null) {
			serverPoolDn = poolInfo.getNormalizedItemDn();
		}
		SDMessageManager sd = new SDMessageManager(serverDn, timeout, serverPoolDn);
		// Returns null both when no answer map comes back and when the map lacks this VM.
		HashMap answerMap = sd.sendMessage(command, msgMap);
		if (answerMap != null)
		{
			lastResult = answerMap.get(serverDn);
		}
		return lastResult;

	}


	/**
	 * Full-clone flow: records the VM as CLONING in the directory, picks a datastore or SDRS
	 * cluster, resolves vSAN storage profiles when needed, clones the template and waits for the
	 * task, then configures the VM and publishes CUSTOMIZING.
	 */
	private void cloneFC()
	{
		log.debug("Pool " + poolInfo.getName() + "::Creating new VM " + poolInfo.getVmFolder() + vmName);
		Exception problem = null;
		String vmSpbmProfileId = null;
		String diskSpbmProfileId = null;
		boolean isRebuildOperation = operationType.equals(VM_REBUILDING);
		try
		{
			// Pre-provisioned records already exist and are updated; new ones are inserted.
			boolean preProvisionedVm = vmInfo.getState() == VmInformation.VmState.PRE_PROVISIONED;
			// Change to cloning state
			vmInfo.setState(VmInformation.VmState.CLONING);
			// Update the starting state to ldap
			if(preProvisionedVm)
			{
				vmInfo.updatePreProvisionedVmInLdap();
			}
			else
			{
				vmInfo.insertVmIntoLdap();
			}
			
			// Controller for the template to clone from
			VmController25 vm = new VmController25(poolInfo.getVmTemplateName(), myVcDriver.serviceConnection25);

			// Selection uses either cached datastore data or a live selector, according to the
			// pool manager setting.
			boolean useCached = (myVcDriver.GetPoolManager()).isCachedDSSelection();

			String fcSdrsCluster = poolInfo.getVmSDRSCluster();
			ManagedObjectReference taskRef = null;
			
			// With an SDRS cluster set, no datastore is picked here and the cluster is passed to
			// cloneVm instead.
			if (StringUtils.isEmpty(fcSdrsCluster))
			{
				if(useCached)
				{
					selectorCached = new DatastoreSelectorCached25(null, 
							poolInfo.getVmDatastores(), poolInfo.getName(), myVcDriver.getName(),
							vm.getReference().getValue(), null);
				}
				else
				{
					selector = new DatastoreSelector25(poolInfo.getVmDatastores(), poolInfo.getName(), myVcDriver.serviceConnection25, vm);
				}
				
				long beforeCloneLock = TimeUtil.getElapsedTimeMillis();
				// The clone lock serialises datastore selection among operations on this driver;
				// it is held only for the selection, not for the clone itself.
				myVcDriver.cloneLock.lock();
				try
				{
					if (profilingLog.isDebugEnabled()) {
						profilingLog.debug(ProfilingLog.message("AcquireCloneLock@FullCloneCreation", "VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - beforeCloneLock));
					}
	
					long beforeDSselection = TimeUtil.getElapsedTimeMillis();
					if(useCached)
					{
						// selecting datastore from the cached datastore list
						selectedDatastore = selectorCached.selectDatastoreForFullClone();
					}
					else
					{
					 	selectedDatastore = selector.selectDatastoreToClone();
					}
					long afterDSselection = TimeUtil.getElapsedTimeMillis();
					if (profilingLog.isDebugEnabled()) {
						profilingLog.debug(ProfilingLog.message("SelectingProvisioningDatastore@FullCloneCreation", "VmPath", vmPath, (afterDSselection - beforeDSselection)));
					}
				}
				finally
				{
					myVcDriver.cloneLock.unlock();
				}
			}
			if (poolInfo.isUseVSAN())
			{
				/* We do not need to set VM and disk storage profile ID if
				 * there is only a single node in case
				 * of single node vSAN.
				 */
				CachedComputeResource cachedCR = getCachedComputeResource();
				// A single-host vSAN cluster on a feature set that supports it clones without
				// storage profiles.
				if (Feature.SINGLE_NODE_VSAN.isSupported(myVcDriver.getFeatureSetVal())
					&& cachedCR.getHostMoids() != null
					&& cachedCR.getHostMoids().size() ==  1)
				{
					vmSpbmProfileId = null;
					diskSpbmProfileId = null;
				}
				else
				{
					if (myVcDriver.pbmClient == null)
					{
						throw new PBMException("PBM Subsystem couldn't be initialized.");
					}
					Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = null;
					boolean isPersistent = poolInfo.getPoolType().isPersistent();

					long beforeProfileEnumCreate = TimeUtil.getElapsedTimeMillis();
					List<VsanPolicyUtil.ViewPolicyTypes> policyTypes = VsanPolicyUtil.getInstance().getViewPolicyTypesForFC(isPersistent);
					// With read-write SPBM support the profiles are enumerated and created;
					// otherwise existing ones are enumerated against the default storage policy.
					if (Feature.SPBM_RW.isSupported(myVcDriver.getFeatureSetVal()))
					{
						profileMap = SPBMUtils.enumerateAndCreateProfiles(myVcDriver, policyTypes, DesktopTracker.getInstance().getClusterGuid());
					}
					else
					{
						profileMap = SPBMUtils.enumerateProfiles(
							myVcDriver, policyTypes, myVcDriver.GetPoolManager().getDefaultStoragePolicy());
					}
					if (profilingLog.isDebugEnabled()) {
						profilingLog.debug(ProfilingLog.message("CreateEnumerateSPBMProfiles@FullCloneCreation", "VmPath", vmPath, TimeUtil.getElapsedTimeMillis() - beforeProfileEnumCreate));
					}
					if (profileMap == null)
					{
						throw new PBMException("Could not query SPBM profiles for full clones.");
					}
					Profile vmProfile;
					Profile diskProfile;
					vmProfile = profileMap.get(VsanPolicyUtil.ViewPolicyTypes.VM_HOME);
					if (vmProfile == null)
					{
						throw new PBMException("SPBM profile for VM directory not found.");
					}
					vmSpbmProfileId = vmProfile.getProfileId().getUniqueId();

					// Persistent pools use the full-clone disk profile, floating pools the
					// floating variant.
					diskProfile = profileMap.get(isPersistent ?
							VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK :
								  VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK_FLOATING);
					if (diskProfile == null)
					{
						throw new PBMException("SPBM profile for full clone disk not found.");
					}
					diskSpbmProfileId = diskProfile.getProfileId().getUniqueId();
				}
			}

			// Clone the VM
			boolean isThinProvisioned = poolInfo.isUseVSAN() && myVcDriver.serviceConnection25.supportsVSANDedup();

			// Reset the computer account
			if (StringUtils.isNotEmpty(poolInfo.getContainerPathRDN()))
			{
				// The computer account is reset before cloning only when the pool has a container
				// path.
				AdServiceManager.getInstance().resetComputerAccount(poolInfo, myVcDriver, vmName, "Account created for Full Clone virtual machine by Horizon Server." );
			}
			
			// A clone is started only with a selected datastore or an SDRS cluster.
			if(selectedDatastore != null || (StringUtils.isNotEmpty(fcSdrsCluster)))
			{
				String poolNGVCDN = poolInfo.getNgvcDomainConnectionDN();
				taskRef = vm.cloneVm(vmName, poolInfo.getVmFolder(), poolInfo.getVmResourcePool(), poolInfo.getVmTemplateCustomizationSpec(), 
						selectedDatastore, vmSpbmProfileId, diskSpbmProfileId, isThinProvisioned, fcSdrsCluster, poolNGVCDN);
				log.debug("Initiated clone operation for vm:" + vmName + " on datastore:" + ( (selectedDatastore != null) ? selectedDatastore : fcSdrsCluster));
			}
			
			// Update MOID of VM in LDAP
			
			if (taskRef != null) {
				// Blocks until the clone task ends; the new MOID is stored in the directory and on
				// the record for later power operations.
				String moid = vm.waitForCloneTaskToFinish(taskRef, vmName);
				vmInfo.updateVmMoidInLdap(moid);
				vmInfo.setMoid(moid);
			}

		    if (log.isDebugEnabled())
			    log.debug("Pool " + poolInfo.getName() + "::Created new VM " + poolInfo.getVmFolder() + vmName + " successfully");

		    // Configure the VM
		    myVcDriver.configureVm(vmInfo);
			// Configuration order: driver config, then vTPM, then extra config with network
			// labels.
			configureVirtualTPM();
			ExtraConfigChanges extraConfig = myVcDriver.getUpdatedExtraConfig(vmInfo);
			configureExtraConfig(extraConfig, false);

			// Clean the errors 
			poolInfo.clearErrors(new String[]{"disk", "config", "resource"});

			// indicate that the VM has powered off
			vmInfo.setPoweredOn(false);
			this.vmInfo.setInTransition(false);

			// A VM marked DELETING during the clone keeps that state instead of moving to
			// CUSTOMIZING.
			if(this.vmInfo.getVmState() != VM.VmState.DELETING)
			{
				// publish customizing state in ldap
				myVcDriver.initCbrcDigests(this.vmInfo, this.poolInfo);
				vmInfo.publishStateChange(VmInformation.VmState.CUSTOMIZING);
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("Not changing VM to CUSTOMIZING. It is already in DELETING state.");
				}
			}
			// Rebuild does its own network-label refresh and finish in rebuildVirtualMachine.
			if(!isRebuildOperation)
			{
				this.vmInfo.refreshVCenterUpdateForNetworkLabels(true);			
				this.finishOperation();
			}
			else
				log.debug("cloneFC(): Not calling finishOperation as this is part of Rebuild operation.");				
			
			return;
		}
		catch (VmConfigException25 e)
		{
			problem = e;
			poolInfo.setError("config");
		}
		catch (VmDiskException25 e)
		{
			// If there is no more datastore to select to create full clone
			if(poolInfo.getVmDatastores().size() == 1)
			{
				problem = e;
				poolInfo.setError("disk");
			}
			else
			{
				// Cleanup the full clone
				log.debug("Failed to clone VM due to disk error. Will continue and try other datastores");
				// A disk error with more than one datastore cleans up this attempt without
				// flagging the pool; with exactly one, the pool gets a disk error instead.
				cleanupAfterCloneFailed();
			}
		}
		catch (AllDatastoresFullException25 e)
		{
			problem = e;
			poolInfo.setError("disk");
		}
		catch (VmResourceException25 e)
		{
			problem = e;
			poolInfo.setError("resource");
		}
		catch (Exception e)
		{
			problem = e;
		}

		// Problems raised after cancellation are not reported and the operation is not finished
		// here.
		if (problem != null && !cancelled)
		{	
			log.trace("Pool " + myVcDriver.getDn() + " errorState: " + poolInfo.getErrors() + ", " + problem.getClass(), problem);
			log.error("Pool control for desktop " + poolInfo.getName() + " is unable to create the new VM " + vmName + 
				" - " + problem.getMessage());
			disableVCD(problem);

			vmInfo.reportCloningError(problem, true);
			if(!isRebuildOperation)
			{
				removeFromLdap();
				this.finishOperation();
			}
			else
				log.debug("cloneFC(): Not calling removeFromLdap and finishOperation as this is part of Rebuild operation.");				
		}
	}

	private void cleanupAfterCloneFailed()
	{
		// Removes the half-created directory entry and the tracker record, then finishes the
		// operation, all under the driver read lock.
		if (this.myVcDriver == null || this.vmInfo == null)
		{
			throw new UnsupportedOperationException("cleanupAfterCloneFailed() is only supported for POps with a VCDriver and VMInfo");
		}
		
		log.debug("Inside cleanup for VM: " + vmPath);
		
		DirContext context = null;
		if (!myVcDriver.LockForRead())
		{
			this.finishOperation();
			return;
		}
		try
		{
			String vmRdn = Util.dnToRdn(vmInfo.getItemDn(), ldap.getBaseDN());
			try
			{	
				// A null relative DN skips the directory delete, but the record is still marked
				// deleted.
				if (null != vmRdn) {
					context = myVcDriver.getLdapContext();
					context.destroySubcontext(vmRdn);
				}
			}
			catch (Exception e)
			{
				log.error((poolInfo != null ? "Pool " + poolInfo.getName() : "") +
						"::Unable to remove VM from LDAP with path " + vmPath + " - " + e.getMessage());
			}
			this.vmInfo.onDeleted();
		}
		catch (Exception e) 
		{
			log.error((poolInfo != null ? "Pool " + poolInfo.getName() : "") 
					+ ":: Failed to clear vmInfo after clone failed");
		}
		finally
		{
			try
			{
				Util.closeContext(context, false);
			}
			catch (Throwable t)
			{
				log.error("Problem closing LDAP context: " + t);
				log.debug("Problem closing LDAP context", t);
			}
			try
			{
				this.finishOperation();
			}
			catch (Throwable t)
			{
				log.error("Problem calling finishOperation: " + t);
				log.debug("Problem calling finishOperation", t);
			}
			myVcDriver.ReleaseReadLock();
		}
	}

    protected static String getProfileID(Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap,
    		VsanPolicyUtil.ViewPolicyTypes policyType) throws PBMException 
    {
        // Returns the unique id of the profile for the given policy type, failing with
        // PBMException when the map or the entry is missing.
        if (profileMap == null) {
            throw new PBMException("Couldn't create storage profiles for a vSan enabled pool");
        }
        Profile spbmProfile = profileMap.get(policyType);
        if (spbmProfile == null) {
            throw new PBMException("SPBM profile for " + policyType + " not found.");
        }
        return spbmProfile.getProfileId().getUniqueId();
    }
	
	private CachedComputeResource getCachedComputeResource() throws VmException25
	{
		// Resolves the pool's resource pool to its owning compute resource from the VC cache; a
		// cache miss becomes a VmException25 asking for a retry.
		String rpMoid = poolInfo.getRpMoid();
		if (rpMoid == null)
			throw new VmException25("Resource pool '" + poolInfo.getVmResourcePool() + "' not found");

		try
		{
			CachedResourcePool cachedRp = CachedResourcePool.get(myVcDriver.getName(), rpMoid);

			String ownerMoid = cachedRp.getOwnerMoid();

			CachedComputeResource cachedCR = CachedComputeResource.get(myVcDriver.getName(), ownerMoid);

			return cachedCR;
		}
		catch (NotInCacheException e)
		{
			throw new VmException25("Resource pool or cluster information currently unavailable.'" + poolInfo.getVmResourcePool() + "' Please retry in some time.");
		}
	}

	protected void cloneLCError(Throwable problem)
	{		
		// Clone error path: derives a message, reports it to the pool, disables the driver, and
		// unless the VM is already DELETING sends a cloning-error event and publishes
		// CLONINGERROR; both paths finish the operation.
		if (this.myVcDriver == null || this.vmInfo == null || this.poolInfo == null)
		{
			throw new UnsupportedOperationException("cloneLCError() is only supported for POps with a VCDriver, PoolInfo and VMInfo");
		}
		
		String errorMessage = problem.getMessage();
		
		// A null message falls back to the VC fault message for web-service or fault exceptions,
		// then to the class name, e.g. a bare NullPointerException yields
		// java.lang.NullPointerException.
		if (errorMessage == null && (problem instanceof WebServiceException || VmException25.getMethodFault(problem) != null))
		{
			errorMessage = VmException25.getMethodFaultMessage(problem);
		}
			
		if (errorMessage == null)
		{
			errorMessage = problem.getClass().getName();
		}
		
		log.trace("Pool " + myVcDriver.getDn() + " errorState: " + poolInfo.getErrors() + ", " + problem.getClass(), problem);
		log.error("Pool " + myVcDriver.getDn() +
			"::Unable to create new VM - " + errorMessage);
		poolInfo.onCloneError(problem, errorMessage);
		disableVCD(problem);
				
		// Check if this vm is marked for deletion while it was in cloning.
		// If yes, do not set the error state.
		if(this.vmInfo.getVmState() == VM.VmState.DELETING)
		{
			this.finishOperation();
			return;
		}
			
		// Set cloning error state in ldap
		try
		{
			Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_VM_CLONING);
			event.put(EventAttribute.PROP_MACHINE_ID, this.vmInfo.getCn());
			event.put(EventAttribute.PROP_MACHINE_NAME, this.vmInfo.getName());
			events.send(event);
			
			vmInfo.publishStateChange(VmInformation.VmState.CLONINGERROR, errorMessage);
		}
		catch (Exception e)
		{
			log.error("Failed set cloning error state for a VM: " + this.vmInfo.getVmPath() + ": " + e.getMessage(), e);
		}		
						
		this.finishOperation();
		return;
	}

	protected void resyncNgvcError(Throwable problem)
	{		
		// Publishes ERROR and then adjusts SVI bookkeeping by type: refits record the error and
		// clear the run-soon flag; archives record it and, with proactive collection, mark the
		// operation faulted, move to ARCHIVEERROR and clean up; other types drop the auto-refresh
		// policy.
		if (this.myVcDriver == null || this.vmInfo == null || this.poolInfo == null)
		{
			throw new UnsupportedOperationException("resyncNgvcError() is only supported for POps with a VCDriver, PoolInfo and VMInfo");
		}
		
		String errorMessage = problem.getMessage();
		
		if (errorMessage == null && (problem instanceof WebServiceException || VmException25.getMethodFault(problem) != null))
		{
			errorMessage = VmException25.getMethodFaultMessage(problem);
		}
			
		if (errorMessage == null)
		{
			errorMessage = problem.getClass().getName();
		}
			
		log.error("Pool " + myVcDriver.getDn() + "::Unable to resync VM - " + vmInfo.getName() + " Error: " + errorMessage);
		if (log.isDebugEnabled()) {
			log.debug("Pool " + myVcDriver.getDn() + " errorState: " + poolInfo.getErrors() + ", "
				+ problem.getClass(), problem);
		}
		try
		{
			Event event = events.create(EventType.BROKER_PROVISIONING_ERROR_RESYNC_FAILED);
			event.put(EventAttribute.PROP_MACHINE_ID, vmInfo.getCn());
			event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
			events.send(event);
			
			vmInfo.publishStateChange(VmInformation.VmState.ERROR, errorMessage);

			if (operationType == VM_REFITTING_NGVC) {
				// Record the error for the refit
				vmInfo.setSviOperationError(errorMessage);
				vmInfo.setSviPendingRefitQueuedToRunSoon(false);
			} else if (operationType == VM_ARCHIVE_NGVC) {
				// we set the error
				vmInfo.setSviOperationError(errorMessage);
				if (poolInfo.isProactiveDataCollection()) {
					vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.fault);
					vmInfo.setSviPendingAutoRefreshPolicy(null);
					// Change to ArchiveError state in LDAP
					vmInfo.publishStateChange(
							VmInformation.VmState.ARCHIVEERROR, errorMessage);
					this.cleanupSviOperation(SVIConstants.SviOperationStatus.fault);
				}
			} else {
				// Reset the operation
				vmInfo.setSviPendingAutoRefreshPolicy(null);
			}
		}
		catch (Exception e)
		{
			log.error("Failed setting error state for a VM: " + this.vmInfo.getVmPath() + ": " + e.getMessage(), e);
		}
		finally
		{
			// Finishes even when the state updates above fail.
			this.finishOperation();
		}
	}

	protected void refitNgvcError()
	{
		// Put scheduled push image operations that should stop on error into holding
		if (poolInfo.lockForRead())
		{
			// After a refit error, every scheduled push in the pool flagged stop-on-error is moved
			// to holding and, if disabled for maintenance, re-enabled.
			Set<VmInformation> vmInfos = null;
			try
			{
				// The VM set is read under the pool read lock but iterated after the lock is
				// released.
				vmInfos = poolInfo.getVms();
			}
			finally
			{
				poolInfo.releaseReadLock();
			}

			// Go over each VM in this set
			for (VmInformation vmInfo : vmInfos)
			{
				if (vmInfo.localSviOperationStatus() == SVIConstants.SviOperationStatus.scheduled
						&& vmInfo.localSviOperationFlags().isStopOnError())
				{
					try {
						vmInfo.setSviOperationStatus(SVIConstants.SviOperationStatus.holding);
						
						if (vmInfo.isDisabledForMaintenance()) {
							vmInfo.changeMachineStatusForMaintenance(false);
						}
					}
					catch (Exception e)
					{
						log.error("Failed to hold scheduled push image for a VM: " + vmInfo.getVmPath() + ": " + e.getMessage());
					}
				}
			}
		}
		else
		{
			log.warn("Unable to lock pool for read: " + poolInfo.getName());
		}
	}
	
	/**
	 * Tries to disable this machine or the machine for which this pending operation was created.
	 * 
	 * @return true if the machine was successfully disabled
	 */
	private boolean requestDisable()
	{
		return requestDisable(forceReset, false);
	}
	
	/**
	 * Tries to disable this machine or the machine for which this pending operation was created.
	 * 
	 * @param resetSessions if existing client sessions should be reset
	 * @param forSuspend true if requesting disable to allow suspend operation, false for other operations
	 * 
	 * @return true if the machine was successfully disabled
	 */
	protected boolean requestDisable(boolean resetSessions, boolean forSuspend)
	{
		if (this.vmInfo == null) {
			throw new UnsupportedOperationException("requestDisable() is only supported for POps with a VMInfo");
		}
		
		// No message is needed if the vm is not powered-on or already suspended
		if (vmInfo.isPoweredOn() && !vmInfo.isSuspended()) {
			HashMap<String, String> msgMap = new HashMap<>();
			msgMap.put("RESET", String.valueOf(resetSessions));
			msgMap.put("SUSPEND", String.valueOf(forSuspend));
			String result = (String)sendMessageToVm("Disable", msgMap, REQUEST_TIMEOUT, true);
			if (log.isDebugEnabled()) {
				log.debug("Disable on " + vmInfo.getNormalizedItemDn() + " returned " + result);	
			}
			// A blank reply, including no reply, counts as success; only a non-blank reply other
			// than ok refuses, e.g. "busy" returns false.
			if (!StringUtils.isBlank(result) && !"ok".equalsIgnoreCase(result)) {
				return false;
			}
		}
		vmInfo.setAgentEnabled(false);
		return true;
	}

	/**
	 * Tries to enable this machine or the machine for which this pending operation was.
	 * 
	 * @return true if the machine was successfully enabled
	 */
	protected boolean requestEnable()
	{
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("requestEnable() is only supported for POps with a VMInfo");
		}
		
		HashMap<String, String> msgMap = new HashMap<>();
		String result = (String)sendMessageToVm("Enable", msgMap, REQUEST_TIMEOUT, true);
		if (log.isDebugEnabled()) {
			log.debug("Enable on " + vmInfo.getNormalizedItemDn() + " returned " + result);
		}
		// Unlike disable, enable needs an explicit ok; a missing or blank reply returns false and
		// leaves the agent flag untouched.
		if ((StringUtils.isNotBlank(result) && "ok".equalsIgnoreCase(result)))
		{
			if (vmInfo != null) {
				vmInfo.setAgentEnabled(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Suspends the VM after disabling it.
	 */
	private void suspendVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Suspending VM " + vmPath);

		// Disables for suspend without resetting sessions.
		if (!requestDisable(false, true))
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to suspend " + vmPath + " as server is now in use.");

			// Operation failed
			this.finishOperation();
			return;
		}

		try
		{
			long lPollTimeoutinMS = myVcDriver.getPollSuspendTimeout();
			long lPollTimeinMS = myVcDriver.getPollSuspendTime();
			String sVCGuid = myVcDriver.getName();
			CachedVirtualMachine cachedVM = null;

			try
			{
				// If the cache shows the VM already suspended, nothing is sent; a cache miss skips
				// both this check and the wait after suspend.
				cachedVM = CachedVirtualMachine.get(sVCGuid, vmInfo.getMoid());
	
				if (CachedVirtualMachine.PowerState.SUSPENDED.equals(cachedVM.getRuntimePowerState()))
				{
					if (log.isDebugEnabled()) 
						log.debug("Pool " + poolInfo.getName() + "::Skipping suspend VM " + vmPath + " - VM is already suspended");
					return;
				}
			}
			catch (NotInCacheException e1)
			{
				if (log.isDebugEnabled()) 
					log.debug("Failed to retrive cached information of the VM " + vmPath);
			}

			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);	
			
			vm.suspend();

			if (null != cachedVM)
				waitTillPowerState(cachedVM, CachedVirtualMachine.PowerState.SUSPENDED, lPollTimeinMS, lPollTimeoutinMS);

			// The flags are set even if the poll timed out.
			vmInfo.setSuspended(true);
			vmInfo.setPoweredOn(false);
		}
		catch (VmException25 e)
		{
			// A VM in a power state that cannot be suspended is not an error; flags are left
			// unchanged.
			if (e.isInvalidPowerState())
			{
				log.debug("Pool " + poolInfo.getName() + "::Ignore to suspend VM " + vmPath + " - VM is in power-off state");
				return;
			}

			if (!cancelled)
			{
				log.error("Pool " + poolInfo.getName() + "::Unable to suspend VM " + vmPath + " - " + e.getMessage());
				// On a real failure the agent is re-enabled and the driver disabled, unless the
				// operation was cancelled.
				if (!this.requestEnable()) {
					log.error("Pool " + poolInfo.getName() + "::Unable to enable " + vmPath);
				}
				disableVCD(e);
			}
		}
		finally
		{
			// Note that the operation is finished.
			this.finishOperation();
		}
	}

	/**
	 * Returns on match, timeout or interrupt; the interrupt flag is not restored.
	 */
	private static void waitTillPowerState(CachedVirtualMachine cachedVM, CachedVirtualMachine.PowerState powerState, long lPollTimeinMS, long lPollTimeoutinMS)
	{
		try
		{
			if (log.isDebugEnabled()) 
				log.debug ("Polling power state: " + powerState + ", Polling time: " + lPollTimeinMS + "ms, Polling timeout: " + lPollTimeoutinMS + "ms, VM MOID: " + cachedVM.getMoid());

			// Checks while i*poll <= timeout, e.g. poll 2000 and timeout 10000 give five checks
			// with a sleep after each, about 10 s; a zero poll time keeps looping until the state
			// matches or an interrupt arrives.
			for (int i = 1; (i * lPollTimeinMS) <= lPollTimeoutinMS; i++)
			{
				if (powerState.equals(cachedVM.getRuntimePowerState()))
					return;

				Thread.sleep(lPollTimeinMS);
			}

			if (log.isDebugEnabled()) 
				log.debug ("Timeout whilst polling the power state: " + powerState + " of the cached VM MOID: " + cachedVM.getMoid());
		}
		catch (InterruptedException e)
		{
			if (log.isDebugEnabled()) 
				log.debug ("Interrupted whilst polling the power state of the cached VM MOID: " + cachedVM.getMoid());
		}
	}

	/**
	 * Disables the agent, hard powers off and on, then waits up to VM_STARTUP_TIME for the agent
	 * port; the directory's suspended mark is cleared whatever the outcome.
	 */
	private void reStartVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Re-starting VM " + vmPath);

		if (!requestDisable()) {
			log.error("Pool " + poolInfo.getName() + "::Unable to restart " + vmPath + " as server refused.");
			this.finishOperation();
			return;
		}

		try
		{
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			// Power off the VM before restarting it
			vm.powerOff(true);
			vm.start(true);
			// A port timeout is logged but does not disable the driver.
			if (!vmInfo.waitPortStatus(VM_STARTUP_TIME, null))
			{
				throw new NoServersAvailableException("Failed to verify port for VM " + vmPath);
			}
			if (log.isDebugEnabled())
				log.debug("Pool " + poolInfo.getName() + "::Re-started VM " + vmPath + " successfully");
		}
		catch (NoServersAvailableException e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to re-start VM " + vmPath + " - " + e.getMessage());
		}
		catch (VmException25 e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to re-start VM " + vmPath + " - " + e.getMessage());
			disableVCD(e);
		}

		this.setSuspendedInLdap(false);

		this.finishOperation();
	}

	/**
	 * No disable request here; the factory already disabled a powered-on VM.
	 */
	private void reStartVirtualMachineGraceful()
	{
		if (log.isDebugEnabled())
			log.debug("Pool " + poolInfo.getName() + "::Restarting VM Gracefully " + vmPath);

		try
		{
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			vm.restart();
			if (log.isDebugEnabled())
				log.debug("Pool " + poolInfo.getName() + "::Restarting VM Gracefully" + vmPath + " successfully");
		}
		catch (VmException25 e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to restart VM " + vmPath + " - " + e.getMessage());
			disableVCD(e);			
		}

		this.setSuspendedInLdap(false);

		this.finishOperation();
	}

	/**
	 * Like graceful restart, reset relies on the factory's disable of a powered-on VM.
	 */
	private void resetVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Re-setting VM " + vmPath);

		try
		{
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			vm.reset(true);
			log.debug("Pool " + poolInfo.getName() + "::Reset VM " + vmPath + " successfully");
		}
		catch (VmException25 e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to reset VM " + vmPath + " - " + e.getMessage());
			disableVCD(e);
		}

		this.setSuspendedInLdap(false);

		this.finishOperation();
	}

	/**
	 * A pending auto-refresh policy overrides the stored pending operation with refresh and marks
	 * this operation as auto-refreshing.
	 */
	private void setEffectiveSviOperation(VmInformation vmInfo) throws Exception {
		VM vm = vmInfo.getAdamVm();
		SVIConstants.SviOperation operation = vm.getSviPendingOperation();
		if (vm.getSviPendingAutoRefreshPolicy() != null)
		{
			// A pending auto-refresh takes priority over any other pending SVI operation
			operation = SVIConstants.SviOperation.refresh;
			isAutoRefreshing = true;
			if (log.isDebugEnabled())
			{
				log.debug("setting effective operation as auto-refresh for {}", vmInfo.getVmPath());
			}
		}
		effectiveSviOperation = operation;
	}
	
	
	/**
	 * Deletes and then re-clones within one operation; both steps skip their own finishOperation
	 * under VM_REBUILDING, and this method finishes once.
	 */
	private void rebuildVirtualMachine()
	{
		log.debug("Pool " + poolInfo.getName() + "::Re-building VM " + vmPath);

		try
		{
			// Delete
			deleteVirtualMachine(); 
			
			// The clone is skipped whenever the old record still reports a pool.
			if (this.vmInfo.getPoolInformation() != null ) {
				// the deletion was not successful and must have been requeued
				return;
			}
			
			// A fresh record replaces the deleted one, so cloneFC inserts a new directory entry
			// under the same name and path.
			this.vmInfo = DesktopTracker.getInstance().createNewVmInfo(poolInfo, vmName, vmPath);
			this.vmInfo.setPostCloneStateIfNotSet(poolInfo.getVmPostCloneState());
			
			log.debug("Pool " + poolInfo.getName() + "::Rebuild VM - Removed from inventory and deleted VM " + vmPath + " successfully");
			
			// Clone
			cloneFC();
			
			log.debug("Pool " + poolInfo.getName() + "::Rebuild VM " + vmPath + " successfully");
		}
		catch (Exception e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to rebuild VM " + vmPath + " - " + e.getMessage());
			disableVCD(e);
		}		
		finally {
			// Runs on the new record when cloning was reached, otherwise on the old one.
			this.vmInfo.refreshVCenterUpdateForNetworkLabels(true);
			this.finishOperation();
		}
	}

	/**
	 * After a successful fast suspend-resume the agent is re-enabled; if either step fails, a
	 * warning asks for manual attention.
	 */
	private void invokeFSRVm()
	{
		log.debug("Pool " + poolInfo.getName() + "::Invoking Fast Suspend-Resume VM " + vmPath);
		boolean vmEnabled = false;

		try
		{
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
			vm.invokeFSR(true);
			log.debug("Pool " + poolInfo.getName() + "::Invoke Fast Suspend-Resume VM " + vmPath + " successfully");
			vmEnabled = this.requestEnable();
		}
		catch (VmException25 e)
		{
			log.error("Pool " + poolInfo.getName() + "::Unable to invoke Fast Suspend-Resume VM " + vmPath + " - " + e.getMessage());
		}

		if (!vmEnabled)
			log.warn("The VM - {} might be in Disabled state, administrator intervention is needed." , this.vmPath);
		
		this.finishOperation();
	}

	private void localChangeState()
	{
		// An unknown state name parses to null and nothing is published.
		VmInformation.VmState newState = VmInformation.stringToState(taskInfo);
		try
		{
			if (this.vmInfo != null && newState != null)
			{
				vmInfo.publishStateChange(newState);
			}
		}
		catch (Exception e)
		{
			log.error((poolInfo != null ? "Pool " + poolInfo.getName() : "") +
				"::Unable to publish state of VM " + vmPath + " - " + e.getMessage());
		}
	}

	private void changeVMState()
	{
		log.debug((poolInfo != null ? "Pool " + poolInfo.getName() : "") +
				"::Changing state of VM " + vmPath + " to  " + taskInfo);

		localChangeState();

		this.finishOperation();
	}

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("(PendingOperation: ").append(operationType);
		s.append(" on ").append(vmPath);
		s.append(" using ");
		s.append(myOpsController.getControllerId());
		s.append(")");
		return s.toString();
	}

	/**
	 * Loads the VM's directory object through a default context that is always released; a missing
	 * object becomes VmException25.
	 */
	private VM getAdamVm() throws Exception {
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("getAdamVm() is only supported for POps with a VMInfo");
		}
		VDIContext defaultCtx = null;
		VM vm = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			vm = AdamVMManager.getInstance().getByDN(defaultCtx, vmInfo.getItemDn());
		} finally {
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
		if (vm == null) {
			throw new VmException25("Unable to retrieve VM information.");
		}
		return vm;
	}
	
	private void updateAdamVm(VM vm) throws Exception {
		VDIContext defaultCtx = null;
		try {
			defaultCtx = VDIContextFactory.defaultVDIContext();
			AdamVMManager.getInstance().update(defaultCtx, vm);
		} finally {
			VDIContext.release(defaultCtx);
			defaultCtx = null;
		}
	}
	
	/**
	 * Resets SVI bookkeeping after an operation. Holding only records that status. Otherwise
	 * pending fields are cleared unless auto-refreshing, timing fields are always cleared, and the
	 * status becomes completed, or is cleared for cancelling.
	 */
	protected void cleanupSviOperation(SVIConstants.SviOperationStatus st) throws Exception 
	{
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("cleanupSviOperation() is only supported for POps with a VMInfo");
		}
		
		vmInfo.resetSchedulingPriority();
		vmInfo.setInNotificationQueue(false);
		vmInfo.setMarkedForLogoff(false);
		
		VM vm = getAdamVm();
		
		if (st == SVIConstants.SviOperationStatus.holding) {
			vm.setSviOperationStatus(st);
			// Update the vmInfo so we don't get an additional put later
			vmInfo.setVmSviOperationStatus(st);
			updateAdamVm(vm);
			return;
		}

		// Cleanup
		if (!isAutoRefreshing) {
			// During an auto-refresh the secondary operation's pending fields are kept.
			vm.setSviOperationError(null);
			vm.setSviOperationSchedule(null);
			vm.setSviOperationId(null);
			vm.setSviPendingDeploymentGroup(null);
			vm.setSviPendingOperation(null);
			vm.setSviPendingOperationPolicy(null);
			vm.setSviPendingSnapshotMOID(null);
			vm.setSviPendingSnapshotPath(null);
			vm.setSviPendingVM(null);
			vm.setSviPendingImage(VM.ImageType.UNSET_IMAGE.getType());
		}

		vm.setSviOperationStartTime(null);
		vm.setSviPendingRefitQueuedToRunSoon(false);

		
		// Handle the status
		if (st == SVIConstants.SviOperationStatus.completed)
		{
			vm.setSviOperationStatus(SVIConstants.SviOperationStatus.completed);
			// Update the vmInfo so we don't get an additional put later
			vmInfo.setVmSviOperationStatus(SVIConstants.SviOperationStatus.completed);

			vmInfo.getSviOperationFlags().setDataDiskId(null);
            vmInfo.getSviOperationFlags().setArchiveDataDisks(false);
            vmInfo.getSviOperationFlags().setArchiveDatastorePath(null);
			// Restores the secondary operation's saved status only when one is still pending, then
			// drops the auto-refresh policy.
			if (isAutoRefreshing)
			{
				if (vmInfo.getSviPendingOperation() != null)
				{
					// reset to saved state
					vm.setSviOperationStatus(savedSviStatusForSecondarySviOperation);
					// Doing same on inMemory copy as well
					vmInfo.setVmSviOperationStatus(savedSviStatusForSecondarySviOperation);
				}
				vm.setSviPendingAutoRefreshPolicy(null);
				vmInfo.setVmSviPendingAutoRefreshPolicy(null);
			}
		} else if (st == SVIConstants.SviOperationStatus.cancelling) {
			vm.setSviOperationStatus(null);
			vmInfo.setVmSviOperationStatus(null);
		}

		// Other statuses, e.g. fault, keep their status but still write the cleared fields.
		updateAdamVm(vm);
	}

	/**
	 * Promotes each pending SVI field to its current counterpart and clears the pending one,
	 * writing only if something changed.
	 */
	protected void postResyncAdamSetting() throws Exception
	{
		VM vm = getAdamVm();
		
		// Update fields
		boolean isChanged = false;
		if (vm.getSviPendingVM() != null) {
			vm.setSviParentVMPath(vm.getSviPendingVM());
			vm.setSviPendingVM(null);
			isChanged = true;
		}
		if (vm.getSviPendingSnapshotMOID() != null) {
			vm.setSviSnapshotMOID(vm.getSviPendingSnapshotMOID());
			vm.setSviPendingSnapshotMOID(null);
			isChanged = true;
		}
		if (vm.getSviPendingSnapshotPath() != null) {
			vm.setSviSnapshotPath(vm.getSviPendingSnapshotPath());
			vm.setSviPendingSnapshotPath(null);
			isChanged = true;
		}
		// The clear-on-null checks run before promotion: a null pending stream clears a set
		// current stream, while a set pending stream overwrites it below.
		if (vm.getSviPendingIMStreamDN() == null && vm.getSviCurrentIMStreamDN() != null) {
			vm.setSviCurrentIMStreamDN(null);
			isChanged = true;
		}
		if (vm.getSviPendingIMTagDN() == null && vm.getSviCurrentIMTagDN() != null) {
			vm.setSviCurrentIMTagDN(null);
			isChanged = true;
		}
		if (vm.getSviPendingIMStreamDN() != null) {
			vm.setSviCurrentIMStreamDN(vm.getSviPendingIMStreamDN());
			vm.setSviPendingIMStreamDN(null);
			isChanged = true;
		}
		if (vm.getSviPendingIMTagDN() != null) {
			vm.setSviCurrentIMTagDN(vm.getSviPendingIMTagDN());
			vm.setSviPendingIMTagDN(null);
			isChanged = true;
		}
		if (vm.getSviPendingImage() != VM.ImageType.UNSET_IMAGE.getType()) {
			vm.setSviCurrentImage(vm.getSviPendingImage());
			vm.setSviPendingImage(VM.ImageType.UNSET_IMAGE.getType());
			isChanged = true;
		}
		if (isChanged) {
			updateAdamVm(vm);
		}
	}

	/**
	 * Sets the new parent image, snapshot and default image type unconditionally and writes them.
	 */
	protected void postResyncAdamSetting(String newImageVmPath, String newImageSnapshotMoid, String newImageSnapshotPath) throws Exception
	{
		VM vm = getAdamVm();
		vm.setSviParentVMPath(newImageVmPath);
		vm.setSviSnapshotMOID(newImageSnapshotMoid);
		vm.setSviSnapshotPath(newImageSnapshotPath);
		vm.setSviCurrentImage(VM.ImageType.DEFAULT_IMAGE.getType());
		updateAdamVm(vm);
	}


	/**
	 * Sends the command to trigger shutdown of the agent and guest OS.
	 * 
	 * @param vm the controller of the VM to shutdown
	 * 
	 * @return true if the command was sent and answered
	 */
	public boolean sendShutdownCmd(VmController25 vm)
	{
		// Returns false when the controller won't prepare for graceful shutdown or the agent gives
		// no reply within 10000 ms; any reply counts as success.
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("sendShutdownCmd() is only supported for POps with a VMInfo");
		}
		if (!vm.prepareForGracefulShutdown())
		{
			return false;
		}
		HashMap<String, String> messageMap = new HashMap<>();
		messageMap.put("FORCED", Boolean.toString(true));

		Object response = sendMessageToVm("Shutdown", messageMap, 10000, true);

		if (response == null)
		{
			log.info("Failed to send shutdown command to the View Agent.");
			return false;
		}
		return true;
	}
	
	/**
	 * Sends the command to trigger shutdown of the agent and guest OS.
	 */
	public void sendShutdownCmd()
	{
		// Sends Shutdown without graceful preparation; a missing reply is only logged.
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("sendShutdownCmd() is only supported for Pending Operations with a VMInfo");
		}
		HashMap<String, String> messageMap = new HashMap<>();
		messageMap.put("FORCED", Boolean.toString(true));

		Object response = sendMessageToVm("Shutdown", messageMap, 10000, true);

		if (response == null)
		{
			log.info("Failed to send shutdown command to the Hze Agent.");
		}
	}

	private void logoutSession(String sessionId, int timeout)
	{
		// A null session id sends nothing.
		if (sessionId == null) {
			return;
		}
		HashMap<String, String> messageMap = new HashMap<>();
		messageMap.put("SESSIONID", sessionId);
		sendMessageToVm("LogoutSession", messageMap, timeout, true);
	}
	
	protected PendingOperationSet getPendingOperationSet() {
		return myOpsController.getPendingOperationSet();
    }
	
	/**
	 * Queues this operation on the controller for a later resubmitRequest.
	 */
	protected void addAsRequiredOperation() {
		myOpsController.addRequiredOperation(this);
    }	
	
	protected boolean hasCapacity() {
		return myOpsController.hasCapacity(operationType);
    }
	
	protected long getOperationTimeout() {
		return myOpsController.getOperationTimeout();
    }
	
	/**
	 * Returns true if this operation can now proceed.  Requeues it if not.
	 * 
	 * @return true if the operation can start immediately
	 */
	protected boolean canProceed()
	{
		// The clash check uses lockId rather than the path.
		boolean localClash = getPendingOperationSet().isInSet(lockId);
		if (localClash)
		{
			if (!required)
			{
				if (log.isDebugEnabled())
					log.debug("Concurrent operation attempt on " + (vmInfo != null ? vmInfo.getName() : "") + " lockId: " + lockId);
				return false;
			}
			else
			{
				// Queue it up for later
				addAsRequiredOperation();
				log.debug("Concurrent operation attempt on " + (vmInfo != null ? vmInfo.getName() : "") + " lockId: " + lockId + ", queuing for later");
				return false;
			}
		}
		// Non-required operations are simply dropped when capacity is short.
		if (!hasCapacity())
		{
			if (required)
			{
				addAsRequiredOperation();
				if (log.isDebugEnabled())
					log.debug("Limits exceeded for operation on " + (vmInfo != null ? vmInfo.getName() : "") + " lockId: " + lockId + ", queuing for later");
			}
			else
			{
				if (log.isTraceEnabled())
					log.trace("Limits exceeded for operation on " + (vmInfo != null ? vmInfo.getName() : "") + " lockId: " + lockId + ", will not proceed");
			}
			return false;
		}
		if (vmInfo != null) {
			vmInfo.setInTransition(true);
		}
		// Adding to the set claims the key locally before Start.
		getPendingOperationSet().addToSet(this);
		return true;
	}
	
	/**
	 * Start the VM.
	 */
	protected void startVm(boolean waitForAgent, StartVMTimingProfiler startVMTimings)
	{
		// Powers the VM on, retrying on an alternative GRID host when graphics resources are
		// short, and optionally waits for the agent port; timings go into the supplied profiler.
		log.debug("Pool " + poolInfo.getName() + "::Starting VM " + vmPath);
		try
		{
            // Measures how long a customizing clone waited to start, counted from its last refresh
            // time.
            if (profilingLog.isDebugEnabled() && vmInfo.getState() == VmInformation.VmState.CUSTOMIZING) {
                try {
                    Date ts = vmInfo.getSviLastRefresh();
                    if (ts != null) {
                        profilingLog.debug(ProfilingLog.message("WaitingToStartCloneCustomization", "VmPath", vmPath, (new Date().getTime() - ts.getTime())));
                    }
                } catch (Exception ex) {
                }
            }
			TimingProfiler startVmOp = startVMTimings.addBreakdown("brokerStartVmOp");
			startVmOp.setStart();
			String operation = "vcConnect";
			startVmOp.addBreakdown(operation).setStart();
			if ( log.isTraceEnabled()) {
				log.trace("Get controller for VM by MOID " + moid);
			}
			VmController25 vm = new VmController25(moid, vmPath, myVcDriver.getServiceConnection());
			startVmOp.addBreakdown(operation).setEnd();
			if (log.isTraceEnabled()) {
				log.trace("Execute the operation on controller for MOID " + moid);
			}
			try {
				operation = "vcExecuteVmStart";
				startVmOp.addBreakdown(operation).setStart();
				vm.start(waitForAgent);
				startVmOp.addBreakdown(operation).setEnd();
			} catch (VmGraphicsResourceException25 e) {
				/* Try finding an alternative GRID host on which the VM can be powered on */
				final List<String> gridHostList = GRIDUtil.getAlternativeGRIDHosts(moid, poolInfo);
				// With no alternative host, the graphics error is rethrown into the VmException25
				// handler below.
				if (gridHostList.isEmpty()) {
					/* If an alternative GRID host is not found, rethrow the exception */
					throw e;
				}

				startVmOp.addBreakdown(operation).setStart();
				/* Power on the VM on the alternate grid host */
				vm.start(waitForAgent, gridHostList);
				startVmOp.addBreakdown(operation).setEnd();
			} finally {
				startVmOp.setEnd();
			}
			if (waitForAgent) {
				if (log.isTraceEnabled()) {
					log.trace("Waiting for Agent to report enabled for " + moid);
				}				
				startVMTimings.addBreakdown("agentStart").setStart();
				if (!vmInfo.waitPortStatus(VM_STARTUP_TIME, startVMTimings))
				{
					startVMTimings.setEnd();
					throw new NoServersAvailableException("Failed to verify port for VM " + vmPath);					
				}				
			}
			startVMTimings.addBreakdown("brokerStartVmPostOp").setStart();
			log.debug("Pool " + poolInfo.getName() + "::Started VM " + vmPath + " successfully");
			vmInfo.setPoweredOn(true);
			vmInfo.setSuspended(false);
			// Alive is set only when the agent was waited for.
			vmInfo.setAlive(waitForAgent); // freshly started machines are considered alive iff we waited for it
			poolInfo.clearErrors(new String[] {"resource"});
		}
		catch (NoServersAvailableException e)
		{
			if (!cancelled)
			{
				log.error("Pool " + poolInfo.getName() + "::Unable to start VM " + vmPath + " - " + e.getMessage());
			}
		}
		catch (VmFileLockedException25 e) {
			if (log.isDebugEnabled()) {
				log.debug("Pool " + poolInfo.getName() + "::Unable to start VM " + vmPath + ": " + e.getMessage());
			}
		}
		catch (VmException25 e)
		{
			boolean handled = false;
			// Prefers the attached VC fault and otherwise asks getMethodFault.
			MethodFault fault = (null != e.getVCFault()) ? e.getVCFault() : VmException25.getMethodFault(e);
			if (fault instanceof DeviceNotSupported devEx)
			{
				LocalizableMessage[] faultMsgs = devEx.getFaultMessage().toArray(new LocalizableMessage[0]);
				if (faultMsgs != null) {
					for (LocalizableMessage m : faultMsgs) {
						// A missing 3D renderer is reported as an event naming the host, and the
						// exception is replaced by a config exception carrying the event text; the
						// driver is not disabled for it.
						if ("com.vmware.vim.vm.device.video.hardware3dNotAvailable".equals(m.getKey())) {
							String hostName = "";
							try {
								String vcGuid = Util.nameFromDn(this.vmInfo.getPoolInformation().getVmVCDN());
								CachedVirtualMachine vm = CachedVirtualMachine.get(vcGuid, this.vmInfo.getMoid());
								CachedHostSystem host = CachedHostSystem.get(vcGuid, vm.getSummaryRuntimeHost());
								hostName = host.getName();
							}
							catch (NotInCacheException notFound) {
								// Leave default empty hostname
							}
							EventType eventType;
							if (this.vmInfo.isCustomizing())
							{
								eventType = EventType.BROKER_PROVISIONING_POWERON_FAIL_MISSING_HARDWARE_RENDERER;	
							}
							else
							{
								eventType = EventType.BROKER_MACHINE_POWERON_FAIL_MISSING_HARDWARE_RENDERER;
							}
							Event event = events.create(eventType);
							event.put(EventAttribute.PROP_MACHINE_NAME, vmInfo.getName());
							event.put(EventAttribute.PROP_POOL_ID, poolInfo.getName());
							event.put(EventAttribute.PROP_ESX_HOST_NAME, hostName);
							events.send(event);
							e = new VmConfigException25(event.renderDefaultMessage(), VmException25.getMethodFault(e));
							handled = true;
							break;
						}
					}
				}
			}
			if (!cancelled)
			{
				if (!handled)
				{
					log.error("Pool " + poolInfo.getName() + "::Unable to start VM " + vmPath + " - " + e.getMessage());
					disableVCD(e);
				}
				// Customizing VMs record the start failure as a cloning error.
				if (this.vmInfo.isCustomizing())
				{
					this.vmInfo.reportCloningError(e, false);
				}
			}
		}
		// The directory's suspended mark is cleared even after a failure.
		this.setSuspendedInLdap(false);
	}
	
	/**
	 * Call the <code>VirtualCenterDriver</code>'s <code>Disable()</code>
	 * to take the <code>VirtualCenterDriver</code> out of the pool.
	 */
	private void disableVCD(Throwable t)
	{
		// VM not found is not a problem with VC connection
		if (! (t instanceof VmException25.NotFound) )
			myVcDriver.Disable("VM operation failed: " + t);
	}
	
	/** Callback invoked after {@code PendingOperation} has finished */
	static final class VmFSRCallback extends PendingOpCallback 
	{
		
		/** Single instance of {@code VmFSRCallback} shared across different pending operations */
		private static VmFSRCallback INSTANCE = new VmFSRCallback();
		
		/** Private constructor to enforce singleton property */
		private VmFSRCallback()
		{}
		
		/**
		 * One shared instance serves every FSR-enabled configure.
		 */
		public static VmFSRCallback getInstance()
		{
			return INSTANCE;
		}
		
		/**
		 * Success chains a required fast suspend-resume; failure re-enables the agent that
		 * ConfigureVm disabled.
		 */
		@Override
		public void onFinished(PendingOperation op, boolean success)
		{
			if (success)
			{
				log.debug("Invoking Fast Suspend-Resume VM: {} ", op.vmInfo.getName());
				FastSuspendResumeVm(op.myVcDriver, op.poolInfo, op.vmInfo, true);
			}
			else
			{
				op.requestEnable();
			}
		}

		@Override
		public void onCommitFailure(PendingOperation op)
		{
			op.requestEnable();
		}
	}
	
	/**
	 * Sleeps for {@link #THROTTLE_DELAY_MS} to slow down the rate of remote calls.
	 */
	public static void throttle()
	{
		// The interrupt flag is restored so callers can still see a Stop.
		try
		{
			Thread.sleep(THROTTLE_DELAY_MS);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Hook for subclasses to undo VM setup when Start aborts for lack of quorum; does nothing
	 * here.
	 */
	protected void cleanUpVmOnCloneAbort() { }

	/**
	 * Rate limiters keyed provider:operation, shared by all instances.
	 */
	private static final ConcurrentMap<String, PendingOperationLimiter> limiters = new ConcurrentHashMap<>();

	/**
	 * Registers a rate limiter for a specific provider and operation type, replacing any existing one.
	 *
	 * @param providerId ID of the provider.
	 * @param opType Type of operation.
	 * @param opsPerSecond Allowed operations per second.
	 */
	public static void registerRateLimiter(String providerId, String opType, int opsPerSecond) {
		// Replaces any existing limiter under the same key.
		String key = createRateLimiterKey(providerId, opType);
		log.info("Registered rate limiter for provider: {} operation: {} with rate: {} operations/sec", providerId, opType, opsPerSecond);
		limiters.put(key, PendingOperationLimiter.create(opsPerSecond));
	}

	/**
	 * Retrieves the rate limiter for a given provider and operation type.
	 *
	 * @param providerId ID of the provider.
	 * @param opType Operation type.
	 * @return the registered rate limiter, or null if none
	 */
	public static PendingOperationLimiter getPendingOperationLimiter(String providerId, String opType) {
		String key = createRateLimiterKey(providerId, opType);
		return limiters.get(key);
	}

	/**
	 * Creates a key for the rate limiters based on the provider and operation type.
	 *
	 * @param providerId ID of the provider.
	 * @param opType Operation type.
	 * @return Key string for the rate limiters map.
	 */
	private static String createRateLimiterKey(String providerId, String opType) {
		// E.g. provider p1 and type CreateAWS give the key p1:CreateAWS.
		return providerId + ":" + opType;
	}

	/**
	 * Called at various points of operation to see if it was cancelled. If yes, then it handles
	 * the cleanup of the pending operation and the state of the VM and returns true indicating
	 * that an operation was cancelled.
	 * @return true if an operation was cancelled
	 * @throws Exception 
	 */      
	private boolean checkAndHandleCancellation(SVIConstants.SviOperation operation) throws Exception
	{
		// Returns true after finishing when the VM is deleting, when the SVI status is none of
		// scheduled, cancelling or holding, or after cleaning up a cancelling or holding status
		// and restoring the saved state; returns false for scheduled or auto-refreshing.
		if (this.vmInfo == null)
		{
			throw new UnsupportedOperationException("checkAndHandleCancellation() is only supported for POps with a VMInfo");
		}
		
		if (this.vmInfo.getVmState() == VM.VmState.DELETING)
		{
			log.debug("Operation cancelled - VM is deleting");
			this.finishOperation();
			return true;
		}
                
		SVIConstants.SviOperationStatus opStatus = vmInfo.getSviOperationStatus();
		
		// Check for the case when the PO is being run due to the auto refresh
		// and there is already an active pending operation on that VMs.
		// In such cases, ignore the cancelling state to prevent that pending operation
		// from getting cancelled.
		if (this.isAutoRefreshing)
		{
			log.debug("Ignoring cancelling or holding {} for {}", operation, vmInfo.getVmPath());
			return false;
		}
		
		if (opStatus != SVIConstants.SviOperationStatus.cancelling && opStatus != SVIConstants.SviOperationStatus.holding)
		{
			if (opStatus != SVIConstants.SviOperationStatus.scheduled)
			{
				log.debug("Operation cancelled - state is not scheduled");	
				this.finishOperation();
				return true;
			}
			return false;
		}

        log.debug("Operation cancelled - state is cancelling or holding");
		vmInfo.setInTransition(false);
		cleanupSviOperation(opStatus);

		// The saved state is not restored if the VM began deleting during cleanup.
		if (this.vmInfo.getVmState() != VM.VmState.DELETING)
		{
			vmInfo.publishStateChange(vmSavedState);
		}
	
		this.finishOperation();
		return true;
	}

	/**
	 * Runs only the cancellation check: a true result has already finished the operation, a false
	 * one finishes it here, and an exception is logged and finishes it.
	 */
	private void maintainVm() throws Exception {
        new VmController25(moid, vmPath, myVcDriver.serviceConnection25);
		SVIConstants.SviOperation operation = effectiveSviOperation;
		String opName = "refit";
		if (operation != null) {
			opName = operation.toString();
		}

		// The secondary operation's status is saved before cleanup can overwrite it.
		if (isAutoRefreshing && vmInfo.getSviPendingOperation() != null) {
			// Save the status of the secondary SVI operation so it can be restored after the refresh
			savedSviStatusForSecondarySviOperation = vmInfo.getSviOperationStatus();
		}

		if (profilingLog.isDebugEnabled() && !isAutoRefreshing) {
			try {
				Date ts = vmInfo.getSviOperationSchedule();
				if (ts != null) {
					profilingLog.debug(ProfilingLog.message(ProfilingLog.operationName("WaitingToStartCloneMaintenance", opName), "VmPath", this.vmPath, (new Date().getTime() - ts.getTime())));
				}
			} catch (Exception e) {
				// Simply don't report
			}
		}
		
		try {
			// Check if there has been a cancellation
			if (!checkAndHandleCancellation(operation))
			{
				this.finishOperation();
				return;
			}
		}
		catch (Exception e)
		{
			String errorMessage = e.getMessage();
			if (errorMessage == null) {
				errorMessage = e.getClass().getName();
			}

			log.error("Pool {}::Unable to reconfig VM - {}", myVcDriver.dn, errorMessage);
			this.finishOperation();
		}
	}

	/**
	 * Builds the thread-name key: the single lock id, the only batch path, or first-last for
	 * larger batches, e.g. paths a, b, c give a-c.
	 */
	public String getLockIdForThread() {
		if (lockIds == null || lockIds.isEmpty()) {
			return lockId;
		}
		if (lockIds.size() == 1) {
			return lockIds.iterator().next();
		}
		
		Iterator<String> it = lockIds.iterator();
		String first = it.next();
		String last = first;
		while (it.hasNext()) {
			last = it.next();
		}
		return first + "-" + last;
	}
}
