/*
 * Turns an HttpClientConfig into an OkHttpClient. It applies timeouts and redirects first, then an
 * optional custom trust manager and hostname verifier. Interceptors are added in a fixed order:
 * logging, then the caller's baseInterceptors, then the config's own. OkHttp runs application
 * interceptors in the order they were added, so logging wraps all the others.
 */
package com.solbevo.vdi.provider.common.http;

import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/** Factory for creating configured OkHttp clients based on HttpClientConfig. */
public final class HttpClientFactory {

  private HttpClientFactory() {}

  public static OkHttpClient create(HttpClientConfig cfg, List<Interceptor> baseInterceptors) {
    OkHttpClient.Builder b =
        new OkHttpClient.Builder()
            .connectTimeout(cfg.getConnectTimeout())
            .readTimeout(cfg.getReadTimeout())
            .writeTimeout(cfg.getWriteTimeout())
            .followRedirects(cfg.isFollowRedirects());

    // Optional custom SSL trust manager
    X509TrustManager tm = cfg.getTrustManager();
    if (tm != null) {
      try {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform pick its default.
        sslContext.init(null, new X509TrustManager[] {tm}, null);
        b.sslSocketFactory(sslContext.getSocketFactory(), tm);
      } catch (Exception e) {
        // Any failure from getInstance or init surfaces as an unchecked IllegalStateException that
        // keeps the original cause.
        throw new IllegalStateException("Failed to initialize custom SSLContext: " + e.getMessage(), e);
      }
    }

    if (cfg.getHostnameVerifier() != null) {
      b.hostnameVerifier(cfg.getHostnameVerifier());
    }

    // Optional logging interceptor
    if (cfg.isEnableLogging()) {
      HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
      logging.setLevel(cfg.getLoggingLevel());
      b.addInterceptor(logging);
    }

    // Base interceptors from caller
    if (baseInterceptors != null) {
      // Passing null for baseInterceptors simply skips this stage.
      for (Interceptor i : baseInterceptors) b.addInterceptor(i);
    }

    // User-provided interceptors from config
    if (cfg.getInterceptors() != null) {
      for (Interceptor i : cfg.getInterceptors()) b.addInterceptor(i);
    }

    return b.build();
  }
}
