// Stand-in for a Nutanix Prism Central host (outside system, not on Maven Central): a small local
// HTTPS server (a self-signed key made at start, as a fresh Prism has; its SHA-256 thumbprint is
// what the program is told to trust) answering the part of the Prism v4 REST API (and v3
// users/me) that the XPE library calls. It keeps in memory what it is asked to create (VMs,
// images, categories) and finishes every task at once. Checks Basic auth against the user and
// password it was started with.
package com.nutanix.prism.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class PrismStandInServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SESSION_COOKIE = "NTNX_IGW_SESSION";
    private static final Pattern PATH = Pattern.compile("^/api/([a-z]+)/v(\\d+(?:\\.\\d+)?)/(.*)$");

    private final String user;
    private final String password;
    private final String sessionId = UUID.randomUUID().toString();
    private HttpsServer server;
    private String thumbprint;

    /** Inventory by kind ("clusters", "vms", ...), each keyed by extId in creation order. */
    private final Map<String, Map<String, ObjectNode>> store = new ConcurrentHashMap<>();
    private final Map<String, Integer> vmVersions = new ConcurrentHashMap<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();

    public PrismStandInServer(String user, String password) {
        this.user = user;
        this.password = password;
        for (String kind : List.of("clusters", "hosts", "storage", "subnets", "gpus", "vms", "templates", "images",
                "categories", "tasks", "recoveryPoints")) {
            store.put(kind, Collections.synchronizedMap(new LinkedHashMap<>()));
        }
    }

    /** Starts listening with HTTPS on the loopback address; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "prism-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** SHA-256 thumbprint of the server certificate, as "AB:CD:...". */
    public String thumbprint() {
        return thumbprint;
    }

    /** A TLS context serving a certificate for "localhost", self-signed with a key made now. */
    private SSLContext selfSignedContext() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair key = generator.generateKeyPair();
            X500Name name = new X500Name("CN=localhost");
            long now = System.currentTimeMillis();
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 365L * 86_400_000L), name,
                    key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
            thumbprint = HexFormat.ofDelimiter(":").withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
            char[] storePassword = "prism".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("prism", key.getPrivate(), storePassword, new Certificate[] {cert});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, storePassword);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IOException("Cannot make the self-signed key", e);
        }
    }

    /** "METHOD path?query" of every request received, in order. */
    public List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    /** The stored entities of a kind: clusters, hosts, storage, subnets, gpus, vms, templates, images, categories, tasks. */
    public List<ObjectNode> entities(String kind) {
        synchronized (store.get(kind)) {
            return new ArrayList<>(store.get(kind).values());
        }
    }

    // ---- inventory ----

    public ObjectNode addCluster(String name, String... clusterFunction) {
        ObjectNode c = entity("clusters", name);
        ObjectNode config = c.putObject("config");
        config.putObject("buildInfo").put("version", "7.0");
        ArrayNode functions = config.putArray("clusterFunction");
        for (String f : clusterFunction) {
            functions.add(f);
        }
        return c;
    }

    public ObjectNode addHost(String clusterExtId, String name) {
        ObjectNode h = entity("hosts", null);
        h.put("hostName", name).put("hostType", "HYPER_CONVERGED");
        h.putObject("cluster").put("uuid", clusterExtId);
        h.putObject("hypervisor").put("fullName", "AHV 10.0").put("type", "AHV");
        return h;
    }

    public ObjectNode addStorageContainer(String clusterExtId, String name, long maxCapacityBytes) {
        ObjectNode s = entity("storage", name);
        s.put("containerExtId", s.get("extId").asText()).put("clusterExtId", clusterExtId)
                .put("clusterName", nameOf("clusters", clusterExtId)).put("maxCapacityBytes", maxCapacityBytes);
        return s;
    }

    public ObjectNode addSubnet(String clusterExtId, String name, String subnetType) {
        ObjectNode s = entity("subnets", name);
        s.put("subnetType", subnetType).put("clusterReference", clusterExtId);
        // The IP usage figures are fixed and never change as VMs gain NICs on the subnet, unlike a
        // real subnet, whose counts follow its use.
        s.putObject("ipUsage").put("numMacs", 0).put("numFreeIPs", 250).put("numAssignedIPs", 3)
                .putArray("ipPoolUsages").addObject().put("numFreeIPs", 250);
        return s;
    }

    public ObjectNode addGpuProfile(String clusterExtId, int deviceId, String deviceName, String vendorName) {
        ObjectNode g = entity("gpus", null);
        g.put("clusterExtId", clusterExtId);
        g.putObject("virtualGpuConfig").put("deviceId", deviceId).put("deviceName", deviceName).put("type", "NVIDIA_VIRTUAL")
                .put("vendorName", vendorName).put("frameBufferSizeBytes", 2147483648L).put("fraction", 4)
                .put("maxInstancesPerVm", 1);
        return g;
    }

    /** A powered-off VM on the cluster with one disk on the storage container and one NIC. */
    public ObjectNode addVm(String name, String clusterExtId, String storageExtId, String subnetExtId) {
        ObjectNode vm = entity("vms", name);
        vm.put("powerState", "OFF").put("numSockets", 2).put("numCoresPerSocket", 1).put("numThreadsPerCore", 1)
                .put("memorySizeBytes", 4L << 30);
        vm.putObject("cluster").put("extId", clusterExtId);
        ObjectNode disk = vm.putArray("disks").addObject();
        disk.putObject("diskAddress").put("busType", "SCSI").put("index", 0);
        disk.putObject("backingInfo").put("diskSizeBytes", 40L << 30).putObject("storageContainer").put("extId", storageExtId);
        ObjectNode nic = vm.putArray("nics").addObject();
        nic.putObject("backingInfo").put("isConnected", true).put("macAddress", mac());
        nic.putObject("networkInfo").put("nicType", "NORMAL_NIC").putObject("subnet").put("extId", subnetExtId);
        vm.putObject("bootConfig").put("$objectType", "vmm.v4.ahv.config.UefiBoot").put("isSecureBootEnabled", false);
        vm.putArray("categories");
        vmVersions.put(vm.get("extId").asText(), 1);
        return vm;
    }

    /** A template whose active version makes a copy of the given VM. */
    public ObjectNode addTemplate(String name, ObjectNode sourceVm) {
        ObjectNode t = entity("templates", null);
        t.put("templateName", name).put("templateDescription", "template " + name);
        ObjectNode version = t.putObject("templateVersionSpec");
        version.put("extId", UUID.randomUUID().toString()).put("versionName", "v1").put("isActiveVersion", true);
        ObjectNode vmSpec = sourceVm.deepCopy();
        vmSpec.remove("extId");
        version.set("vmSpec", vmSpec);
        return t;
    }

    /** A small inventory: a Prism Central cluster, one AHV cluster with hosts, storage, subnets, a GPU profile, a VM and a template of it. */
    public PrismStandInServer seed() {
        addCluster("prism-central", "PRISM_CENTRAL");
        String cluster = addCluster("cluster-a", "AOS").get("extId").asText();
        addHost(cluster, "host-a1");
        addHost(cluster, "host-a2");
        String storage = addStorageContainer(cluster, "default-container", 10L << 40).get("extId").asText();
        String subnet = addSubnet(cluster, "vm-network", "VLAN").get("extId").asText();
        addSubnet(cluster, "mgmt-network", "VLAN");
        addGpuProfile(cluster, 301, "GRID A16-4Q", "kNvidia");
        ObjectNode gold = addVm("gold-image", cluster, storage, subnet);
        addTemplate("gold-template", gold);
        return this;
    }

    private ObjectNode entity(String kind, String name) {
        ObjectNode n = JSON.createObjectNode();
        n.put("extId", UUID.randomUUID().toString());
        if (name != null) {
            n.put("name", name);
        }
        store.get(kind).put(n.get("extId").asText(), n);
        return n;
    }

    private String nameOf(String kind, String extId) {
        ObjectNode n = store.get(kind).get(extId);
        return n == null ? null : n.path("name").asText(null);
    }

    private static String mac() {
        byte[] b = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
        return String.format("50:6b:8d:%02x:%02x:%02x", b[0] & 0xff, b[1] & 0xff, b[2] & 0xff);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        requestLog.add(method + " " + path + (rawQuery == null ? "" : "?" + URLDecoder.decode(rawQuery, StandardCharsets.UTF_8)));
        try {
            if (!authorized(ex)) {
                send(ex, 401, error("Authentication required"));
                return;
            }
            Matcher m = PATH.matcher(path);
            if (!m.matches()) {
                send(ex, 404, error("Unknown path " + path));
                return;
            }
            byte[] bodyBytes = ex.getRequestBody().readAllBytes();
            JsonNode body = bodyBytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bodyBytes);
            Map<String, String> query = query(rawQuery);
            String[] p = m.group(3).split("/");
            route(ex, method, m.group(1), p, query, body);
        } catch (Exception e) {
            send(ex, 500, error(e.toString()));
        }
    }

    private boolean authorized(HttpExchange ex) {
        String cookies = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of()));
        if (cookies.contains(SESSION_COOKIE + "=" + sessionId)) {
            return true;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(auth)) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
            return true;
        }
        return false;
    }

    private void route(HttpExchange ex, String method, String ns, String[] p, Map<String, String> q, JsonNode body)
            throws IOException {
        String sub = String.join("/", p);
        switch (ns) {
            case "nutanix":
                if (sub.equals("users/me")) {
                    ObjectNode me = JSON.createObjectNode();
                    me.putObject("status").put("name", user);
                    send(ex, 200, me);
                    return;
                }
                break;
            case "clustermgmt":
                if (sub.equals("config/clusters")) {
                    sendList(ex, "clusters", q, null);
                    return;
                }
                if (p.length == 4 && p[1].equals("clusters") && p[3].equals("hosts")) {
                    sendList(ex, "hosts", q, n -> p[2].equals(n.path("cluster").path("uuid").asText()));
                    return;
                }
                if (p.length == 4 && p[1].equals("clusters") && p[3].equals("virtual-gpu-profiles")) {
                    sendList(ex, "gpus", q, n -> p[2].equals(n.path("clusterExtId").asText()));
                    return;
                }
                if (sub.equals("config/storage-containers")) {
                    sendList(ex, "storage", q, null);
                    return;
                }
                break;
            case "networking":
                if (sub.equals("config/subnets")) {
                    sendList(ex, "subnets", q, null);
                    return;
                }
                if (p.length == 3 && p[1].equals("subnets")) {
                    sendOne(ex, "subnets", p[2]);
                    return;
                }
                break;
            case "prism":
                if (p.length == 3 && p[1].equals("tasks")) {
                    String id = p[2].contains(":") ? p[2].substring(p[2].lastIndexOf(':') + 1) : p[2];
                    sendOne(ex, "tasks", id);
                    return;
                }
                if (sub.equals("config/categories")) {
                    if (method.equals("POST")) {
                        createCategory(ex, body);
                    } else {
                        sendList(ex, "categories", q, null);
                    }
                    return;
                }
                if (p.length == 3 && p[1].equals("categories")) {
                    if (method.equals("DELETE")) {
                        send(ex, store.get("categories").remove(p[2]) == null ? 404 : 204, null);
                    } else {
                        sendOne(ex, "categories", p[2]);
                    }
                    return;
                }
                break;
            case "dataprotection":
                if (sub.equals("config/recovery-points")) {
                    sendList(ex, "recoveryPoints", q, null);
                    return;
                }
                break;
            case "vmm":
                routeVmm(ex, method, p, sub, q, body);
                return;
            default:
                break;
        }
        send(ex, 404, error("Unknown path " + sub));
    }

    private void routeVmm(HttpExchange ex, String method, String[] p, String sub, Map<String, String> q, JsonNode body)
            throws IOException {
        if (sub.equals("ahv/config/vms")) {
            if (method.equals("POST")) {
                ObjectNode vm = createVm(body, null);
                sendTask(ex, "CreateVm", vm, null);
            } else {
                sendList(ex, "vms", q, null);
            }
            return;
        }
        if (p.length >= 4 && p[0].equals("ahv") && p[2].equals("vms")) {
            ObjectNode vm = store.get("vms").get(p[3]);
            if (vm == null) {
                send(ex, 404, error("VM " + p[3] + " not found"));
                return;
            }
            if (p.length == 4 && method.equals("GET")) {
                ex.getResponseHeaders().add("ETag", etag(p[3]));
                send(ex, 200, data(vm));
                return;
            }
            if (!etagMatches(ex, p[3])) {
                send(ex, 412, error("ETag mismatch for VM " + p[3]));
                return;
            }
            if (p.length == 4 && method.equals("DELETE")) {
                store.get("vms").remove(p[3]);
                sendTask(ex, "DeleteVm", vm, null);
                return;
            }
            if (p.length == 6 && p[4].equals("$actions")) {
                vmAction(ex, vm, p[5], body);
                return;
            }
            if (p.length == 5 && p[4].equals("gpus") && method.equals("POST")) {
                ObjectNode gpu = ((ObjectNode) body).deepCopy();
                gpu.put("extId", UUID.randomUUID().toString());
                withArray(vm, "gpus").add(gpu);
                touch(vm);
                sendTask(ex, "CreateGpu", vm, null);
                return;
            }
        }
        if (sub.equals("content/templates")) {
            sendList(ex, "templates", q, null);
            return;
        }
        if (p.length == 3 && p[1].equals("templates") && method.equals("GET")) {
            sendOne(ex, "templates", p[2]);
            return;
        }
        if (p.length == 5 && p[1].equals("templates") && p[4].equals("deploy")) {
            ObjectNode template = store.get("templates").get(p[2]);
            if (template == null) {
                send(ex, 404, error("Template " + p[2] + " not found"));
                return;
            }
            ObjectNode spec = ((ObjectNode) template.path("templateVersionSpec").path("vmSpec")).deepCopy();
            JsonNode overrides = body.path("overrideVmConfigMap").path("0");
            if (overrides.isObject()) {
                spec.setAll((ObjectNode) overrides);
            }
            if (body.hasNonNull("clusterReference")) {
                spec.putObject("cluster").put("extId", body.get("clusterReference").asText());
            }
            ObjectNode vm = createVm(spec, null);
            sendTask(ex, "DeployTemplate", vm, null);
            return;
        }
        if (sub.equals("content/images")) {
            if (method.equals("POST")) {
                ObjectNode image = entity("images", body.path("name").asText(null));
                image.put("type", body.path("type").asText("DISK_IMAGE"));
                image.set("source", body.path("source"));
                sendTask(ex, "CreateImage", image, null, "vmm:content:image");
            } else {
                sendList(ex, "images", q, null);
            }
            return;
        }
        if (p.length == 3 && p[1].equals("images")) {
            sendOne(ex, "images", p[2]);
            return;
        }
        send(ex, 404, error("Unknown path " + sub));
    }

    private void vmAction(HttpExchange ex, ObjectNode vm, String action, JsonNode body) throws IOException {
        switch (action) {
            case "power-on":
            case "reboot":
            case "guest-reboot":
            case "reset":
                vm.put("powerState", "ON");
                break;
            case "power-off":
            case "shutdown":
            case "guest-shutdown":
                vm.put("powerState", "OFF");
                break;
            case "clone": {
                ObjectNode spec = vm.deepCopy();
                // the clone's NICs get MAC addresses of their own unless the request names them
                for (JsonNode nic : withArray(spec, "nics")) {
                    if (nic.path("backingInfo").isObject()) {
                        ((ObjectNode) nic.get("backingInfo")).remove("macAddress");
                    }
                }
                spec.setAll(((ObjectNode) body).deepCopy());
                ObjectNode clone = createVm(spec, vm);
                sendTask(ex, "CloneVm", clone, vm);
                return;
            }
            case "associate-categories":
                for (JsonNode c : body.path("categories")) {
                    if (!hasCategory(vm, c.path("extId").asText())) {
                        withArray(vm, "categories").addObject().put("extId", c.path("extId").asText());
                    }
                }
                break;
            case "disassociate-categories": {
                ArrayNode kept = JSON.createArrayNode();
                for (JsonNode c : withArray(vm, "categories")) {
                    boolean removed = false;
                    for (JsonNode r : body.path("categories")) {
                        removed |= r.path("extId").asText().equals(c.path("extId").asText());
                    }
                    if (!removed) {
                        kept.add(c);
                    }
                }
                vm.set("categories", kept);
                break;
            }
            default:
                send(ex, 404, error("Unknown VM action " + action));
                return;
        }
        touch(vm);
        sendTask(ex, "VmAction:" + action, vm, null);
    }

    private ObjectNode createVm(JsonNode spec, ObjectNode parent) {
        ObjectNode vm = spec.isObject() ? ((ObjectNode) spec).deepCopy() : JSON.createObjectNode();
        vm.put("extId", UUID.randomUUID().toString());
        vm.put("powerState", "OFF");
        if (!vm.has("categories")) {
            vm.putArray("categories");
        }
        for (JsonNode nic : withArray(vm, "nics")) {
            ObjectNode backing = nic.has("backingInfo") ? (ObjectNode) nic.get("backingInfo") : ((ObjectNode) nic).putObject("backingInfo");
            if (!backing.hasNonNull("macAddress")) {
                backing.put("macAddress", mac());
            }
        }
        store.get("vms").put(vm.get("extId").asText(), vm);
        vmVersions.put(vm.get("extId").asText(), 1);
        System.out.println("Prism stand-in: created VM " + vm.path("name").asText() + " (" + vm.get("extId").asText() + ")"
                + (parent == null ? "" : " from " + parent.path("name").asText()));
        return vm;
    }

    private void createCategory(HttpExchange ex, JsonNode body) throws IOException {
        String key = body.path("key").asText();
        String value = body.path("value").asText();
        for (ObjectNode c : entities("categories")) {
            if (key.equals(c.path("key").asText()) && value.equals(c.path("value").asText())) {
                send(ex, 409, error("Category " + key + "/" + value + " already exists"));
                return;
            }
        }
        ObjectNode c = entity("categories", null);
        c.put("key", key).put("value", value).put("type", body.path("type").asText("USER"));
        send(ex, 201, data(c));
    }

    private static boolean hasCategory(ObjectNode vm, String extId) {
        for (JsonNode c : vm.path("categories")) {
            if (extId.equals(c.path("extId").asText())) {
                return true;
            }
        }
        return false;
    }

    private static ArrayNode withArray(ObjectNode node, String field) {
        return node.has(field) && node.get(field).isArray() ? (ArrayNode) node.get(field) : node.putArray(field);
    }

    private void touch(ObjectNode vm) {
        vmVersions.merge(vm.get("extId").asText(), 1, Integer::sum);
    }

    private String etag(String vmExtId) {
        return "\"" + vmVersions.getOrDefault(vmExtId, 1) + "\"";
    }

    /** A mutating call may send If-Match; when it does, it must name the VM's current version. */
    private boolean etagMatches(HttpExchange ex, String vmExtId) {
        String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
        return ifMatch == null || ifMatch.isEmpty() || ifMatch.equals(etag(vmExtId));
    }

    /** Records a task that has already succeeded and answers 202 with its reference. */
    private void sendTask(HttpExchange ex, String operation, ObjectNode entity, ObjectNode parent) throws IOException {
        sendTask(ex, operation, entity, parent, "vmm:ahv:config:vm");
    }

    private void sendTask(HttpExchange ex, String operation, ObjectNode entity, ObjectNode parent, String rel)
            throws IOException {
        String uuid = UUID.randomUUID().toString();
        ObjectNode task = JSON.createObjectNode();
        task.put("extId", "ZXJnb24=:" + uuid).put("operation", operation).put("status", "SUCCEEDED")
                .put("progressPercentage", 100);
        ArrayNode affected = task.putArray("entitiesAffected");
        if (parent != null) {
            affected.add(reference(parent, rel));
        }
        affected.add(reference(entity, rel));
        store.get("tasks").put(uuid, task);
        ObjectNode ref = JSON.createObjectNode();
        ref.putObject("data").put("$objectType", "prism.v4.config.TaskReference").put("extId", task.get("extId").asText());
        send(ex, 202, ref);
    }

    private static ObjectNode reference(ObjectNode entity, String rel) {
        ObjectNode r = JSON.createObjectNode();
        r.put("$objectType", "prism.v4.config.EntityReference").put("extId", entity.path("extId").asText())
                .put("rel", rel).put("name", entity.path("name").asText(null));
        if (rel.endsWith(":vm")) {
            r.put("entityType", "VM");
        }
        return r;
    }

    private void sendOne(HttpExchange ex, String kind, String extId) throws IOException {
        ObjectNode n = store.get(kind).get(extId);
        if (n == null) {
            send(ex, 404, error(kind + " " + extId + " not found"));
        } else {
            send(ex, 200, data(n));
        }
    }

    /** One page ($page, $limit) of the entities of a kind that pass the filter and the $filter query. */
    private void sendList(HttpExchange ex, String kind, Map<String, String> q, java.util.function.Predicate<ObjectNode> filter)
            throws IOException {
        List<ObjectNode> all = new ArrayList<>();
        for (ObjectNode n : entities(kind)) {
            if ((filter == null || filter.test(n)) && matches(n, q.get("$filter"))) {
                all.add(n);
            }
        }
        // Any $limit and $page are taken without a range check, unlike Prism v4, which takes a
        // $limit only from 1 to 100.
        int limit = Integer.parseInt(q.getOrDefault("$limit", "50"));
        int page = Integer.parseInt(q.getOrDefault("$page", "0"));
        ObjectNode out = JSON.createObjectNode();
        ArrayNode dataArray = out.putArray("data");
        for (int i = page * limit; i < Math.min(all.size(), (page + 1) * limit); i++) {
            dataArray.add(all.get(i));
        }
        out.putObject("metadata").put("totalAvailableResults", all.size());
        send(ex, 200, out);
    }

    private static final Pattern EQ = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'");
    private static final Pattern IN = Pattern.compile("(\\w+) in \\(([^)]*)\\)");
    private static final Pattern STARTS = Pattern.compile("startswith\\((\\w+),\\s*'((?:[^']|'')*)'\\)");

    /** The OData filters the library sends: "a eq 'x' and b eq 'y'", "name in ('x','y')", "startswith(name,'x')". */
    static boolean matches(ObjectNode n, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        // Only the three forms named above are understood, and an "in" clause found anywhere
        // decides alone, ignoring any other clause; Prism's $filter takes fuller OData
        // expressions, while here one with no "eq" clause, such as one using only ne or or,
        // matches nothing.
        Matcher in = IN.matcher(filter);
        if (in.find()) {
            String actual = n.path(in.group(1)).asText(null);
            for (String v : in.group(2).split(",")) {
                String value = v.trim();
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")
                        && value.substring(1, value.length() - 1).replace("''", "'").equals(actual)) {
                    return true;
                }
            }
            return false;
        }
        Matcher starts = STARTS.matcher(filter);
        if (starts.find()) {
            return n.path(starts.group(1)).asText("").startsWith(starts.group(2).replace("''", "'"));
        }
        Matcher eq = EQ.matcher(filter);
        boolean any = false;
        while (eq.find()) {
            any = true;
            if (!eq.group(2).replace("''", "'").equals(n.path(eq.group(1)).asText(null))) {
                return false;
            }
        }
        return any;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null) {
            return q;
        }
        for (String part : rawQuery.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static ObjectNode data(JsonNode n) {
        ObjectNode out = JSON.createObjectNode();
        out.set("data", n);
        return out;
    }

    private static ObjectNode error(String message) {
        ObjectNode out = JSON.createObjectNode();
        out.putObject("data").putArray("error").addObject().put("message", message);
        return out;
    }

    private static void send(HttpExchange ex, int code, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /**
     * Runs the stand-in with the seed inventory, whose clusters, VMs and templates it prints with
     * their ids: {@code PrismStandInServer [port] [user] [password]} (defaults 9440, admin, secret)
     * until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9440;
        PrismStandInServer prism = new PrismStandInServer(args.length > 1 ? args[1] : "admin",
                args.length > 2 ? args[2] : "secret").seed();
        System.out.println("Prism stand-in listening on https://localhost:" + prism.start(port)
                + ", certificate thumbprint (SHA-256) " + prism.thumbprint());
        for (String kind : List.of("clusters", "vms", "templates")) {
            for (ObjectNode n : prism.entities(kind)) {
                System.out.println("  " + kind + ": " + n.path("name").asText(n.path("templateName").asText()) + " "
                        + n.get("extId").asText());
            }
        }
        Thread.currentThread().join();
    }
}
