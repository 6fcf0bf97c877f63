package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.model.AwsBundle;
import com.solbevo.vdi.aws.sdk.model.AwsDirectory;
import com.solbevo.vdi.aws.sdk.model.AwsImage;
import com.solbevo.vdi.aws.sdk.model.AwsKmsKeyInfo;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspaceCreateSpec;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DescribeKeyRequest;
import software.amazon.awssdk.services.kms.model.DescribeKeyResponse;
import software.amazon.awssdk.services.kms.model.KeyListEntry;
import software.amazon.awssdk.services.kms.model.KeyManagerType;
import software.amazon.awssdk.services.kms.model.KeyMetadata;
import software.amazon.awssdk.services.kms.model.KeySpec;
import software.amazon.awssdk.services.kms.model.KeyUsageType;
import software.amazon.awssdk.services.kms.model.KmsException;
import software.amazon.awssdk.services.kms.model.ListAliasesRequest;
import software.amazon.awssdk.services.kms.model.ListAliasesResponse;
import software.amazon.awssdk.services.kms.model.ListKeysRequest;
import software.amazon.awssdk.services.kms.model.ListKeysResponse;
import software.amazon.awssdk.services.servicequotas.ServiceQuotasClient;
import software.amazon.awssdk.services.servicequotas.model.GetServiceQuotaRequest;
import software.amazon.awssdk.services.servicequotas.model.GetServiceQuotaResponse;
import software.amazon.awssdk.services.servicequotas.model.ListServiceQuotasRequest;
import software.amazon.awssdk.services.servicequotas.model.ListServiceQuotasResponse;
import software.amazon.awssdk.services.servicequotas.model.ServiceQuota;
import software.amazon.awssdk.services.workspaces.WorkSpacesClient;
import software.amazon.awssdk.services.workspaces.model.CreateWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.CreateWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceBundlesRequest;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceBundlesResponse;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceDirectoriesRequest;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceDirectoriesResponse;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceImagesRequest;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspaceImagesResponse;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.DescribeWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.FailedCreateWorkspaceRequest;
import software.amazon.awssdk.services.workspaces.model.FailedWorkspaceChangeRequest;
import software.amazon.awssdk.services.workspaces.model.RebootRequest;
import software.amazon.awssdk.services.workspaces.model.RebootWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.RebootWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.RebuildRequest;
import software.amazon.awssdk.services.workspaces.model.RebuildWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.RebuildWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.RestoreWorkspaceRequest;
import software.amazon.awssdk.services.workspaces.model.RestoreWorkspaceResponse;
import software.amazon.awssdk.services.workspaces.model.RunningMode;
import software.amazon.awssdk.services.workspaces.model.StartRequest;
import software.amazon.awssdk.services.workspaces.model.StartWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.StartWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.StopRequest;
import software.amazon.awssdk.services.workspaces.model.StopWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.StopWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.Tag;
import software.amazon.awssdk.services.workspaces.model.TerminateRequest;
import software.amazon.awssdk.services.workspaces.model.TerminateWorkspacesRequest;
import software.amazon.awssdk.services.workspaces.model.TerminateWorkspacesResponse;
import software.amazon.awssdk.services.workspaces.model.UpdateWorkspaceBundleRequest;
import software.amazon.awssdk.services.workspaces.model.UpdateWorkspaceBundleResponse;
import software.amazon.awssdk.services.workspaces.model.WorkSpacesException;
import software.amazon.awssdk.services.workspaces.model.Workspace;
import software.amazon.awssdk.services.workspaces.model.WorkspaceBundle;
import software.amazon.awssdk.services.workspaces.model.WorkspaceDirectory;
import software.amazon.awssdk.services.workspaces.model.WorkspaceImage;
import software.amazon.awssdk.services.workspaces.model.WorkspaceProperties;
import software.amazon.awssdk.services.workspaces.model.WorkspaceRequest;
import software.amazon.awssdk.utils.StringUtils;

/**
 * A helper class to make calls to AWS SDK
 */
public class AwsSdkHandler {
    private static final Logger log = Logger.getLogger(AwsSdkHandler.class);

    /**
     * Maximum number of workspace IDs passed in a single AWS SDK call.
     */
    public static final int MAXIMAL_INSTANCES_PER_SDK_CALL = 25;

    private final WorkSpacesClient workSpacesClient;

    /**
     * One handler per region name. It is shared by every caller of getAwsSdkHandler for that
     * region.
     */
    private static Map<String, AwsSdkHandler> handlersByRegion = new HashMap<>();
    /**
     * Settings last used to build each region's handler. getMaxWorkspaceLimit looks up quota
     * settings here, so a region has a quota only after a handler was obtained for it.
     */
    private static Map<String, WorkspacesClientSettings> settingsByRegion = new HashMap<>();
    private final AwsSdkHelper awsSdkHelper;
    private final KmsClient kmsClient;

    /**
     * Returns the cached handler for the region in the settings. It builds a new handler, with new
     * clients, when none exists or when the passed settings are not equal to the cached ones.
     * Reuse therefore depends entirely on WorkspacesClientSettings.equals.
     */
    public static AwsSdkHandler getAwsSdkHandler(WorkspacesClientSettings settings) {
        String location = settings.getRegion();
        // The presence check, the settings comparison and the writes to both maps run under
        // padLock.
        synchronized (padLock) {
            if (handlersByRegion.containsKey(location)) {
                // Check if cached settings are different from passed settings if so recreate object

                WorkspacesClientSettings cachedSettings = settingsByRegion.get(location);
                if (!settings.equals(cachedSettings)) {
                    // The handler map and the settings map are written together so that
                    // getMaxWorkspaceLimit finds settings that match the handler in use.
                    handlersByRegion.put(location, new AwsSdkHandler(settings));
                    settingsByRegion.put(location, settings);
                    log.debug("AwsSdkHandler updated for location {}", location);
                }
            }
            else {
                handlersByRegion.put(location, new AwsSdkHandler(settings));
                settingsByRegion.put(location, settings);
                log.debug("AwsSdkHandler created for location {}", location);
            }

            // Reads back from the map rather than returning the local instance, so the caller gets
            // whatever handler the map holds for the region after the update.
            AwsSdkHandler response = handlersByRegion.get(location);
            return response;
        }
    }

    /**
     * The helper is given this handler, so each handler and its helper belong together and are
     * replaced together.
     */
    private AwsSdkHandler(WorkspacesClientSettings settings) {
        workSpacesClient = DependencyFactory.workSpacesClient(settings);
        kmsClient = DependencyFactory.kmsClient(settings);
        awsSdkHelper = new AwsSdkHelper(this);
    }

    /**
     * Takes ready-made clients instead of building them from settings. A handler made this way is
     * never put in the region maps.
     */
    AwsSdkHandler(WorkSpacesClient workSpacesClient, KmsClient kmsClient) {
        this.workSpacesClient = workSpacesClient;
        this.kmsClient = kmsClient;
        this.awsSdkHelper = new AwsSdkHelper(this);
    }

    /**
     * Return an KMSClient.
     */
    public KmsClient getKmsClient() {
        return kmsClient;
    }

    /**
     * Return the WorkSpacesClient.
     */
    public WorkSpacesClient getWorkSpacesClient() {
        return workSpacesClient;
    }

    public void sendRequest() {

    }

    /**
     * Get all AWS Directories
     *
     * @return list of all AwsDirectory.
     */
    public List<AwsDirectory> getDirectories() {
        List<AwsDirectory> awsDirectorys = new ArrayList<AwsDirectory>();

        // Calls without retry, following the next token until the last page.
        String nextToken = null;
        do {
            DescribeWorkspaceDirectoriesResponse dwdResponse = workSpacesClient.describeWorkspaceDirectories(
                    DescribeWorkspaceDirectoriesRequest.builder().nextToken(nextToken).build());
            for (WorkspaceDirectory workspaceDirectory : dwdResponse.directories()) {
                AwsDirectory info = AwsDirectory.transform(workspaceDirectory);
                log.trace(info.toString());
                awsDirectorys.add(info);
            }
            nextToken = dwdResponse.nextToken();
        } while (StringUtils.isNotBlank(nextToken));

        return awsDirectorys;
    }

    /**
     * Obtain AwsDirectory information from AWS JAVA SDK.
     *
     * @param directoryId The directory ID that is passed as parameter.
     * @return AwsDirectory The AwsDirectory object.
     */
    public AwsDirectory getDirectoryById(String directoryId) {
        DescribeWorkspaceDirectoriesRequest dwdReq = DescribeWorkspaceDirectoriesRequest.builder().directoryIds(directoryId).build();
        int attempt = 1;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        // Only throttling advances the attempt counter. Any other WorkSpaces error is rethrown on
        // the first occurrence.
        while (attempt <= awsMaxRetryLimit ) {
            try {
                DescribeWorkspaceDirectoriesResponse dwdResponse = workSpacesClient.describeWorkspaceDirectories(dwdReq);
                if (!dwdResponse.hasDirectories() || dwdResponse.directories().isEmpty()) {
                    return null;
                } else {
                    return AwsDirectory.transform(dwdResponse.directories().get(0));
                }
            } catch (WorkSpacesException e) {
                if (isThrottling(e)) {
                    log.warn("Retrying {}/{} due to throttling.", attempt, awsMaxRetryLimit);
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to fetch AWS directory due to error: {}", errorCodeOf(e));
                    throw e;
                }
            }
        }
        // Running out of retries returns null, just like an unknown directory ID, so callers
        // cannot tell the two apart.
        log.error("Max retries exceeded while fetching AWS directory.");
        return null;
    }

    /**
     * Get all KMS keys that are usable for WorkSpaces volume encryption.
     *
     */
    public List<AwsKmsKeyInfo> getApplicableKmsKeys() {
        // Keeps all customer-managed keys. It keeps an AWS-managed key only when one of its
        // aliases equals alias/aws/workspaces, ignoring case, so this depends on getKmsKeys having
        // attached the aliases.
        List<AwsKmsKeyInfo> keys = getKmsKeys();
        return keys.stream()
                .filter(k -> (k.keyManager == AwsKmsKeyInfo.KeyManager.CUSTOMER_MANAGED)
                    || (k.keyManager == AwsKmsKeyInfo.KeyManager.AWS_MANAGED
                        && k.aliases != null
                        && k.aliases.stream().anyMatch(alias -> "alias/aws/workspaces".equalsIgnoreCase(alias)))
                )
                .toList();
    }

    /**
     * Get all AWS KMS keys.
     *
     * @return list of all AwsKmsKeyInfo.
     */
    public List<AwsKmsKeyInfo> getKmsKeys() {
        List<AwsKmsKeyInfo> awsKmsKeyInfos = new ArrayList<>();
        String marker = null;

        // Each listed key costs one describeKey call in keyInfoFor, so a page of N keys makes N +
        // 1 KMS calls before alias lookup.
        do {
            ListKeysResponse response = getKmsKeysFromProvider(marker);

            if (response.keys() != null) {
                for (KeyListEntry keyListEntry : response.keys()) {
                    AwsKmsKeyInfo info = keyInfoFor(keyListEntry.keyId());
                    if (info != null) {
                        awsKmsKeyInfos.add(info);
                    }
                }
            }

            // More pages are fetched only when the response is truncated and carries a non-empty
            // marker.
            if (!hasMoreKeys(response)) {
                break;
            }
            marker = response.nextMarker();
        } while (true);

        // Attach alias names to keys
        attachAliases(awsKmsKeyInfos);

        return awsKmsKeyInfos;
    }
    /**
     * Requires both the truncated flag and a non-empty marker, so a truncated page without a
     * marker ends paging.
     */
    private boolean hasMoreKeys(ListKeysResponse response) {
        return Boolean.TRUE.equals(response.truncated())
                && response.nextMarker() != null
                && !response.nextMarker().isEmpty();
    }
    /**
     * Any failure in building the alias map is swallowed. The keys are still returned, but their
     * aliases stay unset, which drops AWS-managed keys from getApplicableKmsKeys.
     */
    private void attachAliases(List<AwsKmsKeyInfo> infos) {
        try {
            Map<String, List<String>> aliasesByArn = aliasesByKeyArn();
            for (AwsKmsKeyInfo info : infos) {
                List<String> aliases = aliasesByArn.get(info.keyArn);
                if (aliases != null && !aliases.isEmpty()) {
                    info.aliases = aliases;
                }
            }
        } catch (Exception e) {
            log.debug("Failed to enrich KMS keys with aliases: {}", e.getMessage());
        }
    }
    /**
     * Helper that fetches one page of KMS keys, retrying on throttling, and returns the raw response.
     */
    public ListKeysResponse getKmsKeysFromProvider(String marker) {
        int attempt = 1;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        // Throttling is retried only while attempt is below the limit. A throttled final attempt
        // is rethrown rather than ending the loop, so the loop exits by return or throw.
        while (attempt <= awsMaxRetryLimit) {
            try {
                ListKeysRequest req = ListKeysRequest.builder()
                        .marker(marker)
                        .build();
                return kmsClient.listKeys(req);
            } catch (KmsException e) {
                // Retry for transient errors
                if (isThrottling(e) && attempt < awsMaxRetryLimit) {
                    log.trace("Transient error listing KMS keys, attempt {}/{}: {}", attempt, awsMaxRetryLimit, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to list KMS keys: {}", e.getMessage());
                    throw e;
                }
            }
        }
        // Reached only when the configured retry limit is below 1.
        return null;
    }

    /**
     * Map a KMS key ID to supported AwsKmsKeyInfo, or null if ineligible.
     */
    private AwsKmsKeyInfo keyInfoFor(String keyId) {
        // A key is kept only if it is enabled, SYMMETRIC_DEFAULT, ENCRYPT_DECRYPT, and managed by
        // AWS or by the customer. Anything else yields null and is skipped by getKmsKeys.
        DescribeKeyResponse dkResp = getKmsExtendedInfoFromProvider(keyId);
        KeyMetadata keyMetadata = dkResp.keyMetadata();
        if (keyMetadata != null && keyMetadata.enabled()) {
            if (keyMetadata.keySpec() != KeySpec.SYMMETRIC_DEFAULT) {
                log.trace("KMS key {} has unsupported key spec {}; skipping", keyMetadata.arn(), keyMetadata.keySpec());
                return null;
            }

            if (keyMetadata.keyUsage() != KeyUsageType.ENCRYPT_DECRYPT) {
                log.trace("KMS key {} has unsupported key usage {}; skipping", keyMetadata.arn(), keyMetadata.keyUsage());
                return null;
            }

            KeyManagerType keyManagerType = keyMetadata.keyManager();
            if (keyManagerType == null) {
                log.trace("KMS key {} has null key manager type; skipping", keyMetadata.arn());
                return null;
            }

            AwsKmsKeyInfo info = new AwsKmsKeyInfo();
            // Key manager values other than AWS and CUSTOMER, including ones this SDK build does
            // not know, are dropped.
            if (keyManagerType == KeyManagerType.AWS) {
                info.keyManager = AwsKmsKeyInfo.KeyManager.AWS_MANAGED;
            } else if (keyManagerType == KeyManagerType.CUSTOMER) {
                info.keyManager = AwsKmsKeyInfo.KeyManager.CUSTOMER_MANAGED;
            } else {
                return null;
            }

            info.keyId = keyMetadata.keyId();
            info.keyArn = keyMetadata.arn();
            info.description = keyMetadata.description();
            info.keyState = keyMetadata.keyStateAsString();
            // A missing multi-region flag counts as single-region.
            info.multiRegion = keyMetadata.multiRegion() != null ? keyMetadata.multiRegion() : false;
            // Instant.toString gives ISO-8601 text in UTC, such as 2020-01-02T03:04:05Z.
            info.creationDate = keyMetadata.creationDate() != null ? keyMetadata.creationDate().toString() : null;
            return info;
        }
        return null;
    }

    /**
     * Helper that retrieves the KMS metadata for the given keyId.
     */
    public DescribeKeyResponse getKmsExtendedInfoFromProvider(String keyId) {
        int attempt = 1;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        while (attempt <= awsMaxRetryLimit) {
            try {
                DescribeKeyRequest dkReq = DescribeKeyRequest.builder()
                .keyId(keyId)
                .build();
                return kmsClient.describeKey(dkReq);
            } catch (KmsException e) {
                // Retry for transient errors
                if (isThrottling(e) && attempt < awsMaxRetryLimit) {
                    log.trace("Transient error describing KMS key info, attempt {}/{}: {}", attempt, awsMaxRetryLimit, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to describe KMS key info: {}", e.getMessage());
                    throw e;
                }
            }
        }
        // Reached only when the configured retry limit is below 1, since every throttled final
        // attempt is rethrown.
        return null;
    }

    /**
     * Alias entries name their target by key ID, while AwsKmsKeyInfo is keyed by ARN. Each target
     * is therefore resolved to its ARN with one describeKey call per distinct target key.
     */
    private Map<String, List<String>> aliasesByKeyArn() throws AwsSdkException {
        // Build mapping from targetKeyId -> list[aliasName]
        Map<String, List<String>> aliasesByTargetKeyId = new HashMap<>();
        String marker = null;
        do {
            ListAliasesResponse aliasesResponse = getKmsAliasesFromProvider(marker);
            if (aliasesResponse.aliases() != null) {
              aliasesResponse.aliases().forEach(alias -> {
                    // Aliases with no target key or no name are skipped, since they cannot be
                    // attached to a key.
                    if (alias.targetKeyId() != null && alias.aliasName() != null) {
                        aliasesByTargetKeyId.computeIfAbsent(alias.targetKeyId(), k -> new ArrayList<>()).add(alias.aliasName());
                    }
                });
            }
            // Paging stops on a null or empty marker.
            marker = aliasesResponse.nextMarker();
        } while (marker != null && !marker.isEmpty());

        // Resolve targetKeyId -> keyArn and return mapping keyArn -> aliases
        Map<String, List<String>> byKeyArn = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : aliasesByTargetKeyId.entrySet()) {
            try {
                DescribeKeyResponse target = getKmsExtendedInfoFromProvider(entry.getKey());
                if (target.keyMetadata() != null && target.keyMetadata().arn() != null) {
                    byKeyArn.put(target.keyMetadata().arn(), entry.getValue());
                }
            } catch (Exception ex) {
                // A target that cannot be described loses its aliases, but the other keys keep
                // theirs.
                log.trace("Failed to describe key for alias mapping with keyId {}: {}", entry.getKey(), ex.getMessage());
            }
        }
        return byKeyArn;
    }

    public ListAliasesResponse getKmsAliasesFromProvider(String marker)
            throws AwsSdkException {
        int attempt = 1;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        while (attempt <= awsMaxRetryLimit) {
            try {
                ListAliasesRequest req = ListAliasesRequest.builder().marker(marker).build();
                return kmsClient.listAliases(req);
            } catch (KmsException e) {
                // Retry for transient errors
                if (isThrottling(e) && attempt < awsMaxRetryLimit) {
                    log.warn("Transient error listing KMS key aliases, attempt {}/{}: {}", attempt, awsMaxRetryLimit, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to list KMS key aliases: {}", e.getMessage());
                    // Unlike the listKeys and describeKey helpers, failures here are wrapped in
                    // the checked AwsSdkException.
                    throw new AwsSdkException("AWS KMS listAliases failed", e);
                }
            }
        }
        // Reached only when the configured retry limit is below 1.
        throw new AwsSdkException("Exceeded retries listing KMS key aliases");
    }

    /**
     * Get all AWS Bundles.
     *
     * @return list of all AwsBundle.
     */
    public List<AwsBundle> getBundles() {
        List<AwsBundle> infos = new ArrayList<AwsBundle>();
        String nextToken = null;
        // Pages until the service returns no next token. A non-throttling error or exhausted
        // retries on any page throws and discards the pages already read.
        do {
            DescribeWorkspaceBundlesRequest bundlesRequest = DescribeWorkspaceBundlesRequest.builder()
                .nextToken(nextToken).build();
            DescribeWorkspaceBundlesResponse bundlesResponse = describeBundles(bundlesRequest);
            infos.addAll(toAwsBundles(bundlesResponse));
            nextToken = bundlesResponse.nextToken();
        }
        while (nextToken != null);
        return infos;
    }

    /**
     * Retrieves workspace bundles information from the AWS SDK with retry handling for rate limits.
     *
     * @param bundlesRequest The request to describe workspace bundles, which specifies the request
     *                       parameters for fetching information from AWS Workspaces service.
     * @return The response containing the details of the workspace bundles.
     *
     * @throws WorkSpacesException If an error occurs while fetching the bundles from the AWS Workspaces service.
     * This exception is rethrown if it is not related to throttling (rate limiting).
     */
    private DescribeWorkspaceBundlesResponse describeBundles(DescribeWorkspaceBundlesRequest bundlesRequest) {
        // Starts at 0, unlike the 1-based loops. The throttled retries are counted against the
        // limit before each wait, so up to limit + 1 calls are made (21 with the default 20), and
        // the first backoff wait receives 0.
        int attempt = 0;

        // Each page gets its own retry budget because getBundles calls this once per page.
        while (true) { // Infinite loop, we will either return or throw exceptions, ensuring retries occur when needed
            try {
                return workSpacesClient.describeWorkspaceBundles(bundlesRequest); // Try to fetch the workspace bundles from AWS
            } catch (WorkSpacesException e) {
                // Check if the exception is due to rate limiting and we have not exceeded the retry limit
                if (attempt < getAwsMaxRetryLimit() && isThrottling(e)) {
                    log.error("Rate limit exceeded while fetching aws workspace bundles. retry Attempt {}", attempt + 1);
                    // Sleep for an increasing interval (exponential backoff) before the next retry attempt
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to fetch aws workspace bundles");
                    // If it's not a rate limit issue or we've exceeded the retry limit, throw the exception
                    throw e;
                }
            }
        }
    }

    /**
     * Converts the AWS DescribeWorkspaceBundlesResponse into a list of AwsBundle objects,
     * including the associated operating system information by fetching corresponding images.
     *
     * @param bundlesResponse The response from AWS containing the workspace bundles.
     * @return A list of AwsBundle objects, each containing details about a workspace bundle.
     */
    private List<AwsBundle> toAwsBundles(DescribeWorkspaceBundlesResponse bundlesResponse) {
        // Bundles that share an image contribute its ID once per bundle to the image request.
        List<AwsBundle> infos = new ArrayList<AwsBundle>();

        // Retrieve the list of image IDs from the bundles
        List<String> imageIds = Optional.ofNullable(bundlesResponse.bundles())
                                        .orElseGet(Collections::emptyList) // If bundles are null, use an empty list
                                        .stream() // Stream through the list of bundles
                                        .map(WorkspaceBundle::imageId) // Get the image ID for each bundle
                                        .collect(Collectors.toList()); // Collect the image IDs into a list

        // Fetch the image details for the extracted image IDs and map them to a map of image ID -> WorkspaceImage
        Map<String, WorkspaceImage> imageIdToWorkspaceImageMap = getImageIdToWorkspaceImageMap(imageIds);

        // Loop through each WorkspaceBundle and transform it into AwsBundle
        for (software.amazon.awssdk.services.workspaces.model.WorkspaceBundle workspaceBundle : bundlesResponse.bundles()) {
            AwsBundle info = AwsBundle.transform(workspaceBundle); // Transform WorkspaceBundle to AwsBundle

            // If the image ID is valid and exists in the map, set the operating system information
            if (imageIdToWorkspaceImageMap != null && !imageIdToWorkspaceImageMap.isEmpty()
                    && imageIdToWorkspaceImageMap.get(info.imageId) != null) {
                // The lookup map is null when no images came back and empty when there were no
                // IDs, so both are tolerated. A bundle whose image is missing keeps its operating
                // system unset.
                info.operatingSystem = imageIdToWorkspaceImageMap.get(info.imageId).operatingSystem().typeAsString();
            }

            log.trace(info.toString()); // Log the transformed bundle
            infos.add(info); // Add the transformed AwsBundle to the list
        }

        // Return the list of transformed AwsBundle objects
        return infos;
    }


    /**
     * Obtain AwsBundle information from AWS JAVA SDK.
     *
     * @param bundleId The bundle ID that is passed as parameter.
     * @return AwsBundle The AwsBundle object.
     */
    public AwsBundle getBundleById(String bundleId) {
        DescribeWorkspaceBundlesRequest dwbReq =
            DescribeWorkspaceBundlesRequest.builder().bundleIds(bundleId).build();

        int attempt = 1;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        // Only throttling advances the attempt counter. Other errors are rethrown at once.
        while (attempt <= awsMaxRetryLimit) {
            try {
                DescribeWorkspaceBundlesResponse dwbResponse = workSpacesClient.describeWorkspaceBundles(dwbReq);
                if (!dwbResponse.hasBundles() || dwbResponse.bundles().isEmpty()) {
                    return null;
                } else {
                    return AwsBundle.transform(dwbResponse.bundles().get(0));
                }
            } catch (WorkSpacesException e) {
                if (isThrottling(e)) {
                    log.warn("Retrying {}/{} due to throttling.", attempt, awsMaxRetryLimit);
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to fetch AWS bundle due to error: {}", errorCodeOf(e));
                    throw e;
                }
            }
        }
        // Running out of retries returns null, the same result as an unknown bundle ID.
        log.error("Max retries exceeded while fetching AWS bundle.");
        return null;
    }

    /**
     * @param e The exception we've just received.
     * @return Whether the given exception represent a throttling response
     */
    private boolean isThrottling(WorkSpacesException e) {
        // Matches only the exact error code ThrottlingException. The Service Quotas loops use the
        // SDK's isThrottlingException() instead, which applies its own test.
        return e.awsErrorDetails() != null && "ThrottlingException".equals(e.awsErrorDetails().errorCode());
    }

     /**
     * @param e The exception we've just received.
     * @return a string representing the error code
     */
    private static String errorCodeOf(WorkSpacesException e) {
        // Gives "unknown" for log lines when the exception carries no error details.
        return e.awsErrorDetails() != null ? e.awsErrorDetails().errorCode() : "unknown";
    }

    /**
 * @param e The exception we've just received.
 * @return Whether the given exception represents a throttling response
 */
private boolean isThrottling(KmsException e) {
    // Null-tolerant, unlike the WorkSpaces overload.
    if (e == null) {
        return false;
    }
    
    if (e.awsErrorDetails() == null) {
        return false;
    }
    
    return "ThrottlingException".equals(e.awsErrorDetails().errorCode());
}
    /**
     * Get all AWS WorkSpaces.
     *
     * @return list of all AwsWorkspace.
     */
    public List<AwsWorkspace> getWorkspaces() {
        List<AwsWorkspace> awsWorkSpaces = new ArrayList<AwsWorkspace>();

        // Calls without retry, following the next token until the last page.
        String nextToken = null;
        do {
            DescribeWorkspacesResponse dwResponse = workSpacesClient.describeWorkspaces(
                    DescribeWorkspacesRequest.builder().nextToken(nextToken).build());
            for (Workspace workspace : dwResponse.workspaces()) {
                AwsWorkspace wInfo = AwsWorkspace.transform(workspace);
                log.trace(wInfo.toString());
                awsWorkSpaces.add(wInfo);
            }
            nextToken = dwResponse.nextToken();
        } while (StringUtils.isNotBlank(nextToken));

        return awsWorkSpaces;
    }

    /**
    * Finds the quota code of the WorkSpaces quota in the "workspaces" service quotas.
    *
    * @param serviceQuotaClient the ServiceQuotasClient instance
    * @return the quota code
    */
    public static String findWorkspacesQuotaCode(ServiceQuotasClient serviceQuotaClient) {
        // Pages through the quotas of the service "workspaces" and returns the code of the first
        // quota whose name equals "workspaces", ignoring case. It never throws for SDK failures:
        // any non-throttling error, exhausted retries or no match gives null.
        String nextToken = null;
        int attempt;
        ListServiceQuotasRequest request;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();

        do {
            ListServiceQuotasResponse response = null;
            request = ListServiceQuotasRequest.builder()
                    .serviceCode("workspaces")
                    .nextToken(nextToken)
                    .build();

            // Retry logic ONLY for the SDK call
            attempt = 1;
            // The attempt counter is reset for every page, so each page gets the full retry
            // budget.
            while (attempt <= awsMaxRetryLimit) {
                try {
                    response = serviceQuotaClient.listServiceQuotas(request);
                    break;
                } catch (Exception e) {
                    // Check if throttling for retry logic
                    boolean isThrottling = (e instanceof AwsServiceException &&
                            ((AwsServiceException) e).isThrottlingException());
                    // A throttled final attempt is not retried. It falls through to the null
                    // return.
                    if (isThrottling && attempt < awsMaxRetryLimit) {
                        log.warn("Retrying findWorkspacesQuotaCode {}/{} due to throttling.", attempt, awsMaxRetryLimit);
                        AwsSdkHelper.exponentialBackoffWait(attempt++);
                    } else {
                        log.error("Failed to list service quotas after {}/{} attempts: {}", attempt, awsMaxRetryLimit, e.getMessage());
                        return null;
                    }
                }
            }

            // All logic outside retries
            if (response == null) {
                // Reached only when the configured retry limit is below 1, since every failure
                // path inside the loop returns.
                log.error("Failed to get response from listServiceQuotas");
                return null;
            }

            for (ServiceQuota quota : response.quotas()) {
                String quotaName = quota.quotaName();
                log.trace("Checking quota: {} with code: {}", quotaName, quota.quotaCode());
                if (quotaName != null && quotaName.equalsIgnoreCase("workspaces")) {
                    log.trace("Found WorkSpaces quota code: {} for quota: {}",
                            quota.quotaCode(), quotaName);
                    return quota.quotaCode();
                }
            }

            nextToken = response.nextToken();
        } while (!StringUtils.isBlank(nextToken));

        log.error("Failed to find WorkSpaces quota code from AWS Service Quotas");
        return null;
    }


    /**
     * Static, so one quota code is shared across all regions and settings. It is looked up once.
     * While the lookup yields null, each getQuotaValue call tries the lookup again.
     */
    private static volatile String workspacesQuotaCode;

    /**
     * Guards the two region maps in getAwsSdkHandler.
     */
    protected static final Object padLock = new Object();

    /**
    * Retrieves the quota value for the specified serviceCode and quotaCode from the WorkSpaces service quotas.
    *
    * @param serviceCode the service code
    * @param awsWorkspaceSettings the AWS workspace settings
    * @return the quota value
    */
    public static ServiceQuota getQuotaValue(String serviceCode, WorkspacesClientSettings awsWorkspaceSettings) {
        int attempt;
        GetServiceQuotaRequest request;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();

        // A new client is opened for every call and closed when the block exits, including on the
        // early returns.
        try (ServiceQuotasClient serviceQuotaClient = DependencyFactory.serviceQuotasClient(awsWorkspaceSettings)) {
            // Look up the quota code once and cache it
            if (workspacesQuotaCode == null) {
                // The cached code comes from the first region that asks. It is reused for every
                // later region and for every serviceCode passed in.
                workspacesQuotaCode = findWorkspacesQuotaCode(serviceQuotaClient);
            }

            if (StringUtils.isBlank(workspacesQuotaCode)) {
                log.error("WorkSpaces quota code is blank, cannot retrieve quota value");
                return null;
            }

            // serviceCode selects the service for the value lookup, while the quota code was
            // always found under "workspaces".
            request = GetServiceQuotaRequest.builder()
                    .serviceCode(serviceCode)
                    .quotaCode(workspacesQuotaCode)
                    .build();

            attempt = 1;
            while (attempt <= awsMaxRetryLimit) {
                try {
                    GetServiceQuotaResponse response = serviceQuotaClient.getServiceQuota(request);
                    ServiceQuota quota = response.quota();
                    log.trace("Retrieved WorkSpaces quota: {} with value: {}",
                            quota.quotaName(), quota.value());
                    return quota;
                } catch (Exception e) {
                    // Check if throttling for retry logic
                    boolean isThrottling = (e instanceof AwsServiceException &&
                            ((AwsServiceException) e).isThrottlingException());
                    // As in findWorkspacesQuotaCode, a throttled final attempt is not retried and
                    // yields null.
                    if (isThrottling && attempt < awsMaxRetryLimit) {
                        log.warn("Retrying getQuotaValue {}/{} due to throttling.", attempt, awsMaxRetryLimit);
                        AwsSdkHelper.exponentialBackoffWait(attempt++);
                    } else {
                        log.error("Failed to retrieve service quota after {}/{} attempts: {}", attempt, awsMaxRetryLimit, e.getMessage());
                        return null;
                    }
                }
            }

            // Fail safe
            return null;
        }
    }

    /**
     * Gets the current number of WorkSpaces in the account.
     *
     * @return total count of existing WorkSpaces, or -1 if unable to retrieve it
     * @throws AwsSdkException if unable to retrieve the workspace count
     */
    public int getCurrentWorkspaceCount() throws AwsSdkException {
    // Counts every workspace across all DescribeWorkspaces pages. Any failure gives -1, which
    // canCreateAdditionalWorkspaces treats as permission to proceed.
    int totalCount = 0;
    String nextToken = null;
    int awsMaxRetryLimit = getAwsMaxRetryLimit();

    try {
        do {
            DescribeWorkspacesRequest request = DescribeWorkspacesRequest.builder()
                    .nextToken(nextToken)
                    .build();
            DescribeWorkspacesResponse response = describeWorkspacesWithRetry(request, awsMaxRetryLimit);

            if (response != null && response.workspaces() != null) {
                totalCount += response.workspaces().size();
            }

            // A null response ends the paging with the count reached so far.
            nextToken = response == null ? null : response.nextToken();
        } while (nextToken != null && !nextToken.isEmpty());
    } catch (AwsSdkException e) {
        log.trace(
            "Unable to retrieve current WorkSpaces count due to AWS SDK error: {}. Allowing creation to avoid blocking. Error: {}",
            e.getMessage(), e);
        return -1;
    } catch (RuntimeException e) {
        // WorkSpacesException is unchecked, so non-throttling service errors rethrown by
        // describeWorkspacesWithRetry land here and also yield -1.
        log.trace(
            "Unexpected error while retrieving current WorkSpaces count: {}. Allowing creation to avoid blocking. Error: {}",
            e.getMessage(), e);
        return -1;
    }

    return totalCount;
}


    /**
     * Calls describeWorkspaces for the provided request with retry handling for throttling.
     * Retries are bounded by maxAttempts and use exponential backoff through AwsSdkHelper.
     *
     * @param request the DescribeWorkspacesRequest to execute
     * @param maxAttempts maximum number of attempts
     * @return DescribeWorkspacesResponse response
     * @throws AwsSdkException if all retries are exhausted or a non-retryable error occurs
     */
    private DescribeWorkspacesResponse describeWorkspacesWithRetry(
            DescribeWorkspacesRequest request,
            int maxAttempts) throws AwsSdkException {
        int attempt = 1; // 1-based attempts for consistency with other methods

        while (attempt <= maxAttempts ) {
            try {
                return workSpacesClient.describeWorkspaces(request);
            } catch (WorkSpacesException e) {
                if (isThrottling(e)) {
                    // A throttled final attempt still waits before the loop exits with the
                    // exception below.
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to retrieve current WorkSpaces count due to error: {}", errorCodeOf(e), e);
                    throw e;
                }
            }
        }

        // Thrown after maxAttempts throttled calls, for example 20 calls with the default limit.
        throw new AwsSdkException("Max retries exceeded while paginating DescribeWorkspaces");
    }

    /**
     * Gets the maximum number of WorkSpaces that can be created in the account.
     * This is based on AWS service quotas.
     *
     * @return maximum WorkSpaces limit, or -1 if unable to retrieve
     */
    public int getMaxWorkspaceLimit(String region) {
        // Settings are taken from the shared region map, not from this handler. A region that
        // never went through getAwsSdkHandler gives -1.
        try {
            if (region == null) {
                log.trace("Region is not available on AwsSdkHandler");
                return -1;
            }
            
            WorkspacesClientSettings settings;
            synchronized (padLock) {
                settings = settingsByRegion.get(region);
            }
            if (settings == null) {
                log.trace("No WorkspacesClientSettings found for region {}", region);
                return -1;
            }
            
            ServiceQuota quotaValue = getQuotaValue("workspaces", settings);
            if (quotaValue == null || quotaValue.value() == null) {
                return -1;
            }
            // The quota value is a Double and is truncated, so 1200.0 becomes 1200.
            return quotaValue.value().intValue();
            
        } catch (Exception e) {
            log.error("Failed to retrieve WorkSpaces quota for region {}", region != null ? region : "unknown", e);
            return -1;
        }
    }

    /**
     * Checks if additional WorkSpaces can be created within the account limit.
     *
     * @param requestedWorkspaceCount number of WorkSpaces to create
     * @param region region name
     * @return true if creation is allowed, false otherwise
     * @throws AwsSdkException if unable to retrieve workspace counts
     */
    public boolean canCreateAdditionalWorkspaces(int requestedWorkspaceCount, String region) throws AwsSdkException {
    // A zero or negative request passes without any AWS call.
    if (requestedWorkspaceCount <= 0) {
        log.debug("canCreateAdditionalWorkspaces: requested count is {} (<= 0), short-circuiting check.", requestedWorkspaceCount);
        return true;
    }

    // Both lookups fail open: -1 from either one allows creation.
    int maxLimit = getMaxWorkspaceLimit(region);
    if (maxLimit == -1) {
        log.warn("WorkSpaces quota is unavailable. Allowing creation to avoid blocking. Region: {}", region);
        return true;
    }

    int currentCount = getCurrentWorkspaceCount();
    if (currentCount == -1) {
        log.warn("Current WorkSpaces count is unavailable. Allowing creation to avoid blocking. Region: {}", region);
        return true;
    }

    // For example, with max = 100 and used = 97, available is 3. A request for 3 is allowed, while
    // a request for 4 is refused.
    int availableSlots = maxLimit - currentCount;
    log.debug(
        "Workspace limit check: max={}, used={}, available={}, requested={}",
        maxLimit, currentCount, availableSlots, requestedWorkspaceCount
    );

    return availableSlots >= requestedWorkspaceCount;
}

    /**
     * Retrieves all WorkSpace images available in the AWS account.
     *
     * @return a list of {@link AwsImage} objects representing available WorkSpace images.
     *         Returns an empty list if no images are found or an error occurs.
     */
    public List<AwsImage> getImages() {
        // Any exception ends paging and returns the images gathered so far, so a partial list
        // looks the same as a complete one.
        List<AwsImage> infos = new ArrayList<>();
        String nextToken = null;
        do {
            try {
                DescribeWorkspaceImagesRequest imagesRequest = DescribeWorkspaceImagesRequest.builder()
                        .nextToken(nextToken)
                        .build();
                // This call has no throttling retry, unlike describeImagesWithRetry.
                DescribeWorkspaceImagesResponse imagesResponse = workSpacesClient.describeWorkspaceImages(imagesRequest);

                // Check for null response
                if (imagesResponse == null || imagesResponse.images() == null) {
                    log.warn("Received null response or empty image list from WorkSpaces API.");
                    break;
                }

                // Process images
                List<AwsImage> awsImages = imagesResponse.images().stream()
                        .map(AwsImage::transform)
                        .collect(Collectors.toList());

                infos.addAll(awsImages);
                nextToken = imagesResponse.nextToken();

            } catch (Exception e) {
                log.error("Unexpected error fetching WorkSpace images", e);
                break;
            }
        } while (nextToken != null);

        return infos;
    }

    /**
     * Retrieves a map of image IDs to their corresponding WorkspaceImage objects.
     * If the provided list of image IDs is null or empty, an empty map is returned.
     * If the response from the API contains no images, null is returned.
     *
     * @param imageIds The list of image IDs to retrieve.
     * @return A map of image IDs to WorkspaceImage objects, or null if no images are found.
     */
    public Map<String, WorkspaceImage> getImageIdToWorkspaceImageMap(List<String> imageIds) {
        // Check if the provided imageIds list is null or empty, and return empty map if true
        if (imageIds == null || imageIds.isEmpty()) {
            // There are three outcomes: an empty map when no IDs are given and no call is made,
            // null when the service returns no images, and otherwise a map keyed by image ID.
            // Collectors.toMap throws IllegalStateException if the response lists one image ID
            // twice.
            return Collections.emptyMap(); // Return an empty map to indicate no images
        }

        // Fetch workspace images from the provider based on imageIds
        DescribeWorkspaceImagesResponse imagesResponse = describeImagesWithRetry(imageIds);

        // Check if the response contains images and convert them into a map: imageId -> WorkspaceImage
        return Optional.ofNullable(imagesResponse.images())
                .filter(images -> !images.isEmpty()) // Filter out empty image lists
                .map(images -> images.stream() // Stream over the list of images
                    .collect(Collectors.toMap(WorkspaceImage::imageId, image -> image))) // Map image ID to image
                .orElse(null); // Return null if no images are found
    }



    /**
     * Retrieves the workspace image for the given image ID from AWS Workspaces.
     * If the image is found, the first image in the response is returned; otherwise, null is returned.
     * The method includes retry logic to handle rate limiting or failures.
     *
     * @param imageId The unique identifier of the workspace image to be fetched.
     * @return The WorkspaceImage object if found, or null if no image with the provided ID exists.
     */
    public WorkspaceImage getImageById(final String imageId) {
        // Fetch the images from the provider using the imageId
        DescribeWorkspaceImagesResponse response = describeImagesWithRetry(List.of(imageId));

        // Check if the response contains any images and return the first image if present
        if (!response.images().isEmpty()) {
            // The request names a single ID, so the first image is the match.
            return response.images().get(0);
        }

        // Return null if no images are found with the given imageId
        return null;
    }


    /**
     * Describes the workspace images using the provided image IDs with retry handling.
     * This method attempts to fetch the workspace images and retries up to the configured retry limit in case of rate limiting.
     * If the exception is due to rate limiting, it will wait using an exponential backoff strategy before retrying.
     *
     * @param imageIds The list of image IDs to be fetched.
     * @return The response containing the workspace images.
     * @throws WorkSpacesException If the workspace images cannot be fetched after the max retries or due to other errors.
     */
    private DescribeWorkspaceImagesResponse describeImagesWithRetry(List<String> imageIds) {
        // A single request names all the IDs, so toAwsBundles makes one image lookup per bundle
        // page rather than one per bundle.
        DescribeWorkspaceImagesRequest imagesRequest = DescribeWorkspaceImagesRequest.builder().imageIds(imageIds).build();
        // Zero-based like describeBundles, so up to limit + 1 calls are made and the first backoff
        // wait receives 0.
        int attempt = 0;  // Track the number of attempts for retry purposes

        while (true) {  // Infinite loop with control over exit points
            try {
                // Attempt to fetch the workspace images from the provider
                return workSpacesClient.describeWorkspaceImages(imagesRequest);
            } catch (WorkSpacesException e) {
                // Check if the exception is due to rate limiting and retry if we haven't reached the max retries
                if (attempt < getAwsMaxRetryLimit() && isThrottling(e)) {
                    log.error("Rate limit exceeded while fetching aws workspace image. retry Attempt {}", attempt + 1);
                    // Implement exponential backoff before retrying
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                } else {
                    log.error("Failed to fetch aws workspace image");
                    // Rethrow the exception if we can't retry any more or it's not a rate limit exception
                    throw e;
                }
            }
        }
    }



    /**
     * Get one or more AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to get information for.
     * @return list of all AwsWorkspace.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> getWorkspaces(List<String> workspaceIds) throws AwsSdkException {
        // IDs are described 25 per call. Beyond 25, a batch that keeps failing yields placeholder
        // entries with hasFailures set instead of an exception.
        return inBatches(this::getWorkspacesRetryable, workspaceIds, AwsSdkHandler.MAXIMAL_INSTANCES_PER_SDK_CALL);
    }

    /*
     * Get one or more AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to get information for.
     * @return list of all AwsWorkspace.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> getWorkspacesRetryable(List<String> workspaceIds) throws AwsSdkException {
        // Null or empty input is refused before any call, so no empty DescribeWorkspaces request
        // is sent.
        List<AwsWorkspace> awsWorkSpaces = new ArrayList<>();
        List<String> workspaceIdList = new ArrayList<>();
        int attempt = 1;

        if (workspaceIds == null || workspaceIds.isEmpty()) {
            throw new AwsSdkException("Workspace IDs cannot be null or empty");
        }

        workspaceIdList.addAll(workspaceIds);
        // Exceptions that handleFailure deems retryable are retried. The last attempt throws
        // AwsSdkException carrying only the message, without the cause.
        while (attempt <= getAwsMaxRetryLimit()) {
            try {
                awsWorkSpaces = getWorkspacesCore(workspaceIdList);
                break;
            } catch (Exception e) {
                String message = String.format("Failed to get workspace with workspaceIds %s in attempt %d.", workspaceIds, attempt);
                if (!handleFailure(e, message)) {
                    throw new AwsSdkException(message);
                }
                else if (attempt == getAwsMaxRetryLimit()) {
                    throw new AwsSdkException(message);
                }
                else {
                    AwsSdkHelper.exponentialBackoffWait(attempt++);
                }
            }
        }
		return awsWorkSpaces;
    }

    /*
     * Provide the core functionality of getWorkspaces processing.
     */
    @SuppressWarnings("null")
    public List<AwsWorkspace> getWorkspacesCore(List<String> workspaceIds) throws AwsSdkException {
        List<AwsWorkspace> awsWorkSpaces = new ArrayList<AwsWorkspace>();

        // Assertions run only when enabled, so without them a longer list is passed to the service
        // unchanged.
        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);

        DescribeWorkspacesRequest dReq = DescribeWorkspacesRequest.builder().
            workspaceIds(workspaceIds).build();

        DescribeWorkspacesResponse dResp = null;
        try {
            dResp = workSpacesClient.describeWorkspaces(dReq);
        } catch(Exception e) {
            // The SDK exception is kept as cause so that handleFailure can still detect
            // throttling.
            throw new AwsSdkException("describeWorkspaces failed", e);
        }

        List<Workspace> workspaces = dResp.workspaces();
        for (Workspace workspace : workspaces) {
            AwsWorkspace wInfo = AwsWorkspace.transform(workspace);
            log.trace("Describing workspace: {}", wInfo.toString());
            awsWorkSpaces.add(wInfo);
        }

        return awsWorkSpaces;
    }

    /**
     * Create AWS WorkSpaces. Handles Quota break
     *
     * @param awsWorkspaceCreateSpec AwsWorkspaceCreateSpec object defining all parameters for workspace creation.
     * @return list of AwsWorkspace.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> createWorkspaces(AwsWorkspaceCreateSpec awsWorkspaceCreateSpec)
            throws AwsSdkException {
        // A retry sends only the names that failed; the pending workspaces are kept for the
        // result. It fails without a retry when the response count differs from the number of
        // names requested, and it stops at once on a quota error raised directly by the service.
        List<AwsWorkspace> workspaces = null;
        List<AwsWorkspace> pendingWorkspaces = new ArrayList<>();
        List<String> remainingNames = awsWorkspaceCreateSpec.workspaceNames;
        int attempt = 1;
        int maxRetries = getAwsMaxRetryLimit();
        while (attempt <= maxRetries) {
            String message;
            boolean shouldRetry = true;
            try {
                workspaces = createWorkspacesCore(awsWorkspaceCreateSpec, remainingNames);
                // The count includes both failed and pending entries, so it matches the names when
                // every request was answered one way or the other.
                if (workspaces.size() != remainingNames.size()) {
                    message = String.format(
                        "Mismatch in workspace count. Requested %d but received %d in attempt %d/%d.",
                        remainingNames.size(),
                        workspaces.size(),
                        attempt,
                        maxRetries);
                    log.error(message);
                    shouldRetry = false;
                }
                else{
                    List<AwsWorkspace> failedWorkspaceList = workspaces.stream()
                                                    .filter(workspace -> workspace.hasFailures)
                                                    .toList();
                    if (failedWorkspaceList.isEmpty()) {
                        log.debug("All {} workspaces created successfully in attempt {}/{}.",
                                workspaces.size(), attempt, maxRetries);
                        shouldRetry = false;
                        break;
                    }
                    // Fail if there are failures in the failed request list
                    for (AwsWorkspace failedWorkspace : failedWorkspaceList) {
                        log.error("Failed to create workspace with name {}, bundle {}, directory {} in attempt {}/{}. Error: {} - {}",
                                failedWorkspace.workspaceName, failedWorkspace.bundleId, failedWorkspace.directoryId,
                                attempt, maxRetries, failedWorkspace.errorCode, failedWorkspace.errorMessage);
                    }
                    workspaces.stream().filter(workspace -> !workspace.hasFailures).forEach(pendingWorkspaces::add);
                    remainingNames = failedWorkspaceList.stream().map(workspace -> workspace.workspaceName).toList();

                    // Any per-workspace failure leaves shouldRetry true, so the batch is sent
                    // again after the backoff.
                    message = String.format(
                    "One or more workspaces failed to create in attempt %d/%d.",
                        attempt,
                        maxRetries);
                }
            } catch (Exception e) {
                if (e instanceof AwsServiceException awsEx) {
                    AwsErrorDetails errorDetails = awsEx.awsErrorDetails();
                    String errorCode = (errorDetails != null) ? errorDetails.errorCode() : null;
                    if ("ResourceLimitExceededException".equals(errorCode)) {
                        log.error("AWS WorkSpaces quota exceeded: {}", awsEx.awsErrorDetails());
                        throw new AwsSdkException("AWS WorkSpaces resource limit exceeded", awsEx);
                    }
                }
                // The error text is appended only when the exception has a non-empty message.
                message = String.format(
                    "Failed to create workspaces %s in attempt %d/%d%s",
                    awsWorkspaceCreateSpec.workspaceNames,
                    attempt,
                    maxRetries,
                    (e.getMessage() != null && !e.getMessage().isEmpty() ? ". Error: " + e.getMessage() : "."));
                shouldRetry = handleFailure(e, message);
            }

            // Decide whether to retry
            if (!shouldRetry || attempt == maxRetries) {
                throw new AwsSdkException(message);
            }

            AwsSdkHelper.exponentialBackoffWait(attempt++);
        }

        if (workspaces != null) {
            workspaces.addAll(pendingWorkspaces);
        }
        return workspaces;
    }

    /**
     * Provide the core functionality of createWorkspaces processing.
     * Failed requests are returned as workspaces marked with failures.
     *
     * @param awsWorkspaceCreateSpec AwsWorkspaceCreateSpec object defining all parameters for workspace creation.
     * @return list of AwsWorkspace.
     * @throws AwsSdkException
     */
    @SuppressWarnings("null")
    public List<AwsWorkspace> createWorkspacesCore(AwsWorkspaceCreateSpec awsWorkspaceCreateSpec) throws AwsSdkException {
        return createWorkspacesCore(awsWorkspaceCreateSpec, awsWorkspaceCreateSpec.workspaceNames);
    }

    private List<AwsWorkspace> createWorkspacesCore(AwsWorkspaceCreateSpec awsWorkspaceCreateSpec,
            List<String> workspaceNames) throws AwsSdkException {
        // Entries are returned with failed requests first and pending ones after, not in the order
        // of workspaceNames.
        List<AwsWorkspace> workspaces = new ArrayList<>();
        assert(workspaceNames.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);

        // Tag each workspace with its pool name.
        List<Tag> tags = new ArrayList<>();
        // Every workspace in the call gets the same PoolName tag.
        tags.add(Tag.builder().key("PoolName").value(awsWorkspaceCreateSpec.poolName).build());

        // autoStopDuration is multiplied by 60, so a value of 2 becomes a timeout of 120 minutes.
        WorkspaceProperties workspaceProperties = WorkspaceProperties.builder().runningMode(awsWorkspaceCreateSpec.runningMode).build();
        // runningMode is compared as text with the enum constant name AUTO_STOP. Any other value
        // keeps the properties built just above.
        if (RunningMode.AUTO_STOP.name().equals(awsWorkspaceCreateSpec.runningMode)) {
            // The auto stop timeout is passed to AWS in minutes
            workspaceProperties = WorkspaceProperties.builder()
                .runningMode(awsWorkspaceCreateSpec.runningMode)
                .runningModeAutoStopTimeoutInMinutes(awsWorkspaceCreateSpec.autoStopDuration * 60)
                .build();
        }

        // Each Workspace object defined with minimal required parameters for Workspace creation.
        List<WorkspaceRequest> workspaceRequests = new ArrayList<>();
        for (String workspaceName : workspaceNames) {
            WorkspaceRequest.Builder workspaceRequest = WorkspaceRequest.builder()
            .directoryId(awsWorkspaceCreateSpec.directoryId)
            .bundleId(awsWorkspaceCreateSpec.bundleId)
            .workspaceName(workspaceName)
            .userName("[UNDEFINED]")
            .tags(tags)
            .workspaceProperties(workspaceProperties);

            // Encrypt the volumes only when an encryption key is given
            if (awsWorkspaceCreateSpec != null && !StringUtils.isBlank(awsWorkspaceCreateSpec.awsEncryptedWorkspaceKey)) {
                // One key encrypts both the root and the user volume. A blank key leaves both
                // unencrypted.
                workspaceRequest.volumeEncryptionKey(awsWorkspaceCreateSpec.awsEncryptedWorkspaceKey);
                workspaceRequest.rootVolumeEncryptionEnabled(true);
                workspaceRequest.userVolumeEncryptionEnabled(true);
            }

            workspaceRequests.add(workspaceRequest.build());
        }

        CreateWorkspacesRequest cwsReq = CreateWorkspacesRequest.builder().workspaces(workspaceRequests).build();
        CreateWorkspacesResponse cwsResp = null;
        try {
            cwsResp = workSpacesClient.createWorkspaces(cwsReq);
        } catch(Exception e) {
            if (e instanceof AwsServiceException awsEx) {
                AwsErrorDetails errorDetails = awsEx.awsErrorDetails();
                String errorCode = (errorDetails != null) ? errorDetails.errorCode() : null;
                // A quota error is raised with its own message and the service exception as cause.
                // All other errors are wrapped as a generic failure.
                if ("ResourceLimitExceededException".equals(errorCode)) {
                    log.error("AWS WorkSpaces quota exceeded: {}", awsEx.awsErrorDetails());
                    throw new AwsSdkException("AWS WorkSpaces resource limit exceeded", awsEx);
                }
            }
            throw new AwsSdkException("createWorkspaces failed", e);
        }

        // Process failed requests
        if (cwsResp.hasFailedRequests()) {
            // A failed entry is rebuilt from the echoed request, since no workspace ID exists yet.
            for (FailedCreateWorkspaceRequest failedRequest : cwsResp.failedRequests()) {
                boolean hasFailures = true;
                AwsWorkspace awsWorkspace = new AwsWorkspace();
                awsWorkspace.workspaceName = failedRequest.workspaceRequest().workspaceName();
                awsWorkspace.directoryId = failedRequest.workspaceRequest().directoryId();
                awsWorkspace.bundleId = failedRequest.workspaceRequest().bundleId();
                awsWorkspace.userName = failedRequest.workspaceRequest().userName();
                awsWorkspace.errorCode = failedRequest.errorCode();
                awsWorkspace.errorMessage = failedRequest.errorMessage();
                awsWorkspace.hasFailures = hasFailures;
                workspaces.add(awsWorkspace);
            }
        }
        // Process pending requests
        if (cwsResp.hasPendingRequests()) {
            for (Workspace workspace : cwsResp.pendingRequests()) {
                workspaces.add(AwsWorkspace.transform(workspace));
                log.debug("Creating AWS workspace with workspaceName {}. workspaceId:{}", workspace.workspaceName(), workspace.workspaceId());
            }
        }
        return workspaces;
    }

    /**
     * Terminate AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to terminate.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> terminateWorkspaces(final List<String> workspaceIds) throws AwsSdkException {
        // Works on exactly one workspace ID. The single result decides between success and retry,
        // and the last failed attempt throws.
        List<AwsWorkspace> workspaces = null;
        boolean shouldRetry = true;
        String message;
        int attempt = 1;
    
        while (attempt <= getAwsMaxRetryLimit()) {
            try {
                workspaces = terminateWorkspacesCore(workspaceIds);
                // Like the other asserts, this is checked only when assertions are enabled; the
                // next line reads the first entry either way.
                assert(workspaces.size() == 1);
                AwsWorkspace workspace = workspaces.get(0);
                shouldRetry = workspace.hasFailures;
    
                if (!shouldRetry) {
                    // Successful termination
                    break;
                }
    
                message = String.format(
                    "Failed to terminate workspaceId %s in attempt %d/%d. Error:%s - %s",
                    workspace.workspaceId,
                    attempt,
                    getAwsMaxRetryLimit(),
                    workspace.errorCode,
                    workspace.errorMessage
                );

                log.error(message);
    
            } catch (Exception e) {
                message = String.format(
                    "Failed to terminate workspaces %s in attempt %d/%d.",
                    workspaceIds.toString(),
                    attempt,
                    getAwsMaxRetryLimit()
                );

                // handleFailure decides whether the exception is retried.
                shouldRetry = handleFailure(e, message);
            }
    
            // Decide whether to retry or fail
            if (!shouldRetry || attempt == getAwsMaxRetryLimit()) {
                throw new AwsSdkException(message);
            }
    
            // Wait before next attempt
            AwsSdkHelper.exponentialBackoffWait(attempt++);
        }
    
        return workspaces;
    }

    /**
     * Terminate AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to terminate.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> terminateWorkspacesCore(final List<String> workspaceIds)
            throws AwsSdkException {

        // Produces one entry per requested ID. Failures are listed first, and every ID the service
        // did not report as failed is treated as terminated.
        List<TerminateRequest> listtr = new ArrayList<>();
        List<AwsWorkspace> workspaces = new ArrayList<>();

        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);
        assert(workspaceIds.size() == 1);

        for (String workspaceId : workspaceIds) {
            TerminateRequest terminateReq = TerminateRequest.builder().workspaceId(workspaceId).build();
            listtr.add(terminateReq);
        }

        TerminateWorkspacesRequest listtwr = TerminateWorkspacesRequest.builder()
            .terminateWorkspaceRequests(listtr).build();

        TerminateWorkspacesResponse listtwResp = null;
        try {
            listtwResp = workSpacesClient.terminateWorkspaces(listtwr);
        } catch(Exception e) {
            throw new AwsSdkException("terminateWorkspaces failed", e);
        }

        // A copy, so the caller's list is not changed by the removals.
        List<String> successfulWorkspaceIds = new ArrayList<>(workspaceIds);

        // Iterate through the failed requests.
        if (listtwResp.hasFailedRequests()) {
            for (FailedWorkspaceChangeRequest failedRequest : listtwResp.failedRequests()) {
                boolean hasFailures = true;
                AwsWorkspace awsWorkspace = new AwsWorkspace();
                awsWorkspace.workspaceId = failedRequest.workspaceId();
                awsWorkspace.errorCode = failedRequest.errorCode();
                awsWorkspace.errorMessage = failedRequest.errorMessage();
                awsWorkspace.hasFailures = hasFailures;
                workspaces.add(awsWorkspace);
                // List.remove(Object) drops only the first occurrence, so a repeated ID still
                // counts once as successful.
                successfulWorkspaceIds.remove(awsWorkspace.workspaceId);
            }
        }
        // Each remaining ID is removed as it is recorded, so the loop ends after one pass over the
        // distinct IDs.
        while (!successfulWorkspaceIds.isEmpty()) {
            AwsWorkspace awsWorkspace = new AwsWorkspace();
            awsWorkspace.workspaceId = successfulWorkspaceIds.get(0);
            workspaces.add(awsWorkspace);
            successfulWorkspaceIds.remove(awsWorkspace.workspaceId);
            log.debug("terminateWorkspacesCore succeeded. workspaceId:{}", awsWorkspace.workspaceId);
        }
        return workspaces;
    }

    /**
     * Start AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to start.
     */
    public boolean startWorkspaces(final List<String> workspaceIds) {
        // Start failures are reported only through the false result. Nothing is retried or thrown.
        return inBatchesOfBoolean(this::startBatch, workspaceIds, MAXIMAL_INSTANCES_PER_SDK_CALL);
    }

    /**
     * Start AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to start.
     * @return true if successful; false if failed.
     */
    private boolean startBatch(final List<String> workspaceIds) {
        boolean failures = false;
        List<StartRequest> listsr = new ArrayList<>();
        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);
        for (String workspaceId : workspaceIds) {
            StartRequest startReq = StartRequest.builder().workspaceId(workspaceId).build();
            listsr.add(startReq);
        }

        StartWorkspacesRequest listswr = StartWorkspacesRequest.builder()
            .startWorkspaceRequests(listsr).build();

        StartWorkspacesResponse listswResp = null;
        try {
            listswResp = workSpacesClient.startWorkspaces(listswr);
        } catch(Exception e) {
            // The call failed as a whole. The exception is logged, and the batch reports failure
            // without a retry.
            handleFailure(e, "startWorkspaces failed");
            failures = true;
        }

        // Iterate through the failed requests.
        if (listswResp != null) {
            // A response may carry an empty failed list; only a non-empty one counts as failure.
            if (listswResp.hasFailedRequests() && !listswResp.failedRequests().isEmpty()) {
                failures = true;
                log.error("startWorkspaces failed: {}", listswResp.failedRequests().toString());
                for (FailedWorkspaceChangeRequest failedRequest : listswResp.failedRequests()) {
                    log.error("Failed to start workspace. workspaceId:{}. Error:{} - {}",
                        failedRequest.workspaceId(),
                        failedRequest.errorCode(),
                        failedRequest.errorMessage());
                }
            }
        }

        if (!failures) {
            log.debug("startWorkspaces succeeded: {}", workspaceIds.toString());
        }

        return !failures;
    }


    /**
     * Stop AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to stop.
     * @return true if successful; false if failed.
     */
    public boolean stopWorkspacesRetryable(final List<String> workspaceIds) throws AwsSdkException {
        // Unlike stopWorkspaces, this does not split the IDs into batches, so the list must fit
        // one call of 25.
        boolean isSuccessful = false;
        boolean shouldRetry = true;
        String message;
        int attempt = 1;
    
        while (attempt <= getAwsMaxRetryLimit()) {
            try {
                // stopBatch catches SDK exceptions itself and returns false. That path leaves
                // shouldRetry true, so a false result is retried until the limit and then thrown.
                isSuccessful = stopBatch(workspaceIds);
    
                if (isSuccessful) {
                    return isSuccessful; // Stop workspaces succeeded
                }
    
                message = String.format("Failed to stop workspace with workspaceIds %s in attempt %d/%d",
                        workspaceIds,attempt ,getAwsMaxRetryLimit());

                log.error(message);
    
            } catch (Exception e) {
                message = String.format(
                        "Failed to stop workspace with workspaceIds %s in attempt %d/%d.",
                        workspaceIds,
                        attempt,
                        getAwsMaxRetryLimit());
                shouldRetry = handleFailure(e, message);
            }
    
            // Decide whether to retry or fail
            if (!shouldRetry || attempt == getAwsMaxRetryLimit()) {
                throw new AwsSdkException(message);
            }
    
            // Wait before next attempt
            AwsSdkHelper.exponentialBackoffWait(attempt++);
        }
    
        return isSuccessful;
    }

    /**
     * Stop AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to stop.
     * @return true if successful; false if failed.
     */
    public boolean stopWorkspaces(final List<String> workspaceIds) {
        // Stop failures are reported only through the false result. Nothing is retried or thrown.
        return inBatchesOfBoolean(this::stopBatch, workspaceIds, MAXIMAL_INSTANCES_PER_SDK_CALL);
    }


    /**
     * Stop AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to stop.
     * @return true if successful; false if failed.
     */
    private boolean stopBatch(final List<String> workspaceIds) {
        boolean failures = false;
        List<StopRequest> listsr = new ArrayList<>();
        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);
        for (String workspaceId : workspaceIds) {
            StopRequest stopReq = StopRequest.builder().workspaceId(workspaceId).build();
            listsr.add(stopReq);
        }

        StopWorkspacesRequest listswr = StopWorkspacesRequest.builder()
            .stopWorkspaceRequests(listsr).build();

        StopWorkspacesResponse listswResp = null;
        try {
            // Failure is logged once and the batch returns false. There is no retry at this level.
            listswResp = workSpacesClient.stopWorkspaces(listswr);
        } catch(Exception e) {
            handleFailure(e, "stopWorkspaces failed");
            failures = true;
        }

        // Iterate through the failed requests.
        if (listswResp != null) {
            if (listswResp.hasFailedRequests() && !listswResp.failedRequests().isEmpty()) {
                failures = true;
                log.error("stopWorkspaces failed: {}", listswResp.failedRequests().toString());
                for (FailedWorkspaceChangeRequest failedRequest : listswResp.failedRequests()) {
                    log.error("Failed to stop workspace. workspaceId:{}. Error:{} - {}",
                        failedRequest.workspaceId(),
                        failedRequest.errorCode(),
                        failedRequest.errorMessage());
                }
            }
        }

        if (!failures) {
            log.debug("stopWorkspaces succeeded: {}", workspaceIds.toString());
        }

        return !failures;
    }

    public AwsSdkHelper getAwsSdkHelper() {
        return awsSdkHelper;
    }

    /**
     * Reboot AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to reboot.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> rebootWorkspaces(final List<String> workspaceIds) throws AwsSdkException {
        List<AwsWorkspace> workspaces = null;
        boolean shouldRetry = true;
        String message;
        int attempt = 1;
    
        while (attempt <= getAwsMaxRetryLimit()) {
            try {
                // Same single-ID contract as terminateWorkspaces. A failed entry or an exception
                // is retried until the limit.
                workspaces = rebootWorkspacesCore(workspaceIds);
                assert(workspaces.size() == 1);
                AwsWorkspace workspace = workspaces.get(0);
                shouldRetry = workspace.hasFailures;
    
                if (!shouldRetry) {
                    // Successful reboot
                    break;
                }
    
                message = String.format(
                    "Failed to reboot workspaceId %s in attempt %d/%d. Error:%s - %s",
                    workspace.workspaceId,
                    attempt,
                    getAwsMaxRetryLimit(),
                    workspace.errorCode,
                    workspace.errorMessage
                );
                log.error(message);
    
            } catch (Exception e) {
                message = String.format(
                    "Failed to reboot workspaces %s in attempt %d/%d.",
                    workspaceIds.toString(),
                    attempt,
                    getAwsMaxRetryLimit()
                );
                shouldRetry = handleFailure(e, message);
            }
    
            // Decide whether to retry or fail
            if (!shouldRetry || attempt == getAwsMaxRetryLimit()) {
                throw new AwsSdkException(message);
            }
    
            // Wait before next attempt
            AwsSdkHelper.exponentialBackoffWait(attempt++);
        }
    
        return workspaces;
    }

    /**
     * Reboot AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to reboot.
     * @throws AwsSdkException
     */
    public List<AwsWorkspace> rebootWorkspacesCore(final List<String> workspaceIds)
            throws AwsSdkException {

        // Produces one entry per requested ID, with failures first. IDs not reported as failed are
        // marked explicitly with hasFailures false.
        List<RebootRequest> listrr = new ArrayList<>();
        List<AwsWorkspace> workspaces = new ArrayList<>();

        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);
        assert(workspaceIds.size() == 1);

        for (String workspaceId : workspaceIds) {
            RebootRequest rebootReq = RebootRequest.builder().workspaceId(workspaceId).build();
            listrr.add(rebootReq);
        }

        RebootWorkspacesRequest listrwr = RebootWorkspacesRequest.builder()
            .rebootWorkspaceRequests(listrr).build();

        RebootWorkspacesResponse listrwResp = null;
        try {
            listrwResp = workSpacesClient.rebootWorkspaces(listrwr);
        } catch(Exception e) {
            throw new AwsSdkException("rebootWorkspaces failed", e);
        }

        List<String> successfulWorkspaceIds = new ArrayList<>(workspaceIds);

        // Iterate through the failed requests.
        if (listrwResp.hasFailedRequests()) {
            for (FailedWorkspaceChangeRequest failedRequest : listrwResp.failedRequests()) {
                boolean hasFailures = true;
                AwsWorkspace awsWorkspace = new AwsWorkspace();
                awsWorkspace.workspaceId = failedRequest.workspaceId();
                awsWorkspace.errorCode = failedRequest.errorCode();
                awsWorkspace.errorMessage = failedRequest.errorMessage();
                awsWorkspace.hasFailures = hasFailures;
                workspaces.add(awsWorkspace);
                successfulWorkspaceIds.remove(awsWorkspace.workspaceId);
            }
        }

        // The same removal pattern as in terminateWorkspacesCore: each distinct remaining ID is
        // recorded once.
        while (!successfulWorkspaceIds.isEmpty()) {
            boolean hasFailures = false;
            AwsWorkspace awsWorkspace = new AwsWorkspace();
            awsWorkspace.workspaceId = successfulWorkspaceIds.get(0);
            awsWorkspace.hasFailures = hasFailures;
            workspaces.add(awsWorkspace);
            successfulWorkspaceIds.remove(awsWorkspace.workspaceId);
            log.debug("Reboot AWS workspace sucessfully. workspaceId:{}", awsWorkspace.workspaceId);
        }
        return workspaces;
    }

    /**
     * Rebuild AWS WorkSpaces.
     *
     * @param workspaceIds List of all workspace IDs that we want to rebuild.
     * @throws AwsSdkException
     */
    public String rebuildWorkspaces(final List<String> workspaceIds)
            throws AwsSdkException {

        // This makes one call with no retry and no wrapping, so SDK exceptions reach the caller as
        // they are. Per-workspace failures are only logged. The caller gets the response text.
        List<RebuildRequest> listrr = new ArrayList<>();
        assert(workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL);
        for (String workspaceId : workspaceIds) {
            RebuildRequest rebuildReq = RebuildRequest.builder().workspaceId(workspaceId).build();
            listrr.add(rebuildReq);
        }

        RebuildWorkspacesRequest listrwr = RebuildWorkspacesRequest.builder()
            .rebuildWorkspaceRequests(listrr).build();

        RebuildWorkspacesResponse listrwResp = null;
        listrwResp = workSpacesClient.rebuildWorkspaces(listrwr);

        // Iterate through the failed requests.
        if (listrwResp.hasFailedRequests()) {
            log.error("rebuildWorkspaces failed: {}", listrwResp.failedRequests().toString());
        }

        return listrwResp.toString();
    }

    /**
     * Restore AWS WorkSpace.
     *
     * @param workspaceId Workspace ID that we want to restore
     * @throws AwsSdkException
     */
    public void restoreWorkspace(String workspaceId) throws AwsSdkException {
        RestoreWorkspaceRequest rwRequest = RestoreWorkspaceRequest.builder().workspaceId(workspaceId).build();
        // SDK exceptions propagate unwrapped. A response without a successful HTTP status is
        // turned into AwsSdkException.
        RestoreWorkspaceResponse rwResponse = workSpacesClient.restoreWorkspace(rwRequest);

        boolean isSuccessful = false;

        if (rwResponse.sdkHttpResponse() != null && rwResponse.sdkHttpResponse().isSuccessful()) {
            isSuccessful = true;
        }

        if (!isSuccessful) {
            String message = String.format("Failed to restore workspace. workspaceId:%s", workspaceId);
            log.error(message);
            throw new AwsSdkException(message);
        }
    }

    /**
    * Update the underlying image of an AWS WorkSpace Bundle.
    *
    * @param bundleId The ID of the bundle to update.
    * @param imageId The ID of the new image to set for the bundle.
    * @throws AwsSdkException If there is an issue with the update process.
    */
    public void updateBundleImage(String bundleId, String imageId) throws AwsSdkException{
        // Validate input parameters
        if (StringUtils.isBlank(bundleId)) {
            // Blank IDs are rejected before any call. These checks sit outside the try, so the
            // IllegalArgumentException is not wrapped.
            throw new IllegalArgumentException("Bundle ID cannot be null or empty.");
        }

        if (StringUtils.isBlank(imageId)) {
            throw new IllegalArgumentException("Image ID cannot be null or empty.");
        }

        try {
            // Log the start of the process
            log.debug("Creating UpdateWorkspaceBundleRequest for bundleId: {} and imageId: {}", bundleId, imageId);

            // Build the update request
            UpdateWorkspaceBundleRequest updateWorkspaceBundleRequest = UpdateWorkspaceBundleRequest.builder()
                    .bundleId(bundleId)
                    .imageId(imageId)
                    .build();

            // Send the update request to AWS WorkSpaces
            UpdateWorkspaceBundleResponse response = workSpacesClient.updateWorkspaceBundle(updateWorkspaceBundleRequest);

            // Log success
            log.info("Successfully updated bundle {} to image {}. Response: {}", bundleId, imageId, response);
        } catch (Exception e) {
            // Log the error with a more informative message
            log.error("Unexpected error while updating bundle {} with image {}. Error: {}", bundleId, imageId, e.getMessage(), e);
            // Any failure of the update, including unchecked SDK errors, reaches the caller as
            // AwsSdkException with the cause kept.
            throw new AwsSdkException("Updating a bundle's underlying image failed", e);
        }
    }

   /**
    * Runs the method once per slice of at most batchSize IDs and concatenates the results. A list
    * that fits in one batch skips the per-batch catch, so its exceptions reach the caller. Larger
    * lists never throw for a failed batch. Instead, every ID of that batch comes back as a
    * placeholder with hasFailures set and the exception message.
    */
   private List<AwsWorkspace> inBatches(ThrowableFunction<List<String>, List<AwsWorkspace>> method, List<String> data, int batchSize) throws AwsSdkException {
        // Equality also takes this path, so 25 IDs are one direct call and 26 IDs are two batches.
        if (data.size() <= batchSize) {
            return method.apply(data);
        }
        List<AwsWorkspace> response = new ArrayList<>();
        // Index 0 is getStackTrace itself and 1 is this method, so 2 is the public caller, for
        // example getWorkspaces. The name is used only in log lines.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        // Rounds up so the last partial slice is counted: 60 IDs at 25 per batch gives 2.4, which
        // rounds to 3 batches of 25, 25 and 10.
        int numberOfBatches = (int) Math.ceil((double) data.size() / batchSize);
        log.debug("Processing data size of {} for {} in {} batch(es) of size {}", data.size(), methodName, numberOfBatches, batchSize);
        for (int i = 0; i < numberOfBatches; i++) {
            int batchNumber = i + 1;
            int fromIndex = i * batchSize;
            int toIndex = Math.min(data.size(), fromIndex + batchSize);
            // subList is a view on data, so the caller's list must not change size while the
            // batches run.
            List<String> batch = data.subList(fromIndex, toIndex);
            log.debug("Processing batch #{} of {} with workspaceIds={}", batchNumber, methodName, batch.toString());
            try {
                response.addAll(errorIfPresent(batchNumber, batch, methodName, method.apply(batch)));
            } catch (Exception e) {
                log.warn("Batch #{} of {} with workspaceIds={} failed. Error: {}", batchNumber, methodName, batch.toString(), e.getMessage());
                for (String workspaceId : batch) {
                    AwsWorkspace failedWorkspace = new AwsWorkspace();
                    failedWorkspace.workspaceId = workspaceId;
                    failedWorkspace.errorMessage = e.getMessage();
                    failedWorkspace.hasFailures = true;
                    response.add(failedWorkspace);
                }
            }

            // Sleep for 1 second between batches
            try {
                // Sleeps only between batches, never after the last one, so 3 batches add 2
                // seconds.
                if (toIndex < data.size()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // With the flag restored, every later sleep throws at once, so the remaining
                // batches run back to back without the one second gap.
                Thread.currentThread().interrupt(); // Restore interrupted state
            }
        }
        return response;
    }


    /**
     * Same slicing as inBatches, but the method reports failure by returning false rather than
     * throwing. The result is true only when every batch returned true. A single-batch list
     * returns the method's own result directly.
     */
    private boolean inBatchesOfBoolean(Function<List<String>, Boolean> method, List<String> data, int batchSize) {
        if (data.size() <= batchSize) {
            return method.apply(data);
        }

        boolean hasFailures = false;
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        int numberOfBatches = (int) Math.ceil((double) data.size() / batchSize);
        log.debug("Processing data size of {} for {} in {} batch(es) of size {}", data.size(), methodName, numberOfBatches, batchSize);

        for (int i = 0; i < numberOfBatches; i++) {
            int batchNumber = i + 1;
            int fromIndex = i * batchSize;
            int toIndex = Math.min(data.size(), fromIndex + batchSize);
            List<String> batch = data.subList(fromIndex, toIndex);

            log.debug("Processing batch #{} of {} with workspaceIds={}", batchNumber, methodName, batch.toString());
            // A failed batch does not stop the loop; later batches are still sent.
            if (!method.apply(batch)) {
                log.warn("Batch #{} of {} with workspaceIds={} has failures", batchNumber, methodName, batch.toString());
                hasFailures = true;
            }

            // Sleep for 1 second between batches
            try {
                if (toIndex < data.size()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore interrupted state
            }
        }
        return !hasFailures;
    }

    /**
     * Only logs the failed entries. The list is returned unchanged.
     */
    private List<AwsWorkspace> errorIfPresent(int batchNumber, List<String> batch, String methodName, List<AwsWorkspace> workspaces) {
        for (AwsWorkspace workspace : workspaces) {
            if (workspace.hasFailures) {
                log.warn("{} failed for workspaceId={} in batch #{}", methodName, workspace.workspaceId, batchNumber);
            }
        }
        return workspaces;
    }

    /**
     * Logs the failure and tells the caller whether to retry. AWS service errors other than
     * throttling or server-side failures are not retried; other exceptions are, up to the limit.
     */
    private boolean handleFailure(Exception e, String message) {
        String errorMessage;
        AwsServiceException awsServiceException = null;
        boolean shouldRetry = true;

        if (e instanceof AwsServiceException) {
            awsServiceException = (AwsServiceException)e;
            errorMessage = awsServiceException.getMessage();
        } else if (e.getCause() instanceof AwsServiceException) {
            // One level of cause is unwrapped, so an AwsSdkException that wraps a service
            // exception, as the Core methods throw, is still logged with the service details.
            awsServiceException = (AwsServiceException)e.getCause();
            errorMessage = awsServiceException.getMessage();
        } else {
            errorMessage = e.getMessage();
        }

        message = message == null ? errorMessage : message + " Error: " + errorMessage;

        // Throttling has its own return codes, no need to log the whole error
        if (awsServiceException != null) {
            shouldRetry = awsServiceException.isThrottlingException() || awsServiceException.statusCode() >= 500;
            // Throttling is expected under load and is retried, so it is logged only at debug
            // level and without a stack trace.
            if (awsServiceException.isThrottlingException()) {
                log.debug(message);
            } else { // If it's some other AWS service exception, log the message, but let it be
                logServiceException(awsServiceException);
                log.debug(message, e);
                log.error(message);
            }
        } else {  // First failure would be unhandled (i.e. any exception that is not AwsServiceException). Log the message and let it be
            log.debug(message, e);
            log.error(message);
        }
        return shouldRetry;
    }

    /**
     * Log all lower level exception as object details.
     *
     * @param e The Exception to log.
     */
    private void logServiceException(AwsServiceException e) {
        // This is written at debug level only. It runs for non-throttling service failures found
        // by handleFailure.
        StringBuilder errMessage = new StringBuilder();
        errMessage.append("Message = ").append(e.toString()).append(", ");
        errMessage.append("statusCode = ").append(e.statusCode()).append(", ");
        errMessage.append("retryable = ").append(e.retryable()).append(", ");
        errMessage.append("isThrottlingException = ").append(e.isThrottlingException()).append(", ");
        errMessage.append("isClockSkewException = ").append(e.isClockSkewException()).append(", ");
        AwsErrorDetails errorDetails = e.awsErrorDetails();
        if (errorDetails != null) {
            errMessage.append("awsErrorDetails = ").append(errorDetails.toString()).append(", ");
            errMessage.append("errorMessage = ").append(errorDetails.errorMessage()).append(", ");
            errMessage.append("errorCode = ").append(errorDetails.errorCode()).append(", ");
            errMessage.append("serviceName = ").append(errorDetails.serviceName()).append(", ");
            errMessage.append("httpIsSuccessful = ").append(errorDetails.sdkHttpResponse().isSuccessful()).append(", ");
            errMessage.append("httpStatusCode = ").append(errorDetails.sdkHttpResponse().statusCode()).append(", ");
            errMessage.append("httpStatusText = ").append(errorDetails.sdkHttpResponse().statusText());
        }
        // Some of the above error details are not read-able without toString();
        log.debug(errMessage.toString());
        log.debug(e);
    }

    /**
     * The retry limit is read from configuration on every call, with a default of 20. Loops that
     * call this in their condition see a changed value mid-loop.
     */
    protected static int getAwsMaxRetryLimit() {
        return CommonConfigCache.getInstance().getIntNVP("cs-awsretrylimit", 20);
    }

    /**
     * Lets batch methods throw the checked AwsSdkException, which java.util.function.Function
     * cannot declare.
     */
    @FunctionalInterface
    public interface ThrowableFunction<T, R> {
        R apply(T input) throws AwsSdkException;
    }
}
