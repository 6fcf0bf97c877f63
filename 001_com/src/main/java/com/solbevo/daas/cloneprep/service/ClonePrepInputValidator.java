/*
 * Rejects bad service specs with static checks that throw through one shared helper, so the first
 * failed check ends validation. Nested parameters are reported by dotted paths and array indices,
 * for example singleCloneSpecs[2].cloneName. Checks run in field order, so a null parent is
 * reported before any of its fields is read.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.util.InputSpecUtil;

/**
 * Checks the inputs of the vCenter clone prep service before any request is created. Each check
 * throws ClonePrepInvalidParamFault naming the first bad parameter.
 */
public final class ClonePrepInputValidator {

    /**
     * Private constructor; the class holds only static checks.
     */
    private ClonePrepInputValidator() {
    }

    private static void fail(String paramName, String problem) throws ClonePrepInvalidParamFault {
        // The message is the name, a space, then the problem, e.g. "templateSpec.id must not be
        // empty"; the name is also kept on the fault for callers, and no cause is attached.
        throw new ClonePrepInvalidParamFault(paramName + " " + problem, paramName, null);
    }

    private static void notNull(Object value, String paramName) throws ClonePrepInvalidParamFault {
        if (value == null) {
            fail(paramName, "must not be null");
        }
    }

    private static void notBlank(String value, String paramName) throws ClonePrepInvalidParamFault {
        // Whitespace-only text fails here just as null or "" does.
        if (value == null || value.isBlank()) {
            fail(paramName, "must not be empty");
        }
    }

    private static boolean isEmpty(Object[] values) {
        // A null array and a zero-length array are treated alike.
        return values == null || values.length == 0;
    }

    private static void validate(VcConfig.VcConnectionSpec vcSpec, String paramName) throws ClonePrepInvalidParamFault {
        // The spec, its id and the endpoint URL are checked in that order, so a null id is
        // reported as paramName.vcConnId before its endpoint is read.
        notNull(vcSpec, paramName);
        notNull(vcSpec.vcConnId, paramName + ".vcConnId");
        notBlank(vcSpec.vcConnId.urlEndPoint, paramName + ".vcConnId.urlEndPoint");
    }

    public static void validate(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault {
        notNull(templateSpec, "templateSpec");
        notBlank(templateSpec.id, "templateSpec.id");
        notBlank(templateSpec.name, "templateSpec.name");
    }

    /**
     * A full clone is copied from the master VM itself, named by moid or instance UUID; other
     * clones are made from the pool's primed template and need its templateSpec.
     */
    public static void validate(CloneProvisioningSpec provSpec, boolean fullClone) throws ClonePrepInvalidParamFault {
        notNull(provSpec, "provisionSpec");
        validate(provSpec.vcConnSpec, "vcConnSpec");
        notNull(provSpec.masterVmSpec, "masterVmSpec");
        if (fullClone) {
            // Fails only when both identifiers are null or blank; either one alone is enough.
            if ((provSpec.masterVmSpec.vmMoId == null || provSpec.masterVmSpec.vmMoId.isBlank())
                    && (provSpec.masterVmSpec.vmInstanceUuid == null || provSpec.masterVmSpec.vmInstanceUuid.isBlank())) {
                fail("masterVmSpec", "must name the master VM by vmMoId or vmInstanceUuid");
            }
        } else {
            validate(provSpec.templateSpec);
        }
        // Checked after the master VM and template, so a missing template is reported before an
        // empty clone list.
        if (isEmpty(provSpec.singleCloneSpecs)) {
            fail("singleCloneSpecs", "must not be empty");
        }
        // Guest computer names are required only when InputSpecUtil reports ClonePrep
        // customization for this spec.
        boolean clonePrep = InputSpecUtil.isClonePrepCustomization(provSpec.guestCustSpec);
        for (int i = 0; i < provSpec.singleCloneSpecs.length; i++) {
            SingleCloneCreationSpec clone = provSpec.singleCloneSpecs[i];
            // Each clone is checked in index order; a null entry at index 0 fails as
            // singleCloneSpecs[0] before its name is read.
            notNull(clone, "singleCloneSpecs[" + i + "]");
            notBlank(clone.cloneName, "singleCloneSpecs[" + i + "].cloneName");
            if (clonePrep) {
                notBlank(clone.guestComputerName, "singleCloneSpecs[" + i + "].guestComputerName");
            }
        }
    }

    /**
     * Clones are named by UUID or by moid; when both arrays are given they run in parallel.
     */
    public static void validate(CloneActivationSpec activationSpec) throws ClonePrepInvalidParamFault {
        notNull(activationSpec, "activationSpec");
        validate(activationSpec.vcConnSpec, "vcConnSpec");
        // Fails only when both arrays are empty; the message reads "cloneUUIDs or cloneMoIds must
        // not be empty".
        if (isEmpty(activationSpec.cloneUUIDs) && isEmpty(activationSpec.cloneMoIds)) {
            fail("cloneUUIDs", "or cloneMoIds must not be empty");
        }
        // Lengths are compared only when both arrays are given: 3 UUIDs with 2 moids fails, while
        // 3 UUIDs with no moids passes.
        if (!isEmpty(activationSpec.cloneUUIDs) && !isEmpty(activationSpec.cloneMoIds)
                && activationSpec.cloneUUIDs.length != activationSpec.cloneMoIds.length) {
            fail("cloneMoIds", "must have as many entries as cloneUUIDs");
        }
    }

    /**
     * Clones are given either as singleCloneSpecs (each with a UUID or a moid) or as cloneUUIDs.
     */
    public static void validate(CloneDeleteSpec deleteSpec) throws ClonePrepInvalidParamFault {
        notNull(deleteSpec, "deleteSpec");
        validate(deleteSpec.vcConnSpec, "vcConnSpec");
        // A non-null singleCloneSpecs array alone decides the form: it is checked and the method
        // returns without reading cloneUUIDs. A zero-length array fails here rather than falling
        // back to cloneUUIDs.
        if (deleteSpec.singleCloneSpecs != null) {
            if (isEmpty(deleteSpec.singleCloneSpecs)) {
                fail("singleCloneSpecs", "must not be empty");
            }
            for (int i = 0; i < deleteSpec.singleCloneSpecs.length; i++) {
                SingleCloneSpec clone = deleteSpec.singleCloneSpecs[i];
                notNull(clone, "singleCloneSpecs[" + i + "]");
                if ((clone.cloneUUID == null || clone.cloneUUID.isBlank())
                        && (clone.cloneMOID == null || clone.cloneMOID.isBlank())) {
                    fail("singleCloneSpecs[" + i + "]", "must name the clone by cloneUUID or cloneMOID");
                }
            }
            return;
        }
        if (isEmpty(deleteSpec.cloneUUIDs)) {
            fail("cloneUUIDs", "must not be empty");
        }
        // cloneNames may be omitted, but when given it must match cloneUUIDs one to one;
        // guestComputerNames is not checked here.
        if (deleteSpec.cloneNames != null && deleteSpec.cloneNames.length != deleteSpec.cloneUUIDs.length) {
            fail("cloneNames", "must have as many entries as cloneUUIDs");
        }
    }

    public static void validate(ProvisioningLimitsSpec limitsSpec) throws ClonePrepInvalidParamFault {
        notNull(limitsSpec, "limitsSpec");
        validate(limitsSpec.vcConnectionSpec, "vcConnectionSpec");
        // The baseline size must be at least 1, while the two provisioning limits below may be
        // zero.
        if (limitsSpec.baselineClusterSize <= 0) {
            fail("baselineClusterSize", "must be positive");
        }
        if (limitsSpec.maxVCProvLimit < 0 || limitsSpec.minClusterProvLimit < 0) {
            fail("maxVCProvLimit", "and minClusterProvLimit must not be negative");
        }
        // Equal thresholds pass; only a low value above the high value fails. The memory pair is
        // checked the same way.
        if (limitsSpec.cpuThresholdLo > limitsSpec.cpuThresholdHi) {
            fail("cpuThresholdLo", "must not exceed cpuThresholdHi");
        }
        if (limitsSpec.memThresholdLo > limitsSpec.memThresholdHi) {
            fail("memThresholdLo", "must not exceed memThresholdHi");
        }
    }
}
