/*
 * Static checks run on each request spec before an operation begins. Each check throws on the
 * first missing or blank parameter and otherwise returns normally. The public validate overloads,
 * one per spec type, use shared helpers that all end in fail, which builds the message from a
 * dotted parameter path. Shared parts are checked through nested calls: the provider connection,
 * the template, the AD connection, and clones given either as spec objects or as parallel UUID and
 * name arrays. A parent is always checked for null before its fields are read.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.util.InputSpecUtil;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;

/**
 * Checks the inputs of the Common Provisioning Engine before any work starts. Each check throws
 * ClonePrepInvalidParamFault naming the first bad parameter.
 */
public final class ProviderInputValidator {

    /**
     * The class holds only static checks, so it is never instantiated.
     */
    private ProviderInputValidator() {
    }

    /**
     * The message is the path followed by the problem. For example, fail("initSpec", "must not be
     * null") gives "initSpec must not be null", and the path is also passed to the fault as the
     * parameter name.
     */
    private static void fail(String paramName, String problem) throws ClonePrepInvalidParamFault {
        throw new ClonePrepInvalidParamFault(paramName + " " + problem, paramName, null);
    }

    private static void notNull(Object value, String paramName) throws ClonePrepInvalidParamFault {
        if (value == null) {
            fail(paramName, "must not be null");
        }
    }

    /**
     * A string of only whitespace also fails here, because isBlank is true for " ".
     */
    private static void notBlank(String value, String paramName) throws ClonePrepInvalidParamFault {
        if (value == null || value.isBlank()) {
            fail(paramName, "must not be empty");
        }
    }

    /**
     * A null array and a zero-length array give the same message.
     */
    private static void notEmpty(Object[] values, String paramName) throws ClonePrepInvalidParamFault {
        if (values == null || values.length == 0) {
            fail(paramName, "must not be empty");
        }
    }

    /**
     * The connection is checked first and then its id, so the nested field reads that follow never
     * meet a null.
     */
    public static void validate(ProviderConfig.ProviderConnectionSpec connSpec) throws ClonePrepInvalidParamFault {
        notNull(connSpec, "providerConnSpec");
        notNull(connSpec.providerConnId, "providerConnSpec.providerConnId");
        notBlank(connSpec.providerConnId.urlEndPoint, "providerConnSpec.providerConnId.urlEndPoint");
        notNull(connSpec.providerType, "providerConnSpec.providerType");
    }

    public static void validate(CpeInitSpec initSpec) throws ClonePrepInvalidParamFault {
        notNull(initSpec, "initSpec");
        // A null connection list passes, and so does an empty one; a list holding a null entry
        // fails inside the connection check.
        if (initSpec.providerConnSpecList != null) {
            for (ProviderConfig.ProviderConnectionSpec connSpec : initSpec.providerConnSpecList) {
                validate(connSpec);
            }
        }
    }

    /**
     * Unlike the engine init spec, discovery requires its single provider connection to be
     * present.
     */
    public static void validate(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault {
        notNull(initSpec, "initSpec");
        validate(initSpec.providerConnSpec);
    }

    /**
     * Only id and name are required; the VM container fields are not checked.
     */
    public static void validate(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault {
        notNull(templateSpec, "templateSpec");
        notBlank(templateSpec.id, "templateSpec.id");
        notBlank(templateSpec.name, "templateSpec.name");
    }

    /**
     * AD settings are checked only for clone prep customization, so other customization types pass
     * even when adConnSpec is null.
     */
    private static void validateAd(GuestCustomizationSpec guestCustSpec, AdConfig.AdConnectionSpec adConnSpec,
            String paramName) throws ClonePrepInvalidParamFault {
        if (InputSpecUtil.isClonePrepCustomization(guestCustSpec)) {
            validate(adConnSpec, paramName);
        }
    }

    /**
     * paramName prefixes the nested names. For example, "adSpec" yields "adSpec.adConnId.fqdn".
     */
    private static void validate(AdConfig.AdConnectionSpec adConnSpec, String paramName)
            throws ClonePrepInvalidParamFault {
        notNull(adConnSpec, paramName);
        notNull(adConnSpec.adConnId, paramName + ".adConnId");
        notBlank(adConnSpec.adConnId.fqdn, paramName + ".adConnId.fqdn");
    }

    /**
     * Priming needs the master VM and a compute profile; unpriming needs the internal template's
     * name. Both need the internal template's UUID.
     */
    public static void validate(ResourcePrimingSpec primingSpec, boolean unprime) throws ClonePrepInvalidParamFault {
        notNull(primingSpec, "primingSpec");
        validate(primingSpec.providerConnSpec);
        validate(primingSpec.templateSpec);
        // This is required for both prime and unprime, and it is checked before the fields that
        // depend on the mode.
        notBlank(primingSpec.itMachineUUID, "itMachineUUID");
        if (unprime) {
            notBlank(primingSpec.itMachineName, "itMachineName");
        } else {
            notNull(primingSpec.masterVmSpec, "masterVmSpec");
            // Priming requires at least one compute override; a null or empty array fails.
            notEmpty(primingSpec.computeOrideSpecs, "computeOrideSpecs");
        }
        validateAd(primingSpec.guestCustSpec, primingSpec.adConnSpec, "adConnSpec");
    }

    public static void validate(CloneProvisioningSpec provSpec) throws ClonePrepInvalidParamFault {
        notNull(provSpec, "provisionSpec");
        validate(provSpec.providerConnSpec);
        notNull(provSpec.masterVmSpec, "masterVmSpec");
        validate(provSpec.templateSpec);
        // This runs before the loop, so the loop below never reads a null array.
        notEmpty(provSpec.singleCloneSpecs, "singleCloneSpecs");
        // This is computed once. When it is true, each clone also needs a computer name; for
        // example, clone 2 with a blank name fails as singleCloneSpecs[2].guestComputerName.
        boolean clonePrep = InputSpecUtil.isClonePrepCustomization(provSpec.guestCustSpec);
        for (int i = 0; i < provSpec.singleCloneSpecs.length; i++) {
            SingleCloneCreationSpec clone = provSpec.singleCloneSpecs[i];
            notNull(clone, "singleCloneSpecs[" + i + "]");
            notBlank(clone.cloneName, "singleCloneSpecs[" + i + "].cloneName");
            notBlank(clone.cloneUUID, "singleCloneSpecs[" + i + "].cloneUUID");
            if (clonePrep) {
                notBlank(clone.guestComputerName, "singleCloneSpecs[" + i + "].guestComputerName");
            }
        }
        validateAd(provSpec.guestCustSpec, provSpec.adConnSpec, "adConnSpec");
    }

    /**
     * Clones are given either as singleCloneSpecs or as the parallel arrays of UUIDs and names.
     */
    private static void validateClones(SingleCloneSpec[] clones, String[] uuids, String[] names, String paramName)
            throws ClonePrepInvalidParamFault {
        // When spec objects are given, the parallel arrays are ignored and the early return skips
        // their checks.
        if (clones != null) {
            // The array cannot be null at this point, so this only rejects a zero-length array.
            notEmpty(clones, paramName);
            for (int i = 0; i < clones.length; i++) {
                notNull(clones[i], paramName + "[" + i + "]");
                notBlank(clones[i].cloneName, paramName + "[" + i + "].cloneName");
            }
            return;
        }
        // In the fallback path both arrays must be non-empty and the same length; for example, 3
        // UUIDs with 2 names fail on cloneNames. The entries themselves are not checked.
        notEmpty(uuids, "cloneUUIDs");
        notEmpty(names, "cloneNames");
        if (uuids.length != names.length) {
            fail("cloneNames", "must have as many entries as cloneUUIDs");
        }
    }

    public static void validate(ClonePowerSpec powerSpec) throws ClonePrepInvalidParamFault {
        notNull(powerSpec, "powerSpec");
        validate(powerSpec.providerConnSpec);
        notNull(powerSpec.templateSpec, "templateSpec");
        validateClones(powerSpec.singleCloneSpecs, powerSpec.cloneUUIDs, powerSpec.cloneNames, "singleCloneSpecs");
    }

    /**
     * Unless the AD accounts are kept, the AD connection and each clone's computer name are needed
     * to remove them.
     */
    public static void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault {
        notNull(deleteSpec, "deleteSpec");
        validate(deleteSpec.providerConnSpec);
        notNull(deleteSpec.templateSpec, "templateSpec");
        validateClones(deleteSpec.singleCloneSpecs, deleteSpec.cloneUUIDs, deleteSpec.cloneNames, "singleCloneSpecs");
        // Keeping the AD accounts skips every AD check; otherwise adConnSpec must be complete.
        if (!deleteSpec.preserveAdAccount) {
            validate(deleteSpec.adConnSpec, "adConnSpec");
            // Only the parallel-array form needs guestComputerNames, one per UUID. cloneUUIDs is
            // non-null here because validateClones already required it when singleCloneSpecs is
            // null.
            if (deleteSpec.singleCloneSpecs == null && (deleteSpec.guestComputerNames == null
                    || deleteSpec.guestComputerNames.length != deleteSpec.cloneUUIDs.length)) {
                fail("guestComputerNames", "must have as many entries as cloneUUIDs");
            }
        }
    }

    public static void validate(CloneFinalizeSpec finalizeSpec) throws ClonePrepInvalidParamFault {
        notNull(finalizeSpec, "finalizeSpec");
        validate(finalizeSpec.providerConnSpec);
        notNull(finalizeSpec.templateSpec, "templateSpec");
        // Finalize requires spec objects, so validateClones always takes its spec path and the
        // null arrays passed to it are never read.
        notEmpty(finalizeSpec.singleCloneSpecs, "singleCloneSpecs");
        validateClones(finalizeSpec.singleCloneSpecs, null, null, "singleCloneSpecs");
    }

    /**
     * Each clone needs the snapshot to revert to; the AD connection is needed to reset the
     * clones' computer accounts.
     */
    public static void validate(CloneRefreshSpec refreshSpec) throws ClonePrepInvalidParamFault {
        notNull(refreshSpec, "refreshSpec");
        validate(refreshSpec.providerConnSpec);
        notNull(refreshSpec.templateSpec, "templateSpec");
        validateClones(refreshSpec.cloneSpecs, refreshSpec.cloneUUIDs, refreshSpec.cloneNames, "cloneSpecs");
        // With spec objects, each clone carries its own snapshot and its entries are already known
        // to be non-null. Without them, one shared snapshotId covers every clone.
        if (refreshSpec.cloneSpecs != null) {
            for (int i = 0; i < refreshSpec.cloneSpecs.length; i++) {
                notNull(refreshSpec.cloneSpecs[i].snapshotSpec, "cloneSpecs[" + i + "].snapshotSpec");
            }
        } else {
            notBlank(refreshSpec.snapshotId, "snapshotId");
        }
        // For refresh the AD check always runs, unlike prime, provision and resync, where it
        // depends on the customization type.
        validate(refreshSpec.adSpec, "adSpec");
    }

    public static void validate(CloneResyncSpec resyncSpec) throws ClonePrepInvalidParamFault {
        notNull(resyncSpec, "resyncSpec");
        validate(resyncSpec.providerConnSpec);
        notNull(resyncSpec.newMasterVmSpec, "newMasterVmSpec");
        validate(resyncSpec.templateSpec);
        // As in finalize, spec objects are required, so the parallel arrays are never consulted.
        notEmpty(resyncSpec.singleCloneSpecs, "singleCloneSpecs");
        validateClones(resyncSpec.singleCloneSpecs, null, null, "singleCloneSpecs");
        validateAd(resyncSpec.guestCustSpec, resyncSpec.adConnSpec, "adConnSpec");
    }
}
