/*
 * Builds the static field configurations that describe, for each Openshift feature, which request
 * parameters it accepts, which response fields it returns and, for golden images and image
 * snapshots, which query filters it supports. OpenshiftProviderCapability.create calls these
 * factories to fill its feature map: workload container and VTPM configurations are always added,
 * while network, golden image and snapshot configurations are added only when the matching API
 * group is present. Each call builds new immutable lists with List.of, so the factories share no
 * state and can be called in any order.
 */
package com.solbevo.vdi.provider.openshift.capability;

import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.QueryFilterDefinition;
import com.solbevo.vdi.provider.api.config.ResponseFieldDefinition;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.util.ProviderConstants;
import com.solbevo.vdi.provider.openshift.OpenshiftConstants;

import java.util.List;

/**
 * Builder for Openshift-specific field configurations for each feature. Creates FieldConfiguration
 * objects with request parameters, output fields, and query filters.
 */
public final class OpenshiftFieldConfigurationBuilder {

  /**
   * Private constructor so the class is used only through its static factory methods.
   */
  private OpenshiftFieldConfigurationBuilder() {}

  /**
   * Builds field configuration for workload container feature. Includes name request param,
   * id/name/additionalData output fields.
   */
  public static FieldConfiguration buildWorkloadContainerConfiguration() {
    // The third argument marks "name" as required, and the notNull rule rejects a missing value.
    List<ApiRequestParameterDefinition> requestParams =
        List.of(
            new ApiRequestParameterDefinition(
                "name",
                FieldType.STRING,
                true,
                List.of(ValidationRules.notNull()),
                null,
                null,
                null));

    // Nested fields sit under the additional_data object: phase as a string and creation_timestamp
    // as an instant, next to top-level id and name strings.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    new ResponseFieldDefinition("phase", FieldType.STRING, null, null),
                    new ResponseFieldDefinition(
                        "creation_timestamp", FieldType.INSTANT, null, null))));

    return new FieldConfiguration(requestParams, responseFields);
  }

  /**
   * Builds field configuration for network feature. Includes name request param,
   * id/name/additionalData output fields.
   */
  public static FieldConfiguration buildNetworkConfiguration() {
    // Unlike the workload container and golden image configurations, network names use notBlank,
    // so an empty or whitespace-only name is rejected as well as a null one.
    List<ApiRequestParameterDefinition> requestParams =
        List.of(
            new ApiRequestParameterDefinition(
                "name",
                FieldType.STRING,
                true,
                List.of(ValidationRules.notBlank()),
                null,
                null,
                null));

    // The network additional_data object carries namespace and type, both strings, and no
    // timestamp.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    new ResponseFieldDefinition("namespace", FieldType.STRING, null, null),
                    new ResponseFieldDefinition("type", FieldType.STRING, null, null))));

    return new FieldConfiguration(requestParams, responseFields);
  }

  /**
   * Builds field configuration for golden image feature. Includes name request param,
   * id/name/additionalData output fields, and query filters.
   */
  public static FieldConfiguration buildGoldenImageConfiguration() {
    List<ApiRequestParameterDefinition> requestParams =
        List.of(
            new ApiRequestParameterDefinition(
                "name",
                FieldType.STRING,
                true,
                List.of(ValidationRules.notNull()),
                null,
                null,
                null));

    // Golden images add status and os_type strings and a creation_timestamp instant under
    // additional_data.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    new ResponseFieldDefinition("status", FieldType.STRING, null, null),
                    new ResponseFieldDefinition("os_type", FieldType.STRING, null, null),
                    new ResponseFieldDefinition(
                        "creation_timestamp", FieldType.INSTANT, null, null))));

    // Both filters accept only equality: golden images can be narrowed by workload container name
    // (a string) or by the boolean filterByLabel, and any other operator is not listed.
    List<QueryFilterDefinition> queryFilters =
        List.of(
            new QueryFilterDefinition(
                ProviderConstants.WORKLOAD_CONTAINER_NAME, FieldType.STRING, List.of(Operator.EQ)),
            new QueryFilterDefinition(
                "filterByLabel", FieldType.BOOLEAN, List.of(Operator.EQ)));

    // The three-argument constructor is used only where query filters exist; the workload
    // container and network configurations use the two-argument form.
    return new FieldConfiguration(requestParams, responseFields, queryFilters);
  }

  /**
   * Builds field configuration for image snapshot feature. Includes name request param,
   * id/name/additionalData output fields, and query filters.
   */
  public static FieldConfiguration buildImageSnapshotConfiguration() {
    // The validation-rule list is null here instead of a list, so although "name" is still
    // required, no notNull or notBlank rule is attached.
    List<ApiRequestParameterDefinition> requestParams =
        List.of(
            new ApiRequestParameterDefinition(
                "name", FieldType.STRING, true, null, null, null, null));

    // The snapshot timestamp is named creation_time, not creation_timestamp as in the other
    // features, and ready_to_use is a boolean.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    new ResponseFieldDefinition("creation_time", FieldType.INSTANT, null, null),
                    new ResponseFieldDefinition("ready_to_use", FieldType.BOOLEAN, null, null))));

    // Snapshots can be filtered by workload container name and by golden image name, each with
    // equality only.
    List<QueryFilterDefinition> queryFilters =
        List.of(
            new QueryFilterDefinition(
                ProviderConstants.WORKLOAD_CONTAINER_NAME, FieldType.STRING, List.of(Operator.EQ)),
            new QueryFilterDefinition(
                ProviderConstants.GOLDEN_IMAGE_NAME, FieldType.STRING, List.of(Operator.EQ)));

    return new FieldConfiguration(requestParams, responseFields, queryFilters);
  }

  /** Builds field configuration for VTPM feature. */
  public static FieldConfiguration buildVtpmConfiguration() {
    // VTPM takes one optional boolean, vtpm_enabled, with no validation rules, and its accepted
    // values come from OpenshiftConstants.VTPM_ALLOWED_VALUES; the empty second list means this
    // feature returns no response fields.
    return new FieldConfiguration(
        List.of(
            new ApiRequestParameterDefinition(
                "vtpm_enabled",
                FieldType.BOOLEAN,
                false,
                null,
                OpenshiftConstants.VTPM_ALLOWED_VALUES,
                null,
                null)),
        List.of());
  }
}
