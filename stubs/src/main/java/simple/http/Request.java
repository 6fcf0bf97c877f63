// Stand-in for simple.http.Request of the old Simple web server (simple.http packages), which no
// registry serves. It presents one exchange of the JDK's com.sun.net.httpserver as a Simple
// request: request line, headers by name or by index, attributes and body.
package simple.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request as received.
 */
public class Request {

    private final HttpExchange exchange;
    private final List<String[]> headers = new ArrayList<>();
    private final Attributes attributes = new Attributes();
    private final int major;
    private final int minor;

    public Request(HttpExchange exchange) {
        this.exchange = exchange;
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            for (String value : e.getValue()) {
                headers.add(new String[] {e.getKey(), value});
            }
        }
        String protocol = exchange.getProtocol();
        int slash = protocol == null ? -1 : protocol.indexOf('/');
        int dot = protocol == null ? -1 : protocol.indexOf('.', slash + 1);
        int maj = 1;
        int min = 0;
        if (slash >= 0 && dot > slash) {
            try {
                maj = Integer.parseInt(protocol.substring(slash + 1, dot));
                min = Integer.parseInt(protocol.substring(dot + 1));
            } catch (NumberFormatException e) {
                // keep HTTP/1.0
            }
        }
        major = maj;
        minor = min;
        attributes.put("sock-peer-port", exchange.getRemoteAddress().getPort());
        attributes.put("request-arrival-time", System.currentTimeMillis());
        if (exchange instanceof HttpsExchange) {
            attributes.put("sock-ssl-session", ((HttpsExchange) exchange).getSSLSession());
        }
    }

    public String getMethod() {
        return exchange.getRequestMethod();
    }

    /**
     * @return the request target as sent: path and, if any, query
     */
    public String getURI() {
        return exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * @return the first value of the header (name ignoring case), or null
     */
    public String getValue(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    public int headerCount() {
        return headers.size();
    }

    public String getName(int index) {
        return headers.get(index)[0];
    }

    public String getValue(int index) {
        return headers.get(index)[1];
    }

    public byte[] getByteValue(int index) {
        return headers.get(index)[1].getBytes(StandardCharsets.ISO_8859_1);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public InetAddress getInetAddress() {
        return exchange.getRemoteAddress().getAddress();
    }

    public InputStream getInputStream() {
        return exchange.getRequestBody();
    }

    public boolean isSecure() {
        return exchange instanceof HttpsExchange;
    }
}
