package com.solbevo.vdi.provider.hyperv.config;

import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.QueryFilterDefinition;
import com.solbevo.vdi.provider.api.config.ResponseFieldDefinition;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.query.Operator;

import java.util.List;

/**
 * Utility class containing static builder methods for {@link FieldConfiguration} objects
 * for all resource types supported by the Hyper-V provider.
 *
 * <p>These configurations define the API request parameters, response fields, and query
 * filters for each resource type. They control:
 *
 * <ul>
 *   <li><b>Request Parameters</b>: Fields users can specify when creating/modifying resources
 *   <li><b>Response Fields</b>: Fields returned for each resource
 *   <li><b>Query Filters</b>: Fields that can be used to filter resource lists
 * </ul>
 */
public final class HypervFieldConfigurationBuilder {

  /**
   * Private so the class is never instantiated; every builder is static and each call returns a
   * new configuration.
   */
  private HypervFieldConfigurationBuilder() {}

  /**
   * Builds field configuration for golden image resources.
   *
   * <p><b>Request Parameters:</b>
   *
   * <ul>
   *   <li>id (editable, required) - Resource ID
   * </ul>
   *
   * <p><b>Filters:</b>
   *
   * <ul>
   *   <li>{@code GOLDEN_IMAGE}.tag (eq) - Filter by tag
   *   <li>filterByLabel (eq) - Filter by label
   * </ul>
   *
   * @return Field configuration for golden image resources
   */
  public static FieldConfiguration buildGoldenImageConfiguration() {
    // Golden image responses carry id and name at the top level, with image details nested under
    // additional_data; osType and generation are typed as numbers, not strings.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    ResponseFieldDefinition.ofNumber("osType"),
                    ResponseFieldDefinition.ofNumber("generation"),
                    ResponseFieldDefinition.ofBoolean("isHighlyAvailable"),
                    ResponseFieldDefinition.ofString("tag"),
                    ResponseFieldDefinition.ofInstant("createTime"))));

    // The filter key is the GOLDEN_IMAGE constant's string form followed by ".tag", so renaming
    // the constant changes the key. filterByLabel is a plain key with no feature prefix.
    return new FieldConfiguration(
        requiredIdParam(),
        responseFields,
        List.of(
            new QueryFilterDefinition(Feature.GOLDEN_IMAGE + ".tag", FieldType.STRING, List.of(Operator.EQ)),
            new QueryFilterDefinition(
                "filterByLabel", FieldType.STRING, List.of(Operator.EQ)))
        );
  }

  /**
   * Builds field configuration for compute container resources.
   */
  public static FieldConfiguration buildComputeContainerConfiguration() {
    // Compute containers expose a single numeric field, type, under additional_data.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(ResponseFieldDefinition.ofNumber("type"))));

    // The two-argument constructor is used here, so no query filters are declared for compute
    // containers.
    return new FieldConfiguration(
        requiredIdParam(), responseFields);
  }

  /**
   * Builds field configuration for disk types.
   */
  public static FieldConfiguration buildDiskTypeConfiguration() {
    // The only selectable disk type is FULL_CLONE. The empty second list means no response fields
    // are declared.
    return new FieldConfiguration(
        List.of(
            ApiRequestParameterDefinition.ofSelect(
                "disk_type",
                true,
                List.of("FULL_CLONE"),
                List.of(ValidationRules.notNull()))),
        List.of());
  }

  /**
   * Builds field configuration for network resources.
   *
   * <p><b>Request Parameters:</b>
   *
   * <ul>
   *   <li>id (editable, required) - Resource ID
   * </ul>
   *
   * <p><b>Filters:</b>
   *
   * <ul>
   *   <li>{@code COMPUTE_CONTAINER}.id (eq) - Filter by compute container ID
   * </ul>
   *
   * @return Field configuration for network resources
   */
  public static FieldConfiguration buildNetworkConfiguration() {
    // The network's logicalNetwork value is typed as a number under additional_data.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(ResponseFieldDefinition.ofNumber("logicalNetwork"))));

    // Networks are filtered by their owning container, with a key built from the COMPUTE_CONTAINER
    // constant plus ".id" and only the EQ operator.
    return new FieldConfiguration(
        requiredIdParam(), responseFields,
        List.of(
            new QueryFilterDefinition(
                Feature.COMPUTE_CONTAINER + ".id", FieldType.STRING, List.of(Operator.EQ)))
        );
  }

  /**
   * Builds field configuration for VTPM.
   */
  public static FieldConfiguration buildVtpmConfiguration() {
    // vtpm_enabled is the only parameter; notNull rejects a missing value. No response fields are
    // declared.
    return new FieldConfiguration(
        List.of(
            ApiRequestParameterDefinition.ofBoolean(
                "vtpm_enabled", false, List.of(ValidationRules.notNull()))),
        List.of());
  }

  /**
   * Builds field configuration for storage container resources.
   *
   * <p><b>Request Parameters:</b>
   *
   * <ul>
   *   <li>id (editable, required) - Storage display name
   *   <li>fileSystemType (editable, required) - File system type
   * </ul>
   *
   * <p><b>Response Fields:</b>
   *
   * <ul>
   *   <li>id - Display name of the storage
   *   <li>name - Name of the storage
   *   <li>additional_data.fileSystemType - Storage type identifier
   *   <li>additional_data.capacityGB - Total storage capacity in GB
   *   <li>additional_data.availableCapacityGB - Available storage capacity in GB
   *   <li>additional_data.storagePath - Storage path
   * </ul>
   *
   * <p><b>Filters:</b>
   *
   * <ul>
   *   <li>{@code COMPUTE_CONTAINER}.id (eq) - Filter by compute container ID
   * </ul>
   *
   * @return Field configuration for storage container resources
   */
  public static FieldConfiguration buildStorageContainerConfiguration() {
    // Capacity fields are numbers, while fileSystemType and storagePath are strings.
    List<ResponseFieldDefinition> responseFields =
        List.of(
            ResponseFieldDefinition.ofString("id"),
            ResponseFieldDefinition.ofString("name"),
            ResponseFieldDefinition.ofObject(
                "additional_data",
                List.of(
                    ResponseFieldDefinition.ofString("fileSystemType"),
                    ResponseFieldDefinition.ofNumber("capacityGB"),
                    ResponseFieldDefinition.ofNumber("availableCapacityGB"),
                    ResponseFieldDefinition.ofString("storagePath"))));

    // Request parameters: id and fileSystemType, both required
    return new FieldConfiguration(
        List.of(
            ApiRequestParameterDefinition.ofStringEditable(
                "id", true, List.of(ValidationRules.notBlank())),
            ApiRequestParameterDefinition.ofStringEditable(
                "fileSystemType", true,List.of(ValidationRules.notBlank()))),
        responseFields,
        List.of(
            new QueryFilterDefinition(
                Feature.COMPUTE_CONTAINER + ".id",
                FieldType.STRING,
                List.of(Operator.EQ))));
  }

  // ===========================================
  // Common Parameter Builders
  // ===========================================

  /** Builds the required ID parameter (editable). */
  private static List<ApiRequestParameterDefinition> requiredIdParam() {
    // Shared by the golden image, compute container and network builders. notBlank rejects an
    // empty or whitespace-only id.
    return List.of(
        ApiRequestParameterDefinition.ofStringEditable(
            "id", true, List.of(ValidationRules.notBlank())));
  }
}
