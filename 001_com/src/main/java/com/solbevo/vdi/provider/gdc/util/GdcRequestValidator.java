package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.spec.CloneSpec;
import com.solbevo.vdi.provider.api.model.spec.ProviderResourceSpec;
import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.util.ProviderConstants;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class GdcRequestValidator {

    private static final Logger log = Logger.getLogger(GdcRequestValidator.class);

    // -------------------------------------------------------------------------
    // Generic guard
    // -------------------------------------------------------------------------

    private static void require(boolean condition, String providerUuid, String message) {
        if (!condition) {
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER, ProviderType.GDC, providerUuid,
                    message);
        }
    }

    // -------------------------------------------------------------------------
    // ProviderResourceSpec
    // -------------------------------------------------------------------------

    /**
     * Validates that {@code prs} carries a non-blank namespace name and returns it.
     *
     * @param prs          the provider resource spec (must have a valid name set).
     * @param providerUuid used in the exception context.
     * @return the namespace name; never blank.
     */
    public static String validateAndGetNamespace(ProviderResourceSpec prs, String providerUuid) {
        require(prs != null && StringUtils.isNotBlank(prs.getName()), providerUuid,
                "Request must contain a valid namespace");
        return prs.getName();
    }

    // -------------------------------------------------------------------------
    // List<VmSpec>
    // -------------------------------------------------------------------------

    /**
     * Validates that the list is non-empty and returns the first element.
     * If the list has more than one entry a warning is emitted because this
     * provider only ever uses index 0.
     *
     * @param vmSpecs      list of VM specs (must not be {@code null} or empty).
     * @param providerUuid used in the exception context.
     * @return the first {@link VmSpec}.
     */
    public static VmSpec validateAndGetFirstVmSpec(List<VmSpec> vmSpecs, String providerUuid) {
        require(vmSpecs != null && !vmSpecs.isEmpty(), providerUuid, "Request must contain at least one VmSpec");
        if (vmSpecs.size() > 1) {
            log.warn("GDC only supports single-VM operations; additional specs ignored");
        }
        return vmSpecs.get(0);
    }

    /**
     * Validates that a name is not blank.
     *
     * @param name         vm or template name.
     * @param providerUuid used in the exception context.
     * @return the name; never blank.
     */
    public static String validateName(String name, String providerUuid) {
        require(StringUtils.isNotBlank(name), providerUuid, "name of vm/template must not be blank");
        return name;
    }

    // -------------------------------------------------------------------------
    // VmPowerRequest
    // -------------------------------------------------------------------------

    /**
     * Validates that the request carries at least one {@link VmSpec} with a
     * valid VM name and a {@code WorkloadContainerSpec} with a valid
     * namespace name.
     *
     * @param request      the power request (must not be {@code null}).
     * @param providerUuid used in the exception context.
     */
    public static void validatePowerRequest(VmPowerRequest request, String providerUuid) {
        require(request != null
                && request.getVmSpecs() != null
                && !request.getVmSpecs().isEmpty()
                && StringUtils.isNotBlank(request.getVmSpecs().get(0).getName()),
                providerUuid, "VmPowerRequest must include at least one VmSpec with a valid name");

        require(request.getWorkloadContainerSpec() != null
                && StringUtils.isNotBlank(request.getWorkloadContainerSpec().getName()),
                providerUuid, "VmPowerRequest must include a WorkloadContainerSpec with a valid namespace");
    }

    // -------------------------------------------------------------------------
    // CloneVmRequest
    // -------------------------------------------------------------------------

    /**
     * Validates that the {@link CloneVmRequest} contains all required sub-specs:
     * <ul>
     * <li>{@code CloneSpec} with non-blank {@code GoldenImageSpec} name</li>
     * <li>non-blank {@code WorkloadContainerSpec} name (namespace)</li>
     * <li>non-blank {@code ComputeProfileSpec} name (machine type)</li>
     * <li>at least one {@code VmSpec} whose first entry has a non-blank name</li>
     * </ul>
     *
     * @param request      the clone request (must not be {@code null}).
     * @param providerUuid used in the exception context.
     */
    public static void validateCloneRequest(CloneVmRequest request, String providerUuid) {
        require(request != null && request.getCloneSpec() != null, providerUuid,
                "CloneVmRequest must include a CloneSpec");

        CloneSpec cloneSpec = request.getCloneSpec();

        require(cloneSpec.getGoldenImageSpec() != null
                && StringUtils.isNotBlank(cloneSpec.getGoldenImageSpec().getName()),
                providerUuid, "CloneSpec must include a GoldenImageSpec with a valid image name");

        require(cloneSpec.getWorkloadContainerSpec() != null
                && StringUtils.isNotBlank(cloneSpec.getWorkloadContainerSpec().getName()),
                providerUuid, "CloneSpec must include a WorkloadContainerSpec with a valid namespace");

        require(cloneSpec.getComputeProfileSpec() != null
                && StringUtils.isNotBlank(cloneSpec.getComputeProfileSpec().getName()),
                providerUuid, "CloneSpec must include a ComputeProfileSpec with a valid VM type");

        require(request.getVmSpecs() != null
                && !request.getVmSpecs().isEmpty()
                && StringUtils.isNotBlank(request.getVmSpecs().get(0).getName()),
                providerUuid, "CloneVmRequest must include at least one VmSpec with a valid name");
    }

    // -------------------------------------------------------------------------
    // CreateTemplateRequest
    // -------------------------------------------------------------------------

    /**
     * Validates that the {@link CreateTemplateRequest} contains all required sub-specs:
     * <ul>
     * <li>{@code GoldenImageSpec} with non-blank name</li>
     * <li>non-empty {@code TemplateSpec} list</li>
     * <li>{@code WorkloadContainerSpec} with non-blank name (namespace)</li>
     * </ul>
     *
     * @param request      the create-template request (must not be {@code null}).
     * @param providerUuid used in the exception context.
     */
    public static void validateTemplateRequest(CreateTemplateRequest request, String providerUuid) {
        require(request != null, providerUuid, "CreateTemplateRequest must not be null");

        require(request.getGoldenImageSpec() != null
                && StringUtils.isNotBlank(request.getGoldenImageSpec().getName()),
                providerUuid, "CreateTemplateRequest must include a GoldenImageSpec with a valid name");

        require(request.getTemplateSpecs() != null && !request.getTemplateSpecs().isEmpty(),
                providerUuid, "CreateTemplateRequest must include at least one TemplateSpec");

        require(request.getWorkloadContainerSpec() != null
                && StringUtils.isNotBlank(request.getWorkloadContainerSpec().getName()),
                providerUuid, "CreateTemplateRequest must include a WorkloadContainerSpec with a valid namespace");
    }

    // -------------------------------------------------------------------------
    // DeleteTemplateRequest
    // -------------------------------------------------------------------------

    /**
     * Validates that the delete request carries at least one {@link TemplateSpec}
     * and returns the first element.  If there are multiple specs a warning is
     * emitted because this provider only processes index 0.
     *
     * @param request      the delete request (must not be {@code null}).
     * @param providerUuid used in the exception context.
     * @return the first {@link TemplateSpec}.
     */
    public static TemplateSpec validateAndGetFirstTemplateSpec(DeleteTemplateRequest request, String providerUuid) {
        List<TemplateSpec> specs = request.getTemplateSpecs();
        require(specs != null && !specs.isEmpty(), providerUuid, "Request must contain at least one TemplateSpec");
        if (specs.size() > 1) {
            log.warn("GDC only supports single-template operations; additional specs ignored");
        }
        return specs.get(0);
    }

    // -------------------------------------------------------------------------
    // ResourceQuery
    // -------------------------------------------------------------------------

    /**
     * Extracts the namespace name from a {@link ResourceQuery} that is expected
     * to carry an equality filter condition on
     * {@link ProviderConstants#WORKLOAD_CONTAINER_NAME}.
     *
     * @param query        the resource query (must not be {@code null}).
     * @param providerUuid used in the exception context.
     * @return the namespace name.
     */
    public static String extractNamespaceFromQuery(ResourceQuery query, String providerUuid) {
        final String msg = "Query filter must contain an equality condition on '"
                + ProviderConstants.WORKLOAD_CONTAINER_NAME + "' to identify the namespace";

        require(query != null && query.getFilter() != null, providerUuid, msg);

        Optional<FilterCondition> condition = query.getFilter()
                .getCondition(ProviderConstants.WORKLOAD_CONTAINER_NAME);

        require(condition.isPresent() && condition.get().getValue() != null
                && condition.get().getOp() == Operator.EQ, providerUuid, msg);

        return condition.get().getValue().toString();
    }

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    private GdcRequestValidator() {
    }
}
