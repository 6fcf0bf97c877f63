/*
 * Obtains and caches OpenShift OAuth access tokens by sending the configured credentials to the
 * authorize endpoint, which answers with a redirect whose Location header carries access_token and
 * expires_in. getToken serves the cached token while it is more than 30 seconds from expiry;
 * otherwise checkRefreshInFlight starts or reuses one fetchToken task on the refresh executor, and
 * a waiter on the second executor stores its result in the cache. inRefresh and cached are shared
 * across threads through an AtomicReference and a volatile field, and invalidateToken clears both.
 * close must be called to stop the two executors and the HTTP client's threads.
 */
package com.solbevo.vdi.provider.openshift.connection;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.HttpClientFactory;
import com.solbevo.vdi.provider.openshift.utils.OpenshiftSslUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509TrustManager;

import lombok.Setter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Token manager wrapper for OpenShift OAuth flow. */
public class OpenshiftApiTokenManager {
  private static final Logger log = Logger.getLogger(OpenshiftApiTokenManager.class);
  /**
   * A token is treated as stale 30 seconds before its expiry, so a token expiring at time T
   * triggers a refresh for any getToken call from T minus 30 s onward.
   */
  private static final Duration TOKEN_EXPIRY_SKEW = Duration.ofSeconds(30);
  /**
   * Used when the redirect has no expires_in or one that does not fit in an int: 6 hours, that is
   * 21600 seconds.
   */
  private static final Duration TOKEN_DEFAULT_EXPIRY = Duration.ofHours(6);

  /**
   * Holds the single shared refresh future so that concurrent callers wait on one fetch; null when
   * no refresh has started or the last one was cleared.
   */
  private final AtomicReference<Future<TokenState>> inRefresh = new AtomicReference<>();
  /**
   * A single thread runs fetchToken, so at most one OAuth request is in progress at a time.
   */
  private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
  /**
   * Waiters block on refresh.get() on this single thread, so concurrent stale-cache callers are
   * served one after another.
   */
  private final ExecutorService tokenWaitExecutor = Executors.newSingleThreadExecutor();

  private String openshiftOAuthUrl = null;
  private OkHttpClient openshiftOAuthClient = null;
  /**
   * Sent unchanged as the Authorization header on the next fetch; setting it does not clear the
   * cached token, so invalidateToken is needed for new credentials to take effect at once.
   */
  @Setter
  private volatile String credentials = null;

  private volatile TokenState cached;

  /**
   * The URL is validated and normalized first, and redirects are disabled because the token is
   * read from the Location header of the redirect itself; following it would lose that header.
   */
  public OpenshiftApiTokenManager(
      final String oauthAuthorizationUrl,
      final String credentials,
      final X509TrustManager trustManager,
      final String providerUuid) {

    openshiftOAuthUrl = requireOAuthAuthorizationUrl(oauthAuthorizationUrl, providerUuid);
    this.credentials = credentials;

    X509TrustManager tm = OpenshiftSslUtils.requireTrustManager(trustManager, providerUuid);
    try {
      HttpClientConfig config =
          HttpClientConfig.builder(openshiftOAuthUrl)
              .trustManager(tm)
              .followRedirects(false)
              .build();
      openshiftOAuthClient = HttpClientFactory.create(config, null);
    } catch (RuntimeException e) {
      // Any runtime failure while building the client is reported as an INVALID_CONFIGURATION
      // error that carries the normalized URL.
      throw new ProviderException(
          ProviderErrorType.INVALID_CONFIGURATION,
          ProviderType.OPENSHIFT,
          providerUuid,
          "Failed to initialize the OAuth client for url " + openshiftOAuthUrl + ". Cause: " + e.getMessage(),
          e);
    }
    log.debug("Initialized OAuth HTTP client for url {}", openshiftOAuthUrl);
  }

  /** Get the token from cache if not near expiry, or perform a fresh refresh. */
  public CompletableFuture<String> getToken() {
    // The volatile field is read once into a local so the expiry check and the returned token come
    // from the same snapshot.
    TokenState state = cached;
    if (state != null && !state.expiringSoon(TOKEN_EXPIRY_SKEW)) {
      return CompletableFuture.completedFuture(state.token);
    }
    // The shared future is chosen on the caller's thread; only the blocking wait moves to
    // tokenWaitExecutor.
    Future<TokenState> refresh = checkRefreshInFlight();
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            // this is a blocking thread to wait for the completion of the in-flight refresh
            TokenState refreshed = refresh.get();
            // Every waiter writes the same refreshed state, so repeated writes are harmless.
            cached = refreshed;
            return refreshed.token;
          } catch (Exception e) {
            log.error("Error while retrieving refreshed token: {}", e.getMessage());
            // supplyAsync wraps this in a CompletionException; a refresh cancelled by
            // invalidateToken makes get throw CancellationException, which also fails the returned
            // future.
            throw new RuntimeException(e);
          } finally {
            // clear the inRefresh once the refresh has completed
            clearInRefreshIfDone();
          }
        },
        tokenWaitExecutor);
  }

  /**
   * The timeout bounds only this caller's wait; a TimeoutException is rethrown while the refresh
   * keeps running and may still fill the cache.
   */
  public String getTokenBlocking(long timeoutMs) throws Exception {
    // Reuse the async path (handles refresh + cache) and block on result.
    try {
      return getToken().get(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      log.error("Error while retrieving refreshed token with timeout {}: {}", timeoutMs, e.getMessage());
      throw e;
    }
  }

  /** Close token manager resources. */
  public void close() {
    // shutdown stops new submissions but lets tasks already queued finish; it does not wait for
    // them.
    if (refreshExecutor != null) {
      refreshExecutor.shutdown();
    }
    if (tokenWaitExecutor != null) {
      tokenWaitExecutor.shutdown();
    }
    if (openshiftOAuthClient != null) {
      // Stops OkHttp's dispatcher threads and closes idle pooled connections.
      openshiftOAuthClient.dispatcher().executorService().shutdown();
      openshiftOAuthClient.connectionPool().evictAll();
    }
  }

  /**
   * Returns the live refresh if one is running; otherwise it submits a new fetch and publishes it
   * with compareAndSet, so when two callers race, only one future is kept.
   */
  private Future<TokenState> checkRefreshInFlight() {
    Future<TokenState> current = inRefresh.get();
    // if there is an in-flight refresh, reuse it instead of starting another one
    if (current != null && !current.isDone()) {
      return current;
    }

    Future<TokenState> newState = refreshExecutor.submit(this::fetchToken);
    if (inRefresh.compareAndSet(current, newState)) {
      return newState;
    }
    // The losing caller cancels its own task and adopts the winner's future.
    newState.cancel(true);
    return inRefresh.get();
  }

  private void clearInRefreshIfDone() {
    Future<TokenState> current = inRefresh.get();
    // only clear the inRefresh if it is done and has not been replaced meanwhile
    if (current != null && current.isDone()) {
      // compareAndSet with the observed future leaves a newer refresh that replaced it untouched.
      inRefresh.compareAndSet(current, null);
    }
  }

  /**
   * Sends a GET with the credentials as the Authorization header; the caller owns the Response and
   * must close it, as fetchToken does with try-with-resources.
   */
  private Response submitOAuthRequest(String creds) throws IOException {
    HttpUrl tokenUrl = buildChallengingClientAuthorizeUrl(openshiftOAuthUrl);
    if (tokenUrl == null) {
      throw new IOException("Failed to resolve OAuth token URL from " + openshiftOAuthUrl);
    }

    log.debug("Submitting oauth request to challenging token URL {}", tokenUrl);
    Request authRequest =
        new Request.Builder()
            .url(tokenUrl)
            .header("Authorization", creds)
            .method("GET", null)
            .build();
    return openshiftOAuthClient.newCall(authRequest).execute();
  }

  /**
   * Requires an https URL with a host and a non-empty path, then rebuilds it from scheme, host,
   * port and non-empty path segments only, so a path like //oauth/authorize/ becomes
   * /oauth/authorize and any query or fragment is dropped.
   */
  private static String requireOAuthAuthorizationUrl(
      final String oauthAuthorizationUrl, final String providerUuid) {
    if (oauthAuthorizationUrl == null || oauthAuthorizationUrl.isBlank()) {
      throw new ProviderException(
          ProviderErrorType.INVALID_CONFIGURATION,
          ProviderType.OPENSHIFT,
          providerUuid,
          "OpenShift OAuth authorization URL is required.");
    }
    // HttpUrl.parse returns null for text that is not an http or https URL; a bare host with path
    // "/" parses to one empty segment and fails the path check.
    HttpUrl parsed = HttpUrl.parse(oauthAuthorizationUrl);
    // the URL must be HTTPS with a host and at least one non-empty path segment
    if (parsed == null
        || !"https".equalsIgnoreCase(parsed.scheme())
        || parsed.host().isEmpty()
        || parsed.pathSegments().stream().noneMatch(pathSegment -> !pathSegment.isEmpty())) {
      throw new ProviderException(
          ProviderErrorType.INVALID_CONFIGURATION,
          ProviderType.OPENSHIFT,
          providerUuid,
          "Invalid OpenShift OAuth authorization URL: " + oauthAuthorizationUrl);
    }
    HttpUrl.Builder builder =
        new HttpUrl.Builder().scheme(parsed.scheme()).host(parsed.host()).port(parsed.port());
    for (String segment : parsed.pathSegments()) {
      if (!segment.isEmpty()) {
        builder.addPathSegment(segment);
      }
    }
    return builder.build().toString();
  }

  /**
   * setQueryParameter replaces any existing value, so the result always ends with
   * client_id=openshift-challenging-client and response_type=token.
   */
  static HttpUrl buildChallengingClientAuthorizeUrl(String oauthAuthorizationUrl) {
    HttpUrl parsed = HttpUrl.parse(oauthAuthorizationUrl);
    if (parsed == null) {
      return null;
    }
    return parsed.newBuilder()
        .setQueryParameter("client_id", "openshift-challenging-client")
        .setQueryParameter("response_type", "token")
        .build();
  }

  /**
   * Retrieves token
   *
   * @return token state with the token and its expiry
   * @throws Exception on retrieval failure
   */
  private TokenState fetchToken() throws Exception {
    try (Response tokenResponse = submitOAuthRequest(credentials)) {
      // OkHttp counts only 300, 301, 302, 303, 307 and 308 as redirects; any other status, such as
      // 401 for rejected credentials, becomes an OAuthTokenRequestException carrying that code.
      if (!tokenResponse.isRedirect()) {
        int httpStatus = tokenResponse.code();
        log.debug(
            "OAuth token request to {} failed with HTTP {}", openshiftOAuthUrl, httpStatus);
        throw new OAuthTokenRequestException(
            httpStatus, "OAuth token request failed with HTTP " + httpStatus);
      }
      // OkHttp header lookup ignores case, so a Location header matches.
      String location = tokenResponse.header("location", null);
      if (location == null) {
        throw new OAuthTokenRequestException(
            tokenResponse.code(), "OAuth token request returned redirect without a location header");
      }
      // The token match is lazy and needs a following '&': for a fragment
      // access_token=abc&expires_in=86400&token_type=Bearer it yields abc and 86400, but a token
      // that is the last parameter is not found.
      Pattern tokenPattern = Pattern.compile("(?<=access_token=).+?(?=&)");
      Pattern expiresPattern = Pattern.compile("(?<=expires_in=)\\d+");
      Matcher tokenMatcher = tokenPattern.matcher(location);
      Matcher expiresMatcher = expiresPattern.matcher(location);

      if (!tokenMatcher.find()) {
        String msg = "Could not find access_token in location header";
        log.error(msg);
        throw new OAuthTokenRequestException(tokenResponse.code(), msg);
      }

      long expiresIn = TOKEN_DEFAULT_EXPIRY.toSeconds();
      if (expiresMatcher.find()) {
        String expiresInString = expiresMatcher.group();
        log.debug("Found expires_in in location header for token: {} seconds", expiresInString);
        try {
          // A digit run beyond int range, such as 9999999999, throws here and the 21600-second
          // default is kept.
          expiresIn = Integer.parseInt(expiresInString);
        } catch (NumberFormatException e) {
          log.debug(
              "Could not find valid expires_in in location header for token, using default: {}",
              expiresIn);
        }
      }

      // Expiry is counted from the local clock when the response is read, not from when the
      // request was sent.
      TokenState retrievedToken = new TokenState(tokenMatcher.group(), Instant.now().plusSeconds(expiresIn));
      log.debug(
          "Token retrieved from oauth service, expires at: {}",
          retrievedToken.expiresAt.toString());
      return retrievedToken;
    } catch (SSLHandshakeException e) {
      log.error(
          "SSL handshake failed connecting to OAuth endpoint {}. Cause: {}",
          openshiftOAuthUrl,
          e.getMessage());
      throw e;
    } catch (IOException e) {
      log.error("Exception submitting oauth request over the wire: {}", e.getMessage());
      throw e;
    }
  }

  /**
   * Invalidates the cached token and cancels any in-progress async refresh so the next call to
   * {@link #getToken()} will wait on a fresh attempt. Safe to call concurrently.
   */
  public void invalidateToken() {
    // Clearing the cache first makes the next getToken go to checkRefreshInFlight, and getAndSet
    // removes the old future so a fresh fetch is started.
    cached = null;
    // cancel any in-flight refresh so waiters don't resolve with the stale token
    Future<TokenState> currentRefresh = inRefresh.getAndSet(null);
    if (currentRefresh != null) {
      currentRefresh.cancel(true);
    }
    log.debug("Token cache and in-flight refresh invalidated for OAuth url {}", openshiftOAuthUrl);
  }

  /**
   * The access token with its absolute expiry instant.
   */
  private record TokenState(String token, Instant expiresAt) {

    boolean expiringSoon(Duration skew) {
      // A null expiry counts as expiring, so such a state is never served from the cache.
      return expiresAt == null || Instant.now().plus(skew).isAfter(expiresAt);
    }
  }
}
