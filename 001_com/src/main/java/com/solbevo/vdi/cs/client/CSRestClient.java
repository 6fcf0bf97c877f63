/*
 * Singleton REST client for an external server's API, built on a Jersey client with the Apache
 * connector and a snake_case Jackson JSON mapper. login runs the key-derivation setup, an optional
 * key agreement that swaps the password for a sealed form, and then /login, storing the returned
 * tokens in the caller's RestClientContext. Token refresh, logout and signing-cert pushes reuse
 * that context. Every call goes through executeRequest, which makes at most two attempts and sets
 * a per-thread CertContext for the target host and port around each one. One shared Client is
 * created lazily and reused, but each certificate-based login (GET /login) builds its own client
 * with a cert-auth SSL context and closes it afterwards.
 */
package com.solbevo.vdi.cs.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.cs.client.exceptions.RestClientException;
import com.solbevo.vdi.cs.client.model.AccessToken;
import com.solbevo.vdi.cs.client.model.AuthLogin;
import com.solbevo.vdi.cs.client.model.AuthTokens;
import com.solbevo.vdi.cs.client.model.ClientKeyDerivationSpec;
import com.solbevo.vdi.cs.client.model.ErrorInfo;
import com.solbevo.vdi.cs.client.model.JWTAuthenticatorRefreshKeysSpec;
import com.solbevo.vdi.cs.client.model.PublicKeyInfo;
import com.solbevo.vdi.cs.client.model.RestClientContext;
import com.solbevo.vdi.cs.client.model.ServerKeyDerivationInfo;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.certificate.ServerSSLManager;
import com.solbevo.vdi.sharedcredman.KeyDerivationManager;
import com.solbevo.vdi.ssl.CertContext;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;

import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;

public class CSRestClient {

    /**
     * HTTP methods used in {@link CSRestClient#executeRequest}.
     */
    public enum HttpMethod {
        POST, GET, PUT, DELETE
    }

    private static final Logger logger = Logger.getLogger(CSRestClient.class);
    /**
     * Requests whose URI path equals one of these exactly get no Bearer header; the check uses the
     * full path of the request URI, base URL path included.
     */
    private static final Set<String> unauthenticatedPaths = Set.of("/login", "/logout", "/refresh",
            "/key-agreement");
    /**
     * The only scheme offered to the server in the key-derivation spec.
     */
    private static final String keyDerivationAlgo = KeyDerivationManager.KeyDerivationAlgo.ALGO_SCHEME_2.getAlgo();
    private static final CSRestClient instance = new CSRestClient();
    /**
     * Volatile so the double-checked locking in initClient publishes a fully built Client; close()
     * resets it to null.
     */
    private static volatile Client client;

    private CSRestClient() {
    }

    /**
     * Runs initClient on every call, so after close() the next getInstance builds a new shared
     * client.
     */
    public static CSRestClient getInstance() throws RestClientException {
        initClient();
        return instance;
    }

    /**
     * Double-checked locking: the second null test inside the lock stops two threads from each
     * building a client. An IOException from SSL setup becomes a RestClientException.
     */
    private static void initClient() throws RestClientException {
        if (client == null) {
            synchronized (CSRestClient.class) {
                if (client == null) {
                    try {
                        client = createClient(false);
                    } catch (IOException e) {
                        logger.debug(e);
                        throw new RestClientException("Exception initializing client", e);
                    }
                }
            }
        }
    }

    /**
     * createCertAuth picks the cert-auth SSL context; both kinds use the SSL manager as hostname
     * verifier.
     */
    private static Client createClient(boolean createCertAuth) throws IOException {
        ServerSSLManager sslManager = ServerSSLManager.getInstance();

        ClientConfig config = new ClientConfig().connectorProvider(new ApacheConnectorProvider());

        ObjectMapper objectMapper = new ObjectMapper();
        // Java property clientReferenceId maps to JSON client_reference_id, and unknown JSON
        // fields are ignored rather than failing.
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        JacksonJaxbJsonProvider jsonProvider = new JacksonJaxbJsonProvider();
        jsonProvider.setMapper(objectMapper);

        ClientBuilder builder = ClientBuilder.newBuilder().withConfig(config)
                .register(jsonProvider)
                .hostnameVerifier(sslManager);

        if (createCertAuth) {
            builder.sslContext(sslManager.createSSLContextForCertAuth());
        } else {
            builder.sslContext(sslManager.createSSLContext());
        }

        return builder.build();
    }

    public RestClientContext createRestClientContext(String baseUrl, String username, String password,
            String clientReferenceId) {
        AuthLogin authLogin = null;
        // If any of the three values is null, authLogin stays null, and login then takes the
        // cert-based GET path.
        if (username != null && password != null && clientReferenceId != null) {
            authLogin = new AuthLogin(username, password, clientReferenceId);
        }
        return new RestClientContext(baseUrl, authLogin);
    }

    /**
     * Order matters: the spec built by prepareKeyDerivation is what keyAgreement sends and what it
     * later reads the nonce and identifier from.
     */
    public void login(RestClientContext context) throws RestClientException {
        prepareKeyDerivation(context);

        // Keeps the password as it is before keyAgreement replaces it with the sealed form, so it
        // can be put back.
        String password = context.getAuthLogin() != null ? context.getAuthLogin().getPassword() : null;
        if (KeyDerivationManager.isKeyDerivationEnabled()) {
            keyAgreement(context);
        }

        AuthTokens authTokens;
        if (context.getAuthLogin() != null) {
            logger.debug("Logging into external Server using password based Auth");
            try {
                authTokens = executeRequest(context, "/login", HttpMethod.POST, context.getAuthLogin(),
                        AuthTokens.class);
            } finally {
                // Runs even when the request fails, so the context never keeps the sealed password
                // after login returns or throws.
                context.getAuthLogin().setPassword(password);
            }
        } else {
            logger.debug("Logging into external Server using cert based Auth");
            // The payload is null here, and GET sends no body; isCertAuthLogin makes
            // executeRequest use a separate cert-auth client.
            authTokens = executeRequest(context, "/login", HttpMethod.GET, context.getAuthLogin(),
                    AuthTokens.class);
        }

        logger.debug("Auth successful");
        context.setAuthTokens(authTokens);
    }

    public void logout(RestClientContext context) throws RestClientException {
        executeRequest(context, "/logout", HttpMethod.POST, context.getRefreshTokenWrapper(), Void.class);
        logger.debug("Logout successful");
    }

    public void refreshAccessToken(RestClientContext context) throws RestClientException {
        AccessToken accessToken = executeRequest(context, "/refresh", HttpMethod.POST,
                context.getRefreshTokenWrapper(), AccessToken.class);
        // Replaces only the access token and keeps the refresh token; getAuthTokens must be
        // non-null, so login has to have succeeded first.
        context.getAuthTokens().setAccessToken(accessToken.getAccessToken());
    }

    /**
     * Every failure inside, the proof mismatch included, is wrapped in a new RestClientException.
     */
    public void keyAgreement(RestClientContext context) throws RestClientException {
        try {
            // key-agreement api call
            ServerKeyDerivationInfo serverKeyDerivationInfo = executeRequest(context, "/key-agreement",
                    HttpMethod.POST, context.getClientKeyDerivationSpec(), ServerKeyDerivationInfo.class);

            // With no client reference id in the reply, nothing is stored and the password stays
            // as it was.
            if (serverKeyDerivationInfo.getClientReferenceId() != null) {
                KeyDerivationManager.ServerKeyDerivative serverKeyDerivative = KeyDerivationManager.generateSharedKey(
                        serverKeyDerivationInfo.getPublicKey(), context.getClientKeyDerivationSpec().getNonce(),
                        context.getClientKeyDerivationSpec().getIdentifier(),
                        serverKeyDerivationInfo.getScheme());
                // The proof computed locally from the server's public key, the nonce and the
                // identifier must equal the server's byte for byte.
                if (!Arrays.equals(serverKeyDerivative.getProof(), serverKeyDerivationInfo.getProof())) {
                    throw new RestClientException("Key derivation proof verification failed");
                }

                context.setKeyDerivative(serverKeyDerivative);
                context.setClientReferenceId(serverKeyDerivationInfo.getClientReferenceId());

                // This replaces the password inside the context's AuthLogin. From here on the
                // context holds the sealed form until login puts back the value it held before.
                if (context.getAuthLogin() != null) {
                    String sealedPassword = sealPassword(context.getAuthLogin().getPassword(),
                            serverKeyDerivative.getSharedClientSecretKey(),
                            context.getClientKeyDerivationSpec().getIdentifier());
                    context.getAuthLogin().setPassword(sealedPassword);
                }
                logger.debug("Key-derivation proof verification successful");
            }
        } catch (Exception e) {
            throw new RestClientException(e);
        }
    }

    /**
     * Sent with the Bearer header since the path is not in unauthenticatedPaths; returns the
     * public key from the reply.
     */
    public String pushSigningCert(RestClientContext context, String issuer, Set<String> signVerificationCerts)
            throws RestClientException {
        JWTAuthenticatorRefreshKeysSpec jwtAuthenticatorRefreshKeysSpec = new JWTAuthenticatorRefreshKeysSpec(
                issuer, signVerificationCerts);
        PublicKeyInfo publicKeyInfo = executeRequest(context, "/config/v1/external-deployments/action/refresh-keys", HttpMethod.POST,
                jwtAuthenticatorRefreshKeysSpec, PublicKeyInfo.class);
        logger.debug("Key exchange is successful");
        return publicKeyInfo.getPublicKey();
    }

    public <T> T executeRequest(RestClientContext context, String path, HttpMethod method, Object payload,
            Class<T> responseType) throws RestClientException {
        Client targetClient = getClientFor(method, path);
        try {
            WebTarget target = targetClient.target(context.getBaseUrl()).path(path);

            // The client reference id set by keyAgreement is added only to /login requests, as a
            // query parameter.
            if (context.getClientReferenceId() != null && path.equals("/login")) {
                target = target.queryParam("client_reference_id", context.getClientReferenceId());
            }

            // Any RestClientException, a non-2xx status included, is retried once after one
            // second; the second failure is rethrown.
            int tries = 0;
            while (true) {
                try {
                    URI apiURI = target.getUri();
                    logger.debug("Executing API request: {}", apiURI.toString());
                    return doRequest(apiURI, method, payload, responseType, target, context);
                } catch (RestClientException e) {
                    if (++tries >= 2) {
                        throw e;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag before giving up so callers can still see
                        // the interruption.
                        Thread.currentThread().interrupt();
                        throw new RestClientException("Retry Thread interrupted", e);
                    }
                }
            }
        } finally {
            // Only the per-call cert-auth client is closed; the shared client stays open for later
            // requests.
            if (isCertAuthLogin(method, path)) {
                targetClient.close();
            }
        }
    }

    /**
     * Builds a fresh cert-auth client for each cert-based login; every other request gets the
     * shared static client.
     */
    private Client getClientFor(HttpMethod method, String path) throws RestClientException {
        if (isCertAuthLogin(method, path)) {
            try {
                return createClient(true);
            } catch (IOException e) {
                throw new RestClientException("Exception initializing certAuth client", e);
            }
        } else {
            return client;
        }
    }

    private static boolean isCertAuthLogin(HttpMethod method, String path) {
        return "/login".equals(path) && method == HttpMethod.GET;
    }

    private <T> T doRequest(URI apiURI, HttpMethod method, Object payload, Class<T> responseType,
            WebTarget target, RestClientContext context) throws RestClientException {
        try {
            Invocation.Builder builder = buildRequest(target, context, responseType);

            // Thread-local cert context is removed in the finally block, so it is set again on
            // each attempt.
            configureCertContext(apiURI);

            // Exhaustive over HttpMethod; POST and PUT send the payload as JSON, GET and DELETE
            // ignore it. The response is closed after parsing.
            try (Response response = switch (method) {
                case POST -> builder.post(Entity.json(payload));
                case GET -> builder.get();
                case PUT -> builder.put(Entity.json(payload));
                case DELETE -> builder.delete();
            }) {
                return parseResponse(response, responseType);
            }
        } catch (WebApplicationException | ProcessingException e) {
            throw new RestClientException(e);
        } finally {
            CertContext.removeThreadLocal();
        }
    }

    /**
     * A 2xx status returns the entity, or null for Void.class, e.g. a 204 on logout. Otherwise
     * status 401 with errors [{error_message: "x"}] throws "API request failed with status 401:
     * x".
     */
    private <T> T parseResponse(Response response, Class<T> responseType) throws RestClientException {
        int status = response.getStatus();
        if (status >= 200 && status < 300) {
            if (responseType == Void.class) {
                return null;
            }
            return response.readEntity(responseType);
        }

        // A failure body may hold entries in its errors list. Only the first message goes into the
        // exception.
        ErrorInfo errorInfo = response.readEntity(ErrorInfo.class);
        String errorMsg = (errorInfo == null || errorInfo.getErrors() == null || errorInfo.getErrors().isEmpty())
                ? "no error details" : errorInfo.getErrors().get(0).getErrorMessage();
        logger.debug(errorMsg);
        throw new RestClientException("API request failed with status " + status + ": " + errorMsg);
    }

    /**
     * Asks for JSON and adds the Bearer header unless the path is unauthenticated.
     */
    private Invocation.Builder buildRequest(WebTarget target, RestClientContext context, Class<?> responseType) {
        Invocation.Builder builder = target.request("application/json");

        if (!unauthenticatedPaths.contains(target.getUri().getPath())) {
            builder.header("Authorization", "Bearer " + context.getAccessToken());
        }

        // Void responses have no body to read, so the connection is closed instead of being kept
        // for reuse.
        if (responseType == Void.class) {
            builder.header("Connection", "close");
        }

        return builder;
    }

    /**
     * Each login gets a fresh random 16-byte nonce, a fixed UTF-8 identifier and this side's DH
     * public key.
     */
    private void prepareKeyDerivation(RestClientContext context) {
        ClientKeyDerivationSpec clientKeyDeriveSpec = new ClientKeyDerivationSpec();

        clientKeyDeriveSpec.setIdentifier("HORIZON_VIEW_CLIENT".getBytes(StandardCharsets.UTF_8));
        clientKeyDeriveSpec.setPublicKey(KeyDerivationManager.getDHPublicKey());

        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        clientKeyDeriveSpec.setNonce(nonce);

        clientKeyDeriveSpec.setSupportedSchemes(Set.of(keyDerivationAlgo));

        context.setClientKeyDerivationSpec(clientKeyDeriveSpec);
    }

    private void configureCertContext(URI targetURI) {
        int port = targetURI.getPort();
        if (port == -1) {
            port = 443;
        }

        var certContext = CertContext.getThreadLocal();
        // Reuses an existing cert container on this thread and only fills in host and port.
        if (!certContext.hasCertContainer()) {
            certContext.setCertContainer(new CertContext.CertContainer());
        }
        certContext.setHostName(targetURI.getHost());
        certContext.setPort(port);
    }

    /**
     * Closes and drops the shared client; the next getInstance creates a new one.
     */
    public static void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Wraps the password cipher string in a DestroyableString, which is closed after use. It seals
     * the password for API transport with the shared client key, the identifier and ASKS_2, and
     * returns the sealed cipher string.
     */
    private String sealPassword(String cipherString, DestroyableString serverSharedKey, byte[] identifier)
            throws SecurityManagerException {
        try (DestroyableString dCipherText = DestroyableString.fromCipherString(cipherString, true)) {
            return SecurityManagerUtil.sealForApiTransport(dCipherText, serverSharedKey,
                    identifier, SecurityManagerUtil.ASKS_2).getCipherString();
        }
    }
}
