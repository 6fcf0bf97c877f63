// Stand-in for simple.http.Attributes of the old Simple web server (simple.http packages), which no
// registry serves: the per-request attributes the connection layer records (peer port, arrival
// time, TLS session).
package simple.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values attached to a request by the server.
 */
public class Attributes {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * @return the value, or null when none is recorded under the name
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }
}
