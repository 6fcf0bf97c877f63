/*
 * Checks Nutanix provider requests before they are acted on, throwing an INVALID_PARAMETER
 * ProviderException at the first broken rule. Each public validate overload null-checks its
 * request, then runs the shared VmRequest checks (exactly one VmSpec with a non-blank name) and
 * any request-specific checks; container requests instead need exactly one KEY_VALUE_ITEM
 * container spec. The private helpers at the end hold the generic null, empty-list, single-item,
 * blank and minimum rules, each building its error message from the field name passed in.
 */
package com.solbevo.vdi.provider.nutanix.common;

import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.request.VmRequest;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.ComputeProfileSpec;
import com.solbevo.vdi.provider.api.model.spec.GoldenImageSpec;
import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;

import java.util.List;

import static com.solbevo.vdi.provider.nutanix.common.NutanixException.invalidParameter;

public class NutanixRequestValidator {

    private static final int ONE = 1;

    public static void validate(CloneVmRequest cloneVmRequest) throws ProviderException {
        validateNotNull(cloneVmRequest, "CloneVmRequest");
        // The cast selects the private VmRequest overload; without it the call would resolve to
        // this same method and recurse.
        validate((VmRequest) cloneVmRequest);
        // Clone specs are checked only after the VM specs pass, so a request broken in both places
        // reports the VM spec error.
        validate(cloneVmRequest.getCloneSpec(), cloneVmRequest.isUseGoldenImageNetwork());
    }

    public static void validate(GetVmRequest getVmRequest) throws ProviderException {
        validateNotNull(getVmRequest, "GetVmRequest");
        validate((VmRequest) getVmRequest);
        // Get requests must name at least one info type; its entries are not checked.
        validateListNotEmpty(getVmRequest.getVmInfoType(), "GetVmRequest.getVmInfoType");
    }

    public static void validate(UpdateVmRequest updateVmRequest) throws ProviderException {
        validateNotNull(updateVmRequest, "UpdateVmRequest");
        validate((VmRequest) updateVmRequest);
        // Update types are checked before the attributes spec, so an unsupported type is reported
        // even when that spec is also null.
        validateVmUpdateTypes(updateVmRequest.getVmUpdateTypes());
        validateNotNull(updateVmRequest.getVmAttributesSpec(), "UpdateVmRequest.VmAttributesSpec");
    }

    public static void validate(DeleteVmRequest deleteVmRequest) throws ProviderException {
        validateNotNull(deleteVmRequest, "DeleteVmRequest");
        validate((VmRequest) deleteVmRequest);
    }

    public static void validate(CreateContainerRequest createContainerRequest) throws ProviderException {
        validateNotNull(createContainerRequest, "CreateContainerRequest");
        validate(createContainerRequest.getVmContainerSpecs());
    }

    public static void validate(DeleteContainerRequest deleteContainerRequest) throws ProviderException {
        validateNotNull(deleteContainerRequest, "DeleteContainerRequest");
        validate(deleteContainerRequest.getVmContainerSpecs());
    }

    public static void validate(VmPowerRequest vmPowerRequest) throws ProviderException {
        validateNotNull(vmPowerRequest, "VmPowerRequest");
        validate((VmRequest) vmPowerRequest);
    }

    public static void validate(CreateVmSnapshotRequest createVmSnapshotRequest) throws ProviderException {
        validateNotNull(createVmSnapshotRequest, "CreateVmSnapshotRequest");
        validate((VmRequest) createVmSnapshotRequest);
    }

    public static void validate(RevertVmSnapshotRequest revertVmSnapshotRequest) throws ProviderException {
        validateNotNull(revertVmSnapshotRequest, "RevertVmSnapshotRequest");
        validate((VmRequest) revertVmSnapshotRequest);
    }

    public static void validate(DeleteVmSnapshotRequest deleteVmSnapshotRequest) throws ProviderException {
        validateNotNull(deleteVmSnapshotRequest, "DeleteVmSnapshotRequest");
        validate((VmRequest) deleteVmSnapshotRequest);
    }

    /**
     * Null or empty lists fail first; then every entry must be VTPM, so duplicates such as [VTPM,
     * VTPM] pass, and a list holding any other type fails with the whole list in the message.
     */
    private static void validateVmUpdateTypes(List<UpdateVmRequest.UpdateType> updateTypes) {
        validateListNotEmpty(updateTypes, "UpdateTypes");

        List<UpdateVmRequest.UpdateType> supportedUpdates = List.of(UpdateVmRequest.UpdateType.VTPM);
        for (UpdateVmRequest.UpdateType updateType: updateTypes) {
            if (!supportedUpdates.contains(updateType)) {
                throw invalidParameter("updateTypes " + updateTypes + " not supported");
            }
        }
    }

    private static void validate(VmRequest vmRequest) throws ProviderException {
        validateNotNull(vmRequest, "VmRequest");
        validateVmSpecs(vmRequest.getVmSpecs());
    }

    /**
     * Steps run in this order and stop at the first failure, so only one error is reported per
     * request.
     */
    private static void validate(CloneSpec cloneSpec, boolean useGoldenImageNetwork) throws ProviderException {
        validateNotNull(cloneSpec, "CloneSpec");
        validate(cloneSpec.getGoldenImageSpec());
        validate(cloneSpec.getComputeContainerSpec());
        validate(cloneSpec.getVmContainerSpec());
        validate(cloneSpec.getComputeProfileSpec());
        // Network specs are required only when the golden image network is not used, the same
        // condition under which NutanixParamBuilder builds subnets from them.
        if(!useGoldenImageNetwork) {
            validateNetworkSpecs(cloneSpec.getNetworkSpecs());
        }
    }

    private static void validate(GoldenImageSpec goldenImageSpec) throws ProviderException {
        validateNotNull(goldenImageSpec, "GoldenImageSpec");
        validateNotBlank(goldenImageSpec.getPid(), "GoldenImageSpec.pid");
    }

    private static void validate(ComputeContainerSpec computeContainerSpec) throws ProviderException {
        validateNotNull(computeContainerSpec, "ComputeContainerSpec");
        validateNotBlank(computeContainerSpec.getPid(), "ComputeContainerSpec.pid");
    }

    /**
     * Threads per core and cores per socket are not checked here; NutanixParamBuilder raises
     * values below 1 to 1.
     */
    private static void validate(ComputeProfileSpec computeProfileSpec) throws ProviderException {
        validateNotNull(computeProfileSpec, "ComputeProfileSpec");
        // For example memoryInMB 0 fails with "ComputeProfileSpec.memoryInMB has an invalid value:
        // 0. Minimum value = 1".
        validateMin(computeProfileSpec.getMemoryInMB(), ONE, "ComputeProfileSpec.memoryInMB");
        validateMin(computeProfileSpec.getNumCPU(), ONE, "ComputeProfileSpec.numCPU");
    }

    /**
     * Needs at least one spec, and every one must be non-null with a non-blank pid; MAC addresses
     * are not checked.
     */
    private static void validateNetworkSpecs(List<NetworkSpec> networkSpecs) throws ProviderException {
        validateListNotEmpty(networkSpecs, "NetworkSpec");
        for (NetworkSpec networkSpec : networkSpecs) {
            validate(networkSpec);
        }
    }

    private static void validate(NetworkSpec networkSpec) throws ProviderException {
        validateNotNull(networkSpec, "NetworkSpec");
        validateNotBlank(networkSpec.getPid(), "NetworkSpec.pid");
    }

    /**
     * Exactly one VmSpec is allowed, so get(0) is the only entry.
     */
    private static void validateVmSpecs(List<VmSpec> vmSpecs) throws ProviderException {
        validateListContainsSingleItem(vmSpecs, "VmSpecs");
        validate(vmSpecs.get(0));
    }

    private static void validate(VmSpec vmSpec) throws ProviderException {
        validateNotNull(vmSpec, "VmSpec");
        validateNotBlank(vmSpec.getName(), "VmSpec.Name");
    }

    /**
     * This is the only List overload of validate: lists of other element types need separately
     * named methods, since validate(List<...>) overloads would share one erasure and not compile.
     */
    private static void validate(List<VmContainerSpec> vmContainerSpecs) throws ProviderException {
        validateListContainsSingleItem(vmContainerSpecs, "VmContainerSpecs");
        validate(vmContainerSpecs.get(0));
    }

    private static void validate(VmContainerSpec vmContainerSpec) throws ProviderException {
        validateNotNull(vmContainerSpec, "VmContainerSpec");
        // The constant is the receiver of equals, so a null type gives this error rather than a
        // NullPointerException, and the type is checked before parent and name.
        if(!VmContainerType.KEY_VALUE_ITEM.equals(vmContainerSpec.getType())) {
            throw invalidParameter("Only VmContainerSpec of type KEY_VALUE_ITEM is supported");
        }
        validateNotBlank(vmContainerSpec.getParent(), "VmContainerSpec.parent");
        validateNotBlank(vmContainerSpec.getName(), "VmContainerSpec.name");
    }

    private static void validateNotNull(Object objToValidate, String fieldName) throws ProviderException {
        if (objToValidate == null) {
            throw invalidParameter(fieldName + " is null.");
        }
    }

    private static void validateListNotEmpty(List<?> objToValidate, String fieldName) throws ProviderException {
        validateNotNull(objToValidate, fieldName);
        if (objToValidate.isEmpty()) {
            throw invalidParameter(fieldName + " is an empty list.");
        }
    }

    /**
     * A null list fails as "is null.", an empty one as "is an empty list.", and two or more items
     * as "has more than one element.".
     */
    private static void validateListContainsSingleItem(List<?> objToValidate, String fieldName) throws ProviderException {
        validateListNotEmpty(objToValidate, fieldName);
        if (objToValidate.size() > 1) {
            throw invalidParameter(fieldName + " has more than one element.");
        }
    }

    /**
     * Rejects null, empty and whitespace-only strings, since isBlank is true for "" and "  ".
     */
    private static void validateNotBlank(String str, String fieldName) throws ProviderException {
        if (str == null || str.isBlank()) {
            throw invalidParameter(fieldName + " is blank.");
        }
    }

    /**
     * Int arguments widen to long; a value equal to min passes.
     */
    private static void validateMin(long toValidate, long min, String fieldName) throws ProviderException {
        if (toValidate < min) {
            throw invalidParameter(fieldName + " has an invalid value: " + toValidate + ". Minimum value = " + min);
        }
    }
}
