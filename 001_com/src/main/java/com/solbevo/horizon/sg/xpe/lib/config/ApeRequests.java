/*
 * Builds OkHttp GET, DELETE, POST and PUT requests with JSON bodies for the remote API. Every
 * request takes its headers from getHeaders, which adds a request id, JSON content headers and,
 * only while the ConnectionManager's session store holds no cookies, a Basic Authorization header.
 * Overloads that take an eTag add an If-Match header. The class also has helpers for paging query
 * strings and fixed list-query bodies.
 */
package com.solbevo.horizon.sg.xpe.lib.config;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@Slf4j
public class ApeRequests {

    /**
     * Used both as the Content-Type header and as the body MediaType for most POST and PUT
     * requests.
     */
    private static final String CONTENT_TYPE = "application/json";
    private static final String ACCEPT = "application/json";

    // Supplies the Basic-auth token and the Prism session store.
    private final ConnectionManager connectionManager;

    public ApeRequests(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }


    /*
    * Appends "?page=1&pageSize=25" to a URI.
    * @param url
    * @return String modified Url with page=1&pageSize=25
    */
    public String addFiltertoUrl(String url){
        // The suffix always starts with '?', so url must not already carry a query; for example
        // "/vms" becomes "/vms?page=1&pageSize=25".
        StringBuilder stringBuilder = new StringBuilder().append(url);
        stringBuilder.append("?page=1&pageSize=25");
        return stringBuilder.toString();
    }


    public Request getRequests(String apeUrl) {
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .get()
                .build();
    }

    /**
     * The caller appends the result itself; for example page 2 and limit 50 give
     * "?$page=2&$limit=50".
     */
    public String buildQueryParams(int page, int limit) {
        return String.format("?$page=%d&$limit=%d", page, limit);
    }
    /**
     * Sends no If-Match header; use the eTag overload when the server needs one.
     */
    public Request deleteRequests(String apeUrl) {
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .delete()
                .build();
    }

    /*
    This function to include etag in delete requests
 */
    public Request deleteRequests(String apeUrl, String eTag) {
        // Like the four-argument post, a null eTag sends no If-Match header.
        Headers headers = getHeaders();
        Headers modifiedHeaders = (eTag == null)
                ? headers
                : headers.newBuilder().add("If-Match", eTag).build();
        return new Request.Builder()
                .url(apeUrl)
                .headers(modifiedHeaders)
                .delete()
                .build();
    }
    /**
     * Body with a fixed length of 10, sorted by state in ascending order; entityType is inserted
     * without JSON escaping, so it must contain no quote or backslash.
     */
    public Request postRequests(String apeUrl, int offsetNumber, String entityType) {
        String postBody = String.format("{\n" +
                "  \"kind\": \"%s\",\n" +
                "  \"length\": %s,\n" +
                "  \"offset\": %s,\n" +
                "  \"sort_attribute\": \"state\",\n" +
                "  \"sort_order\": \"ASCENDING\"" +
                "}", entityType, 10, offsetNumber);

        // Create the request
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), postBody))
                .build();
    }
    /**
     * Same body as the three-argument form, but with a length the caller chooses; for example
     * offset 20 and length 50 ask for entries 20 to 69.
     */
    public Request postRequests(String apeUrl, int offsetNumber, int length, String entityType) {
        String postBody = String.format("{\n" +
                "  \"kind\": \"%s\",\n" +
                "  \"length\": %s,\n" +
                "  \"offset\": %s,\n" +
                "  \"sort_attribute\": \"state\",\n" +
                "  \"sort_order\": \"ASCENDING\"" +
                "}", entityType, length, offsetNumber);

        // Create the request
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), postBody))
                .build();
    }

    public Request postRequests(String apeUrl) {
        // A fresh random task_uuid is made on each call, so two requests built here never share
        // one.
        UUID uuid = UUID.randomUUID();

        String postBody = String.format("{\n" +
                "  \"task_uuid\": \"%s\"" +
                "}", uuid);

        // Create the request
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), postBody))
                .build();
    }

    /**
     * jsonBody is sent exactly as given; nothing checks that it is valid JSON.
     */
    public Request postRequests(String apeUrl, String jsonBody) {
        // Create the request
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), jsonBody))
                .build();
    }
    public Request postRequests(String apeUrl,String jsonBody,String eTag) {
        // Makes a random request id; callers that need a known NTNX-Request-Id use the
        // four-argument form.
        return postRequests(apeUrl, jsonBody, eTag, UUID.randomUUID().toString());
    }

    public Request postRequests(String apeUrl,String jsonBody,String eTag, String requestId) {
        // MediaType.get throws on a malformed type, where parse would return null.
        RequestBody body = RequestBody.create(
                jsonBody.getBytes(StandardCharsets.UTF_8),
                MediaType.get("application/json")
        );
        // requestId becomes the NTNX-Request-Id header.
        Headers headers = getHeaders(requestId);

        Headers modifiedHeaders = (eTag == null)
                ? headers
                : headers.newBuilder().add("If-Match", eTag).build();

        return new Request.Builder()
                .url(apeUrl)
                .headers(modifiedHeaders)
                .post(body)
                .build();
    }
    public Request putRequests(String apeUrl, String jsonBody) {
        // Create the request
        return new Request.Builder()
                .url(apeUrl)
                .headers(getHeaders())
                .put(RequestBody.create(MediaType.parse(CONTENT_TYPE), jsonBody))
                .build();
    }
    public Headers getHeaders() {
        // Each call makes a new random UUID, so requests built through this overload all have
        // different ids.
        return getHeaders(UUID.randomUUID().toString());
    }

    public Headers getHeaders(String requestId) {
        Headers.Builder headers = new Headers.Builder()
                .add("NTNX-Request-Id", requestId)
                .add("Content-Type", CONTENT_TYPE)
                .add("Accept", ACCEPT);

        // Basic auth is sent only as a fallback while no Prism session is held. Once a session
        // exists the CookieJar supplies the session cookies instead.
        PrismSessionStore sessionStore = connectionManager.getSessionStore();
        // hasSession checks cookies for every host, so Basic auth is dropped once any host holds a
        // session. PrismSessionInterceptor reads this header to tell rejected credentials from a
        // rejected session.
        if (sessionStore == null || !sessionStore.hasSession()) {
            headers.add("Authorization", "Basic " + connectionManager.getConnectionConfig().getEncodedToken());
        }
        return headers.build();
    }
}
