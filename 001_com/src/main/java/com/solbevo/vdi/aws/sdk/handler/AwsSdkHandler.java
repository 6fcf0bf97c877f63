/*
 * Wraps the AWS WorkSpaces, KMS and Service Quotas clients for one region and turns their
 * responses into the program's own model objects. Callers get a shared instance per region from
 * getAwsSdkHandler, which keeps handlers and the settings they were built from in two static maps
 * guarded by padLock. Most calls retry throttling errors with a backoff wait, up to a limit read
 * from configuration on each use. ID lists longer than 25 are split into batches with a one-second
 * pause between them. The quota check compares a Service Quotas value with a counted total of
 * workspaces, and allows creation whenever either number is unavailable.
 */
package com.solbevo.vdi.aws.sdk.handler;

import com.solbevo.vdi.aws.sdk.exception.AwsSdkException;
import com.solbevo.vdi.aws.sdk.model.AwsBundle;
import com.solbevo.vdi.aws.sdk.model.AwsDirectory;
import com.solbevo.vdi.aws.sdk.model.AwsImage;
import com.solbevo.vdi.aws.sdk.model.AwsKmsKeyInfo;
import com.solbevo.vdi.aws.sdk.model.AwsKmsKeyInfo.KeyManager;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspace;
import com.solbevo.vdi.aws.sdk.model.AwsWorkspaceCreateSpec;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * Each region has one instance, built from that region's settings and cached by getAwsSdkHandler.
 * The package-private constructor that takes ready clients does not register anything in the
 * region maps.
 */
public class AwsSdkHandler {
    private static final Logger logger = Logger.getLogger(AwsSdkHandler.class);

    /**
     * Fallback for getAwsMaxRetryLimit when the 'cs-awsretrylimit' setting gives no value. Retry
     * loops read the limit when they run, so a changed setting takes effect on the next call and,
     * where the loop condition rereads it, even partway through a loop.
     */
    private static final int MAX_RETRIES = 20;

    /**
     * Returned by getCurrentWorkspaceCount and getMaxWorkspaceLimit when the value cannot be
     * determined. canCreateAdditionalWorkspaces treats this value as permission to create.
     */
    private static final int AWS_API_UNAVAILABLE = -1;

    /**
     * Used in two ways: as the service code for ListServiceQuotas, and as the quota name that
     * findWorkspacesQuotaCode matches, ignoring case.
     */
    private static final String WORKSPACES_SERVICE_CODE = "workspaces";
    /**
     * Sleep in milliseconds between consecutive batches in both batch helpers. There is no sleep
     * after the last batch.
     */
    private static final int THROTTLE_DELAY_MS = 1000;
    /**
     * Error code matched exactly by both shouldRetry overloads. handleException instead asks the
     * SDK's isThrottlingException, which can accept more cases than this single code.
     */
    private static final String THROTTLING_EXCEPTION = "ThrottlingException";

    /**
     * Largest number of IDs or names sent in one WorkSpaces call. The batch helpers cut longer
     * lists into chunks of this size. The Core methods only assert it, and that check runs only
     * when assertions are enabled.
     */
    public static final int MAXIMAL_INSTANCES_PER_SDK_CALL = 25;
    /**
     * Alias of the AWS-managed key that getApplicableKmsKeys accepts. It is compared ignoring case
     * against the aliases attached by enrichKmsKeysWithAliases.
     */
    private static final String AWS_WORKSPACE_DEFAULT_ENCRYPTION_KEY_ALIAS = "alias/aws/workspaces";

    private final WorkSpacesClient workSpacesClient;
    // Maps regions to their handlers and to the settings the handlers were built with
    private static Map<String, AwsSdkHandler> awsSdkHandlerMap = new HashMap<>();
    /**
     * Written together with awsSdkHandlerMap and under the same lock, so a region has settings
     * exactly when it has a handler. getMaxWorkspaceLimit reads these settings to build a Service
     * Quotas client for a region.
     */
    private static Map<String, WorkspacesClientSettings> wsClientSettingsMap = new HashMap<>();

    /**
     * Built with a reference back to this instance, in both constructors.
     */
    private final AwsSdkHelper awsSdkHelper;
    private final KmsClient kmsClient;

    /**
     * One cached quota code shared by every region and every handler. It is filled by the first
     * getQuotaValue call that finds it null. If the lookup finds nothing, it stays null and the
     * next call searches again. Being volatile, a written value is visible to all threads, but two
     * threads can run the lookup at the same time and the last write wins.
     */
    private static volatile String workspacesQuotaCode = null;

    /**
     * Lock guarding the creation and replacement of handlers in the region maps.
     */
    protected static final Object padLock = new Object();

    /**
     * Returns the cached handler for settings.getRegion(). If the settings stored for that region
     * differ by equals, it builds a new handler with new clients and replaces the old one. Callers
     * that already hold the old instance keep using it. The whole check-and-replace runs under
     * padLock, so concurrent callers for one region end up with the same instance.
     */
    public static AwsSdkHandler getAwsSdkHandler(WorkspacesClientSettings settings) {
        String region = settings.getRegion();
        synchronized (padLock) {
            if (awsSdkHandlerMap.containsKey(region)) {
                WorkspacesClientSettings currentSettings = wsClientSettingsMap.get(region);
                // currentSettings cannot be null here, because both maps are written only in pairs
                // under this lock.
                if (!settings.equals(currentSettings)) {
                    awsSdkHandlerMap.put(region, new AwsSdkHandler(settings));
                    wsClientSettingsMap.put(region, settings);
                    logger.debug("AwsSdkHandler updated for location {}", region);
                }
                return awsSdkHandlerMap.get(region);
            } else {
                awsSdkHandlerMap.put(region, new AwsSdkHandler(settings));
                wsClientSettingsMap.put(region, settings);
                logger.debug("AwsSdkHandler created for location {}", region);
            }
            return awsSdkHandlerMap.get(region);
        }
    }

    /**
     * Builds both clients from the region's settings through DependencyFactory. The helper is
     * created last so that it receives a fully assigned instance.
     */
    private AwsSdkHandler(final WorkspacesClientSettings settings) {
        this.workSpacesClient = DependencyFactory.workSpacesClient(settings);
        this.kmsClient = DependencyFactory.kmsClient(settings);
        this.awsSdkHelper = new AwsSdkHelper(this);
    }

    /**
     * Takes already built clients and skips the region maps. For a handler made this way,
     * getMaxWorkspaceLimit finds settings only if getAwsSdkHandler has registered the region
     * separately.
     */
    AwsSdkHandler(WorkSpacesClient workSpacesClient, KmsClient kmsClient) {
        this.workSpacesClient = workSpacesClient;
        this.kmsClient = kmsClient;
        this.awsSdkHelper = new AwsSdkHelper(this);
    }

    public KmsClient getKmsClient() {
        return this.kmsClient;
    }

    public WorkSpacesClient getWorkSpacesClient() {
        return workSpacesClient;
    }

    public void sendRequest() {

    }

    /**
     * Pages until the response has no next token, without retry.
     */
    public List<AwsDirectory> getDirectories() {
        // Collects every directory visible to this client's region. A throttling error from any
        // page reaches the caller, and entries gathered from earlier pages are lost.
        List<AwsDirectory> ret = new ArrayList<>();

        String nextToken = null;
        // The first request goes out with a null token, which asks for the first page. The loop
        // stops once the returned token is null, empty or only whitespace.
        do {
            DescribeWorkspaceDirectoriesResponse cr = this.workSpacesClient.describeWorkspaceDirectories(
                    DescribeWorkspaceDirectoriesRequest.builder().nextToken(nextToken).build());
            for (WorkspaceDirectory wd : cr.directories()) {
                AwsDirectory dir = AwsDirectory.transform(wd);
                logger.trace(dir.toString());
                ret.add(dir);
            }
            nextToken = cr.nextToken();
        } while (StringUtils.isNotBlank(nextToken));
        return ret;
    }

    /**
     * Looks up one directory by ID and returns the first match, or null if there is none.
     * Throttling is retried with a backoff wait. Any other WorkSpacesException is logged with its
     * code and rethrown. Running out of retries also returns null, so callers cannot tell "not
     * found" from "still throttled". With a limit of 20, that means 20 calls, each failed one
     * followed by a wait.
     */
    public AwsDirectory getDirectoryById(String directoryId) {
        DescribeWorkspaceDirectoriesRequest request = DescribeWorkspaceDirectoriesRequest.builder()
                .directoryIds(directoryId)
                .build();
        int retries = 1;
        int maxRetries = getAwsMaxRetryLimit();

        while (retries <= maxRetries) {
            try {
                DescribeWorkspaceDirectoriesResponse dr = this.workSpacesClient.describeWorkspaceDirectories(request);
                // hasDirectories tells whether the field was present in the response, and isEmpty
                // covers a present but empty list. Both cases mean the ID is unknown.
                if (!dr.hasDirectories() || dr.directories().isEmpty()) {
                    return null;
                }
                return AwsDirectory.transform(dr.directories().get(0));
            } catch (WorkSpacesException we) {
                if (!shouldRetry(we)) {
                    logger.error("Failed to fetch AWS directory due to error: {}", safeErrorCode(we));
                    throw we;
                }
                logger.warn("Retrying {}/{} due to throttling.", retries, maxRetries);
                AwsSdkHelper.exponentialBackoffWait(retries);
                retries++;
            }
        }
        logger.error("Max retries exceeded while fetching AWS directory.");
        return null;
    }

    /**
     * Keeps every customer-managed key, and only those AWS-managed keys whose aliases include the
     * WorkSpaces default alias. Aliases are set only by enrichment. If the alias lookup failed,
     * aliases stay unset and every AWS-managed key drops out, while customer-managed keys remain.
     */
    public List<AwsKmsKeyInfo> getApplicableKmsKeys() {
        return getKmsKeys().stream()
                .filter(key -> key.keyManager == KeyManager.CUSTOMER_MANAGED
                        || (key.keyManager == KeyManager.AWS_MANAGED && key.aliases != null
                        && key.aliases.stream().anyMatch(alias -> AWS_WORKSPACE_DEFAULT_ENCRYPTION_KEY_ALIAS.equalsIgnoreCase(alias))))
                .toList();
    }

    /**
     * Pages through ListKeys by marker and sends one DescribeKey call per key, each with its own
     * retries. It keeps only the keys that readKmsKeyInfo accepts, then attaches aliases. A
     * failure while listing or describing reaches the caller. A failure while attaching aliases
     * does not.
     */
    public List<AwsKmsKeyInfo> getKmsKeys() {
        List<AwsKmsKeyInfo> ret = new ArrayList<>();

        String marker = null;
        while (true) {
            ListKeysResponse response = getKmsKeysFromProvider(marker);
            if (Objects.nonNull(response.keys())) {
                for (KeyListEntry entry : response.keys()) {
                    AwsKmsKeyInfo key = readKmsKeyInfo(entry.keyId());
                    if (Objects.nonNull(key)) {
                        ret.add(key);
                    }
                }
            }

            // Paging continues only when the response says it is truncated and gives a non-empty
            // marker. See shouldContinuePaging.
            if (!shouldContinuePaging(response)) {
                break;
            }
            marker = response.nextMarker();
        }

        // Enrich with alias information if available
        enrichKmsKeysWithAliases(ret);
        return ret;
    }

    /**
     * truncated() returns a Boolean that can be null. Boolean.TRUE.equals treats null as "not
     * truncated", so paging stops.
     */
    private boolean shouldContinuePaging(ListKeysResponse response) {
        return Boolean.TRUE.equals(response.truncated()) && response.nextMarker() != null
                && !response.nextMarker().isEmpty();
    }

    /**
     * Matches keys to aliases by ARN, because getKeyArnToAliasesMap re-keys its result by ARN. A
     * key with no alias entry keeps its aliases field unchanged. Any exception, including the
     * checked AwsSdkException from listing aliases, is logged at debug level and swallowed. The
     * alias map is built before any key is touched, so such a failure leaves every key without
     * aliases.
     */
    private void enrichKmsKeysWithAliases(List<AwsKmsKeyInfo> kmsKeys) {
        try {
            Map<String, List<String>> keyArnToAliases = getKeyArnToAliasesMap();
            for (AwsKmsKeyInfo k : kmsKeys) {
                List<String> aliases = keyArnToAliases.get(k.keyArn);
                if (Objects.nonNull(aliases) && !aliases.isEmpty()) {
                    k.aliases = aliases;
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to enrich KMS keys with aliases: {}", e.getMessage());
        }
    }

    /**
     * Lists one page of KMS keys. A throttling error is retried only while attempt is below the
     * limit. With a limit of 20, the 20th throttled attempt is rethrown rather than followed by a
     * wait. Any other KmsException is rethrown at once. Exceptions of other types are not caught.
     * The final null is reached only when the limit is below 1.
     */
    public ListKeysResponse getKmsKeysFromProvider(String marker) {
        int attempt = 1;
        int maxAttempts = getAwsMaxRetryLimit();
        while (attempt <= maxAttempts) {
            try {
                return this.kmsClient.listKeys(
                        ListKeysRequest.builder()
                                .marker(marker)
                                .build()
                );
            } catch (KmsException e) {
                if (shouldRetry(e) && attempt < maxAttempts) {
                    logger.trace("Transient error listing KMS keys, attempt {}/{}: {}", attempt, maxAttempts, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt);
                    attempt++;
                    continue;
                }
                logger.error("Failed to list KMS keys: {}", e.getMessage());
                throw e;
            }
        }
        return null;
    }

    /**
     * Converts one key's metadata into the model. It returns null, which makes the caller skip the
     * key, when the metadata is missing or disabled, the spec is not SYMMETRIC_DEFAULT, the usage
     * is not ENCRYPT_DECRYPT, or the manager is missing or neither AWS nor CUSTOMER.
     */
    private AwsKmsKeyInfo readKmsKeyInfo(String keyIdOrArn) {
        DescribeKeyResponse resp = getKmsExtendedInfoFromProvider(keyIdOrArn);
        KeyMetadata md = resp.keyMetadata();

        // Missing or disabled keys are dropped without a trace log, unlike the checks below.
        if (Objects.isNull(md) || !md.enabled()) {
            return null;
        }
        if (md.keySpec() != KeySpec.SYMMETRIC_DEFAULT) {
            logger.trace("KMS key {} has unsupported key spec {}; skipping", md.arn(), md.keySpec());
            return null;
        }
        if (md.keyUsage() != KeyUsageType.ENCRYPT_DECRYPT) {
            logger.trace("KMS key {} has unsupported key usage {}; skipping", md.arn(), md.keyUsage());
            return null;
        }

        KeyManagerType kmt = md.keyManager();
        if (Objects.isNull(kmt)) {
            logger.trace("KMS key {} has null key manager type; skipping", md.arn());
            return null;
        }

        AwsKmsKeyInfo out = new AwsKmsKeyInfo();
        // Only the two known manager values are mapped. Any other value, such as one the SDK does
        // not recognise, drops the key.
        if (kmt == KeyManagerType.AWS) {
            out.keyManager = KeyManager.AWS_MANAGED;
        } else if (kmt == KeyManagerType.CUSTOMER) {
            out.keyManager = KeyManager.CUSTOMER_MANAGED;
        } else {
            return null;
        }

        out.keyId = md.keyId();
        out.keyArn = md.arn();
        out.description = md.description();
        out.keyState = md.keyStateAsString();
        // multiRegion is a nullable Boolean in the metadata, and null is stored as false.
        out.multiRegion = Objects.nonNull(md.multiRegion()) ? md.multiRegion() : false;
        // creationDate is an Instant, so toString yields ISO-8601 text such as
        // 2020-01-01T00:00:00Z. A missing date stays null.
        out.creationDate = Objects.nonNull(md.creationDate()) ? md.creationDate().toString() : null;

        return out;
    }

    /**
     * Describes one key, using the same throttling retry rule as getKmsKeysFromProvider. A
     * non-throttling KmsException is rethrown as is, not wrapped. getKeyArnToAliasesMap relies on
     * this when it catches per-key failures.
     */
    public DescribeKeyResponse getKmsExtendedInfoFromProvider(String keyIdOrArn) {
        int attempt = 1;
        int maxAttempts = getAwsMaxRetryLimit();
        while (attempt <= maxAttempts) {
            try {
                return this.kmsClient.describeKey(DescribeKeyRequest.builder().keyId(keyIdOrArn).build());
            } catch (KmsException e) {
                if (shouldRetry(e) && attempt < maxAttempts) {
                    logger.trace("Transient error describing KMS key info, attempt {}/{}: {}", attempt, maxAttempts, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt);
                    attempt++;
                    continue;
                }
                logger.error("Failed to describe KMS key info: {}", e.getMessage());
                throw e;
            }
        }
        return null;
    }

    // Build a map of keyArn -> list of aliases (e.g., "alias/my-key")
    private Map<String, List<String>> getKeyArnToAliasesMap() throws AwsSdkException {
        // The first pass groups alias names by the key ID they target, in page order, so a key
        // with several aliases collects all of them. Aliases with no target key or no name are
        // skipped.
        Map<String, List<String>> map = new HashMap<>();
        String marker = null;
        do {
            ListAliasesResponse resp = getKmsAliasesFromProvider(marker);
            if (Objects.nonNull(resp.aliases())) {
                resp.aliases().forEach(a -> {
                    if (a.targetKeyId() != null && a.aliasName() != null) {
                        map.computeIfAbsent(a.targetKeyId(), k -> new ArrayList<>()).add(a.aliasName());
                    }
                });
            }
            marker = resp.nextMarker();
        } while (marker != null && !marker.isEmpty());

        // Re-key the aliases from target key ID to key ARN, resolved through DescribeKey
        Map<String, List<String>> arnMap = new HashMap<>();
        // Sends one DescribeKey call per distinct target key to find its ARN. If describing one
        // key fails, only that key's aliases are dropped and the others are still mapped.
        for (Map.Entry<String, List<String>> e : map.entrySet()) {
            try {
                DescribeKeyResponse dk = getKmsExtendedInfoFromProvider(e.getKey());
                if (dk.keyMetadata() != null && dk.keyMetadata().arn() != null) {
                    arnMap.put(dk.keyMetadata().arn(), e.getValue());
                }
            } catch (Exception ignored) {
                logger.trace("Failed to describe key for alias mapping with keyId {}: {}", e.getKey(), ignored.getMessage());
            }
        }
        return arnMap;
    }

    /**
     * Lists one page of aliases and wraps a final KmsException in the checked AwsSdkException,
     * unlike the other two KMS provider methods. The last throw is reached only when the limit is
     * below 1.
     */
    public ListAliasesResponse getKmsAliasesFromProvider(String marker) throws AwsSdkException {
        int attempt = 1;
        int maxAttempts = getAwsMaxRetryLimit();
        while (attempt <= maxAttempts) {
            try {
                return this.kmsClient.listAliases(ListAliasesRequest.builder().marker(marker).build());
            } catch (KmsException e) {
                if (shouldRetry(e) && attempt < maxAttempts) {
                    logger.warn("Transient error listing KMS key aliases, attempt {}/{}: {}", attempt, maxAttempts, e.getMessage());
                    AwsSdkHelper.exponentialBackoffWait(attempt);
                    attempt++;
                    continue;
                }
                logger.error("Failed to list KMS key aliases: {}", e.getMessage());
                throw new AwsSdkException("AWS KMS listAliases failed", e);
            }
        }
        throw new AwsSdkException("Exceeded retries listing KMS key aliases");
    }

    /**
     * Pages through all bundles with throttling retries. For each page it makes one image lookup
     * so that each bundle can carry its image's operating system. An image lookup failure that is
     * not throttling ends the whole listing with that exception.
     */
    public List<AwsBundle> getBundles() {
        List<AwsBundle> ret = new ArrayList<>();
        String nextToken = null;
        do {
            DescribeWorkspaceBundlesRequest request = DescribeWorkspaceBundlesRequest.builder()
                    .nextToken(nextToken)
                    .build();
            DescribeWorkspaceBundlesResponse br = describeWorkspaceBundlesWithRetry(request);
            ret.addAll(getBundleImages(br));
            nextToken = br.nextToken();
        } while (nextToken != null);
        return ret;
    }

    /**
     * The counter starts at 0, so the first wait is asked for with 0. With a limit L, there are up
     * to L+1 calls: the call made when retries equals L throws. Non-throttling errors are thrown
     * on the first failure.
     */
    private DescribeWorkspaceBundlesResponse describeWorkspaceBundlesWithRetry(DescribeWorkspaceBundlesRequest request) {
        int retries = 0;
        while (true) {
            try {
                return this.workSpacesClient.describeWorkspaceBundles(request);
            } catch (WorkSpacesException we) {
                if (retries >= getAwsMaxRetryLimit() || !shouldRetry(we)) {
                    logger.error("Failed to fetch aws workspace bundles");
                    throw we;
                }
                logger.error("Rate limit exceeded while fetching aws workspace bundles. retry Attempt {}", retries + 1);
                AwsSdkHelper.exponentialBackoffWait(retries);
                retries++;
            }
        }
    }

    /**
     * Collects the image IDs of one page's bundles, fetches them all in one call, and copies each
     * image's OS type name into the matching bundle. A bundle whose image was not returned keeps
     * the operatingSystem value that transform gave it.
     */
    private List<AwsBundle> getBundleImages(DescribeWorkspaceBundlesResponse br) {
        List<AwsBundle> ret = new ArrayList<>();

        List<String> bundleImageIds = Optional.ofNullable(br.bundles()).orElseGet(Collections::emptyList)
                .stream()
                .map(WorkspaceBundle::imageId).collect(Collectors.toList());
        Map<String, WorkspaceImage> images =  getImageIdToWorkspaceImageMap(bundleImageIds);
        for (WorkspaceBundle wb : br.bundles()) {
            AwsBundle bd = AwsBundle.transform(wb);
            // The image map is empty when no IDs were sent, and null when the service returned no
            // images. Both cases leave operatingSystem unchanged.
            if(Objects.nonNull(images) && !images.isEmpty() && Objects.nonNull(images.get(bd.imageId))){
                bd.operatingSystem = images.get(bd.imageId).operatingSystem().typeAsString();
            }
            logger.trace(bd.toString());
            ret.add(bd);
        }

        return ret;
    }

    /**
     * Same lookup and retry pattern as getDirectoryById. It returns null both when the ID is
     * unknown and when retries run out. Unlike getBundles, it does not fill in the operating
     * system.
     */
    public AwsBundle getBundleById(String bundleId) {
        DescribeWorkspaceBundlesRequest request = DescribeWorkspaceBundlesRequest.builder()
                .bundleIds(bundleId)
                .build();
        int retries = 1;
        int maxRetries = getAwsMaxRetryLimit();

        while (retries <= maxRetries) {
            try {
                DescribeWorkspaceBundlesResponse br = this.workSpacesClient.describeWorkspaceBundles(request);
                if (!br.hasBundles() || br.bundles().isEmpty()) {
                    return null;
                }
                return AwsBundle.transform(br.bundles().get(0));
            } catch (WorkSpacesException we) {
                if (!shouldRetry(we)) {
                    logger.error("Failed to fetch AWS bundle due to error: {}", safeErrorCode(we));
                    throw we;
                }
                logger.warn("Retrying {}/{} due to throttling.", retries, maxRetries);
                AwsSdkHelper.exponentialBackoffWait(retries);
                retries++;
            }
        }

        logger.error("Max retries exceeded while fetching AWS bundle.");
        return null;
    }

    /**
     * Only the exact code ThrottlingException counts. A 5xx error is not retried by the callers of
     * this overload, although handleException would retry it.
     */
    private boolean shouldRetry(WorkSpacesException we) {
        return Objects.nonNull(we.awsErrorDetails()) &&
                THROTTLING_EXCEPTION.equals(we.awsErrorDetails().errorCode());
    }

    /**
     * Gives a printable code for log lines even when the exception carries no AWS error details.
     */
    private static String safeErrorCode(WorkSpacesException we) {
        return we.awsErrorDetails() != null ? we.awsErrorDetails().errorCode() : "unknown";
    }

    /**
     * Same rule as the WorkSpaces overload, but also accepts a null exception and returns false
     * for it.
     */
    private boolean shouldRetry(KmsException ke) {
        if (Objects.isNull(ke)) return false;
        if (Objects.isNull(ke.awsErrorDetails())) return false;
        String code = ke.awsErrorDetails().errorCode();
        return THROTTLING_EXCEPTION.equals(code);
    }

    /**
     * Pages until the response has no next token, without retry.
     */
    public List<AwsWorkspace> getWorkspaces() {
        // Returns every workspace in this client's region. getCurrentWorkspaceCount pages the same
        // API with throttling retries, but this method has none.
        List<AwsWorkspace> ret = new ArrayList<>();

        String nextToken = null;
        do {
            DescribeWorkspacesResponse ar = this.workSpacesClient.describeWorkspaces(
                    DescribeWorkspacesRequest.builder().nextToken(nextToken).build());
            for (Workspace ws : ar.workspaces()) {
                AwsWorkspace awsWS = AwsWorkspace.transform(ws);
                logger.trace(awsWS.toString());
                ret.add(awsWS);
            }
            nextToken = ar.nextToken();
        } while (StringUtils.isNotBlank(nextToken));
        return ret;
    }

    /**
     * Finds the quota code for the 'Workspaces' quota from AWS Service Quotas using pagination.
     *
     * @param sq ServiceQuotasClient
     * @return the quota code string, or null if not found
     */
    public static String findWorkspacesQuotaCode(ServiceQuotasClient sq) {
        String nextToken = null;
        int maxRetries = getAwsMaxRetryLimit();
        do {
            ListServiceQuotasResponse resp = null;
            ListServiceQuotasRequest request = ListServiceQuotasRequest.builder()
                    .serviceCode(WORKSPACES_SERVICE_CODE)
                    .nextToken(nextToken)
                    .build();

            int attempt = 1;
            while (attempt <= maxRetries) {
                try {
                    resp = sq.listServiceQuotas(request);
                    // break leaves only the retry loop. resp then holds the page that the rest of
                    // this iteration scans.
                    break;
                } catch (Exception e) {
                    // The pattern variable is bound only when e is an AwsServiceException.
                    // Client-side or other exceptions are never retried and end the search with
                    // null.
                    boolean retryable = e instanceof AwsServiceException ase && ase.isThrottlingException();
                    if (retryable && attempt < maxRetries) {
                        logger.warn("Retrying findWorkspacesQuotaCode {}/{} due to throttling.", attempt, maxRetries);
                        AwsSdkHelper.exponentialBackoffWait(attempt);
                        attempt++;
                        continue;
                    }
                    logger.error("Failed to list service quotas after {}/{} attempts: {}", attempt, maxRetries, e.getMessage());
                    return null;
                }
            }

            // resp stays null only when the retry loop never ran, which happens when the limit is
            // below 1.
            if (Objects.isNull(resp)) {
                logger.error("Failed to get response from listServiceQuotas");
                return null;
            }

            for (ServiceQuota q : resp.quotas()) {
                String name = q.quotaName();
                logger.trace("Checking quota: {} with code: {}", name, q.quotaCode());
                if (Objects.nonNull(name) && name.equalsIgnoreCase(WORKSPACES_SERVICE_CODE)) {
                    logger.trace("Found WorkSpaces quota code: {} for quota: {}", q.quotaCode(), name);
                    return q.quotaCode();
                }
            }

            nextToken = resp.nextToken();
        } while (StringUtils.isNotBlank(nextToken));

        logger.error("Failed to find WorkSpaces quota code from AWS Service Quotas");
        return null;
    }

    /**
     * Retrieves the WorkSpaces quota for the specified service.
     *
     * @param serviceCode the AWS service code (e.g., "workspaces")
     * @param settings    the client settings used to build the Service Quotas client
     * @return the ServiceQuota object, or null if not found
     */
    public static ServiceQuota getQuotaValue(String serviceCode, WorkspacesClientSettings settings) {
        int maxRetries = getAwsMaxRetryLimit();
        try (ServiceQuotasClient sq = DependencyFactory.serviceQuotasClient(settings)) {
            if (Objects.isNull(workspacesQuotaCode)) {
                workspacesQuotaCode = findWorkspacesQuotaCode(sq);
            }

            if (StringUtils.isBlank(workspacesQuotaCode)) {
                logger.error("WorkSpaces quota code is blank, cannot retrieve quota value");
                return null;
            }

            GetServiceQuotaRequest request = GetServiceQuotaRequest.builder()
                    .serviceCode(serviceCode)
                    .quotaCode(workspacesQuotaCode)
                    .build();

            int attempt = 1;
            while (attempt <= maxRetries) {
                try {
                    // If the response carries no quota, the next line throws a
                    // NullPointerException. The catch below treats it as not throttling, so it
                    // ends in a logged null.
                    ServiceQuota quota = sq.getServiceQuota(request).quota();
                    logger.trace("Retrieved WorkSpaces quota: {} with value: {}", quota.quotaName(), quota.value());
                    return quota;
                } catch (Exception e) {
                    boolean retryable = e instanceof AwsServiceException ase && ase.isThrottlingException();
                    if (retryable && attempt < maxRetries) {
                        logger.warn("Retrying getQuotaValue {}/{} due to throttling.", attempt, maxRetries);
                        AwsSdkHelper.exponentialBackoffWait(attempt);
                        attempt++;
                        continue;
                    }
                    logger.error("Failed to retrieve service quota after {}/{} attempts: {}", attempt, maxRetries, e.getMessage());
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Returns the current number of WorkSpaces in the account by paginating DescribeWorkspaces.
     * Implements exponential backoff for throttling.
     */
    public int getCurrentWorkspaceCount() throws AwsSdkException {
        int count = 0;
        String nextToken = null;
        int maxRetries = getAwsMaxRetryLimit();

        try {
            do {
                DescribeWorkspacesRequest req = DescribeWorkspacesRequest.builder()
                        .nextToken(nextToken)
                        .build();

                DescribeWorkspacesResponse resp = callDescribeWorkspacesWithRetries(req, maxRetries);

                if (Objects.nonNull(resp) && Objects.nonNull(resp.workspaces())) {
                    count += resp.workspaces().size();
                }
                // Tracing a call with three pages of 25, 25 and 7 workspaces: count goes 25, then
                // 50, then 57. The third page has no token, so the loop returns 57.
                nextToken = Objects.isNull(resp) ? null : resp.nextToken();
            } while (Objects.nonNull(nextToken) && !nextToken.isEmpty());

            return count;
        } catch (AwsSdkException e) {
            // Allow creation to proceed if workspace count retrieval fails
            logger.trace("Unable to retrieve current WorkSpaces count due to AWS SDK error: {}. Allowing creation to avoid blocking. Error: {}",
                    e.getMessage(), e);
            return AWS_API_UNAVAILABLE;
        } catch (RuntimeException e) {
            logger.trace("Unexpected error while retrieving current WorkSpaces count: {}. Allowing creation to avoid blocking. Error: {}",
                    e.getMessage(), e);
            return AWS_API_UNAVAILABLE;
        }
    }

    /**
     * Calls DescribeWorkspaces up to maxRetries times and waits after every throttled attempt,
     * including the last one, before throwing the checked AwsSdkException. A non-throttling error
     * is logged and rethrown on its first occurrence.
     */
    private DescribeWorkspacesResponse callDescribeWorkspacesWithRetries(
            DescribeWorkspacesRequest req,
            int maxRetries
    ) throws AwsSdkException {
        int retries = 1;
        while (retries <= maxRetries) {
            try {
                return this.workSpacesClient.describeWorkspaces(req);
            } catch (WorkSpacesException we) {
                if (!shouldRetry(we)) {
                    logger.error("Failed to retrieve current WorkSpaces count due to error: {}", safeErrorCode(we), we);
                    throw we;
                }
                AwsSdkHelper.exponentialBackoffWait(retries);
                retries++;
            }
        }
        throw new AwsSdkException("Max retries exceeded while paginating DescribeWorkspaces");
    }

    /**
     * Returns the maximum WorkSpaces limit for the given AWS region, or -1 if unavailable.
     */
    public int getMaxWorkspaceLimit(String region) {
        try {

            if (Objects.isNull(region)) {
                logger.trace("Region is not available on AwsSdkHandler");
                return AWS_API_UNAVAILABLE;
            }

            WorkspacesClientSettings settings;
            synchronized (padLock) {
                settings = wsClientSettingsMap.get(region);
            }
            if (Objects.isNull(settings)) {
                logger.trace("No WorkspacesClientSettings found for region {}", region);
                return AWS_API_UNAVAILABLE;
            }

            ServiceQuota q = getQuotaValue(WORKSPACES_SERVICE_CODE, settings);
            // The quota value is a Double and intValue truncates it. For example, 50.0 becomes 50.
            // A missing quota or value gives -1.
            return (Objects.nonNull(q) && Objects.nonNull(q.value())) ? q.value().intValue() : AWS_API_UNAVAILABLE;
        } catch (Exception e) {
            logger.error("Failed to retrieve WorkSpaces quota for region {}", (region != null ? region : "unknown"), e);
            return AWS_API_UNAVAILABLE;
        }
    }

    /**
     * Returns true if an additional number of WorkSpaces can be created without exceeding the regional limit.
     * If the quota or the current count is unavailable, it logs and allows creation to proceed.
     *
     * @param count The number of workspaces to be created.
     * @return true if creation can proceed without exceeding the region quota, false if it would exceed the region quota.
     */
    public boolean canCreateAdditionalWorkspaces(int count, String region) throws AwsSdkException {

        // Zero or negative requests return true without any AWS call.
        if (count <= 0) {
            logger.debug("canCreateAdditionalWorkspaces: requested count is {} (<= 0), short-circuiting check.", count);
            return true;
        }

        // Get max WorkSpaces quota for the region
        int maxLimit = getMaxWorkspaceLimit(region);
        if (maxLimit == AWS_API_UNAVAILABLE) {
            // The quota could not be determined; allow creation to avoid blocking.
            logger.warn("WorkSpaces quota is unavailable. Allowing creation to avoid blocking. Region: {}", region);
            return true;
        }

        // Get current WorkSpaces count for the region
        int currentLimit = getCurrentWorkspaceCount();
        if (currentLimit == AWS_API_UNAVAILABLE) {
            // The current count could not be determined; allow creation to avoid blocking.
            logger.warn("Current WorkSpaces count is unavailable. Allowing creation to avoid blocking. Region: {}", region);
            return true;
        }

        // Calculate available capacity
        int available = maxLimit - currentLimit;

        // Log for debugging purposes
        logger.debug("Workspace limit check: max={}, used={}, available={}, requested={}",
                maxLimit, currentLimit, available, count);

        // Return true if enough capacity to create the requested workspaces
        return available >= count;  // returns true if count <= available
    }

    /**
     * Pages through all images with no ID filter and no retry. A null response or null image list
     * returns what has been gathered so far. Any exception is logged and the partial list is
     * returned, so callers never see a failure from this method.
     */
    public List<AwsImage> getImages() {
        List<AwsImage> ret = new ArrayList<>();
        String nextToken = null;
        try {
            do {
                DescribeWorkspaceImagesRequest request = DescribeWorkspaceImagesRequest.builder()
                        .nextToken(nextToken)
                        .build();

                DescribeWorkspaceImagesResponse response = workSpacesClient.describeWorkspaceImages(request);

                if (Objects.isNull(response) || Objects.isNull(response.images())) {
                    logger.warn("Received null response or empty image list from WorkSpaces API.");
                    return ret;
                }

                List<AwsImage> images = response.images().stream()
                        .map(AwsImage::transform)
                        .collect(Collectors.toList());

                ret.addAll(images);
                nextToken = response.nextToken();
            } while (nextToken != null);
        } catch (Exception e) {
            logger.error("Unexpected error fetching WorkSpace images", e);
        }
        return ret;
    }



    /**
     * Returns an empty map for null or empty input without calling AWS, but null when the service
     * returns no images, so callers must handle both. Throttling is retried through
     * getWorkspaceImagesWithRetry. If the response listed the same image ID twice,
     * Collectors.toMap would throw IllegalStateException.
     */
    public Map<String, WorkspaceImage> getImageIdToWorkspaceImageMap(List<String> imageIds) {
        if (Objects.isNull(imageIds) || imageIds.isEmpty()) {
            return Collections.emptyMap(); // Avoid unnecessary API call
        }

        DescribeWorkspaceImagesResponse describeImagesResponse = getWorkspaceImagesWithRetry(imageIds);

        return Optional.ofNullable(describeImagesResponse.images())
                .filter(images -> !images.isEmpty())
                .map(images -> images.stream()
                        .collect(Collectors.toMap(WorkspaceImage::imageId, image -> image)))
                .orElse(null);
    }

    /**
     * Fetches a single image with throttling retries and returns it, or null when the response
     * lists none.
     */
    public WorkspaceImage getImageById(String imageId) {
        DescribeWorkspaceImagesResponse describeImagesResponse = getWorkspaceImagesWithRetry(List.of(imageId));

        if (!describeImagesResponse.images().isEmpty()) {
            return describeImagesResponse.images().get(0);
        }

        return null;
    }

    /**
     * Same retry rule as describeWorkspaceBundlesWithRetry. The counter starts at 0, a limit L
     * allows up to L+1 calls, and non-throttling errors are rethrown at once.
     */
    private DescribeWorkspaceImagesResponse getWorkspaceImagesWithRetry(List<String> imageIds) {
        DescribeWorkspaceImagesRequest describeImagesRequest = DescribeWorkspaceImagesRequest.builder()
                .imageIds(imageIds)
                .build();

        int retries = 0;
        while (true) {
            try {
                return workSpacesClient.describeWorkspaceImages(describeImagesRequest);
            } catch (WorkSpacesException we) {
                if (retries >= getAwsMaxRetryLimit() || !shouldRetry(we)) {
                    logger.error("Failed to fetch aws workspace image");
                    throw we;
                }
                logger.error("Rate limit exceeded while fetching aws workspace image. retry Attempt {}", retries + 1);
                AwsSdkHelper.exponentialBackoffWait(retries);
                retries++;
            }
        }
    }

    /**
     * Lists of 25 or fewer go straight to getWorkspacesRetryable, so its exceptions reach the
     * caller, including the one for an empty list. Longer lists are batched. A failed batch does
     * not stop the run: each of its IDs comes back as a placeholder with hasFailures set and the
     * error message.
     */
    public List<AwsWorkspace> getWorkspaces(List<String> workspaceIds) throws AwsSdkException {
        return batchProcessThrowableFunction(this::getWorkspacesRetryable, workspaceIds, MAXIMAL_INSTANCES_PER_SDK_CALL);
    }

    /**
     * Rejects a null or empty list, then retries getWorkspacesCore under handleException's
     * verdict. The AwsSdkException it throws carries only the formatted text, not the original
     * exception. The limit is reread on each loop test and in the give-up check.
     */
    public List<AwsWorkspace> getWorkspacesRetryable(List<String> workspaceIds) throws AwsSdkException {
        List<AwsWorkspace> workspaces = new ArrayList<>();
        int attempts = 1;
        boolean retryable = true;

        if (Objects.isNull(workspaceIds) || workspaceIds.isEmpty()) 
            throw new AwsSdkException("Workspace IDs cannot be null or empty");

        while (attempts <= getAwsMaxRetryLimit()) {
            try {
                // getWorkspacesCore wraps every failure in an AwsSdkException with the cause
                // attached. handleException unwraps one level, so it still classifies the
                // underlying AWS error.
                workspaces = getWorkspacesCore(workspaceIds);
                break; // Success, exit the loop
            } catch (Exception e) {
                String error = String.format("Failed to get workspace with workspaceIds %s in attempt %d.", workspaceIds, attempts);
                retryable = handleException(e, error);
                // With a limit of 20, the 20th failure throws without a final wait. A
                // non-retryable error throws on the attempt where it occurs.
                if (!retryable || attempts == getAwsMaxRetryLimit()) {
                    throw new AwsSdkException(error);
                }
                AwsSdkHelper.exponentialBackoffWait(attempts);
            }
            attempts++;
        }
        return workspaces;
    }

    /**
     * Describes up to 25 workspaces in one call and transforms each returned entry. The result
     * holds what the response lists, which can be fewer entries than the IDs asked for. Any
     * exception from the call is wrapped once, with its cause.
     */
    public List<AwsWorkspace> getWorkspacesCore(List<String> workspaceIds) throws AwsSdkException  {
        List<AwsWorkspace> ret = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;

        DescribeWorkspacesRequest describeWorkspacesRequest = DescribeWorkspacesRequest.builder()
                .workspaceIds(workspaceIds)
                .build();

        DescribeWorkspacesResponse response;
        try {
            response = this.workSpacesClient.describeWorkspaces(describeWorkspacesRequest);
        } catch (Exception e) {
            throw new AwsSdkException("describeWorkspaces failed", e);
        }

        for (Workspace ws : response.workspaces()) {
            AwsWorkspace awsWS = AwsWorkspace.transform(ws);
            logger.trace("Describing workspace: {}", awsWS.toString());
            ret.add(awsWS);
        }
        return ret;
    }

    /**
     * A result with any failed entry causes a retry of only the failed names. Workspaces already
     * pending are kept in the result. A count mismatch fails, with no retry.
     */
    public List<AwsWorkspace> createWorkspaces(AwsWorkspaceCreateSpec createWsSpec) throws AwsSdkException {
        List<AwsWorkspace> workspaces = null;
        List<AwsWorkspace> pendingWorkspaces = new ArrayList<>();
        // A copy, so the spec's own list is never changed. Later attempts replace this list with
        // only the names that failed.
        List<String> remainingNames = new ArrayList<>(createWsSpec.workspaceNames);
        boolean retryable = true;
        int awsMaxRetryLimit = getAwsMaxRetryLimit();
        for (int attempts = 1; attempts <= awsMaxRetryLimit; attempts++) {
            String error;
            try {
                workspaces = createWorkspacesCore(createWsSpec, remainingNames);
                
                // Validate that we received the expected number of workspaces
                if (workspaces.size() != remainingNames.size()) {
                    error = String.format(
                            "Mismatch in workspace count. Requested %d but received %d in attempt %d/%d.", remainingNames.size(),
                            workspaces.size(),
                            attempts,
                            awsMaxRetryLimit
                    );
                    logger.error(error);
                    retryable = false;
                } else {
                    // Check if any workspace creation failed
                    List<AwsWorkspace> failedWorkspaces = workspaces.stream()
                            .filter(ws -> ws.hasFailures)
                            .toList();

                    if (failedWorkspaces.isEmpty()) {
                        // Success - all workspaces created successfully
                        pendingWorkspaces.addAll(workspaces);
                        logger.debug("All {} workspaces created successfully in attempt {}/{}.",
                                pendingWorkspaces.size(), attempts, awsMaxRetryLimit);
                        return pendingWorkspaces;
                    }

                    // Workspace creation failed - log the failure and decide whether to retry
                    for (AwsWorkspace failedWs : failedWorkspaces) {
                        logger.error("Failed to create workspace with name {}, bundle {}, directory {} in attempt {}/{}. Error: {} - {}",
                                failedWs.workspaceName,
                                failedWs.bundleId,
                                failedWs.directoryId,
                                attempts,
                                awsMaxRetryLimit,
                                failedWs.errorCode,
                                failedWs.errorMessage);
                    }
                    // Keep the accepted workspaces and submit only the failed names again
                    workspaces.stream().filter(ws -> !ws.hasFailures).forEach(pendingWorkspaces::add);
                    // Example: names A, B and C are submitted. Attempt 1 returns A pending and B
                    // and C failed. pendingWorkspaces becomes [A] and remainingNames becomes [B,
                    // C]. After a wait, attempt 2 returns B and C pending, and the method returns
                    // [A, B, C]. The list from toList is unmodifiable, but createWorkspacesCore
                    // only reads it.
                    remainingNames = failedWorkspaces.stream().map(ws -> ws.workspaceName).toList();
                    error = String.format("One or more workspaces failed to create in attempt %d/%d.", attempts, awsMaxRetryLimit);
                }
            } catch (Exception e) {
                if (e instanceof AwsServiceException ase) {
                    software.amazon.awssdk.awscore.exception.AwsErrorDetails details = ase.awsErrorDetails();
                    String code = details != null ? details.errorCode() : null;
                    if ("ResourceLimitExceededException".equals(code)) {
                        logger.error("AWS WorkSpaces quota exceeded: {}", ase.awsErrorDetails());
                        throw new AwsSdkException("AWS WorkSpaces resource limit exceeded", ase);
                    }
                }
                error = String.format("Failed to create workspaces %s in attempt %d/%d%s",
                        createWsSpec.workspaceNames,
                        attempts,
                        awsMaxRetryLimit,
                        (e.getMessage() != null && !e.getMessage().isEmpty() ? ". Error: " + e.getMessage() : "."));
                // handleException also checks the cause. An AwsSdkException from
                // createWorkspacesCore is therefore retried only if the service error it wraps is
                // throttling or 5xx. The message names all of the spec's original names, not just
                // the remaining ones.
                retryable = handleException(e, error);
            }
            
            // If we reached here, workspace creation failed and we should retry
            if (!retryable || attempts == awsMaxRetryLimit) {
                throw new AwsSdkException(error);
            }
            
            // Wait before the next retry attempt
            AwsSdkHelper.exponentialBackoffWait(attempts);
        }
        // Reached only when the limit is below 1, in which case no attempt runs and workspaces is
        // still null.
        return workspaces;
    }

    /**
     * Submits all of the spec's names in one call, with no retry and no batching.
     */
    public List<AwsWorkspace> createWorkspacesCore(AwsWorkspaceCreateSpec createWsSpec) throws AwsSdkException {
        return createWorkspacesCore(createWsSpec, new ArrayList<>(createWsSpec.workspaceNames));
    }

    /**
     * Builds one request per name. All requests share the directory, the bundle, a single PoolName
     * tag and the same properties. In AUTO_STOP mode the spec's duration is multiplied by 60 into
     * the minutes field, so 2 becomes 120. A non-blank encryption key turns on both root and user
     * volume encryption with that key. A quota error is wrapped with its own message, and any
     * other failure with a generic one.
     */
    private List<AwsWorkspace> createWorkspacesCore(AwsWorkspaceCreateSpec createWsSpec, List<String> workspaceNames)
            throws AwsSdkException {
        List<AwsWorkspace> wsList = new ArrayList<>();

        assert workspaceNames.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;

        List<Tag> tags = new ArrayList<>();
        Tag tag = Tag.builder()
                .key("PoolName")
                .value(createWsSpec.poolName)
                .build();
        tags.add(tag);
        List<WorkspaceRequest> wr = new ArrayList<>();
        WorkspaceProperties wp = WorkspaceProperties.builder()
                .runningMode(createWsSpec.runningMode)
                .build();
        // runningMode is a string here, so it is compared with the enum's name. Any other mode
        // keeps the properties that hold only the running mode.
        if (RunningMode.AUTO_STOP.name().equals(createWsSpec.runningMode)) {
            wp = WorkspaceProperties.builder()
                    .runningMode(createWsSpec.runningMode)
                    .runningModeAutoStopTimeoutInMinutes(createWsSpec.autoStopDuration * 60)
                    .build();
        }

        for (String workspaceName : workspaceNames) {
            WorkspaceRequest.Builder builder = WorkspaceRequest.builder()
                    .directoryId(createWsSpec.directoryId)
                    .bundleId(createWsSpec.bundleId)
                    .workspaceName(workspaceName)
                    .userName("[UNDEFINED]")
                    .tags(tags)
                    .workspaceProperties(wp);
            if (Objects.nonNull(createWsSpec) && Objects.nonNull(createWsSpec.awsEncryptedWorkspaceKey)
                    && !createWsSpec.awsEncryptedWorkspaceKey.isBlank()) {
                builder.volumeEncryptionKey(createWsSpec.awsEncryptedWorkspaceKey);
                builder.rootVolumeEncryptionEnabled(true);
                builder.userVolumeEncryptionEnabled(true);
            }

            WorkspaceRequest ws = builder.build();
            wr.add(ws);
        }

        CreateWorkspacesRequest createWorkspacesRequest = CreateWorkspacesRequest.builder().workspaces(wr).build();
        CreateWorkspacesResponse response = null;
        try {
            response = this.workSpacesClient.createWorkspaces(createWorkspacesRequest);
        } catch (Exception e) {
            if (e instanceof AwsServiceException ase) {
                software.amazon.awssdk.awscore.exception.AwsErrorDetails details = ase.awsErrorDetails();
                String code = details != null ? details.errorCode() : null;
                if ("ResourceLimitExceededException".equals(code)) {
                    logger.error("AWS WorkSpaces quota exceeded: {}", ase.awsErrorDetails());
                    throw new AwsSdkException("AWS WorkSpaces resource limit exceeded", ase);
                }
            }
            throw new AwsSdkException("createWorkspaces failed", e);
        }

        // Failed entries are rebuilt from the request echoed back in the response, so they carry
        // the name, directory and bundle but no workspace ID. They come before the pending entries
        // in the returned list.
        if (response.hasFailedRequests()) {
            for (FailedCreateWorkspaceRequest resp : response.failedRequests()) {
                AwsWorkspace awsWS = new AwsWorkspace();
                awsWS.workspaceName = resp.workspaceRequest().workspaceName();
                awsWS.directoryId = resp.workspaceRequest().directoryId();
                awsWS.bundleId = resp.workspaceRequest().bundleId();
                awsWS.userName = resp.workspaceRequest().userName();
                awsWS.errorCode = resp.errorCode();
                awsWS.errorMessage = resp.errorMessage();
                awsWS.hasFailures = true;
                wsList.add(awsWS);
            }
        }

        if (response.hasPendingRequests()) {
            for (Workspace ws : response.pendingRequests()) {
                wsList.add(AwsWorkspace.transform(ws));
                logger.debug("Creating AWS workspace with workspaceName {}. workspaceId:{}",
                        ws.workspaceName(), ws.workspaceId());
            }
        }
        return wsList;
    }

    /**
     * Handles a single workspace ID, a rule enforced only by the assertions. A failure reported in
     * the response is retried with a backoff wait until the limit. A thrown error is retried only
     * if handleException allows it. The final AwsSdkException carries the last formatted message.
     */
    public List<AwsWorkspace> terminateWorkspaces(List<String> workspaceIds) throws AwsSdkException {
        List<AwsWorkspace> workspaces = null;
        boolean retryable = true;
        for (int attempts = 1; attempts <= getAwsMaxRetryLimit(); attempts++) {
            String error;
            try {
                workspaces = terminateWorkspacesCore(workspaceIds);
                // Without -ea this check is skipped, and only the first entry decides success.
                assert workspaces.size() == 1;
                AwsWorkspace workspace = workspaces.get(0);
                if (!workspace.hasFailures) {
                    return workspaces; // Success, exit the loop
                }
                error = String.format("Failed to terminate workspaceId %s in attempt %d/%d. Error:%s - %s",
                        workspace.workspaceId,
                        attempts,
                        getAwsMaxRetryLimit(),
                        workspace.errorCode,
                        workspace.errorMessage);
                logger.error(error);
            } catch (Exception e) {
                error = String.format("Failed to terminate workspaces %s in attempt %d/%d.",
                        workspaceIds.toString(),
                        attempts,
                        getAwsMaxRetryLimit());
                retryable = handleException(e, error);
            }
            if (!retryable || attempts == getAwsMaxRetryLimit()) {
                throw new AwsSdkException(error);
            }
            AwsSdkHelper.exponentialBackoffWait(attempts);
        }
        return workspaces;
    }

    /**
     * Sends one terminate request per ID and returns failed entries first, then one entry per
     * remaining ID that holds only its workspaceId. List.remove(Object) drops the first equal
     * string, so each failure crosses out one copy of its ID.
     */
    public List<AwsWorkspace> terminateWorkspacesCore(List<String> workspaceIds) throws AwsSdkException {
        List<TerminateRequest> terminateRequests = new ArrayList<>();
        List<AwsWorkspace> wsList = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;
        assert workspaceIds.size() == 1;

        for (String workspaceId : workspaceIds) {
            TerminateRequest tr = TerminateRequest.builder()
                    .workspaceId(workspaceId)
                    .build();
            terminateRequests.add(tr);
        }

        TerminateWorkspacesRequest terminateWorkspacesRequest = TerminateWorkspacesRequest.builder()
                .terminateWorkspaceRequests(terminateRequests)
                .build();

        TerminateWorkspacesResponse response;
        try {
            response = this.workSpacesClient.terminateWorkspaces(terminateWorkspacesRequest);
        } catch (Exception e) {
            throw new AwsSdkException("terminateWorkspaces failed", e);
        }

        List<String> terminatedWsIds = new ArrayList<>(workspaceIds);
        if (response.hasFailedRequests()) {
            for (FailedWorkspaceChangeRequest resp : response.failedRequests()) {
                AwsWorkspace awsWS = new AwsWorkspace();
                awsWS.workspaceId = resp.workspaceId();
                awsWS.errorCode = resp.errorCode();
                awsWS.errorMessage = resp.errorMessage();
                awsWS.hasFailures = true;
                wsList.add(awsWS);
                terminatedWsIds.remove(awsWS.workspaceId);
            }
        }

        // Workspace IDs without a failed request are reported as terminated
        while (!terminatedWsIds.isEmpty()) {
            AwsWorkspace awsWS = new AwsWorkspace();
            awsWS.workspaceId = terminatedWsIds.get(0);
            wsList.add(awsWS);
            terminatedWsIds.remove(awsWS.workspaceId);
            logger.debug("terminateWorkspacesCore succeeded. workspaceId:{}", awsWS.workspaceId);
        }
        return wsList;
    }

    /**
     * Runs the start in batches of 25 with no retry. It returns true only if no batch reported a
     * failure. startWorkspacesCore catches its own exceptions, so the batch loop always runs to
     * the end.
     */
    public boolean startWorkspaces(List<String> workspaceIds) {
        return batchProcessFunction(this::startWorkspacesCore, workspaceIds, MAXIMAL_INSTANCES_PER_SDK_CALL);
    }

    /**
     * Sends one start request per ID. An exception is only logged through handleException, its
     * retry verdict is not used, and the batch is marked failed. The response's failed entries are
     * logged one by one, and any of them makes the result false.
     */
    private boolean startWorkspacesCore(List<String> workspaceIds) {
        boolean hasFailedRequests = false;
        List<StartRequest> startRequests = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;

        for (String workspaceId : workspaceIds) {
            StartRequest sr = StartRequest.builder()
                    .workspaceId(workspaceId)
                    .build();
            startRequests.add(sr);
        }

        StartWorkspacesRequest startWorkspacesRequest = StartWorkspacesRequest.builder()
                .startWorkspaceRequests(startRequests)
                .build();

        StartWorkspacesResponse response = null;
        try {
            response = this.workSpacesClient.startWorkspaces(startWorkspacesRequest);
        } catch (Exception e) {
            handleException(e, "startWorkspaces failed");
            hasFailedRequests = true;
        }

        if (Objects.nonNull(response) && response.hasFailedRequests() && !response.failedRequests().isEmpty()) {
            logger.error("startWorkspaces failed: {}", response.failedRequests().toString());

            for (FailedWorkspaceChangeRequest resp : response.failedRequests()) {
                logger.error("Failed to start workspace. workspaceId:{}. Error:{} - {}",
                        resp.workspaceId(),
                        resp.errorCode(),
                        resp.errorMessage());
                hasFailedRequests = true;
            }
        }

        if (!hasFailedRequests) {
            logger.debug("startWorkspaces succeeded: {}", workspaceIds.toString());
        }
        return !hasFailedRequests;
    }

    /**
     * Sends the whole list in one call, with no batching, and retries while stopWorkspacesCore
     * returns false. That method catches its own SDK errors, so the catch here sees only
     * unexpected exceptions. After the limit is reached, the last message is thrown as an
     * AwsSdkException.
     */
    public boolean stopWorkspacesRetryable(List<String> workspaceIds) throws AwsSdkException {
        boolean succeeded = false;
        boolean retryable = true;
        for (int attempts = 1; attempts <= getAwsMaxRetryLimit(); attempts++) {
            String error;
            try {
                succeeded = stopWorkspacesCore(workspaceIds);
                if (succeeded) {
                    return succeeded;
                }
                error = String.format("Failed to stop workspace with workspaceIds %s in attempt %d/%d", workspaceIds, attempts,
                        getAwsMaxRetryLimit());
                logger.error(error);
            } catch (Exception e) {
                error = String.format("Failed to stop workspace with workspaceIds %s in attempt %d/%d.", workspaceIds, attempts,
                        getAwsMaxRetryLimit());
                retryable = handleException(e, error);
            }
            if (!retryable || attempts == getAwsMaxRetryLimit()) {
                throw new AwsSdkException(error);
            }
            AwsSdkHelper.exponentialBackoffWait(attempts);
        }
        return succeeded;
    }

    /**
     * Batched counterpart of stopWorkspacesRetryable, with a one-second pause between batches and
     * no retry. It returns false if any batch had a failure.
     */
    public boolean stopWorkspaces(List<String> workspaceIds) {
        return batchProcessFunction(this::stopWorkspacesCore, workspaceIds, MAXIMAL_INSTANCES_PER_SDK_CALL);
    }
    
    /**
     * Mirrors startWorkspacesCore for stop requests. Both a thrown error and a non-empty failed
     * list produce false, and the caller cannot tell these two cases apart.
     */
    private boolean stopWorkspacesCore(List<String> workspaceIds) {
        boolean hasFailedRequests = false;
        List<StopRequest> stopRequests = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;

        for (String workspaceId : workspaceIds) {
            StopRequest sr = StopRequest.builder()
                    .workspaceId(workspaceId)
                    .build();
            stopRequests.add(sr);
        }

        StopWorkspacesRequest stopWorkspacesRequest = StopWorkspacesRequest.builder()
                .stopWorkspaceRequests(stopRequests)
                .build();

        StopWorkspacesResponse response = null;
        try {
            response = this.workSpacesClient.stopWorkspaces(stopWorkspacesRequest);
        } catch (Exception e) {
            handleException(e, "stopWorkspaces failed");
            hasFailedRequests = true;
        }

        if (Objects.nonNull(response) && response.hasFailedRequests() && !response.failedRequests().isEmpty()) {
            logger.error("stopWorkspaces failed: {}", response.failedRequests().toString());

            for (FailedWorkspaceChangeRequest resp : response.failedRequests()) {
                logger.error("Failed to stop workspace. workspaceId:{}. Error:{} - {}",
                        resp.workspaceId(),
                        resp.errorCode(),
                        resp.errorMessage());
                hasFailedRequests = true;
            }
        }

        if (!hasFailedRequests) {
            logger.debug("stopWorkspaces succeeded: {}", workspaceIds.toString());
        }
        return !hasFailedRequests;
    }

    public AwsSdkHelper getAwsSdkHelper() {
        return this.awsSdkHelper;
    }

    /**
     * Same single-ID retry pattern as terminateWorkspaces, applied to reboot. A failed entry in
     * the response is retried with a backoff wait, and thrown errors are retried under
     * handleException's verdict.
     */
    public List<AwsWorkspace> rebootWorkspaces(List<String> workspaceIds) throws AwsSdkException {
        List<AwsWorkspace> workspaces = null;
        boolean retryable = true;
        for (int attempts = 1; attempts <= AwsSdkHandler.getAwsMaxRetryLimit(); attempts++) {
            String error;
            try {
                workspaces = rebootWorkspacesCore(workspaceIds);
                assert workspaces.size() == 1;
                AwsWorkspace workspace = workspaces.get(0);
                if (!workspace.hasFailures) {
                    return workspaces;// Success, exit the loop
                }
                error = String.format("Failed to reboot workspaceId %s in attempt %d/%d. Error:%s - %s",
                        workspace.workspaceId,
                        attempts,
                        AwsSdkHandler.getAwsMaxRetryLimit(),
                        workspace.errorCode,
                        workspace.errorMessage);
                logger.error(error);
            } catch (Exception e) {
                error = String.format("Failed to reboot workspaces %s in attempt %d/%d.",
                        workspaceIds.toString(),
                        attempts,
                        AwsSdkHandler.getAwsMaxRetryLimit());
                retryable = handleException(e, error);
            }
            if (!retryable || attempts == AwsSdkHandler.getAwsMaxRetryLimit()) {
                throw new AwsSdkException(error);
            }
            AwsSdkHelper.exponentialBackoffWait(attempts);
        }
        return workspaces;
    }

    /**
     * Mirrors terminateWorkspacesCore. Failed entries come first, then one entry per ID not listed
     * as failed, with hasFailures set to false explicitly.
     */
    public List<AwsWorkspace> rebootWorkspacesCore(List<String> workspaceIds) throws AwsSdkException {
        List<RebootRequest> rebootRequests = new ArrayList<>();
        List<AwsWorkspace> wsList = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;
        assert workspaceIds.size() == 1;

        for (String workspaceId : workspaceIds) {
            RebootRequest rr = RebootRequest.builder()
                    .workspaceId(workspaceId)
                    .build();
            rebootRequests.add(rr);
        }

        RebootWorkspacesRequest rebootWorkspacesRequest = RebootWorkspacesRequest.builder()
                .rebootWorkspaceRequests(rebootRequests)
                .build();
        RebootWorkspacesResponse response;
        try {
            response = this.workSpacesClient.rebootWorkspaces(rebootWorkspacesRequest);
        } catch (Exception e) {
            throw new AwsSdkException("rebootWorkspaces failed", e);
        }

        List<String> rebootedWsIds = new ArrayList<>(workspaceIds);
        if (response.hasFailedRequests()) {
            for (FailedWorkspaceChangeRequest resp : response.failedRequests()) {
                AwsWorkspace awsWS = new AwsWorkspace();
                awsWS.workspaceId = resp.workspaceId();
                awsWS.errorCode = resp.errorCode();
                awsWS.errorMessage = resp.errorMessage();
                awsWS.hasFailures = true;
                wsList.add(awsWS);
                rebootedWsIds.remove(awsWS.workspaceId);
            }
        }

        // Workspace IDs without a failed request are reported as rebooted
        while (!rebootedWsIds.isEmpty()) {
            AwsWorkspace awsWS = new AwsWorkspace();
            awsWS.workspaceId = rebootedWsIds.get(0);
            awsWS.hasFailures = false;
            wsList.add(awsWS);
            rebootedWsIds.remove(awsWS.workspaceId);
            logger.debug("Reboot AWS workspace sucessfully. workspaceId:{}", awsWS.workspaceId);
        }
        return wsList;
    }

    /**
     * One rebuild call with no retry. SDK exceptions reach the caller unwrapped. Failed requests
     * are only logged, and the caller gets the response's text form, which it has to inspect
     * itself.
     */
    public String rebuildWorkspaces(List<String> workspaceIds) throws AwsSdkException {
        List<RebuildRequest> rebuildRequests = new ArrayList<>();

        assert workspaceIds.size() <= MAXIMAL_INSTANCES_PER_SDK_CALL;

        for (String workspaceId : workspaceIds) {
            RebuildRequest sr = RebuildRequest.builder()
                    .workspaceId(workspaceId)
                    .build();
            rebuildRequests.add(sr);
        }

        RebuildWorkspacesRequest rebuildWorkspacesRequest = RebuildWorkspacesRequest.builder()
                .rebuildWorkspaceRequests(rebuildRequests)
                .build();

        RebuildWorkspacesResponse response = this.workSpacesClient.rebuildWorkspaces(rebuildWorkspacesRequest);

        if (response.hasFailedRequests()) {
            logger.error("rebuildWorkspaces failed: {}", response.failedRequests().toString());
        }
        return response.toString();
    }

    /**
     * SDK exceptions from the call reach the caller unwrapped. AwsSdkException is thrown only when
     * a response comes back without a successful HTTP status.
     */
    public void restoreWorkspace(String workspaceId) throws AwsSdkException {
        RestoreWorkspaceRequest restoreWorkspaceRequest = RestoreWorkspaceRequest.builder()
                .workspaceId(workspaceId)
                .build();

        RestoreWorkspaceResponse response = this.workSpacesClient.restoreWorkspace(restoreWorkspaceRequest);
        if (response.sdkHttpResponse() != null && response.sdkHttpResponse().isSuccessful()) {
            return;
        }

        String err = String.format("Failed to restore workspace. workspaceId:%s", workspaceId);
        logger.error(err);
        throw new AwsSdkException(err);
    }

    /**
     * Blank IDs are rejected with IllegalArgumentException before the try block, so they are not
     * wrapped. Any failure of the update call is logged and wrapped once, with no retry.
     */
    public void updateBundleImage(String bundleId, String imageId) throws AwsSdkException {
        if (StringUtils.isBlank(bundleId)) {
            throw new IllegalArgumentException("Bundle ID cannot be null or empty.");
        }
        if (StringUtils.isBlank(imageId)) {
            throw new IllegalArgumentException("Image ID cannot be null or empty.");
        }

        try {
            logger.debug("Creating UpdateWorkspaceBundleRequest for bundleId: {} and imageId: {}", bundleId, imageId);

            UpdateWorkspaceBundleRequest request = UpdateWorkspaceBundleRequest.builder()
                    .bundleId(bundleId)
                    .imageId(imageId)
                    .build();

            UpdateWorkspaceBundleResponse response = this.workSpacesClient.updateWorkspaceBundle(request);
            logger.info("Successfully updated bundle {} to image {}. Response: {}", bundleId, imageId, response);
        } catch (Exception e) {
            logger.error("Unexpected error while updating bundle {} with image {}. Error: {}", bundleId, imageId, e.getMessage(), e);
            throw new AwsSdkException("Updating a bundle's underlying image failed", e);
        }
    }

    /**
     * Example: 60 IDs with a batch size of 25 give ceil(60/25) = 3 batches, covering indexes 0–25,
     * 25–50 and 50–60, with a sleep after the first two. A batch that throws adds one placeholder
     * per ID, carrying the error message and hasFailures. Lists of 25 or fewer skip batching, and
     * exceptions then reach the caller.
     */
    private List<AwsWorkspace> batchProcessThrowableFunction(ThrowableFunction<List<String>, List<AwsWorkspace>> function,
            List<String> dataList,
            int batchSize) throws AwsSdkException {
        // No need to process using batches
        if (dataList.size() <= batchSize) {
            return function.apply(dataList);
        }

        List<AwsWorkspace> workspaces = new ArrayList<>();

        // The name found two frames up the stack is used only in log messages. Nothing depends on
        // its value.
        String caller = Thread.currentThread().getStackTrace()[2].getMethodName(); // Get the name of the method that called this function
        int batchCount = (int) Math.ceil((double) dataList.size() / batchSize);
        logger.debug("Processing data size of {} for {} in {} batch(es) of size {}", dataList.size(), caller, batchCount, batchSize);

        for (int batchId = 0; batchId < batchCount; batchId++) {
            int batchNum = batchId + 1; // 1-based batch number

            // Compute start and end indices for the current batch
            int batchStart = batchId * batchSize;
            int batchEnd = batchStart + batchSize;
            if (batchEnd > dataList.size()) {
                batchEnd = dataList.size(); // Adjust batchEnd if it exceeds dataList size
            }

            // subList is a view backed by dataList, so dataList must not be changed structurally
            // while the batches run.
            List<String> dataSubList = dataList.subList(batchStart, batchEnd);
            logger.debug("Processing batch #{} of {} with workspaceIds={}", batchNum, caller, dataSubList.toString());

            try {
                List<AwsWorkspace> batchWorkspaces = function.apply(dataSubList);
                for (AwsWorkspace workspace: batchWorkspaces) {
                    workspaces.add(workspace);
                    if (workspace.hasFailures)
                        logger.warn("{} failed for workspaceId={} in batch #{}",
                            caller,
                            workspace.workspaceId,
                            batchNum);
                }
            } catch (Exception e) {
                logger.warn("Batch #{} of {} with workspaceIds={} failed. Error: {}", batchNum, caller, dataSubList.toString(), e.getMessage());
                for (String wsId : dataSubList) {
                    AwsWorkspace workspace = new AwsWorkspace();
                    workspace.workspaceId = wsId;
                    workspace.errorMessage = e.getMessage();
                    workspace.hasFailures = true;
                    workspaces.add(workspace);
                }
            }

            // Wait before processing the next batch (but not after the last batch)
            try {
                // Comparing with the list size skips the sleep after the final batch. An interrupt
                // cuts the wait short and sets the flag again. Later sleeps in this loop then
                // throw at once, so the remaining batches run without a pause.
                if (batchEnd < dataList.size()) {
                    Thread.sleep(THROTTLE_DELAY_MS);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        return workspaces;
    }

    /**
     * Boolean counterpart of the batch helper above. It does not catch exceptions from the
     * function, so a throw ends the whole run. Every batch is still attempted after one that
     * returns false.
     */
    private boolean batchProcessFunction(Function<List<String>, Boolean> function,
            List<String> dataList,
            int batchSize) {
        // No need to process using batches
        if (dataList.size() <= batchSize) {
            Boolean ret = function.apply(dataList);
            return ret;
        }

        boolean hasFailedBatches = false;

        String caller = Thread.currentThread().getStackTrace()[2].getMethodName(); // Get the name of the method that called this function
        int batchCount = (int) Math.ceil((double) dataList.size() / batchSize);
        logger.debug("Processing data size of {} for {} in {} batch(es) of size {}", dataList.size(), caller, batchCount, batchSize);

        for (int batchId = 0; batchId < batchCount; batchId++) {
            int batchNum = batchId + 1; // 1-based batch number

            // Compute start and end indices for the current batch
            int batchStart = batchId * batchSize;
            int batchEnd = batchStart + batchSize;
            if (batchEnd > dataList.size()) {
                batchEnd = dataList.size(); // Adjust batchEnd if it exceeds dataList size
            }

            List<String> dataSubList = dataList.subList(batchStart, batchEnd);
            logger.debug("Processing batch #{} of {} with workspaceIds={}", batchNum, caller, dataSubList.toString());

            // A null Boolean from the function would fail when unboxed in the test below. The
            // shown functions always return a value.
            Boolean ret = function.apply(dataSubList);
            if (!ret) {
                logger.warn("Batch #{} of {} with workspaceIds={} has failures", batchNum, caller, dataSubList.toString());
                hasFailedBatches = true;
            }

            // Wait before processing the next batch (but not after the last batch)
            try {
                if (batchEnd < dataList.size()) {
                    Thread.sleep(THROTTLE_DELAY_MS);
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Success means no batch failed, matching the single-batch result
        return !hasFailedBatches;
    }

    /**
     * Returns false for AWS service errors other than throttling or server-side failures, so
     * callers stop retrying permanent errors. Other exceptions stay retryable until the limit.
     */
    private boolean handleException(Exception e, String error) {
        // Checks the exception and its direct cause only. Examples: an AwsSdkException wrapping a
        // 503 is retryable, one wrapping a 400 that is not throttling is not, and a plain
        // IOException stays retryable. Throttling is logged only at debug level, while other
        // errors also get a full detail dump and an error line.
        boolean retryable = true;
        AwsServiceException ase = null;
        String exMsg = null;

        if (e instanceof AwsServiceException) {
            ase = (AwsServiceException) e;
            exMsg = ase.getMessage();
        } else if (e.getCause() instanceof AwsServiceException) {
            ase = (AwsServiceException) e.getCause();
            exMsg = ase.getMessage();
        } else {
            exMsg = e.getMessage();
        }

        String errorMsg;
        if (Objects.isNull(error)) {
            errorMsg = exMsg;
        } else {
            errorMsg = error + " Error: " + exMsg;
        }

        if (Objects.nonNull(ase)) {
            retryable = ase.isThrottlingException() || ase.statusCode() >= 500;
            if (ase.isThrottlingException()) {
                logger.debug(errorMsg);
            } else {
                logAwsException(ase);
                logger.debug(errorMsg, e);
                logger.error(errorMsg);
            }
        } else {
            logger.debug(errorMsg, e);
            logger.error(errorMsg);
        }
        return retryable;
    }

    /**
     * Writes the status, retry flags and error details of an AWS exception into a single debug
     * line, followed by the exception itself.
     */
    private void logAwsException(AwsServiceException we) {
        StringBuilder builder = new StringBuilder();

        builder.append("Message = ").append(we.toString()).append(", ")
                .append("statusCode = ").append(we.statusCode()).append(", ")
                .append("retryable = ").append(we.retryable()).append(", ")
                .append("isThrottlingException = ").append(we.isThrottlingException()).append(", ")
                .append("isClockSkewException = ").append(we.isClockSkewException()).append(", ");

        AwsErrorDetails awsErrorDetails = we.awsErrorDetails();
        if (Objects.nonNull(awsErrorDetails)) {
            builder.append("awsErrorDetails = ").append(awsErrorDetails.toString()).append(", ")
                    .append("errorMessage = ").append(awsErrorDetails.errorMessage()).append(", ")
                    .append("errorCode = ").append(awsErrorDetails.errorCode()).append(", ")
                    .append("serviceName = ").append(awsErrorDetails.serviceName()).append(", ")
                    .append("httpIsSuccessful = ").append(awsErrorDetails.sdkHttpResponse().isSuccessful()).append(", ")
                    .append("httpStatusCode = ").append(awsErrorDetails.sdkHttpResponse().statusCode()).append(", ")
                    .append("httpStatusText = ").append(awsErrorDetails.sdkHttpResponse().statusText());
        }
        logger.debug(builder.toString());
        logger.debug(we);
    }

    /**
     * Read from the shared configuration cache on every call, with 20 as the default. Loops that
     * call it in their condition can see a new value between attempts.
     */
    protected static int getAwsMaxRetryLimit() {
        return CommonConfigCache.getInstance().getIntNVP("cs-awsretrylimit", MAX_RETRIES);
    }

    /**
     * Like java.util.function.Function, but apply may throw the checked AwsSdkException. This lets
     * getWorkspacesRetryable be passed to batchProcessThrowableFunction as a method reference.
     */
    @FunctionalInterface
    public interface ThrowableFunction<T, R> {
        R apply(T arg) throws AwsSdkException;
    }
}
