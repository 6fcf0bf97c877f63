/*
 * Holds immutable settings for building an OkHttp client and a Retrofit instance. A Builder
 * collects the values, and build() hands the builder to the private constructor. That constructor
 * requires a base URL and replaces unset timeouts with defaults. It also snapshots the interceptor
 * and converter lists into read-only copies. HttpClientFactory reads the timeout, redirect, TLS,
 * logging and interceptor settings, and RetrofitServiceFactory reads the base URL and converter
 * factories.
 */
package com.solbevo.vdi.provider.common.http;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;

public final class HttpClientConfig {
  private final String baseUrl;
  private final Duration connectTimeout;
  private final Duration readTimeout;
  private final Duration writeTimeout;
  private final boolean enableLogging;
  private final boolean followRedirects;
  private final X509TrustManager trustManager; // optional custom trust
  private final HostnameVerifier hostnameVerifier; // optional custom hostname verifier
  private final HttpLoggingInterceptor.Level loggingLevel; // default BASIC
  private final List<Interceptor> interceptors; // optional app interceptors
  private final List<Converter.Factory> converterFactories; // optional retrofit converters

  private HttpClientConfig(Builder b) {
    // A null base URL is accepted by the Builder and only fails here, at build(), with a
    // NullPointerException.
    this.baseUrl = Objects.requireNonNull(b.baseUrl, "baseUrl");
    // Null means unset, so a builder that never called connectTimeout yields 10 seconds. Any
    // non-null value, Duration.ZERO included, is kept as given.
    this.connectTimeout = b.connectTimeout != null ? b.connectTimeout : Duration.ofSeconds(10);
    this.readTimeout = b.readTimeout != null ? b.readTimeout : Duration.ofSeconds(30);
    this.writeTimeout = b.writeTimeout != null ? b.writeTimeout : Duration.ofSeconds(30);
    this.followRedirects = b.followRedirects;
    this.enableLogging = b.enableLogging;
    this.trustManager = b.trustManager;
    this.hostnameVerifier = b.hostnameVerifier;
    // No default is applied here: the builder starts at BASIC, but an explicit null passed to
    // loggingLevel is stored as null.
    this.loggingLevel = b.loggingLevel;
    // Copying detaches the config from the builder, so later add calls on a reused builder do not
    // alter an already built config. The wrapper makes the list returned by getInterceptors reject
    // changes with UnsupportedOperationException.
    this.interceptors = Collections.unmodifiableList(new ArrayList<>(b.interceptors));
    this.converterFactories = Collections.unmodifiableList(new ArrayList<>(b.converterFactories));
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public Duration getConnectTimeout() {
    return connectTimeout;
  }

  public Duration getReadTimeout() {
    return readTimeout;
  }

  public Duration getWriteTimeout() {
    return writeTimeout;
  }

  public boolean isEnableLogging() {
    return enableLogging;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public X509TrustManager getTrustManager() {
    return trustManager;
  }

  public HostnameVerifier getHostnameVerifier() {
    return hostnameVerifier;
  }

  public HttpLoggingInterceptor.Level getLoggingLevel() {
    return loggingLevel;
  }

  public List<Interceptor> getInterceptors() {
    return interceptors;
  }

  public List<Converter.Factory> getConverterFactories() {
    return converterFactories;
  }

  public static Builder builder(String baseUrl) {
    return new Builder(baseUrl);
  }

  public static final class Builder {
    private final String baseUrl;
    private Duration connectTimeout;
    private Duration readTimeout;
    private Duration writeTimeout;
    /**
     * Defaults: logging off, redirects followed, matching OkHttp's own default for redirects.
     */
    private boolean enableLogging = false;
    private boolean followRedirects = true;
    private X509TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;
    private HttpLoggingInterceptor.Level loggingLevel = HttpLoggingInterceptor.Level.BASIC;
    private final List<Interceptor> interceptors = new ArrayList<>();
    private final List<Converter.Factory> converterFactories = new ArrayList<>();

    /**
     * No validation happens here; the base URL is checked only when build() runs.
     */
    public Builder(String baseUrl) {
      this.baseUrl = baseUrl;
    }

    public Builder connectTimeout(Duration d) {
      this.connectTimeout = d;
      return this;
    }

    public Builder readTimeout(Duration d) {
      this.readTimeout = d;
      return this;
    }

    public Builder writeTimeout(Duration d) {
      this.writeTimeout = d;
      return this;
    }

    public Builder enableLogging(boolean enabled) {
      this.enableLogging = enabled;
      return this;
    }

    public Builder followRedirects(boolean f) {
      this.followRedirects = f;
      return this;
    }

    public Builder trustManager(X509TrustManager tm) {
      this.trustManager = tm;
      return this;
    }

    public Builder hostnameVerifier(HostnameVerifier hv) {
      this.hostnameVerifier = hv;
      return this;
    }

    public Builder loggingLevel(HttpLoggingInterceptor.Level l) {
      this.loggingLevel = l;
      return this;
    }

    /**
     * A null interceptor is silently skipped; others are appended in call order, which is the
     * order the factory later adds them.
     */
    public Builder addInterceptor(Interceptor i) {
      if (i != null) interceptors.add(i);
      return this;
    }

    /**
     * A null list is ignored; otherwise the elements are appended after any interceptors added
     * earlier.
     */
    public Builder addInterceptors(List<Interceptor> is) {
      if (is != null) interceptors.addAll(is);
      return this;
    }

    /**
     * Null factories are skipped. Adding any factory makes RetrofitServiceFactory drop its Jackson
     * default.
     */
    public Builder addConverterFactory(Converter.Factory f) {
      if (f != null) converterFactories.add(f);
      return this;
    }

    public Builder addConverterFactories(List<Converter.Factory> fs) {
      if (fs != null) converterFactories.addAll(fs);
      return this;
    }

    /**
     * Each call produces a new independent snapshot, so one builder can produce several configs.
     */
    public HttpClientConfig build() {
      return new HttpClientConfig(this);
    }
  }
}
