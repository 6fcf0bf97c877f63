package com.solbevo.vdi.provider.gdc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.provider.api.LocalHttpsStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/**
 * Stands in for a Google Distributed Cloud (GDC) management API server (a host that commands
 * other machines): the token endpoint that exchanges a service account's ES256-signed token for a
 * bearer token for this server (checked against the public key of the account's key), and the Kubernetes API of
 * projects, VM types, VM images, image imports, disks and virtual machines it keeps. A disk made
 * from an image is ready at once; a VM's state follows its {@code spec.runningState}; deleting a VM
 * deletes its auto-delete disks; an image import registers its image. Requests without a bearer
 * token it issued get 401.
 */
public class GdcStandIn extends LocalHttpsStandIn {
    private static final Pattern RESOURCE = Pattern.compile(
            "/apis/([a-z.]+)/v1/(?:namespaces/([^/]+)/)?([a-z]+)(?:/([^/]+))?(/restart)?");
    private static final String VM = "virtualmachine.gdc.goog";
    /** Public keys by key id, with the service account ("system:serviceaccount:PROJECT:NAME"). */
    private final Map<String, Object[]> keys = new HashMap<>();
    private final Map<String, Instant> tokens = new HashMap<>();
    /** Objects by "group/namespace/plural/name"; the namespace is empty for cluster objects. */
    private final Map<String, ObjectNode> objects = new LinkedHashMap<>();
    private boolean log;
    private int macs;

    /**
     * Serves the API on localhost: {@code GdcStandIn PORT KEY-FILE [PROJECT/IMAGE...]}, with each
     * project and its VM image (Windows, 50G disk) and the VM type n2-standard-2-gdc. Writes a key of
     * the service account vdi-broker of the first project (vdi unless named) to KEY-FILE, the JSON
     * key a capacity-server entry holds. Prints the port and the certificate's thumbprint, and each
     * VM it is asked to create, power or delete.
     */
    public static void main(String[] args) throws Exception {
        GdcStandIn server = new GdcStandIn(Integer.parseInt(args[0]));
        String project = args.length > 2 ? args[2].split("/", 2)[0] : "vdi";
        for (int i = 2; i < args.length; i++) {
            String[] image = args[i].split("/", 2);
            server.addProject(image[0]);
            server.addImage(image[0], image[1], "50G");
        }
        server.addVmType("n2-standard-2-gdc", 2, "8G");
        Files.writeString(Path.of(args[1]), server.createServiceAccountKey(project, "vdi-broker"));
        server.log = true;
        server.printAddress("GDC management API");
        System.out.println("service account key of system:serviceaccount:" + project + ":vdi-broker in " + args[1]);
    }

    public GdcStandIn() throws Exception {
        this(0);
    }

    public GdcStandIn(int port) throws Exception {
        super(port);
    }

    /**
     * Makes a key (EC P-256) of the service account and returns its JSON key file, whose token
     * endpoint is this server's.
     */
    public synchronized String createServiceAccountKey(String project, String name) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = kpg.generateKeyPair();
        String kid = UUID.randomUUID().toString();
        keys.put(kid, new Object[] {kp.getPublic(), "system:serviceaccount:" + project + ":" + name});
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(kp.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return JSON.writeValueAsString(Map.of("type", "gdch_service_account", "format_version", "1",
                "project", project, "name", name, "private_key_id", kid, "private_key", pem,
                "token_uri", tokenUri()));
    }

    public synchronized void addProject(String name) {
        put("resourcemanagerview.gdc.goog", "", "projectviews", object("Project", "", name));
    }

    public synchronized void addVmType(String name, int vcpus, String memory) {
        ObjectNode type = object("VirtualMachineType", "vm-system", name);
        type.set("spec", JSON.valueToTree(Map.of("vcpus", vcpus, "memory", memory)));
        type.set("status", JSON.valueToTree(Map.of("supported", true)));
        put(VM, "vm-system", "virtualmachinetypes", type);
    }

    public synchronized void addImage(String project, String name, String minimumDiskSize) {
        ObjectNode image = object("VirtualMachineImage", project, name);
        image.set("spec", JSON.valueToTree(Map.of("minimumDiskSize", minimumDiskSize,
                "operatingSystem", Map.of("name", "windows-2022"))));
        put(VM, project, "virtualmachineimages", image);
    }

    /** @return the object, or null; plural is the resource name (virtualmachines, virtualmachinedisks, ...) */
    public synchronized JsonNode get(String project, String plural, String name) {
        return objects.get(key(VM, project, plural, name));
    }

    private String tokenUri() {
        return "https://localhost:" + port() + "/authenticate";
    }

    @Override
    protected synchronized void handle(HttpExchange ex, String method, String path) throws IOException {
        if (path.equals("/version/") || path.equals("/version")) {
            send(ex, 200, Map.of("major", "1", "minor", "30", "gitVersion", "v1.30.0-gke.1", "gitCommit", "0",
                    "gitTreeState", "clean", "buildDate", "2025-01-01T00:00:00Z", "goVersion", "go1.22",
                    "compiler", "gc", "platform", "linux/amd64"));
            return;
        }
        if (path.equals("/authenticate") && "POST".equals(method)) {
            authenticate(ex);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Instant expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry.isBefore(Instant.now())) {
            send(ex, 401, status(401, "Unauthorized", "Unauthorized"));
            return;
        }
        Matcher m = RESOURCE.matcher(path);
        if (!m.matches()) {
            send(ex, 404, status(404, "NotFound", "the server could not find the requested resource"));
            return;
        }
        String group = m.group(1);
        String ns = m.group(2) == null ? "" : m.group(2);
        String plural = m.group(3);
        String name = m.group(4);
        String group0 = "virtualmachineoperations.gdc.goog".equals(group) ? VM : group;
        ObjectNode found = name == null ? null : objects.get(key(group0, ns, plural, name));
        if (m.group(5) != null) {
            restart(ex, method, ns, found, name);
        } else if ("GET".equals(method) && name == null) {
            String prefix = group + "/" + ns + "/" + plural + "/";
            List<ObjectNode> items = objects.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                    .map(Map.Entry::getValue).toList();
            send(ex, 200, Map.of("apiVersion", group + "/v1", "kind", "List", "metadata", Map.of(), "items", items));
        } else if ("POST".equals(method) && name == null) {
            ObjectNode created = (ObjectNode) JSON.readTree(ex.getRequestBody());
            String newName = created.at("/metadata/name").asText();
            if (newName.isEmpty()) {
                send(ex, 422, status(422, "Invalid", "metadata.name: Required value"));
            } else if (objects.containsKey(key(group, ns, plural, newName))) {
                send(ex, 409, status(409, "AlreadyExists", plural + " \"" + newName + "\" already exists"));
            } else {
                ObjectNode meta = (ObjectNode) created.get("metadata");
                meta.put("namespace", ns).put("uid", UUID.randomUUID().toString())
                        .put("creationTimestamp", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
                put(group, ns, plural, created);
                settle(ns, plural, created);
                send(ex, 201, created);
            }
        } else if (found == null) {
            send(ex, 404, status(404, "NotFound", plural + " \"" + name + "\" not found"));
        } else if ("GET".equals(method)) {
            send(ex, 200, found);
        } else if ("PATCH".equals(method)) {
            merge(found, JSON.readTree(ex.getRequestBody()));
            settle(ns, plural, found);
            send(ex, 200, found);
        } else if ("DELETE".equals(method)) {
            objects.remove(key(group, ns, plural, name));
            if ("virtualmachines".equals(plural)) {
                for (JsonNode disk : found.at("/spec/disks")) {
                    if (disk.path("autoDelete").asBoolean()) {
                        objects.remove(key(VM, ns, "virtualmachinedisks", disk.at("/virtualMachineDiskRef/name").asText()));
                    }
                }
                print("deleted " + ns + "/" + name);
            }
            send(ex, 200, found);
        } else {
            send(ex, 405, status(405, "MethodNotAllowed", "method not allowed"));
        }
    }

    /** The token exchange: the service account's token, signed with its key, for a bearer token. */
    private void authenticate(HttpExchange ex) throws IOException {
        JsonNode request = JSON.readTree(ex.getRequestBody());
        String[] jwt = request.path("subject_token").asText().split("\\.");
        String error = null;
        try {
            JsonNode header = JSON.readTree(Base64.getUrlDecoder().decode(jwt[0]));
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
            Object[] key = keys.get(header.path("kid").asText());
            if (!"urn:k8s:params:oauth:token-type:serviceaccount".equals(request.path("subject_token_type").asText())
                    || !("https://localhost:" + port()).equals(request.path("audience").asText())
                    || !"ES256".equals(header.path("alg").asText()) || key == null) {
                error = "unsupported token";
            } else if (!verify((PublicKey) key[0], jwt)) {
                error = "invalid signature";
            } else if (!key[1].equals(claims.path("iss").asText()) || !key[1].equals(claims.path("sub").asText())
                    || !tokenUri().equals(claims.path("aud").asText())
                    || claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
                error = "invalid claims";
            }
        } catch (RuntimeException e) {
            error = "malformed token";
        }
        if (error != null) {
            send(ex, 401, Map.of("error", "invalid_grant", "error_description", error));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plusSeconds(3600));
        send(ex, 200, Map.of("access_token", token, "expires_in", 3600, "token_type", "Bearer",
                "issued_token_type", "urn:ietf:params:oauth:token-type:access_token"));
    }

    /** Checks a JWS ES256 signature (R|S, 32 bytes each) over "header.payload". */
    private static boolean verify(PublicKey key, String[] jwt) {
        try {
            byte[] rs = Base64.getUrlDecoder().decode(jwt[2]);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 32))));
            v.add(new ASN1Integer(new BigInteger(1, java.util.Arrays.copyOfRange(rs, 32, 64))));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(key);
            sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            return rs.length == 64 && sig.verify(new DERSequence(v).getEncoded());
        } catch (Exception e) {
            return false;
        }
    }

    private void restart(HttpExchange ex, String method, String ns, ObjectNode vm, String name) throws IOException {
        if (!"PUT".equals(method)) {
            send(ex, 405, status(405, "MethodNotAllowed", "method not allowed"));
        } else if (vm == null) {
            send(ex, 404, status(404, "NotFound", "virtualmachines \"" + name + "\" not found"));
        } else if (!"Running".equals(vm.at("/status/state").asText())) {
            send(ex, 409, status(409, "Conflict", "virtual machine \"" + name + "\" is not running"));
        } else {
            ((ObjectNode) vm.at("/status/stateTransitionTime")).put("Running", Instant.now().toString());
            print("restarted " + ns + "/" + name);
            send(ex, 202, Map.of());
        }
    }

    /** Brings the status of what was created or changed to what its spec asks for. */
    private void settle(String ns, String plural, ObjectNode o) {
        String name = o.at("/metadata/name").asText();
        if ("virtualmachinedisks".equals(plural)) {
            String image = o.at("/spec/source/image/name").asText(null);
            boolean ready = image == null || objects.containsKey(key(VM, ns, "virtualmachineimages", image));
            o.set("status", JSON.valueToTree(Map.of("phase", ready ? "Ready" : "Failed", "conditions", List.of(Map.of(
                    "type", "Ready", "status", ready ? "True" : "False",
                    "reason", ready ? "StorageBackendReady" : "ImageNotFound")))));
        } else if ("virtualmachineimageimports".equals(plural)) {
            JsonNode meta = o.at("/spec/imageMetadata");
            String disk = o.at("/spec/source/diskRef/name").asText();
            boolean ready = objects.containsKey(key(VM, ns, "virtualmachinedisks", disk));
            if (ready) {
                addImage(ns, meta.path("name").asText(), meta.path("minimumDiskSize").asText("50G"));
                print("imported image " + ns + "/" + meta.path("name").asText() + " from disk " + disk);
            }
            o.set("status", JSON.valueToTree(Map.of("conditions", List.of(Map.of("type", "Ready",
                    "status", ready ? "True" : "False", "reason", ready ? "ImportJobComplete" : "DiskNotFound")))));
        } else if ("virtualmachines".equals(plural)) {
            ObjectNode status = o.has("status") ? (ObjectNode) o.get("status") : o.putObject("status");
            String was = status.path("state").asText(null);
            boolean disks = true;
            for (JsonNode disk : o.at("/spec/disks")) {
                disks &= objects.containsKey(key(VM, ns, "virtualmachinedisks", disk.at("/virtualMachineDiskRef/name").asText()));
            }
            String state = !disks ? "DiskError" : "Running".equals(o.at("/spec/runningState").asText()) ? "Running" : "Stopped";
            if (!state.equals(was)) {
                status.put("state", state);
                (status.has("stateTransitionTime") ? (ObjectNode) status.get("stateTransitionTime")
                        : status.putObject("stateTransitionTime")).put(state, Instant.now().toString());
                if (!status.has("network")) {
                    ++macs;
                    status.set("network", JSON.valueToTree(Map.of("interfaces", List.of(Map.of("name", "nic0",
                            "macAddress", String.format("02:00:00:00:%02x:%02x", macs / 256 % 256, macs % 256),
                            "ipAddresses", List.of("10.0." + (macs / 250 % 250) + "." + (macs % 250 + 2)))))));
                }
                print((was == null ? "created " : state.toLowerCase() + " ") + ns + "/" + name
                        + (was == null ? " from disk " + o.at("/spec/disks/0/virtualMachineDiskRef/name").asText() : ""));
            }
        }
    }

    /** Applies a JSON merge patch (RFC 7386). */
    private static void merge(ObjectNode target, JsonNode patch) {
        for (Iterator<Map.Entry<String, JsonNode>> it = patch.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            if (value.isNull()) {
                target.remove(field.getKey());
            } else if (value.isObject() && target.get(field.getKey()) instanceof ObjectNode child) {
                merge(child, value);
            } else {
                target.set(field.getKey(), value);
            }
        }
    }

    private void print(String line) {
        if (log) {
            System.out.println(line);
        }
    }

    private void put(String group, String ns, String plural, ObjectNode object) {
        objects.put(key(group, ns, plural, object.at("/metadata/name").asText()), object);
    }

    private static String key(String group, String ns, String plural, String name) {
        return group + "/" + ns + "/" + plural + "/" + name;
    }

    private static ObjectNode object(String kind, String ns, String name) {
        ObjectNode o = JSON.createObjectNode().put("apiVersion", (kind.equals("Project")
                ? "resourcemanagerview.gdc.goog" : VM) + "/v1").put("kind", kind);
        Map<String, Object> meta = new LinkedHashMap<>(Map.of("name", name, "uid", UUID.randomUUID().toString(),
                "creationTimestamp", "2025-01-01T00:00:00Z"));
        if (!ns.isEmpty()) {
            meta.put("namespace", ns);
        }
        o.set("metadata", JSON.valueToTree(meta));
        return o;
    }

    private static Map<String, Object> status(int code, String reason, String message) {
        return Map.of("apiVersion", "v1", "kind", "Status", "metadata", Map.of(), "status", "Failure",
                "message", message, "reason", reason, "code", code);
    }
}
