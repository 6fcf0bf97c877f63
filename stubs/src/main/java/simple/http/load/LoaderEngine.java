// Stand-in for simple.http.load.LoaderEngine of the old Simple web server (simple.http packages),
// which no registry serves. It loads services by class name, links request paths to them, and
// serves them through the JDK's com.sun.net.httpserver.
package simple.http.load;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import simple.http.Request;
import simple.http.Response;
import simple.http.serve.Context;

/**
 * Loads services and routes requests to them. A link pattern is a path, or a path prefix ending in
 * "*"; the longest matching pattern wins, and a request nothing matches gets 404.
 */
public class LoaderEngine {

    private final Context context;
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final List<String[]> links = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;

    public LoaderEngine(Context context) {
        this.context = context;
    }

    /**
     * Creates the service of the class with its Context constructor and prepares it with params.
     * A service of the same name is replaced.
     */
    public synchronized Service load(String name, String className, Object[] params) {
        Service service;
        try {
            Class<?> type = Class.forName(className);
            Constructor<?> constructor = type.getConstructor(Context.class);
            service = (Service) constructor.newInstance(context);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new LoadingException("Cannot load service " + name + " (" + className + ")", e);
        }
        service.prepare(this, params);
        services.put(name, service);
        return service;
    }

    public synchronized Service lookup(String name) {
        return services.get(name);
    }

    public synchronized void link(String pattern, String name) {
        if (!services.containsKey(name)) {
            throw new LoadingException("No service named " + name);
        }
        links.add(new String[] {pattern, name});
    }

    /**
     * @return the service linked to the path, or null
     */
    public synchronized Service resolve(String path) {
        String best = null;
        int bestLength = -1;
        for (String[] link : links) {
            String pattern = link[0];
            boolean match;
            int length;
            if (pattern.endsWith("*")) {
                String prefix = pattern.substring(0, pattern.length() - 1);
                match = path.startsWith(prefix);
                length = prefix.length();
            } else {
                match = path.equals(pattern);
                length = pattern.length() + 1;
            }
            if (match && length > bestLength) {
                best = link[1];
                bestLength = length;
            }
        }
        return best == null ? null : services.get(best);
    }

    /**
     * Starts listening on the address: plain HTTP when sslContext is null, else HTTPS.
     *
     * @return the address actually bound (port 0 picks a free port)
     */
    public synchronized InetSocketAddress connect(InetSocketAddress address, SSLContext sslContext) throws IOException {
        HttpServer server;
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        }
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        servers.add(server);
        return server.getAddress();
    }

    /**
     * Stops every listener, letting requests in progress finish for up to a second.
     */
    public synchronized void close() {
        for (HttpServer server : servers) {
            server.stop(1);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * A service ends its response itself (Response.close), during process or later from another
     * thread; the response is ended here only when no service matches or the service fails.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Response response = new Response(exchange);
        Service service = null;
        boolean failed = true;
        try {
            service = resolve(exchange.getRequestURI().getPath());
            if (service == null) {
                response.setCode(404);
                response.setText("Not Found");
            } else {
                service.process(request, response);
            }
            failed = false;
        } catch (Exception e) {
            if (!response.isCommitted()) {
                response.setCode(500);
                response.setText("Internal Server Error");
            }
        } finally {
            if (service == null || failed) {
                response.close();
            }
        }
    }
}
