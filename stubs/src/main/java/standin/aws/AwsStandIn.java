// Stand-in for the AWS WorkSpaces, KMS and Service Quotas endpoints (JSON 1.1 protocol), for runs
// and tests on this machine. It keeps the directories, bundles, images, workspaces, KMS keys and
// quotas it is given and answers the SDK calls of AwsSdkHandler from them. As AWS does, it takes
// only requests signed (Signature Version 4) with the account's access key and secret it was
// started with, and refuses any other with 403 and AWS's error code. Point the SDK at it with the
// SDK's endpoint setting, e.g. -Daws.endpointUrl=http://localhost:PORT.
package standin.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.SdkHttpMethod;
import software.amazon.awssdk.http.SdkHttpRequest;
import software.amazon.awssdk.http.auth.aws.signer.AwsV4HttpSigner;
import software.amazon.awssdk.identity.spi.AwsCredentialsIdentity;

public class AwsStandIn implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int PAGE_SIZE = 25;
    private static final String ACCOUNT_ARN = "arn:aws:kms:local:000000000000:key/";
    /** The Authorization header of a Signature Version 4 request. */
    private static final Pattern SIGV4 = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)"
            + "/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]{64})");
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final Map<String, ObjectNode> directories = new LinkedHashMap<>();
    private final Map<String, ObjectNode> bundles = new LinkedHashMap<>();
    private final Map<String, ObjectNode> images = new LinkedHashMap<>();
    private final Map<String, ObjectNode> workspaces = new LinkedHashMap<>();
    private final Map<String, ObjectNode> keys = new LinkedHashMap<>();
    private final List<ObjectNode> aliases = new ArrayList<>();
    private final List<ObjectNode> quotas = new ArrayList<>();

    private AwsStandIn(int port, String accessKeyId, String secretAccessKey) throws IOException {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in on the loopback address for the account of that access key and secret;
     * port 0 picks a free port.
     */
    public static AwsStandIn start(int port, String accessKeyId, String secretAccessKey) throws IOException {
        return new AwsStandIn(port, accessKeyId, secretAccessKey);
    }

    public URI endpoint() {
        return URI.create("http://localhost:" + server.getAddress().getPort());
    }

    public synchronized void addDirectory(String directoryId, String alias, String directoryName) {
        directories.put(directoryId, obj().put("DirectoryId", directoryId).put("Alias", alias)
                .put("DirectoryName", directoryName).put("State", "REGISTERED"));
    }

    public synchronized void addImage(String imageId, String name, String osType) {
        ObjectNode image = obj().put("ImageId", imageId).put("Name", name).put("State", "AVAILABLE");
        image.set("OperatingSystem", obj().put("Type", osType));
        images.put(imageId, image);
    }

    public synchronized void addBundle(String bundleId, String name, String imageId) {
        ObjectNode bundle = obj().put("BundleId", bundleId).put("Name", name).put("ImageId", imageId)
                .put("State", "AVAILABLE").put("LastUpdatedTime", System.currentTimeMillis() / 1000.0);
        bundle.set("ComputeType", obj().put("Name", "STANDARD"));
        bundles.put(bundleId, bundle);
    }

    public synchronized void addWorkspace(String workspaceId, String name, String directoryId, String bundleId,
            String state) {
        workspaces.put(workspaceId, workspace(workspaceId, name, directoryId, bundleId, "[UNDEFINED]", state));
    }

    /** keyManager is AWS or CUSTOMER; the aliases point at the key. */
    public synchronized void addKmsKey(String keyId, String keyManager, boolean enabled, String... aliasNames) {
        keys.put(keyId, obj().put("KeyId", keyId).put("Arn", ACCOUNT_ARN + keyId).put("Enabled", enabled)
                .put("KeyState", enabled ? "Enabled" : "Disabled").put("KeySpec", "SYMMETRIC_DEFAULT")
                .put("KeyUsage", "ENCRYPT_DECRYPT").put("KeyManager", keyManager).put("MultiRegion", false)
                .put("CreationDate", System.currentTimeMillis() / 1000.0).put("Description", keyId));
        for (String alias : aliasNames) {
            aliases.add(obj().put("AliasName", alias).put("TargetKeyId", keyId));
        }
    }

    public synchronized void addQuota(String serviceCode, String quotaCode, String quotaName, double value) {
        quotas.add(obj().put("ServiceCode", serviceCode).put("QuotaCode", quotaCode).put("QuotaName", quotaName)
                .put("Value", value));
    }

    /** The current state of a workspace, or null when there is none. */
    public synchronized String workspaceState(String workspaceId) {
        ObjectNode ws = workspaces.get(workspaceId);
        return ws == null ? null : ws.get("State").asText();
    }

    /** The image the bundle's new workspaces are created from. */
    public synchronized String bundleImage(String bundleId) {
        return bundles.get(bundleId).get("ImageId").asText();
    }

    public synchronized int workspaceCount() {
        return workspaces.size();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonNode request = JSON.readTree(body);
        String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
        ObjectNode response;
        try {
            checkSignature(exchange, body);
            synchronized (this) {
                response = answer(operation, request == null ? obj() : request);
            }
        } catch (AwsError e) {
            exchange.getResponseHeaders().add("x-amzn-ErrorType", e.code);
            ObjectNode error = obj().put("__type", e.code).put("message", e.getMessage());
            reply(exchange, e.status, e.resourceId == null ? error : error.put("ResourceId", e.resourceId));
            return;
        }
        reply(exchange, 200, response);
    }

    /**
     * Recomputes the request's Signature Version 4 signature over the headers it names, with the
     * account's secret, the date, region and service of its credential scope and its time, and
     * refuses the request unless the access key is the account's and the signatures agree.
     */
    private void checkSignature(HttpExchange exchange, byte[] body) throws AwsError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            throw new AwsError(403, "MissingAuthenticationTokenException", "Missing Authentication Token");
        }
        Matcher m = SIGV4.matcher(authorization);
        if (!m.matches()) {
            throw new AwsError(403, "IncompleteSignatureException",
                    "Authorization header requires Credential, SignedHeaders and Signature");
        }
        if (!m.group(1).equals(accessKeyId)) {
            throw new AwsError(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        Instant time;
        try {
            time = Instant.from(AMZ_DATE.parse(exchange.getRequestHeaders().getFirst("X-Amz-Date")));
        } catch (DateTimeParseException | NullPointerException e) {
            throw new AwsError(403, "IncompleteSignatureException", "X-Amz-Date is missing or malformed");
        }
        SdkHttpRequest.Builder signed = SdkHttpRequest.builder().method(SdkHttpMethod.fromValue(exchange.getRequestMethod()))
                .uri(URI.create("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()));
        for (String name : m.group(5).split(";")) {
            List<String> values = exchange.getRequestHeaders().get(name);
            if (values != null) {
                signed.putHeader(name, values);
            }
        }
        String expected = AwsV4HttpSigner.create().sign(r -> r
                .identity(AwsCredentialsIdentity.create(accessKeyId, secretAccessKey))
                .request(signed.build())
                .payload(ContentStreamProvider.fromByteArrayUnsafe(body))
                .putProperty(AwsV4HttpSigner.SERVICE_SIGNING_NAME, m.group(4))
                .putProperty(AwsV4HttpSigner.REGION_NAME, m.group(3))
                .putProperty(AwsV4HttpSigner.SIGNING_CLOCK, Clock.fixed(time, ZoneOffset.UTC)))
                .request().firstMatchingHeader("Authorization").orElse("");
        if (!expected.endsWith("Signature=" + m.group(6))) {
            throw new AwsError(403, "InvalidSignatureException", "The request signature we calculated does not match"
                    + " the signature you provided. Check your AWS Secret Access Key and signing method.");
        }
    }

    private ObjectNode answer(String operation, JsonNode req) throws AwsError {
        switch (operation) {
            case "DescribeWorkspaceDirectories":
                return listed("Directories", select(directories, req.get("DirectoryIds")));
            case "DescribeWorkspaceBundles":
                return listed("Bundles", select(bundles, req.get("BundleIds")));
            case "DescribeWorkspaceImages":
                return listed("Images", select(images, req.get("ImageIds")));
            case "DescribeWorkspaces":
                return describeWorkspaces(req);
            case "UpdateWorkspaceBundle":
                return updateWorkspaceBundle(req);
            case "CreateWorkspaces":
                return createWorkspaces(req);
            case "TerminateWorkspaces":
                return change(req.get("TerminateWorkspaceRequests"), null, "TERMINATED");
            case "StartWorkspaces":
                return change(req.get("StartWorkspaceRequests"), "STOPPED", "AVAILABLE");
            case "StopWorkspaces":
                return change(req.get("StopWorkspaceRequests"), "AVAILABLE", "STOPPED");
            case "RebootWorkspaces":
                return change(req.get("RebootWorkspaceRequests"), "AVAILABLE", "AVAILABLE");
            // ListKeys and ListAliases return every key or alias in one answer with Truncated
            // false, and the request's Limit and Marker are ignored; KMS pages these lists.
            case "ListKeys":
                ArrayNode keyList = JSON.createArrayNode();
                keys.values().forEach(k -> keyList.add(obj().put("KeyId", k.get("KeyId").asText())
                        .put("KeyArn", k.get("Arn").asText())));
                return listed("Keys", keyList).put("Truncated", false);
            case "DescribeKey":
                ObjectNode metadata = keys.get(keyIdOf(req.path("KeyId").asText()));
                if (metadata == null) {
                    throw new AwsError("NotFoundException", "Key not found: " + req.path("KeyId").asText());
                }
                ObjectNode described = obj();
                described.set("KeyMetadata", metadata);
                return described;
            case "ListAliases":
                return listed("Aliases", JSON.createArrayNode().addAll(aliases)).put("Truncated", false);
            // All quotas of the service come back in one answer, and MaxResults and NextToken are
            // ignored, whereas Service Quotas pages its list.
            case "ListServiceQuotas":
                ArrayNode serviceQuotas = JSON.createArrayNode();
                quotas.stream().filter(q -> q.get("ServiceCode").asText().equals(req.path("ServiceCode").asText()))
                        .forEach(serviceQuotas::add);
                return listed("Quotas", serviceQuotas);
            case "GetServiceQuota":
                for (ObjectNode q : quotas) {
                    if (q.get("ServiceCode").asText().equals(req.path("ServiceCode").asText())
                            && q.get("QuotaCode").asText().equals(req.path("QuotaCode").asText())) {
                        ObjectNode quota = obj();
                        quota.set("Quota", q);
                        return quota;
                    }
                }
                throw new AwsError("NoSuchResourceException", "No such quota");
            default:
                throw new AwsError("UnknownOperationException", "Not supported: " + operation);
        }
    }

    /** Workspaces created later from the bundle get its new image; existing ones keep theirs. */
    private ObjectNode updateWorkspaceBundle(JsonNode req) throws AwsError {
        String bundleId = req.path("BundleId").asText();
        String imageId = req.path("ImageId").asText();
        ObjectNode bundle = bundles.get(bundleId);
        if (bundle == null || !images.containsKey(imageId)) {
            String unknown = bundle == null ? bundleId : imageId;
            throw new AwsError("ResourceNotFoundException", "The resource could not be found.", unknown);
        }
        bundle.put("ImageId", imageId).put("LastUpdatedTime", System.currentTimeMillis() / 1000.0);
        System.out.println("AWS stand-in: bundle " + bundleId + " now uses image " + imageId);
        return obj();
    }

    private ObjectNode describeWorkspaces(JsonNode req) {
        List<ObjectNode> all = select(workspaces, req.get("WorkspaceIds"));
        // The NextToken is the decimal index of the first workspace of the next page, and the page
        // size stays 25 whatever Limit the request gives. For example, 30 workspaces give 25 and
        // the token "25", then 5 and no token. AWS issues opaque tokens instead.
        int from = req.hasNonNull("NextToken") ? Integer.parseInt(req.get("NextToken").asText()) : 0;
        int to = Math.min(all.size(), from + PAGE_SIZE);
        ObjectNode page = listed("Workspaces", JSON.createArrayNode().addAll(all.subList(from, to)));
        if (to < all.size()) {
            page.put("NextToken", Integer.toString(to));
        }
        return page;
    }

    /**
     * A request naming an unknown directory or bundle fails alone; a call that would take the
     * account above its WorkSpaces quota is refused as a whole.
     */
    private ObjectNode createWorkspaces(JsonNode req) throws AwsError {
        JsonNode requested = req.path("Workspaces");
        for (ObjectNode q : quotas) {
            if ("WorkSpaces".equalsIgnoreCase(q.get("QuotaName").asText())
                    && workspaces.size() + requested.size() > q.get("Value").asDouble()) {
                throw new AwsError("ResourceLimitExceededException", "WorkSpaces quota exceeded");
            }
        }
        ArrayNode failed = JSON.createArrayNode();
        ArrayNode pending = JSON.createArrayNode();
        for (JsonNode r : requested) {
            String directoryId = r.path("DirectoryId").asText();
            String bundleId = r.path("BundleId").asText();
            if (!directories.containsKey(directoryId) || !bundles.containsKey(bundleId)) {
                failed.add(obj().put("ErrorCode", "ResourceNotFound").put("ErrorMessage",
                        "Unknown directory or bundle").set("WorkspaceRequest", r));
                continue;
            }
            String id = "ws-" + UUID.randomUUID().toString().replace("-", "").substring(0, 9);
            ObjectNode ws = workspace(id, r.path("WorkspaceName").asText(), directoryId, bundleId,
                    r.path("UserName").asText(), "PENDING");
            pending.add(ws.deepCopy());
            // its provisioning ends at once: the next description finds it available
            workspaces.put(id, ws.put("State", "AVAILABLE"));
            System.out.println("AWS stand-in: created workspace " + id + " (" + ws.get("WorkspaceName").asText()
                    + ") in " + directoryId + " from " + bundleId + " (image "
                    + bundles.get(bundleId).get("ImageId").asText() + ")");
        }
        ObjectNode response = obj();
        response.set("FailedRequests", failed);
        response.set("PendingRequests", pending);
        return response;
    }

    /**
     * Moves each named workspace from the required state (null: any) to the new one; a workspace
     * that is unknown or in another state is reported as failed. Terminated workspaces are removed.
     */
    private ObjectNode change(JsonNode requests, String requiredState, String newState) {
        ArrayNode failed = JSON.createArrayNode();
        for (JsonNode r : requests) {
            String id = r.path("WorkspaceId").asText();
            ObjectNode ws = workspaces.get(id);
            if (ws == null || (requiredState != null && !requiredState.equals(ws.get("State").asText()))) {
                failed.add(obj().put("WorkspaceId", id).put("ErrorCode", ws == null
                        ? "ResourceNotFound" : "InvalidResourceState").put("ErrorMessage", "Cannot change " + id));
            } else if ("TERMINATED".equals(newState)) {
                workspaces.remove(id);
            } else {
                ws.put("State", newState);
            }
        }
        ObjectNode response = obj();
        response.set("FailedRequests", failed);
        return response;
    }

    private String keyIdOf(String idArnOrAlias) {
        if (idArnOrAlias.startsWith(ACCOUNT_ARN)) {
            return idArnOrAlias.substring(ACCOUNT_ARN.length());
        }
        for (ObjectNode alias : aliases) {
            if (alias.get("AliasName").asText().equals(idArnOrAlias)) {
                return alias.get("TargetKeyId").asText();
            }
        }
        return idArnOrAlias;
    }

    private static List<ObjectNode> select(Map<String, ObjectNode> items, JsonNode ids) {
        if (ids == null || ids.isNull()) {
            return new ArrayList<>(items.values());
        }
        List<ObjectNode> found = new ArrayList<>();
        ids.forEach(id -> {
            ObjectNode item = items.get(id.asText());
            if (item != null) {
                found.add(item);
            }
        });
        return found;
    }

    private static ObjectNode listed(String name, List<ObjectNode> items) {
        return listed(name, JSON.createArrayNode().addAll(items));
    }

    private static ObjectNode listed(String name, ArrayNode items) {
        ObjectNode response = obj();
        response.set(name, items);
        return response;
    }

    private static ObjectNode workspace(String id, String name, String directoryId, String bundleId,
            String userName, String state) {
        return obj().put("WorkspaceId", id).put("WorkspaceName", name).put("DirectoryId", directoryId)
                .put("BundleId", bundleId).put("UserName", userName).put("State", state)
                .put("ComputerName", "WSAMZN-" + id.substring(3).toUpperCase());
    }

    private static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    private static void reply(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class AwsError extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String code;
        private final String resourceId;

        AwsError(String code, String message) {
            this(400, code, message);
        }

        AwsError(int status, String code, String message) {
            this(status, code, message, null);
        }

        /** A ResourceNotFoundException names the resource it did not find. */
        AwsError(String code, String message, String resourceId) {
            this(400, code, message, resourceId);
        }

        private AwsError(int status, String code, String message, String resourceId) {
            super(message);
            this.status = status;
            this.code = code;
            this.resourceId = resourceId;
        }
    }

    /**
     * Runs a stand-in for the account of that access key and secret until the process is stopped:
     * {@code AwsStandIn PORT ACCESS-KEY-ID SECRET-ACCESS-KEY [DIRECTORY-ID BUNDLE-ID=IMAGE-ID... [IMAGE-ID...]]},
     * with a registered directory when it is named, each bundle of its (Windows) image, and each
     * other image named.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 4 || (args.length > 4 && !args[4].contains("="))) {
            System.err.println("usage: AwsStandIn PORT ACCESS-KEY-ID SECRET-ACCESS-KEY"
                    + " [DIRECTORY-ID BUNDLE-ID=IMAGE-ID... [IMAGE-ID...]]");
            System.exit(2);
        }
        AwsStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 4) {
            standIn.addDirectory(args[3], args[3], args[3]);
        }
        for (int i = 4; i < args.length; i++) {
            String[] bundle = args[i].split("=", 2);
            standIn.addImage(bundle[bundle.length - 1], bundle[bundle.length - 1], "WINDOWS");
            if (bundle.length == 2) {
                standIn.addBundle(bundle[0], bundle[0], bundle[1]);
            }
        }
        System.out.println("AWS stand-in listening at " + standIn.endpoint());
    }
}
