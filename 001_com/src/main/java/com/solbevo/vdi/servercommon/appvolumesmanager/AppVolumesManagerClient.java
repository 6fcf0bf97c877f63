/*
 * Builds JSON requests for an App Volumes Manager, sends each through one shared send method, and
 * turns HTTP statuses and I/O failures into AppVolumesManagerException. Each distinct base address
 * from getBaseUrl gets its own HttpClient with its own CookieManager, built on first use and then
 * reused, so cookies set by login go out on later calls to that same address. Pushing certificates
 * logs in first; the version and application calls send no credentials and carry only what that
 * client's cookie handler already holds. Replies are parsed into Jackson trees, and a blank body
 * becomes an empty object.
 */
package com.solbevo.vdi.servercommon.appvolumesmanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.solbevo.vdi.servercommon.appvolumesmanager.exception.UserLockedException;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to App Volumes Managers over HTTPS with JSON bodies. A login opens a session (kept as a
 * cookie per manager URL); the other calls use it. The TLS connection trusts what the
 * AppVolumesManagerSSLManager trusts (the thumbprints the broker knows).
 *
 * Failures come as AppVolumesManagerException whose cause says why: UnauthorizedException (HTTP
 * 401), UserLockedException (HTTP 423), a certificate error, or the connection error.
 */
public class AppVolumesManagerClient {

    private static final Logger logger = Logger.getLogger(AppVolumesManagerClient.class);
    /**
     * Shared instance; the protected constructor still lets subclasses create their own.
     */
    private static final AppVolumesManagerClient INSTANCE = new AppVolumesManagerClient();
    /**
     * Serves as both the per-request timeout and the connect timeout of every client built here.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    static final String SESSION_PATH = "/api/session";
    static final String VERSION_PATH = "/api/version";
    static final String CERTIFICATES_PATH = "/api/cluster-certificates";
    static final String APPLICATIONS_PATH = "/api/applications";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, HttpClient> clients = new ConcurrentHashMap<>();

    /**
     * Version information of a manager.
     */
    public static class AppVolumesManagerVersion {
        private final String version;

        public AppVolumesManagerVersion(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    protected AppVolumesManagerClient() {
    }

    public static AppVolumesManagerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a session on the manager with the configured account.
     */
    public void login(AppVolumesManagerDTO avm)
            throws AppVolumesManagerException, UnauthorizedException, UserLockedException {
        ObjectNode body = mapper.createObjectNode();
        body.put("username", avm.getUsername());
        try {
            // A null password is sent as an empty string; any failure reading the characters
            // becomes AppVolumesManagerException before anything is sent.
            char[] pwd = avm.getPassword() == null ? new char[0] : avm.getPassword().getChars();
            body.put("password", new String(pwd));
        } catch (Exception e) {
            throw new AppVolumesManagerException("Cannot read the App Volumes Manager password", e);
        }
        // The reply is ignored; success means only that send threw nothing, that is, the status
        // was 2xx.
        send(avm, "POST", SESSION_PATH, body);
        logger.debug("Logged in to App Volumes Manager {}", avm.getUrl());
    }

    public AppVolumesManagerVersion getAppVolumesManagerVersion(AppVolumesManagerDTO avm)
            throws AppVolumesManagerException, UnauthorizedException, UserLockedException {
        JsonNode reply = send(avm, "GET", VERSION_PATH, null);
        // path() yields a missing node, not null, so a reply without "version" (or a blank body,
        // parsed as {}) gives "Unknown".
        return new AppVolumesManagerVersion(reply.path("version").asText("Unknown"));
    }

    /**
     * Sends the cluster's certificates (base64 PEM) so the manager trusts this cluster's tokens.
     */
    public void pushClusterCertifcatesToAvm(AppVolumesManagerDTO avm, List<String> certificates, String clusterName)
            throws AppVolumesManagerException, UnauthorizedException, UserLockedException {
        // Logs in before every push, so the POST below carries the session cookie just set in this
        // address's client.
        login(avm);
        ObjectNode body = mapper.createObjectNode();
        body.put("cluster", clusterName);
        // Each certificate string becomes a JSON text node, in list order; an empty list sends an
        // empty array.
        body.putArray("certificates").addAll(certificates.stream().map(mapper.getNodeFactory()::textNode).toList());
        send(avm, "POST", CERTIFICATES_PATH, body);
        logger.info("Pushed {} cluster certificate(s) of {} to App Volumes Manager {}", certificates.size(), clusterName, avm.getUrl());
    }

    /**
     * @return the names of the applications the manager offers
     */
    public List<String> getApplicationNames(AppVolumesManagerDTO avm)
            throws AppVolumesManagerException, UnauthorizedException, UserLockedException {
        JsonNode reply = send(avm, "GET", APPLICATIONS_PATH, null);
        List<String> names = new ArrayList<>();
        // Accepts a bare array or an object holding "applications"; with neither, path() gives a
        // missing node, which iterates as empty, so the list is empty.
        JsonNode list = reply.isArray() ? reply : reply.path("applications");
        for (JsonNode app : list) {
            // An object item without "name" adds "" (asText of a missing node).
            names.add(app.isTextual() ? app.asText() : app.path("name").asText());
        }
        return names;
    }

    private JsonNode send(AppVolumesManagerDTO avm, String method, String path, JsonNode body)
            throws AppVolumesManagerException {
        String base = avm.getBaseUrl();
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).timeout(TIMEOUT)
                    .header("Accept", "application/json");
            if (body != null) {
                b.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            } else {
                b.method(method, HttpRequest.BodyPublishers.noBody());
            }
            // client() can throw IOException while building the SSL context; that lands in the
            // same IOException branch as a failed exchange.
            HttpResponse<String> resp = client(base).send(b.build(), HttpResponse.BodyHandlers.ofString());
            int status = resp.statusCode();
            // 401 and 423 are tested before the general 2xx check so callers can tell them apart
            // by the cause's type.
            if (status == 401) {
                throw new AppVolumesManagerException("Unauthorized by App Volumes Manager " + avm.getUrl(),
                        new UnauthorizedException("Invalid credentials for " + avm.getUsername()));
            }
            if (status == 423) {
                throw new AppVolumesManagerException("Account locked on App Volumes Manager " + avm.getUrl(),
                        new UserLockedException("Account " + avm.getUsername() + " is locked"));
            }
            // Integer division: 204 / 100 = 2 passes, while 302 / 100 = 3 and 500 / 100 = 5 fail.
            if (status / 100 != 2) {
                throw new AppVolumesManagerException("App Volumes Manager " + avm.getUrl() + " answered HTTP " + status);
            }
            String text = resp.body();
            return text == null || text.isBlank() ? mapper.createObjectNode() : mapper.readTree(text);
        } catch (AppVolumesManagerException e) {
            throw e;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets the caller's thread still see the interruption.
            Thread.currentThread().interrupt();
            throw new AppVolumesManagerException("Interrupted talking to " + avm.getUrl(), e);
        } catch (IOException | IllegalArgumentException e) {
            throw new AppVolumesManagerException("Cannot reach App Volumes Manager " + avm.getUrl() + ": " + e.getMessage(),
                    rootCause(e));
        }
    }

    /**
     * A certificate failure anywhere in the chain is the cause callers test for; else the
     * innermost cause (e.g. ConnectException).
     */
    private static Throwable rootCause(Throwable e) {
        Throwable last = e;
        // Example: an IOException caused by an SSLHandshakeException caused by a
        // CertificateException returns the CertificateException; an IOException caused by a
        // ConnectException returns the ConnectException.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException) {
                return t;
            }
            last = t;
        }
        return last;
    }

    private HttpClient client(String base) throws IOException {
        HttpClient c = clients.get(base);
        if (c == null) {
            c = HttpClient.newBuilder().connectTimeout(TIMEOUT).cookieHandler(new CookieManager())
                    .sslContext(AppVolumesManagerSSLManager.getInstance().createSSLContext()).build();
            // Two threads may both build a client, but putIfAbsent keeps only the first stored and
            // both return it, so one address never has two cookie stores.
            HttpClient prev = clients.putIfAbsent(base, c);
            if (prev != null) {
                c = prev;
            }
        }
        return c;
    }
}
