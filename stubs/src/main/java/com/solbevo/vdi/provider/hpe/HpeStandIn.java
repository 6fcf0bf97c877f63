/*
 * Answers only a fixed set of REST paths from in-memory maps, and a power call only changes the
 * stored state and records its process as complete at once, whereas a real VM Essentials server
 * powers an actual machine and its process runs over time.
 */
package com.solbevo.vdi.provider.hpe;

import com.solbevo.vdi.provider.api.LocalHttpsStandIn;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an HPE VM Essentials server (a host that commands other machines): one standard
 * zone, the instances it is asked to create, their power state, and a completed process for each
 * power call. Requests without the expected bearer token get 401.
 */
public class HpeStandIn extends LocalHttpsStandIn {
    private static final Pattern POWER = Pattern.compile("/api/instances/(\\d+)/(start|stop|restart)");
    private static final Map<String, String[]> ACTIONS = Map.of(
            "start", new String[] {"startup", "on"}, "stop", new String[] {"shutdown", "off"},
            "restart", new String[] {"restart", "on"});
    private final String token;
    private final Map<Integer, Map<String, Object>> instances = new LinkedHashMap<>();
    private final List<Map<String, Object>> processes = new ArrayList<>();

    /**
     * Serves the server on localhost: {@code HpeStandIn PORT API-TOKEN [INSTANCE...]}, with a
     * powered-off instance of each name. Prints the port and the certificate's thumbprint, and each
     * power call it is asked for.
     */
    public static void main(String[] args) throws Exception {
        HpeStandIn server = new HpeStandIn(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            server.createInstance(args[i]);
        }
        server.log = true;
        server.printAddress("HPE VM Essentials");
    }

    private boolean log;

    public HpeStandIn(String token) throws Exception {
        this(0, token);
    }

    public HpeStandIn(int port, String token) throws Exception {
        super(port);
        this.token = token;
    }

    /** Creates a powered-off instance and returns its id. */
    public synchronized int createInstance(String name) {
        int id = instances.size() + 1;
        Map<String, Object> server = new LinkedHashMap<>(Map.of("id", "s" + id, "powerState", "off",
                "interfaces", List.of(Map.of("id", id, "name", "eth0", "macAddress", "00:50:56:00:00:0" + id))));
        instances.put(id, new LinkedHashMap<>(Map.of("id", id, "name", name, "config", Map.of("tpm", false),
                "containerDetails", List.of(Map.of("id", id, "instance", Map.of("id", id), "server", server)))));
        return id;
    }

    public synchronized String powerState(int id) {
        return (String) server(id).get("powerState");
    }

    @Override
    protected synchronized void handle(HttpExchange ex, String method, String path) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, Map.of("message", "unauthorized"));
            return;
        }
        Matcher power = POWER.matcher(path);
        if ("GET".equals(method) && path.equals("/api/zones")) {
            List<?> zones = "standard".equals(query(ex, "type")) ? List.of(Map.of("id", 1, "name", "zone-a")) : List.of();
            send(ex, 200, paged("zones", zones));
        } else if ("GET".equals(method) && path.equals("/api/instances")) {
            send(ex, 200, paged("instances", new ArrayList<>(instances.values())));
        } else if ("GET".equals(method) && path.matches("/api/instances/\\d+")) {
            var instance = instances.get(Integer.valueOf(path.substring(15)));
            send(ex, instance == null ? 404 : 200, instance == null ? null : Map.of("instance", instance));
        } else if ("PUT".equals(method) && power.matches() && instances.containsKey(Integer.valueOf(power.group(1)))) {
            int id = Integer.parseInt(power.group(1));
            String[] action = ACTIONS.get(power.group(2));
            server(id).put("powerState", action[1]);
            if (log) {
                System.out.println(action[0] + " instance " + id + " (" + instances.get(id).get("name") + "): " + action[1]);
            }
            processes.add(Map.of("id", processes.size() + 1, "instanceId", String.valueOf(id),
                    "processType", Map.of("code", action[0]), "status", "complete"));
            send(ex, 200, Map.of("success", true));
        } else if ("GET".equals(method) && path.equals("/api/processes")) {
            String instanceId = query(ex, "instanceId");
            send(ex, 200, paged("processes", processes.stream().filter(p -> p.get("instanceId").equals(instanceId)).toList()));
        } else {
            send(ex, 404, Map.of("message", "not found"));
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> server(int id) {
        var detail = ((List<Map<String, Object>>) instances.get(id).get("containerDetails")).get(0);
        return (Map<String, Object>) detail.get("server");
    }

    /**
     * The meta block always reports offset 0 and max 25 and holds every item, since any paging
     * parameters in the query are ignored, whereas the real API pages its lists by max and offset.
     */
    private static Map<String, Object> paged(String key, List<?> items) {
        return Map.of(key, items, "meta", Map.of("offset", 0, "max", 25, "size", items.size(), "total", items.size()));
    }
}
