/*
 * Serves a KubeVirt client over HTTPS from one in-memory map of JSON objects, keyed by namespace,
 * plural kind and name, which the synchronized handler and the add methods share under the
 * instance's lock. Powering a VM adds or drops a VirtualMachineInstance beside it, and a clone
 * copies its parent VM at once.
 */
package com.solbevo.vdi.provider.openshift;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.provider.api.LocalHttpsStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an OpenShift cluster with KubeVirt (a host that commands other machines): OAuth
 * sign-in (challenging client) that hands out a bearer token for the right user and password, API
 * group discovery, namespaces, and the virtual machines, snapshots and clones it holds. A clone
 * creates its target VM at once; the VMs are started, stopped, restarted, patched and deleted as
 * asked.
 */
public class OpenshiftStandIn extends LocalHttpsStandIn {
    private static final Pattern RESOURCE = Pattern.compile(
            "/apis/([a-z.]+)/v1(?:beta1)?/namespaces/([^/]+)/([a-z]+)(?:/([^/]+))?(?:/(start|stop|restart|reset))?");
    private final String basicAuth;
    private final String token = "sha256~" + UUID.randomUUID();
    private final List<String> apiGroups = new ArrayList<>(List.of("kubevirt.io", "clone.kubevirt.io",
            "cdi.kubevirt.io", "snapshot.kubevirt.io", "k8s.cni.cncf.io"));
    /** Objects by "namespace/kind/name", kind being the plural resource name. */
    private final Map<String, ObjectNode> objects = new LinkedHashMap<>();

    /**
     * Serves a cluster on localhost: {@code OpenshiftStandIn PORT USER PASSWORD [NAMESPACE/VM...]},
     * each VM named a golden image (label horizon-golden-image=true) with a ready snapshot
     * "horizon-base-snapshot-VM", as a published image has. Prints the port and the certificate's thumbprint, and each VM it is asked to
     * create, power or delete.
     */
    public static void main(String[] args) throws Exception {
        OpenshiftStandIn cluster = new OpenshiftStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] vm = args[i].split("/", 2);
            cluster.addVm(vm[0], vm[1], Map.of("horizon-golden-image", "true"));
            cluster.addSnapshot(vm[0], "horizon-base-snapshot-" + vm[1], vm[1]);
        }
        cluster.log = true;
        cluster.printAddress("OpenShift cluster");
    }

    private boolean log;
    private int macs;

    public OpenshiftStandIn(String user, String password) throws Exception {
        this(0, user, password);
    }

    public OpenshiftStandIn(int port, String user, String password) throws Exception {
        super(port);
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public List<String> apiGroups() {
        return apiGroups;
    }

    public synchronized ObjectNode addVm(String ns, String name, Map<String, String> labels) {
        ObjectNode vm = object("kubevirt.io/v1", "VirtualMachine", ns, name);
        ((ObjectNode) vm.get("metadata")).set("labels", JSON.valueToTree(labels));
        Map<String, Object> devices = Map.of("interfaces", List.of(Map.of("name", "default", "masquerade", Map.of())));
        Map<String, Object> template = Map.of("spec", Map.of("domain", Map.of("devices", devices),
                "networks", List.of(Map.of("name", "default", "pod", Map.of()))));
        vm.set("spec", JSON.valueToTree(Map.of("runStrategy", "Halted", "template", template)));
        vm.set("status", JSON.valueToTree(Map.of("printableStatus", "Stopped")));
        return put(ns, "virtualmachines", vm);
    }

    public synchronized void addSnapshot(String ns, String name, String vmName) {
        ObjectNode snapshot = object("snapshot.kubevirt.io/v1beta1", "VirtualMachineSnapshot", ns, name);
        snapshot.set("spec", JSON.valueToTree(Map.of("source", Map.of("apiGroup", "kubevirt.io", "kind", "VirtualMachine", "name", vmName))));
        snapshot.set("status", JSON.valueToTree(Map.of("readyToUse", true)));
        put(ns, "virtualmachinesnapshots", snapshot);
    }

    public synchronized JsonNode get(String ns, String kind, String name) {
        return objects.get(ns + "/" + kind + "/" + name);
    }

    @Override
    protected synchronized void handle(HttpExchange ex, String method, String path) throws IOException {
        String base = "https://localhost:" + port();
        if (path.equals("/version")) {
            // The version is fixed at 1.29, whatever a client asks; a real cluster reports its own
            // version with more fields, such as gitVersion.
            send(ex, 200, Map.of("major", "1", "minor", "29"));
        } else if (path.equals("/.well-known/oauth-authorization-server")) {
            send(ex, 200, Map.of("issuer", base, "authorization_endpoint", base + "/oauth/authorize"));
        } else if (path.equals("/oauth/authorize")) {
            boolean ok = basicAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && "openshift-challenging-client".equals(query(ex, "client_id"));
            if (ok) {
                // The token stays valid for the life of the process; the expires_in sent here is
                // never enforced, as it is on a cluster.
                ex.getResponseHeaders().set("Location", base + "/oauth/token/implicit#access_token=" + token
                        + "&expires_in=86400&token_type=Bearer");
            }
            send(ex, ok ? 302 : 401, null);
        } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, status(401, "Unauthorized"));
        } else if (path.equals("/apis")) {
            send(ex, 200, Map.of("groups", apiGroups.stream().map(g -> Map.of("name", g)).toList()));
        } else if (path.equals("/api/v1/namespaces")) {
            // A namespace exists here only while some object lives in it; on a cluster, namespaces
            // are objects of their own and outlive their contents.
            List<ObjectNode> namespaces = objects.keySet().stream().map(k -> k.substring(0, k.indexOf('/'))).distinct()
                    .map(ns -> object("v1", "Namespace", ns, ns).set("status", JSON.valueToTree(Map.of("phase", "Active"))))
                    .map(ObjectNode.class::cast).toList();
            send(ex, 200, list(namespaces, decoded(ex, "fieldSelector"), null));
        } else {
            Matcher m = RESOURCE.matcher(path);
            if (!m.matches()) {
                send(ex, 404, status(404, "not found"));
            } else if ("POST".equals(method) && "virtualmachineclones".equals(m.group(3))) {
                send(ex, 201, createClone(m.group(2), (ObjectNode) JSON.readTree(ex.getRequestBody())));
            } else if ("POST".equals(method) && m.group(4) == null) {
                // A POST with a name already taken replaces the stored object, where the API
                // server answers 409 AlreadyExists.
                ObjectNode created = (ObjectNode) JSON.readTree(ex.getRequestBody());
                if (created.at("/metadata/name").asText().isEmpty()) {
                    send(ex, 422, status(422, "metadata.name is required"));
                    return;
                }
                ((ObjectNode) created.get("metadata")).put("namespace", m.group(2)).put("uid", UUID.randomUUID().toString());
                if ("virtualmachinesnapshots".equals(m.group(3)) || "virtualmachinerestores".equals(m.group(3))) {
                    // Snapshots and restores are born finished; on a cluster they become ready
                    // only after KubeVirt has done the work.
                    created.set("status", JSON.valueToTree(Map.of("readyToUse", true, "complete", true, "phase", "Succeeded")));
                }
                send(ex, 201, put(m.group(2), m.group(3), created));
            } else if ("PUT".equals(method) && m.group(5) != null) {
                String kind = "virtualmachineinstances".equals(m.group(3)) ? "virtualmachines" : m.group(3);
                ObjectNode vm = (ObjectNode) get(m.group(2), kind, m.group(4));
                if (vm == null) {
                    send(ex, 404, status(404, m.group(4) + " not found"));
                    return;
                }
                power(m.group(2), vm, !"stop".equals(m.group(5)));
                print(m.group(5) + " " + m.group(2) + "/" + m.group(4));
                send(ex, 202, null);
            } else if ("PATCH".equals(method) && m.group(4) != null && get(m.group(2), m.group(3), m.group(4)) != null) {
                ObjectNode target = (ObjectNode) get(m.group(2), m.group(3), m.group(4));
                // Only remove is told apart: every other op, test, move and copy included, sets
                // the path to the op's value, unlike a JSON Patch server, which honours all six
                // RFC 6902 operations.
                for (JsonNode op : JSON.readTree(ex.getRequestBody())) {
                    patch(target, op);
                }
                send(ex, 200, target);
            } else if ("DELETE".equals(method) && m.group(4) != null) {
                JsonNode removed = objects.remove(m.group(2) + "/" + m.group(3) + "/" + m.group(4));
                objects.remove(m.group(2) + "/virtualmachineinstances/" + m.group(4));
                if (removed != null && "virtualmachines".equals(m.group(3))) {
                    print("deleted " + m.group(2) + "/" + m.group(4));
                }
                send(ex, removed == null ? 404 : 200, removed == null ? status(404, m.group(4) + " not found") : removed);
            } else if ("GET".equals(method) && m.group(4) == null) {
                String prefix = m.group(2) + "/" + m.group(3) + "/";
                send(ex, 200, list(objects.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                        .map(Map.Entry::getValue).toList(), null, decoded(ex, "labelSelector")));
            } else if ("GET".equals(method)) {
                JsonNode found = get(m.group(2), m.group(3), m.group(4));
                send(ex, found == null ? 404 : 200, found == null ? status(404, m.group(4) + " not found") : found);
            } else {
                send(ex, 405, status(405, "method not allowed"));
            }
        }
    }

    /** Creates the target VM from the source VM (or the VM the source snapshot was taken of). */
    private ObjectNode createClone(String ns, ObjectNode clone) {
        JsonNode source = clone.at("/spec/source");
        String sourceVm = source.path("name").asText();
        if ("VirtualMachineSnapshot".equals(source.path("kind").asText())) {
            JsonNode snapshot = get(ns, "virtualmachinesnapshots", sourceVm);
            sourceVm = snapshot == null ? null : snapshot.at("/spec/source/name").asText();
        }
        JsonNode parent = sourceVm == null ? null : get(ns, "virtualmachines", sourceVm);
        if (parent != null) {
            ObjectNode vm = parent.deepCopy();
            ObjectNode meta = (ObjectNode) object("", "", ns, clone.at("/spec/target/name").asText()).get("metadata");
            meta.set("labels", parent.at("/metadata/labels"));
            vm.set("metadata", meta);
            // like the cluster's MAC pool, each interface of the new VM gets an address of its own
            for (JsonNode intf : vm.at("/spec/template/spec/domain/devices/interfaces")) {
                ((ObjectNode) intf).put("macAddress", String.format("02:00:00:00:%02x:%02x", macs / 256 % 256, ++macs % 256));
            }
            put(ns, "virtualmachines", vm);
            print("created " + ns + "/" + meta.path("name").asText() + " from " + sourceVm);
        }
        // The clone ends in Succeeded or Failed within this request, where KubeVirt moves it
        // through its phases while the client polls.
        clone.set("status", JSON.valueToTree(parent == null
                ? Map.of("phase", "Failed") : Map.of("phase", "Succeeded", "conditions", List.of(Map.of("type", "Ready", "status", "True")))));
        return put(ns, "virtualmachineclones", clone);
    }

    /** Runs or halts the VM, keeping its instance (VMI) while it runs. */
    private void power(String ns, ObjectNode vm, boolean on) {
        ((ObjectNode) vm.get("spec")).put("runStrategy", on ? "Always" : "Halted");
        vm.set("status", JSON.valueToTree(Map.of("printableStatus", on ? "Running" : "Stopped", "ready", on)));
        String name = vm.at("/metadata/name").asText();
        if (on) {
            ObjectNode vmi = object("kubevirt.io/v1", "VirtualMachineInstance", ns, name);
            vmi.set("status", JSON.valueToTree(Map.of("phase", "Running", "conditions",
                    List.of(Map.of("type", "Ready", "status", "True")), "interfaces",
                    List.of(Map.of("name", "default", "ipAddress", "10.0.0." + (objects.size() % 250 + 2))))));
            put(ns, "virtualmachineinstances", vmi);
        } else {
            objects.remove(ns + "/virtualmachineinstances/" + name);
        }
    }

    /** Applies one JSON Patch (RFC 6902) add, replace or remove operation. */
    private static void patch(ObjectNode target, JsonNode op) {
        String[] path = op.path("path").asText().substring(1).split("/");
        JsonNode parent = target;
        for (int i = 0; i < path.length - 1; i++) {
            String key = path[i].replace("~1", "/").replace("~0", "~");
            JsonNode next = parent.isArray() ? parent.path(Integer.parseInt(key)) : parent.path(key);
            // Missing parents on the path are created, where RFC 6902 makes the whole patch fail.
            if (next.isMissingNode() && parent.isObject()) {
                next = ((ObjectNode) parent).putObject(key);
            }
            parent = next;
        }
        String last = path[path.length - 1].replace("~1", "/").replace("~0", "~");
        boolean remove = "remove".equals(op.path("op").asText());
        if (parent instanceof ObjectNode o) {
            if (remove) {
                o.remove(last);
            } else {
                o.set(last, op.get("value"));
            }
        } else if (parent instanceof com.fasterxml.jackson.databind.node.ArrayNode a) {
            if (remove) {
                a.remove(Integer.parseInt(last));
            } else if ("-".equals(last)) {
                a.add(op.get("value"));
            } else if ("add".equals(op.path("op").asText())) {
                a.insert(Integer.parseInt(last), op.get("value"));
            } else {
                a.set(Integer.parseInt(last), op.get("value"));
            }
        }
    }

    private void print(String line) {
        if (log) {
            System.out.println(line);
        }
    }

    private ObjectNode put(String ns, String kind, ObjectNode object) {
        objects.put(ns + "/" + kind + "/" + object.at("/metadata/name").asText(), object);
        return object;
    }

    private static ObjectNode object(String apiVersion, String kind, String ns, String name) {
        ObjectNode o = JSON.createObjectNode().put("apiVersion", apiVersion).put("kind", kind);
        o.set("metadata", JSON.valueToTree(Map.of("name", name, "namespace", ns, "uid", UUID.randomUUID().toString(),
                "creationTimestamp", "2025-01-01T00:00:00Z")));
        return o;
    }

    /** A list, keeping the items whose fields match every "path=value" term and that carry the label. */
    private static Map<String, Object> list(List<ObjectNode> items, String fieldSelector, String labelSelector) {
        // Only equality terms are understood: a field term needs "path=value", and the label
        // selector takes one key or key=value; the API server also accepts !=, set-based and
        // several label terms.
        List<ObjectNode> kept = items.stream().filter(o -> fieldSelector == null || java.util.Arrays.stream(fieldSelector.split(","))
                        .allMatch(t -> o.at("/" + t.split("=")[0].replace('.', '/')).asText().equals(t.split("=")[1])))
                .filter(o -> labelSelector == null || hasLabel(o, labelSelector.split("=", 2))).toList();
        return Map.of("items", kept);
    }

    private static boolean hasLabel(JsonNode o, String[] kv) {
        JsonNode value = o.at("/metadata/labels/" + kv[0]);
        return !value.isMissingNode() && (kv.length == 1 || value.asText().equals(kv[1]));
    }

    private static String decoded(HttpExchange ex, String name) {
        String value = query(ex, name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> status(int code, String message) {
        return Map.of("kind", "Status", "status", "Failure", "message", message, "code", code);
    }
}
