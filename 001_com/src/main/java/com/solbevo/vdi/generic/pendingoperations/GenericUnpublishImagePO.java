/*
 * Runs a pending operation that unprimes a pool's published images through the common provisioning
 * service. startHandle either does the pool cleanup at once, when the current image has no parent
 * VM MOID, or builds an operation carrying that MOID, lock id and flags and starts it if
 * canProceed allows. When run, the operation takes one of two paths. It either unprimes a leftover
 * internal template VM, or unprimes a ready pending image and then the current image, reading
 * template names, MOIDs and computer accounts from the pool's flag maps. Results go back into the
 * pool's image states, deletion marker and VM list, and finishOperation follows.
 */
package com.solbevo.vdi.generic.pendingoperations;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.desktopcontroller.PendingOperation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.CpeSpecBuilder;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

public class GenericUnpublishImagePO extends PendingOperation {

	private static final Logger log = Logger.getLogger(GenericUnpublishImagePO.class);
	
    /**
     * Fetched once in the constructor and used for the pending and current image unprimes;
     * handleUnprimedItVM fetches its own service from the factory instead.
     */
    private CommonProvisioningService cpeService;
	
	public GenericUnpublishImagePO(GenericController theController) {
		super(theController);
		// This type also appears in the pending-image unprime log message.
		this.operationType = NGVC_FINAL_UNPUBLISH;
		this.cpeService = ServiceFactory.getInstance().getCommonProvisioningService();
	}
	
	/**
	 * isUnprimeOldItVM is copied into unprimedItVm, which makes unpublish take only the leftover
	 * internal template path.
	 */
	public static void startHandle(
			GenericController theController, 
			PoolInformation poolInfo,
			boolean required,
            boolean isUnprimeOldItVM) {

		DesktopPool.Image currentImage = poolInfo.getCurrentImage();
		// A null parent VM MOID means the current image was never published, so there is nothing
		// to unprime: only the local cleanup runs and no operation is created.
		if (currentImage.getParentVmMOID() == null) {
			log.info("Skipping unpriming as the image was never published for pool {}", poolInfo.getName());

			// Clear the image-for-deletion
			poolInfo.clearImageForDeletion();
			// Remove the pending vm if it exists
			poolInfo.removeVm(null);
		} else {
			// No single VM is attached (vmInfo stays null), so every later step reads from
			// poolInfo.
			GenericUnpublishImagePO op = new GenericUnpublishImagePO(theController);
			op.moid = currentImage.getParentVmMOID();
			op.lockId = currentImage.getLockId();
			op.vmInfo = null;
			op.poolInfo = poolInfo;
			op.required = required;
			op.unprimedItVm = isUnprimeOldItVM;

			// When canProceed refuses, the operation is dropped here without any cleanup.
			if (op.canProceed()) {
				op.Start();
			}
		}
	}
	
	@Override
	protected void runTheOp() {
		// finishOperation runs after every return from unpublish, including the early skips.
		unpublish();

		// Cleanup
		finishOperation();
	}

	/**
	 * The three branches exclude each other. A pending image in PUBLISHING skips everything, the
	 * unprimedItVm flag runs only the internal template path, and otherwise an optional
	 * pending-image unprime is followed by the current-image unprime.
	 */
	private void unpublish() {
		// Note: There can be two unprime operations:
		// (1) for the pending image, if it is ready, and
		// (2) for the current image

		DesktopPool.ImageState pendingImageState = poolInfo.getPendingImage().getParentImageState();
		
		// This check comes first, so a publishing pending image also blocks the leftover internal
		// template path.
		if (pendingImageState != null && pendingImageState == DesktopPool.ImageState.PUBLISHING) {
			log.warn("The pending image for pool {} is currently being primed. Skiping unpublish.", poolInfo.getName());
			return;
		} else if (unprimedItVm) {
			// The current image is left untouched on this path.
			handleUnprimedItVM();
			return;
		} else {
			// Unprime the pending image
			if (pendingImageState == DesktopPool.ImageState.READY ||
					pendingImageState == DesktopPool.ImageState.READY_HELD) {
				// Update the image state
				poolInfo.updatePendingImageState(DesktopPool.ImageState.UNPUBLISHING);
				log.info("Unpriming pending image initiated by {} for pool {}",
						this.operationType,
						poolInfo.getName());
				
				// Get the pending server pool flags array map.
				Map<String, String> pendingServerPoolFlags = poolInfo.getPendingServerPoolFlagsMap();
				
				// Each value falls back to null when the pending flag map is absent; the same keys
				// are read for the current image and the leftover VM map.
				String internalTemplateName = pendingServerPoolFlags != null
						? pendingServerPoolFlags.get("internal-template-name")
								: null;
						String itMoid = pendingServerPoolFlags != null
								? pendingServerPoolFlags.get("internal-template-moid")
										: null;
								String itComputerName = pendingServerPoolFlags != null
										? pendingServerPoolFlags.get("internal-template-computer-account")
												: null;

										// The pending image takes its domain and container from
										// PoolConfigUtil, while the current image uses the pool's
										// own NGVC domain DN and container RDN.
										String domainAccountDN = PoolConfigUtil.getDomainForUnprime(poolInfo);
										String adContainer = PoolConfigUtil.getADContainerForUnprime(poolInfo);

										final GuestCustomizationSpec guestCustSpec =
												CpeSpecBuilder.buildGuestCustomizationSpec(poolInfo.getPendingImage().getCustomizationStrategy());

										// This call passes true here and false for the current
										// image, which is the only difference between the two
										// calls.
										ResourceInfo.WorkloadContainerSpec workloadContainerSpec = CpeSpecBuilder.buildWorkloadContainerSpec(poolInfo, true);

										// The sixth argument is false here and true for the
										// current image, matching the cleanup flags in the log
										// lines.
										CpeHelper.UnprimeParameters params = new CpeHelper.UnprimeParameters(
												internalTemplateName,
												guestCustSpec,
												itComputerName,
												domainAccountDN, // NGVC
												adContainer, // NGVC
												false,
												workloadContainerSpec, 
												itMoid);
										log.info("Pool {} state={} first unprime (secondary, cleanup=false)", poolInfo.getName(), pendingImageState);
										// The returned progress is not checked: the scheduled NGVC
										// state is reset and the current image is unprimed
										// whatever this request ends in.
										CpeHelper.unprime(cpeService, poolInfo, this.genericController, params);
										log.debug("Pool {} state={} first unprime done; resetting pending NGVC state", poolInfo.getName(), pendingImageState);
										poolInfo.resetScheduledNgvcOperationAndImage();
			}
			
			// Update the image state and unprime the current image
			poolInfo.updateCurrentImageState(DesktopPool.ImageState.UNPUBLISHING);
			// Get the current server pool flags array map.
			Map<String, String> serverPoolFlags = poolInfo.getServerPoolFlagsMap();

			// As with the pending flags, a missing map gives null for every value.
			final String currentInternalTemplateName = serverPoolFlags != null
					? serverPoolFlags.get("internal-template-name")
					: null;

					final String currentItMoid = serverPoolFlags != null
							? serverPoolFlags.get("internal-template-moid")
									: null;

							final String currentItComputerName;
							// Precedence: the pool's priming computer account, then the flag map
							// entry, then null.
							if ( poolInfo.getPrimingComputerAccount() != null) {
								currentItComputerName = poolInfo.getPrimingComputerAccount();
							} else if (serverPoolFlags != null) {
								currentItComputerName = serverPoolFlags.get("internal-template-computer-account");
							} else {
								currentItComputerName = null;
							}

							final String ngvcDomainConnectionDN = poolInfo.getNgvcDomainConnectionDN();

							final String containerPathRDN = poolInfo.getContainerPathRDN();

							GuestCustomizationSpec currentGuestCustSpec =
									CpeSpecBuilder.buildGuestCustomizationSpec(poolInfo.getCurrentImage().getCustomizationStrategy());
							ResourceInfo.WorkloadContainerSpec workloadContainerSpec = CpeSpecBuilder.buildWorkloadContainerSpec(poolInfo, false);

							CpeHelper.UnprimeParameters currentParams = new CpeHelper.UnprimeParameters(
									currentInternalTemplateName,
									currentGuestCustSpec,
									currentItComputerName,
									ngvcDomainConnectionDN,  // NGVC
									containerPathRDN, // NGVC
									true,
									workloadContainerSpec, 
									currentItMoid);
							log.info("Pool {} state={} second unprime (primary, cleanup=true)", poolInfo.getName(), pendingImageState);
							RequestProgress unprimeProgress =
									CpeHelper.unprime(cpeService, poolInfo, this.genericController, currentParams);
							// SUCCEEDED does the same cleanup as the never-published path in
							// startHandle, and FAILED or CANCELLED marks the current image FAILED.
							// Any other state matches no case, so the image stays UNPUBLISHING.
							switch (unprimeProgress.state) {
							case SUCCEEDED:
								// Clear the image-for-deletion
								poolInfo.clearImageForDeletion();

								// Remove the pending vm if it exists
								poolInfo.removeVm(null);
								break;

							case FAILED:
							case CANCELLED:
								poolInfo.updateCurrentImageState(DesktopPool.ImageState.FAILED);
								break;
							}
		}
	}
	
	/**
	 * Unprimes a leftover internal template VM using only the values saved in the pool's unprimed
	 * IT VM map. It returns quietly if the map is null or empty, the template name is missing, or
	 * any VM still runs the pending image. Saved details are cleared only on SUCCEEDED, so a
	 * skipped or failed attempt leaves them for a later run.
	 */
	private void handleUnprimedItVM() {
		// Get the image details
		Map<String, String> unprimedItVmMap = poolInfo.getUnprimedItVmMap();

		if (unprimedItVmMap == null || unprimedItVmMap.isEmpty())
			return;

		final String internalTemplateName = unprimedItVmMap.get("internal-template-name");
		if (internalTemplateName == null || (!isImagePushedToAllVms())) {
			return;
		}


		log.debug("Initializing unprime for IT VM '{}'", internalTemplateName);
		final String itComputerName = 
				unprimedItVmMap.get("internal-template-computer-account");
				final String itMoid = unprimedItVmMap.get("internal-template-moid");
				final String customizationStrategy = unprimedItVmMap.get("customization-strategy");

				final GuestCustomizationSpec guestCustSpec = 
						CpeSpecBuilder.buildGuestCustomizationSpec(customizationStrategy);

						final String ngvcDomainConnectionDN = unprimedItVmMap.get("ngvcDomainConnectionDN");

						final String containerPathRDN = unprimedItVmMap.get("containerPathRDN");
						final String wcId = unprimedItVmMap.get("workloadContainerId");
						final String wcName = unprimedItVmMap.get("workloadContainerName");
						ResourceInfo.WorkloadContainerSpec wcSpec = null;

						// A container spec is built only when an id or a name was saved; otherwise
						// null is passed.
						if (wcId != null || wcName != null) {
							wcSpec = new ResourceInfo.WorkloadContainerSpec();
							wcSpec.containerMoId = wcId;
							wcSpec.containerName = wcName;
						}
						CpeHelper.UnprimeParameters params = new CpeHelper.UnprimeParameters(
								internalTemplateName,
								guestCustSpec,
								itComputerName,
								ngvcDomainConnectionDN,
								containerPathRDN,
								false,
								wcSpec, 
								itMoid);

						// Uses a freshly fetched service and the pool's controller rather than
						// this operation's fields.
						final RequestProgress requestProgress = CpeHelper.unprime(ServiceFactory.getInstance().getCommonProvisioningService(),
								poolInfo, 
								poolInfo.getGenericController(), 
								params);

						if (requestProgress != null &&
								RequestProgress.RequestProgressState.SUCCEEDED == requestProgress.state) {
							poolInfo.updateUnPrimeItVMDetails(null);
						}
	}

	/**
	 * Returns true only if no VM reports the pending image type, so an empty VM list gives true.
	 */
	private boolean isImagePushedToAllVms() {

		for (VmInformation vm : poolInfo.getVms()){
			try {
				// A VM still on the pending image means the push is not complete
				if (vm.getSviVmCurrentImage() == VM.ImageType.PENDING_IMAGE.getType()) {
					return false;
				}
			} catch(Exception e) {
				// A VM whose image cannot be read counts as not pushed, which blocks the unprime.
				log.debug("Exception while checking the vm's {} current image in pool {} :", vm.getName(), poolInfo.getName(), e);
				return false;
			}
		}

		return true;
	}

}
