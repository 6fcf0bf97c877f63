package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.Image;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.ImageState;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool.NgvcOperationType;
import com.solbevo.vdi.adamwrapper.objects.PushImageAttributes;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktopcontroller.NgvcHelper;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.SVIDatastore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.StringUtils;

public class PoolInformation extends InformationBase {

    private static final Logger log = Logger.getLogger(PoolInformation.class);

    private DesktopPool.Image currentImage = new DesktopPool.Image();
    private DesktopPool.Image pendingImage = new DesktopPool.Image();
    private DesktopPool.NgvcOperation ngvcOperation = new DesktopPool.NgvcOperation();
    private String unprimedCluster;
    private String unprimedReplicaDatastore = null;
    List<SVIDatastore> unprimedDatastores = new ArrayList<SVIDatastore>();
    private boolean addVirtualTPM = false;
    private Map<String, String> serverPoolFlagsMap = new HashMap<String,String>();
    private Map<String, String> pendingServerPoolFlagsMap = new HashMap<String, String>();
    /**
     * Starts as an immutable empty map and is only ever replaced, never modified.
     */
    private Map<String, String> unprimedItVmMap = Collections.emptyMap();

    private final NetworkLabelAssigner netLabelAssigner = new NetworkLabelAssigner();

    public void upgradePendingImage() {
        // Move the pending image into the current image with a ready state
        upgradePendingImage(ImageState.READY);
    }

    /**
     * The new current image is a copy of the pending one with its state replaced. The new pending
     * image is blank except for the customization spec and strategy, so the next push reuses them.
     */
    public void upgradePendingImage(ImageState currImageState) {
        // Move the pending image into the current image
        Image newCurrentImage = new DesktopPool.Image(pendingImage);
        newCurrentImage.setParentImageState(currImageState);

        // Clear the pending image but keep the template customization spec and strategy
        Image newPendingImage = new DesktopPool.Image();
        newPendingImage.setVmTemplateCustomizeSpec(newCurrentImage.getVmTemplateCustomizeSpec());
        newPendingImage.setCustomizationStrategy(newCurrentImage.getCustomizationStrategy());

        // Save the two images together at once
        saveImage(newCurrentImage, newPendingImage);
    }

    public void updateInternalTemplateDetails(final Map<String,String> itVmFlags) {
        NgvcOperationType operationType = getNgvcOperation().getOperationType();
        // Initial publish updates the current server pool flags, any other operation the pending ones
        if (!((NgvcOperationType.InitialPublish).equals(operationType))) {
            updatePendingServerPoolFlags(itVmFlags);
        } else {
            updateServerPoolFlags(itVmFlags);
        }
    }

    public void updateServerPoolFlags(final Map<String,String> itVmFlags) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            // Merges into a copy, so the cached map is replaced only after the directory write
            // succeeds. Null or empty input still rewrites the existing flags unchanged.
            Map<String, String> poolFlags = new HashMap<String, String>(Optional.ofNullable(getServerPoolFlagsMap()).orElse(new HashMap<String, String>()));
            Optional.ofNullable(itVmFlags).filter(flags -> !flags.isEmpty()).ifPresent(poolFlags::putAll);
            AdamPoolManager.getInstance().updateDesktopPoolFlags(ctx, getName(), poolFlags);
            serverPoolFlagsMap = poolFlags;
        } catch (ADAMServerException e) {
            log.debug("Failed to update desktop server pool flags attributes", e);
        }
    }

    public void updateItMachinePassword(String machinePassword) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            // An empty or null password returns before anything is encrypted or written.
            if (StringUtils.isEmpty(machinePassword)) {
                log.debug("Machine password not received from the CPE.");
                return;
            }
            String encryptedPassword = null;
            // The encrypted string is closed as soon as its cipher text has been read.
            try (DestroyableString destroyableString = SecurityManagerUtil.encryptPlainBytes(machinePassword.getBytes(StandardCharsets.UTF_8), SecurityManagerUtil.CMS_SPEC)) {
                encryptedPassword = destroyableString.getCipherString();
            }
            // Same rule as the flags: only InitialPublish writes the current password, and any
            // other type, null included, writes the pending one.
            boolean isPending = !NgvcOperationType.InitialPublish.equals(getNgvcOperation().getOperationType());
            AdamPoolManager.getInstance().updateMachinePassword(ctx, getName(), encryptedPassword, isPending);
        } catch (ADAMServerException e) {
            log.debug("Failed to update machine password", e);
        } catch (Exception e) {
            log.debug("Failed to update machine password", e);
        }
    }

    private void updatePendingServerPoolFlags(final Map<String, String> itVmFlags) {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            Map<String, String> pendingFlags = new HashMap<String, String>(Optional.ofNullable(getPendingServerPoolFlagsMap()).orElseGet(HashMap::new));
            Optional.ofNullable(itVmFlags).filter(flags -> !flags.isEmpty()).ifPresent(pendingFlags::putAll);
            AdamPoolManager.getInstance().updatePendingServerPoolFlags(ctx, getName(), pendingFlags);
            pendingServerPoolFlagsMap = pendingFlags;
            // The value is a comma-separated MAC list, e.g. "a,b" registers two entries that point
            // at this pool. Mappings are added only after the write succeeded.
            String macs = pendingFlags.get("internal-template-mac");
            if (macs != null) {
                getDesktopTracker().putMacToPoolInfoMapping(macs.split(","), this);
            }
        } catch (ADAMServerException e) {
            log.debug("Failed to update pending server pool flags", e);
        }
    }

    public void updateUnPrimeItVMDetails(Map<String,String> unprimeItVMDetails)
    {
        try (VDIContext ctx = VDIContext.getDefaultContext()) {
            AdamPoolManager.getInstance().updateUnPrimeItVMDetails(ctx, getName(), unprimeItVMDetails);
            // Null is cached as an empty map. Otherwise a copy is kept, so later changes to the
            // caller's map do not reach it.
            unprimedItVmMap = unprimeItVMDetails ==null?Collections.<String, String> emptyMap():new HashMap<String, String>(unprimeItVMDetails);
        } catch (ADAMServerException e) {
            log.debug("Failed to update unprime IT VM deatils", e);
        }
    }

    public void clearPendingPushImageAttributes() {
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            // Passing null clears the pending attributes.
            AdamPoolManager.getInstance().updatePendingPushImageAttributes(defaultCtx, getName(), null);
        } catch (Exception e) {
            // Best effort; errors are only logged
            log.debug("Unable to clear pending push image attributes for pool {}. {}", getName(), e);
        }
    }

    public void clearPendingServerPoolFlags() {
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            AdamPoolManager.getInstance().updatePendingServerPoolFlags(defaultCtx, getName(), null);
        } catch (Exception e) {
            // Best effort; errors are only logged
            log.debug("Unable to clear pending server pool flags for pool {}. {}", getName(), e);
        }
    }

    public void removeMacAddressToPoolMapping(boolean isPending) {
        // Reads the pending or current flags to match the set the mappings were registered from.
        String commaSeparatedMacAddresses = (isPending ? getPendingServerPoolFlagsMap() : getServerPoolFlagsMap()).get("internal-template-mac");
        if(commaSeparatedMacAddresses != null) {
            getDesktopTracker().removeMacToPoolMapping(commaSeparatedMacAddresses.split(","));
        }
    }

    public void clearImageForDeletion() {
        // Cleanup the current image and pending image.
        Image newCurrentImage = new DesktopPool.Image();
        Image newPendingImage = new DesktopPool.Image();
        saveImage(newCurrentImage, newPendingImage);
    }

    /**
     * Writes both images in one directory call, then replaces the cached fields only if that call
     * succeeded. On failure the fields keep their old values, so the error log reports the states
     * still stored.
     */
    private void saveImage(Image newCurrentImage, Image newPendingImage) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            // Pools provisioned by the CPE take updateImage; every other pool type takes
            // upgradeImage with the same two images.
            if(getPoolType().isCpeProvisioned()) {
                AdamPoolManager.getInstance().updateImage(defaultCtx, getName(), newCurrentImage, newPendingImage);
            } else {
                AdamPoolManager.getInstance().upgradeImage(defaultCtx, getName(), newCurrentImage, newPendingImage);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to save image for pool " + getName(), e);
            }
            log.error("Saving image for pool " + getName() + " failed. " +
                    "CurrentImageState=" + currentImage.getParentImageState() + ". " +
                    "PendingImageState=" + pendingImage.getParentImageState());
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        currentImage = newCurrentImage;
        pendingImage = newPendingImage;

        if (log.isDebugEnabled()) {
            log.debug("Saved image for pool " + getName() +
                ". CurrentImageState=" + currentImage.getParentImageState() + ". " +
                "PendingImageState=" + pendingImage.getParentImageState());
        }
    }

    public void updatePushImageAttributes(PushImageAttributes pushImageAttributes) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            // The current server pool flags, not the pending ones, are sent with the pending push
            // attributes.
            AdamPoolManager.getInstance().updateAdditionalPendingAttributes(defaultCtx, getName(), pushImageAttributes, getServerPoolFlagsMap());
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to save push image pending attributes " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    public void updateCurrentImageState(ImageState state) {
        Image newCurrentImage = new DesktopPool.Image(currentImage);
        newCurrentImage.setParentImageState(state);

        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateCurrentImage(defaultCtx, getName(), newCurrentImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the current state we may have just changed
        currentImage = newCurrentImage;
    }

    public void updatePendingImageState(ImageState state) {
        Image newPendingImage = new DesktopPool.Image(pendingImage);
        newPendingImage.setParentImageState(state);

        updatePendingImage(newPendingImage);
    }

    public void updatePendingImageError(String message) {
        Image newPendingImage = new DesktopPool.Image(pendingImage);
        newPendingImage.setParentImageState(ImageState.FAILED);
        newPendingImage.setParentImageErrorMessage(message);

        updatePendingImage(newPendingImage);
    }

    public void updatePendingImage(Image newPendingImage) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updatePendingImage(defaultCtx, getName(), newPendingImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        pendingImage = newPendingImage;
    }

    /**
     * The cached unprime fields are cleared only after the directory update succeeds.
     */
    public void clearUnprimeAttributes() {
        String newUnprimedCluster = null;
        List<String> newDatastoresList = new ArrayList<String>();
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateUnprimeAttributes(defaultCtx, getName(), newUnprimedCluster, newDatastoresList);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        unprimedCluster = null;
        unprimedReplicaDatastore = null;
        unprimedDatastores.clear();
    }

    /**
     * Clear network label and adapter label attributes.
     */
    private void clearNetworkLabelAttributes() {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().clearNetworkLabelAttributes(defaultCtx, getName());
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to clear network label attributes for pool {}", getName());
                log.debug("Clear network label attributes failed: ", e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Sync up network label assigner if LDAP update succeeded
        netLabelAssigner.processNetworkLabelSpecs(null, getNormalizedItemDn());
    }

    public void checkNicCompatibility(VirtualCenterDriver vcd) {
        try {
            // Check if snapshot nic properties are compatible with parent nic properties. If not, then discard all labels and adapters.
            if (!NgvcHelper.areNicsCompatible(vcd, pendingImage.getParentVmMOID() , currentImage.getParentVMSnapshotMOID())) {
                clearNetworkLabelAttributes();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to verify if NIC count/type has changed for pool {}", getName());
                log.debug("Verification of NIC count/type failed: ", e);
            }
        }

    }

    public void scheduledFinalUnpublishNgvcOperation() {
        NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();
        // Scheduled for the current time.
        newNgvcOp.setOperationSchedule(new Date());
        newNgvcOp.setOperationType(NgvcOperationType.NgvcFinalUnpublish);

        updateNgvcOperationInLdap(newNgvcOp);
    }

    public void resetScheduledNgvcOperation(boolean forceReset) {
        boolean clear = true;

        NgvcOperationType opType = ngvcOperation.getOperationType();

        // Unless forced, a recurring schedule is never cleared. Only the next maintenance time is
        // advanced.
        if (!forceReset && opType == NgvcOperationType.RecurringSchedulePushImage) {
            NgvcHelper.updateNextRecurringMaintenanceTime(this);

            clear = false;
        } else if (!forceReset && opType == NgvcOperationType.InfrastructureChange) {
            // change the type to recurring maintenance only when the start time and period are set
            String startTime = ngvcOperation.getNgvcRecurringMaintenanceStartTime();
            NgvcRecurringMaintenancePeriod opPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
            if (startTime != null && opPeriod != null) {
                // Switches to recurring maintenance only when both start time and period are set.
                // The type is written to the directory before the next maintenance time is
                // computed from this pool.
                ngvcOperation.setOperationType(NgvcOperationType.RecurringSchedulePushImage);
                updateNgvcOperationInLdap(ngvcOperation);

                NgvcHelper.updateNextRecurringMaintenanceTime(this);

                clear = false;
            }
        }

        // Any other type, or a forced reset, replaces the operation with an empty one.
        if (clear) {
            NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();

            // Keep the operation flags and policy while the pending parent image is held
            if (ngvcOperation.isPendingParentImageHeld() ||
                    (pendingImage != null && ImageState.READY_HELD == pendingImage.getParentImageState())) {
                newNgvcOp.setOperationFlags(ngvcOperation.getOperationFlags());
                newNgvcOp.setOperationPolicy(ngvcOperation.getOperationPolicy());
            }

            updateNgvcOperationInLdap(newNgvcOp);
        }
    }

    public boolean retryInitialPublishOnProvisioningEnabled() {
        NgvcOperation retryOp = new DesktopPool.NgvcOperation();
        // Set NGVC Operation type to InitialPublish
        retryOp.setOperationType(NgvcOperationType.InitialPublish);

        // Update NGVC Operation and Pending Image type
        updateNgvcOperationInLdap(retryOp);
        // The cached operation changes only when the directory write succeeds, so reading it back
        // shows whether the write took effect.
        if (getNgvcOperation().getOperationType() != NgvcOperationType.InitialPublish) {
            log.debug("Pool {}: Failed to set NGVC operation to InitialPublish in LDAP", getName());
            return false;
        }
        updatePendingImageState(ImageState.PENDING_PUBLISH);
        // Same read-back check for the pending image state, which is also cached only after a
        // successful write.
        if (getPendingImage().getParentImageState() != ImageState.PENDING_PUBLISH) {
            log.debug("Pool {}: Failed to set pending image state to PENDING_PUBLISH in LDAP", getName());
            return false;
        }

        log.info("Pool {}: Retry workflow set up (InitialPublish, PENDING_PUBLISH)", getName());
        return true;
    }

    public void resetScheduledNgvcOperationAndImage() {
        Image newPendingImage = new DesktopPool.Image();
        NgvcOperation newNgvcOp = new DesktopPool.NgvcOperation();

        boolean requireReschedule = false;

        NgvcOperationType opType = ngvcOperation.getOperationType();

        // A cancelled push resumes recurring maintenance only if the current image is READY and a
        // start time and period both exist. Otherwise the operation is cleared.
        if (opType == NgvcOperationType.CancelScheduledPushImage && getCurrentImage() != null
                && getCurrentImage().getParentImageState() == ImageState.READY) {
            String startTime = ngvcOperation.getNgvcRecurringMaintenanceStartTime();
            NgvcRecurringMaintenancePeriod opPeriod = ngvcOperation.getNgvcRecurringMaintenancePeriod();
            if (startTime != null && opPeriod != null) {
                // Reuses the existing operation object, so its flags, policy and recurring
                // settings are kept.
                newNgvcOp = ngvcOperation;
                newNgvcOp.setOperationType(NgvcOperationType.RecurringSchedulePushImage);
                // An immediate-maintenance setting belonged to the cancelled push, so its
                // maintenance mode is cleared.
                if (newNgvcOp.getOperationFlags().isImmediateMaintenance()) {
                    newNgvcOp.getOperationFlags().setMaintenanceMode(null);
                }
                requireReschedule = true;
                log.debug("Push cancelled, resuming recurring maintenance");
            } else {
                log.debug("Push cancelled, no valid recurring maintenance");
            }
        }

        // Unlike upgradePendingImage, only the customization spec survives here; the customization
        // strategy is dropped.
        newPendingImage.setVmTemplateCustomizeSpec(pendingImage.getVmTemplateCustomizeSpec());

        // Update pending image for cancel push image
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateScheduledNgvcOperationAndImageAttributes(defaultCtx, getName(), newNgvcOp, newPendingImage);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to reset ngvc operation for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Update the state
        ngvcOperation = newNgvcOp;
        pendingImage = newPendingImage;

        // Runs after the fields are assigned, so the helper sees the resumed operation.
        if(requireReschedule) {
            // Maintenance start time and period exist based on above check
            NgvcHelper.updateNextRecurringMaintenanceTime(this);
        }
    }

    /**
     * On failure the cached operation is left unchanged, so callers can detect the failure by
     * reading it back.
     */
    public void updateNgvcOperationInLdap(NgvcOperation newNgvcOp) {
        // Update the pool
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateScheduledNgvcOperationAttributes(defaultCtx, getName(), newNgvcOp);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to reset ngvc operation for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        // Update the state
        ngvcOperation = newNgvcOp;
    }

    public void updateAwsBundleIdInLdap(String bundleId){
        try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
            AdamPoolManager.getInstance().updateAwsPendingBundleAttribute(defaultCtx, getName(), bundleId);
        } catch (Exception e) {
            log.debug("Unable to update AWS bundle id for pool {}. {}", getName(), e);
        }
    }

    public void updateExtraConfig(Map<String, String> poolExtraConfig) {
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateVirtualCenterExtraConfig(defaultCtx, getName(), poolExtraConfig);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to update virtual center extra config for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
    }

    /**
     * The cached flag flips only after the directory write succeeds, so a failed call leaves it as
     * it was and the next call writes the same value again.
     */
    public void flipAddVTPMFlag() {
        Boolean newAddVTPM = !addVirtualTPM;
        // Update the pool
        VDIContext defaultCtx = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            AdamPoolManager.getInstance().updateAddVTPM(defaultCtx, getName(), newAddVTPM);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to change state of current image for pool " + getName(), e);
            }
            return;
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }
        // Update the state we may have just changed
        addVirtualTPM = newAddVTPM;
    }
}
