package com.solbevo.vdi.provider.openshift.operations;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.ProviderResourceInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.FilterCondition;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.util.ProviderConstants;
import com.solbevo.vdi.provider.openshift.discovery.OpenshiftDiscoveryService;
import com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1.NetworkAttachmentDefinitionList;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.NamespaceList;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.OwnerReference;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineList;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshot;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotList;
import com.solbevo.vdi.provider.openshift.operations.mapper.OpenshiftResourceMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * OpenShift implementation of DiscoveryOperations.
 * 
 * Provides discovery capabilities for OpenShift virtualization including:
 * - Workload containers (namespaces)
 * - Networks (NetworkAttachmentDefinitions / Multus CNI)
 * - Golden images (VirtualMachines, optionally filtered by label)
 * - Image snapshots (ready-to-use VirtualMachineSnapshots owned by given VMs)
 * 
 * OpenShift-specific differences from vSphere:
 * - Storage containers: NOT SUPPORTED (OpenShift handles storage differently)
 * - Compute containers: NOT SUPPORTED (clusters don't exist in OpenShift)
 * - Compute profiles: NOT SUPPORTED (no compute policies)
 * - Policies: NOT SUPPORTED (no storage/compute policies in OpenShift)
 * - VMs: NOT SUPPORTED (VMs must exist in OpenShift already, only read for filtering context)
 * 
 * OpenShift Concepts Mapping:
 * - Workload Container → Namespace (resource grouping boundary)
 * - Network → NetworkAttachmentDefinition (tenant network for pod communication)
 * - Golden Image → VirtualMachine (optionally with horizon-golden-image label, used for cloning)
 */
public class OpenshiftDiscoveryOperations implements DiscoveryOperations {

  private static final Logger log = Logger.getLogger(OpenshiftDiscoveryOperations.class);

  /**
   * Used when the query has no page request or asks for a non-positive size.
   */
  private static final int DEFAULT_PAGE_SIZE = 1000;

  private final OpenshiftOpsContext opsContext;
  private final OpenshiftDiscoveryService discoveryService;
  private final String clusterUrl;

  /**
   * Constructs OpenshiftDiscoveryOperations with the given context.
   * 
   * @param opsContext OpenShift operations context
   */
  public OpenshiftDiscoveryOperations(final OpenshiftOpsContext opsContext) {
    this.opsContext = opsContext;
    // Read once here and only used to label log messages.
    this.clusterUrl = opsContext.clientConfig().getBaseUrl();
    this.discoveryService = new OpenshiftDiscoveryService(opsContext);
    log.debug("Initialized openshift discovery operations for cluster {}", new Object[]{clusterUrl});
  }

  @Override
  public Page<WorkloadContainerInfo> listWorkloadContainers(final ResourceQuery query) {
    log.debug("Listing workload containers (namespaces) for cluster {}", new Object[]{clusterUrl});

    try {
      // Build field selector for namespace query
      String fieldSelector = buildNamespaceFieldSelector(query);

      // Fetch namespaces from OpenShift
      NamespaceList namespaceList = discoveryService.listNamespaces(fieldSelector);

      // A null list or null items is treated as an empty result, not as a failure.
      if (namespaceList == null || namespaceList.getItems() == null) {
        log.warn("No namespaces found for cluster {}", new Object[]{clusterUrl});
        return Page.empty();
      }

      // Map to WorkloadContainerInfo objects
      List<WorkloadContainerInfo> allContainers = namespaceList.getItems().stream()
        .map(OpenshiftResourceMapper::toWorkloadContainerInfo)
        .collect(Collectors.toList());

      // Apply client-side OR filter if multiple names specified
      List<String> nameValues = extractAllFieldValues(query, ProviderConstants.WORKLOAD_CONTAINER_NAME);
      // A single name was already pushed into the field selector, and no name means no filter.
      // Only two or more names need client-side OR matching.
      if (nameValues.size() > 1) {
        allContainers = applyClientSideOrFilter(allContainers, nameValues, ProviderResourceInfo::getName);
      }

      log.debug("Found {} namespaces for cluster {}", new Object[]{allContainers.size(), clusterUrl});

      return createPage(allContainers, query);

    } catch (ProviderException e) {
      throw e;
    } catch (Exception e) {
      throw failDiscovery("Failed to list namespaces: " + e.getMessage(), e);
    }
  }

  // ========== Network Operations ==========

  @Override
  public Page<NetworkInfo> listNetworks(final ResourceQuery query) {
    log.debug("Listing networks for cluster {}", new Object[]{clusterUrl});

    try {
      List<NetworkInfo> allNetworks = new ArrayList<>();

      // Build field selector — push single-value name filter to API server
      String fieldSelector = buildNetworkFieldSelector(query);
      NetworkAttachmentDefinitionList nadList = discoveryService.listNetworkAttachmentDefinitions(fieldSelector);

      // When nothing is returned, the empty list still goes through filtering and pagination, so
      // the page carries the requested number and size.
      if (nadList != null && nadList.getItems() != null) {
        nadList.getItems().stream()
          .map(OpenshiftResourceMapper::toNetworkInfo)
          .forEach(allNetworks::add);
        log.debug("Found {} NADs for cluster {}", new Object[]{nadList.getItems().size(), clusterUrl});
      } else {
        log.warn("No NADs found for cluster {}", new Object[]{clusterUrl});
      }

      // Client-side OR filter for multi-name queries
      List<String> nameValues = extractAllFieldValues(query, ProviderConstants.NETWORK_NAME);
      // Both sides are compared without their namespace prefix, so "ns/vlan" and "vlan" both match
      // a NAD named "vlan".
      if (nameValues.size() > 1) {
        List<String> strippedValues = nameValues.stream()
          .map(this::stripNamespacePrefix)
          .collect(Collectors.toList());
        allNetworks = applyClientSideOrFilter(allNetworks, strippedValues,
          n -> stripNamespacePrefix(n.getName()));
      }

      return createPage(allNetworks, query);

    } catch (ProviderException e) {
      throw e;
    } catch (Exception e) {
      throw failDiscovery("Failed to list networks: " + e.getMessage(), e);
    }
  }

  // ========== Golden Image Operations ==========

  @Override
  public Page<GoldenImageInfo> listGoldenImages(final ResourceQuery query) {
    log.debug("Listing golden images for cluster {}", new Object[]{clusterUrl});

    try {
      // Extract namespace from query (required)
      String namespace = extractNamespaceFromQuery(query);

      // Build label selector (optional)
      String labelSelector = buildGoldenImageLabelSelector(query);

      log.debug("Listing golden images in [ns: {}] for cluster {} with labelSelector: {}",
          new Object[]{namespace, clusterUrl,
          labelSelector != null ? labelSelector : "<none - all VMs>"});

      // Fetch VirtualMachines (golden images)
      VirtualMachineList list = discoveryService.listGoldenImages(namespace, labelSelector);

      if (list == null || list.getItems() == null) {
        log.debug("No golden images found in [ns: {}] for cluster {}", new Object[]{namespace, clusterUrl});
        return Page.empty();
      }

      // Map to GoldenImageInfo objects, then apply client-side OR filter (supports multiple name= AND conditions)
      List<GoldenImageInfo> allImages = list.getItems().stream()
        .map(OpenshiftResourceMapper::toGoldenImageInfo)
        .collect(Collectors.toList());

      List<String> nameValues = extractAllFieldValues(query, ProviderConstants.GOLDEN_IMAGE_NAME);
      // Always applied, because no name is pushed to the server for VMs. With no name values, the
      // list is returned unchanged.
      allImages = applyClientSideOrFilter(allImages, nameValues, ProviderResourceInfo::getName);

      log.debug("Found {} golden images in [ns: {}] for cluster {}",
        new Object[]{allImages.size(), namespace, clusterUrl});

      return createPage(allImages, query);

    } catch (ProviderException e) {
      throw e;
    } catch (Exception e) {
      throw failDiscovery("Failed to list golden images: " + e.getMessage(), e);
    }
  }

  // ========== VM Image Snapshot Operations ==========

  @Override
  public Page<ImageSnapshotInfo> listImageSnapshots(final ResourceQuery query) {
    log.debug("Listing image snapshots for cluster {}", new Object[]{clusterUrl});

    try {
      // Extract namespace from query (required)
      String namespace = extractNamespaceFromQuery(query);

      // Extract VM names from query (required)
      List<String> vmNames = extractVmNames(query);

      log.debug("Fetching snapshots in [ns: {}] and filtering for vm(s) {}", new Object[]{namespace, vmNames});

      // Fetch all VirtualMachineSnapshots in namespace
      VirtualMachineSnapshotList list = discoveryService.listVirtualMachineSnapshots(namespace);

      if (list == null || list.getItems() == null) {
        log.warn("No snapshots found in [ns: {}] for vm(s) {} for cluster {}",
            new Object[]{namespace, vmNames, clusterUrl});
        return Page.empty();
      }

      // Filter by ownerReference (VM name match — supports OR for multiple vm_name= conditions)
      // Also filter by status.readyToUse so the discovery API only surfaces actionable snapshots.
      List<ImageSnapshotInfo> vmSnapshots = list.getItems().stream()
          .filter(snapshot -> vmNames.stream().anyMatch(vmName -> isOwnedByVm(snapshot, vmName)))
          .filter(snapshot -> snapshot.getStatus() != null
              && Boolean.TRUE.equals(snapshot.getStatus().isReadyToUse()))
          .map(OpenshiftResourceMapper::toImageSnapshotInfo)
          .collect(Collectors.toList());

      log.debug("Found {} ready-to-use snapshots owned by vm(s) {} in namespace [ns: {}] for cluster {}",
          new Object[]{vmSnapshots.size(), vmNames, namespace, clusterUrl});

      return createPage(vmSnapshots, query);

    } catch (ProviderException e) {
      throw e;
    } catch (Exception e) {
      throw failDiscovery("Failed to list image snapshots: " + e.getMessage(), e);
    }
  }

  // ========== Unsupported Operations (Throw Exceptions) ==========

  @Override
  public Page<ComputeContainerInfo> listComputeContainers(final ResourceQuery query) {
    // OpenShift does not have compute containers (clusters don't exist)
    throw operationNotSupported("Compute container listing is not supported for OpenShift");
  }

  @Override
  public Page<StorageContainerInfo> listStorageContainers(final ResourceQuery query) {
    // OpenShift does not have storage containers (datastores)
    // Storage is managed through StorageClasses and PVCs
    throw operationNotSupported("Storage container listing is not supported for OpenShift");
  }

  @Override
  public Page<ComputeProfileInfo> listComputeProfiles(final ResourceQuery query) {
    // OpenShift does not have pre-defined compute profiles like VCF.
    // Instead, it takes raw CPU/memory inputs (vCPU, Cores, RAM, Thread) in the request.
    throw operationNotSupported("OpenShift uses raw CPU/memory inputs (num_cpu, cores_per_socket, "
        + "memory_mib, threads_per_core) instead of pre-defined compute profiles.");
  }

  @Override
  public Page<VmInfo> listVMs(final ResourceQuery query) {
    // OpenShift VMs must exist already - we only read them for filtering context
    // We do not list/discover VMs directly
    throw operationNotSupported("Listing VMs is not supported for OpenShift");
  }

  @Override
  public Page<PolicyInfo> listPolicies(final ResourceQuery query) {
    // OpenShift does not have storage/compute policies
    // Resource constraints are defined in VirtualMachine specs
    throw operationNotSupported("Policy listing is not supported for OpenShift");
  }

  // ========== Pagination Helpers ==========

  /**
   * Creates a Page from a list of items and applies pagination.
   *
   * @param items List of all items
   * @param query Query with page request
   * @param <T> Type of items
   * @return Page with paginated items
   */
  private <T> Page<T> createPage(final List<T> items, final ResourceQuery query) {
    int pageNumber = normalizePageNumber(extractPageNumber(query));
    int pageSize = normalizePageSize(extractPageSize(query));
    int totalElements = items.size();

    // Calculate pagination bounds
    int fromIndex = Math.min((pageNumber - 1) * pageSize, totalElements);
    int toIndex = Math.min(fromIndex + pageSize, totalElements);

    // Extract page items
    List<T> pageItems = fromIndex < totalElements
        ? items.subList(fromIndex, toIndex)
        : Collections.emptyList();

    // The page reports the normalized number and size, not the raw values from the request.
    return Page.<T>builder()
        .items(pageItems)
        .totalElements(totalElements)
        .pageNumber(pageNumber)
        .pageSize(pageSize)
        .build();
  }

  /**
   * Extracts the page number from the query.
   *
   * @param query Resource query
   * @return Page number (1-based), defaults to 1
   */
  private int extractPageNumber(final ResourceQuery query) {
    if (query != null && query.getPageRequest() != null) {
      return query.getPageRequest().getPageNumber();
    }
    return 1; // Default to first page
  }

  /**
   * Extracts the page size from the query.
   *
   * @param query Resource query
   * @return Page size, defaults to DEFAULT_PAGE_SIZE
   */
  private int extractPageSize(final ResourceQuery query) {
    if (query != null && query.getPageRequest() != null) {
      return query.getPageRequest().getPageSize();
    }
    return DEFAULT_PAGE_SIZE; // Default page size
  }

  /**
   * Normalizes page number (ensures positive).
   *
   * @param pageNumber Requested page number
   * @return Normalized page number
   */
  private int normalizePageNumber(final int pageNumber) {
    // Zero or negative page numbers fall back to the first page.
    return pageNumber <= 0 ? 1 : pageNumber;
  }

  /**
   * Normalizes page size (ensures positive).
   *
   * @param pageSize Requested page size
   * @return Normalized page size
   */
  private int normalizePageSize(final int pageSize) {
    // Zero or negative sizes fall back to DEFAULT_PAGE_SIZE, so the page bounds computed above
    // always advance.
    return pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
  }

  // ========== Query Condition Extraction Helpers ==========

  /**
   * Extracts namespace from query filter.
   * Namespace to be searched is mandatory in the query
   * 
   * @param query Resource query
   * @return Namespace
   * @throws ProviderException if no namespace filter is present
   */
  private String extractNamespaceFromQuery(final ResourceQuery query) {
    if (query == null || query.getFilter() == null) {
      throw missingParameter("Namespace filter is required");
    }

    // The first condition on this field wins whatever its operator. This differs from
    // extractAllFieldValues, which only takes EQ conditions.
    for (FilterCondition condition : query.getFilter().getConditions()) {
      if (ProviderConstants.WORKLOAD_CONTAINER_NAME.equals(condition.getField())) {
        return condition.getValue().toString();
      }
    }

    throw missingParameter("Namespace filter is required");
  }
  
  /**
   * Extracts VM names from query filter.
   * Supports multiple vm_name= conditions which will be OR-filtered at the caller side.
   *
   * @param query Resource query
   * @return List of VM names
   * @throws ProviderException if no VM name filter is present
   */
  private List<String> extractVmNames(final ResourceQuery query) {
    // VM names are read from the golden image name key with EQ conditions only.
    List<String> vmNames = extractAllFieldValues(query, ProviderConstants.GOLDEN_IMAGE_NAME);

    if (vmNames.isEmpty()) {
      throw missingParameter("VM name filter is required for listing snapshots");
    }
    return vmNames;
  }

  /**
   * Extracts the network name from query filter for single-value server-side push.
   * Strips namespace prefix if present.
   *
   * @param query Resource query
   * @return Network/NAD name without namespace prefix, or null if absent
   */
  private String extractNameFilterValue(final ResourceQuery query) {
    if (query == null || query.getFilter() == null) {
      return null;
    }
    for (FilterCondition condition : query.getFilter().getConditions()) {
      if (ProviderConstants.NETWORK_NAME.equals(condition.getField())
          && condition.getOp() == Operator.EQ) {
        return stripNamespacePrefix(condition.getValue().toString());
      }
    }
    return null;
  }

  /**
   * Builds a comma-separated field selector string by applying a mapper to each filter condition.
   *
   * @param query Resource query
   * @param conditionMapper Mapper from FilterCondition to a field selector fragment (null to skip)
   * @return Field selector string, or null if no applicable conditions
   */
  private String buildFieldSelector(ResourceQuery query, Function<FilterCondition, String> conditionMapper) {
    if (query == null || query.getFilter() == null) {
      return null;
    }
    List<String> conditions = new ArrayList<>();
    for (FilterCondition condition : query.getFilter().getConditions()) {
      String mapped = conditionMapper.apply(condition);
      if (mapped != null) {
        conditions.add(mapped);
      }
    }
    return conditions.isEmpty() ? null : String.join(",", conditions);
  }

  /**
   * Maps resource query conditions to Kubernetes/OpenShift field selectors for namespaces.
   *
   * <p>Always filters by status.phase=Active since we only care about active namespaces.
   * When a single workload_container_name filter is present, it also pushes that to the field selector.
   * When multiple workload_container_name= values are requested, fetches all active namespaces and applies client-side OR filtering.
   *
   * Supported field selectors for namespaces:
   * - status.phase=Active (always enforced)
   * - metadata.name=<name> (when exactly one workload_container_name= is present)
   *
   * @param query Resource query
   * @return Field selector string (e.g. "status.phase=Active,metadata.name=my-namespace")
   */
  private String buildNamespaceFieldSelector(ResourceQuery query) {
    StringBuilder fieldSelector = new StringBuilder();
    // Always present, so this selector is never null or empty and only Active namespaces are ever
    // listed.
    fieldSelector.append("status.phase=Active");
    
    if (query != null && query.getFilter() != null) {
      List<String> nameValues = extractAllFieldValues(query, ProviderConstants.WORKLOAD_CONTAINER_NAME);
      if (nameValues.size() == 1) {
        // The name is appended as given, so a single-name query only finds an Active namespace
        // with exactly that name.
        fieldSelector.append(",metadata.name=").append(nameValues.get(0));
        log.debug("Filtering namespaces by name: {} (only Active namespaces will be returned)",
            new Object[]{nameValues.get(0)});
      } else if (nameValues.size() > 1) {
        log.debug("OR filter with {} namespace names - fetching all active, will filter client-side",
            new Object[]{nameValues.size()});
      }
    }
    
    return fieldSelector.toString();
  }

  /**
   * Maps resource query conditions to a Kubernetes field selector for NetworkAttachmentDefinitions.
   * Pushes a single network_name= (EQ) value to the API server via "metadata.name=<name>".
   * For no filter or multiple name conditions, returns null (all NADs are fetched; multi-value
   * OR filtering is applied client-side in {@link #listNetworks}).
   *
   * @param query Resource query
   * @return Field selector (e.g. "metadata.name=my-nad"), or null if multi-value or no filter
   */
  private String buildNetworkFieldSelector(ResourceQuery query) {
    if (query == null || query.getFilter() == null) {
      return null;
    }
    List<String> nameValues = extractAllFieldValues(query, ProviderConstants.NETWORK_NAME);
    if (nameValues.size() == 1) {
      // NAD names have no namespace part, e.g. "ns/my-vlan" becomes "metadata.name=my-vlan".
      String nadName = stripNamespacePrefix(nameValues.get(0));
      return "metadata.name=" + nadName;
    }
    if (nameValues.size() > 1) {
      log.debug("OR filter with {} network names — fetching all NADs, will filter client-side",
          new Object[]{nameValues.size()});
    }
    // With no name or several names, all NADs are fetched.
    return null;
  }

  /**
   * Builds label selector for golden images based on filterByLabel parameter.
   * 
   * If filterByLabel=true: applies horizon-golden-image label selector
   * If filterByLabel=false: lists all VMs without label filter
   * If no filterByLabel parameter: lists all VMs without label filter
   * 
   * @param query Resource query that may contain filterByLabel parameter
   * @return Label selector string (null if filterByLabel is false or absent)
   * @throws ProviderException if filterByLabel is provided with an invalid value (not "true" or "false")
   */
  private String buildGoldenImageLabelSelector(final ResourceQuery query) {
    if (query == null || query.getFilter() == null) {
      return null;
    }
    for (FilterCondition condition : query.getFilter().getConditions()) {
      // The field name is case-sensitive, but its value is compared ignoring case. Only the first
      // filterByLabel condition is considered.
      if ("filterByLabel".equals(condition.getField())) {
        String value = condition.getValue() != null ? condition.getValue().toString() : null;
        if ("true".equalsIgnoreCase(value)) {
          log.debug("filterByLabel=true: applying label selector '{}'", 
              new Object[]{"horizon-golden-image"});
          // A selector with only a key matches any VM that carries the label, whatever its value.
          return "horizon-golden-image";
        } else if ("false".equalsIgnoreCase(value)) {
          log.debug("filterByLabel=false: listing all VMs without label filter");
          return null;
        } else {
          // Any value other than true/false, including a null value, is rejected rather than
          // treated as false. It passes through the caller's catch unchanged.
          throw new ProviderException(ProviderErrorType.INVALID_PARAMETER, ProviderType.OPENSHIFT, null, 
              "Invalid value for filterByLabel: '" + value + "'. Expected 'true' or 'false'.");
        }
      }
    }
    return null;
  }

  /**
   * Checks if a VirtualMachineSnapshot is owned by a specific VirtualMachine.
   *
   * @param snapshot VirtualMachineSnapshot to check
   * @param vmName Name of the VirtualMachine
   * @return true if snapshot is owned by the VM
   */
  private boolean isOwnedByVm(
      final VirtualMachineSnapshot snapshot,
      final String vmName
  ) {
    if (snapshot.getMetadata() == null) {
      return false;
    }

    OwnerReference[] ownerRefs = 
        snapshot.getMetadata().getOwnerReferences();

    if (ownerRefs == null) {
      return false;
    }

    for (OwnerReference ref : ownerRefs) {
      // Kind and name must both match. Owner references carry no namespace, so the name is
      // resolved within the namespace that was listed.
      if ("VirtualMachine".equals(ref.getKind()) && vmName.equals(ref.getName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Extracts all values for a given field key that use EQ (equals) operations.
   * Supports multiple AND conditions on the same field key at the querier level
   * (e.g. name=net1&amp;name=net2). Only EQ-operator conditions are collected.
   *
   * @param query expecting the filter conditions to be set
   * @param fieldKey expecting the field key to be extracted
   * @return List of values for the given field key (empty list if none)
   */
  private List<String> extractAllFieldValues(final ResourceQuery query, final String fieldKey) {
    if (query == null || query.getFilter() == null) {
      return Collections.emptyList();
    }
    // Only EQ conditions count. Order is kept and duplicates are not removed.
    return query.getFilter().getConditions().stream()
        .filter(c -> fieldKey.equals(c.getField()) && c.getOp() == Operator.EQ)
        .map(c -> c.getValue().toString())
        .collect(Collectors.toList());
  }

  /**
   * Applies a client-side OR filter to a list: retains only those items whose
   * field value (accessed via {@code fieldExtractor}) appears in {@code values}.
   * If {@code values} is empty, the list is returned unchanged.
   *
   * @param items list of items to filter
   * @param values allowed values (OR semantics); if empty no filter is applied
   * @param fieldExtractor function that extracts the compared string from each item
   * @param <T> item type
   * @return filtered list
   */
  private <T> List<T> applyClientSideOrFilter(
      final List<T> items,
      final List<String> values,
      final Function<T, String> fieldExtractor
  ) {
    // Returns the same list instance, not a copy.
    if (values.isEmpty()) {
      return items;
    }
    // Duplicate values collapse in the set. The original item order is kept.
    Set<String> valueSet = new HashSet<>(values);
    return items.stream()
        .filter(item -> valueSet.contains(fieldExtractor.apply(item)))
        .collect(Collectors.toList());
  }

  /**
   * Strips the namespace prefix from a Multus network annotation value.
   * e.g. "ns/my-vlan" → "my-vlan". Returns the value unchanged for cluster-scoped networks.
   *
   * @param networkName network annotation value, possibly with namespace prefix
   * @return network/NAD name without namespace prefix
   */
  private String stripNamespacePrefix(final String networkName) {
    if (networkName != null && networkName.contains("/")) {
      // Only the text before the first slash is removed: "a/b/c" becomes "b/c". A null passes
      // through as null.
      return networkName.substring(networkName.indexOf('/') + 1);
    }
    return networkName;
  }

  // ========== Error Helpers ==========

  private ProviderException failDiscovery(final String message, final Exception cause) {
    // Logged here at error level. The caller throws the returned exception, so the cause is kept
    // for the stack trace.
    log.error(message, cause);
    return new ProviderException(ProviderErrorType.OPERATION_FAILED,
        ProviderType.OPENSHIFT, null, message, cause);
  }

  private ProviderException missingParameter(final String message) {
    // Callers throw the returned exception. No cluster request has been made at this point.
    log.error(message);
    return new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER,
        ProviderType.OPENSHIFT, null, message);
  }

  private ProviderException operationNotSupported(final String message) {
    // Logged at debug level because these operations are always unsupported for this provider, not
    // failures.
    log.debug(message);
    return new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED,
        ProviderType.OPENSHIFT, null, message);
  }
}
