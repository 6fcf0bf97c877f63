package com.solbevo.horizon.sg.xpe.lib.config;

import com.vmware.vwsa.utils.LogHelper;

import java.lang.reflect.Constructor;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.X509TrustManager;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Utility class handling SSL configuration for Client.
 */
@Data
@NoArgsConstructor
@Slf4j
public class SslConfig {

  /**
   * System / environment property key for the global timeout used on outbound HTTP calls made via
   * the {@link okhttp3.OkHttpClient}. Accepts an integer number of seconds between 1 (inclusive)
   * and {@value #MAX_TIMEOUT_SECONDS} (inclusive). Values outside this range or non-numeric values
   * are ignored and fall back to {@value #DEFAULT_TIMEOUT_SECONDS}s. Per-timeout JVM properties
   * for connect, read and write take precedence over this key.
   */
  public static final String HTTP_TIMEOUT_KEY = "XPE_NUTANIX_HTTP_TIMEOUT_SECONDS";

  /** Default/fallback value (seconds) used when no valid timeout is configured. */
  private static final int DEFAULT_TIMEOUT_SECONDS = 30;

  /** Upper bound (seconds, inclusive) accepted for any configured timeout. */
  private static final int MAX_TIMEOUT_SECONDS = 60;

  private OkHttpClient okHttpClient;

  private static final String TLS_1_2 = "TLSv1.2";

  private static final String BC_FIPS = "BCJSSE";

  private String thumbprint;

  private final String thumbprintAlgorithm = "SHA-256";

  private static Class<?> fipsProviderClass = null;

  private SSLContext sc;

  // Configuration keys
  static final String FIPS_PROVIDER_CLASS = System.getProperty("FIPS_PROVIDER_CLASS",
      "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");

  static final String REGULAR_PROVIDER_CLASS = System.getProperty("REGULAR_PROVIDER_CLASS",
      "org.bouncycastle.jce.provider.BouncyCastleProvider");

  static final String JSSE_PROVIDER_CLASS = System.getProperty("JSSE_PROVIDER_CLASS",
      "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider");

  static {
    // 1. Insert BJCE (FIPS) at slot 1 if possible (fallback BC if not)
    Provider provider = getBouncyCastleProvider();
    if (Security.getProvider(provider.getName()) == null) {
      Security.insertProviderAt(provider, 1);
    }

    // 2. If FIPS was used, also register BCJSSE FIPS JSSE provider at slot 2
    if (ObjectUtils.isNotEmpty(fipsProviderClass)) {
      try {
        Class<?> cls = Class.forName(JSSE_PROVIDER_CLASS);
        Constructor<?> ctor = cls.getConstructor(String.class);
        Provider jsse = (Provider) ctor.newInstance("fips:BCFIPS");
        Security.insertProviderAt(jsse, 2);
        log.info("Inserted BCJSSE (FIPS) at position 2");
      } catch (ClassNotFoundException e) {
        log.info("BCJSSE not on classpath; skipping JSSE provider.");
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Failed to init BCJSSE provider", e);
      }
    }
  }

  /**
   * Creates the SSL configuration, either from a certificate thumbprint or from a provided
   * {@link X509TrustManager}.
   *
   * @param thumbprint         the certificate thumbprint used to verify the server certificate
   *                           when no {@link X509TrustManager} is provided
   * @param x509TrustManager   the trust manager to use; if non-{@code null}, server certificates
   *                           are validated by this instance
   */
  public SslConfig(String thumbprint, X509TrustManager x509TrustManager) throws NoSuchAlgorithmException, KeyManagementException {
    if (ObjectUtils.isEmpty(x509TrustManager)) {
      init(thumbprint);
    } else {
      init(thumbprint, x509TrustManager);
    }
  }

  /**
   * Resolves a timeout in seconds. The given per-timeout JVM property is read first; if it is
   * unset or invalid, {@value #HTTP_TIMEOUT_KEY} is read as a JVM system property, falling back
   * to the environment variable.
   *
   * <p>Semantics:
   * <ul>
   *   <li>Value parses as integer in {@code [1, 60]}: used as-is (seconds).</li>
   *   <li>Value is non-numeric or outside {@code [1, 60]}: WARN-logged and ignored.</li>
   *   <li>No valid value found: {@value #DEFAULT_TIMEOUT_SECONDS}s is used.</li>
   * </ul>
   *
   * Actual connect/read/write timeouts are resolved in
   * {@link #buildOkHttpClient(X509TrustManager)}
   */
  static int parseTimeoutProperty(String propertyName) {
    Integer perTimeout = parseTimeoutValue("JVM property", propertyName,
        System.getProperty(propertyName));
    if (perTimeout != null) {
      return perTimeout;
    }
    String globalValue = System.getProperty(HTTP_TIMEOUT_KEY);
    String globalSource = "JVM property";
    if (globalValue == null) {
      globalValue = System.getenv(HTTP_TIMEOUT_KEY);
      globalSource = "environment variable";
    }
    Integer global = parseTimeoutValue(globalSource, HTTP_TIMEOUT_KEY, globalValue);
    if (global != null) {
      return global;
    }
    return DEFAULT_TIMEOUT_SECONDS;
  }

  private static Integer parseTimeoutValue(String source, String name, String value) {
    if (value == null) {
      return null;
    }
    try {
      int parsed = Integer.parseInt(value.trim());
      if (parsed > 0 && parsed <= MAX_TIMEOUT_SECONDS) {
        return parsed;
      }
      log.warn("{} '{}' must be between 1 to {}s; ignoring it.", source, name,
          MAX_TIMEOUT_SECONDS);
    } catch (NumberFormatException e) {
      log.warn("{} '{}' has non-numeric value '{}'; ignoring it.", source, name, value);
    }
    return null;
  }

  public static Provider getBouncyCastleProvider() {
    try {
      // Try FIPS provider first
      fipsProviderClass = Class.forName(FIPS_PROVIDER_CLASS);
      log.info("Using {}", fipsProviderClass.getName());
      return (Provider) fipsProviderClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      log.info("BouncyCastle FIPS provider not available. {}", LogHelper.getCause(e));
      // Try regular provider
      try {
        Class<?> regularProviderClass = Class.forName(REGULAR_PROVIDER_CLASS);
        log.info("Using {}", regularProviderClass.getName());
        return (Provider) regularProviderClass.getDeclaredConstructor().newInstance();
      } catch (Exception ex) {
        log.warn("No BouncyCastle provider found, falling back to default JCA provider: {}",
            ex.getMessage());
        // Fall back to another available JCA provider
        Provider defaultProvider = tryLoadRegisteredDefault();
        if (defaultProvider != null) {
          log.info("Using default provider: {}", defaultProvider.getName());
          return defaultProvider;
        }
        throw new RuntimeException("No BouncyCastle or default provider found", ex);
      }
    }
  }

  private static Provider tryLoadRegisteredDefault() {
    log.info("Attempting to load default registered security provider.");
    Provider[] providers = Security.getProviders();
    if (providers != null && providers.length > 0) {
      return providers[0];
    }
    return null;
  }

  /**
   * Builds an {@link OkHttpClient} configured with the given trust manager and the standard
   * hostname-verifier bypass.
   *
   * <p>All three timeouts are resolved through a three-tier lookup (per-timeout JVM property
   * → global {@value #HTTP_TIMEOUT_KEY} (system property, then environment variable) →
   * {@value #DEFAULT_TIMEOUT_SECONDS}s) and applied in {@link TimeUnit#SECONDS}. All three
   * durations are logged at INFO. Per-timeout system properties
   * (e.g. {@code xpe.http.conn.timeout.seconds}) take precedence over the global
   * {@value #HTTP_TIMEOUT_KEY}.
   *
   * <p>The hostname verifier always returns {@code true}. Note: this method is
   * security-sensitive (trust-all HostnameVerifier, accepts any hostname).
   *
   * @param trustManager trust manager to plug into the SSL socket factory
   * @return configured {@link OkHttpClient}
   */
  private OkHttpClient buildOkHttpClient(X509TrustManager trustManager) {
    int connectTimeoutSecs = parseTimeoutProperty("xpe.http.conn.timeout.seconds");
    int readTimeoutSecs    = parseTimeoutProperty("xpe.http.read.timeout.seconds");
    int writeTimeoutSecs   = parseTimeoutProperty("xpe.http.write.timeout.seconds");
    log.info("Building OkHttpClient – connectTimeout={}s, readTimeout={}s, writeTimeout={}s",
        connectTimeoutSecs, readTimeoutSecs, writeTimeoutSecs);

    return new OkHttpClient.Builder()
        .sslSocketFactory(sc.getSocketFactory(), trustManager)
        .hostnameVerifier((hostname, session) -> true)
        .connectTimeout(connectTimeoutSecs, TimeUnit.SECONDS)
        .readTimeout(readTimeoutSecs, TimeUnit.SECONDS)
        .writeTimeout(writeTimeoutSecs, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Initializes SSL context and OkHttp client using a provided {@link X509TrustManager}. Used when
   * the caller wants to supply a custom trust manager, such as a trust-all manager for workflows
   * that operate against self-signed certificates.
   *
   * @param thumbprint       the expected certificate SHA-256
   * @param x509TrustManager the trust manager to use for server certificate validation
   */
  private void init(String thumbprint, X509TrustManager x509TrustManager) {
    try {
      this.thumbprint = thumbprint;
      log.info("Using provided X509TrustManager for SSL configuration.");
      javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[]{x509TrustManager};
      log.info("TrustManager: {}", trustAllCerts[0].toString());
      Provider bcFips = Security.getProvider("BCFIPS");
      if (bcFips != null) {
        log.info("Using BCFIPS Provider");
        sc = SSLContext.getInstance("TLS", BC_FIPS);
      } else {
        log.info("Using Default Provider");
        sc = SSLContext.getInstance(TLS_1_2);
      }
      sc.init(null, trustAllCerts, null);
      SSLSessionContext sslsc = sc.getClientSessionContext();
      sslsc.setSessionTimeout(1800);
      this.okHttpClient = buildOkHttpClient(x509TrustManager);
    } catch (NoSuchAlgorithmException | KeyManagementException | NoSuchProviderException e) {
      throw new IllegalStateException("Failed to initialize SSL context", e);
    }
  }

  /**
   * Initializes SSL context and OkHttp client using a provided thumbprint. Uses custom TrustManager
   * for certificate validation.
   *
   * @param thumbprint the expected certificate SHA-256
   */
  private void init(String thumbprint) {
    try {
      this.thumbprint = thumbprint;
      TrustManager tm = new TrustManager(thumbprint, thumbprintAlgorithm);
      javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[]{tm};
      Provider bcFips = Security.getProvider("BCFIPS");
      if (bcFips != null) {
        log.info("Using BCFIPS Provider");
        sc = SSLContext.getInstance("TLS", BC_FIPS);
      } else {
        log.info("Using Default Provider");
        sc = SSLContext.getInstance(TLS_1_2);
      }
      sc.init(null, trustAllCerts, null);
      SSLSessionContext sslsc = sc.getClientSessionContext();
      sslsc.setSessionTimeout(1800);
      this.okHttpClient = buildOkHttpClient(tm);
    } catch (NoSuchAlgorithmException | KeyManagementException | NoSuchProviderException e) {
      throw new IllegalStateException("Failed to initialize SSL context", e);
    }
  }

}
