/*
 * Builds a Retrofit instance on a caller-supplied OkHttpClient using the config's base URL.
 * createService builds a fresh Retrofit and ObjectMapper on every call and then creates the API
 * proxy from it.
 */
package com.solbevo.vdi.provider.common.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Factory for creating Retrofit services with standard converters and OkHttp client. */
public final class RetrofitServiceFactory {

  private RetrofitServiceFactory() {}

  public static Retrofit createRetrofit(HttpClientConfig cfg, OkHttpClient okHttpClient) {
    // JavaTimeModule lets Jackson map java.time types. This mapper is used only in the fallback
    // branch below.
    ObjectMapper om = new ObjectMapper();
    om.registerModule(new JavaTimeModule());

    Retrofit.Builder b =
        new Retrofit.Builder().baseUrl(cfg.getBaseUrl()).client(okHttpClient);

    // Use user-provided converters if any; otherwise default to Jackson
    if (cfg.getConverterFactories() != null && !cfg.getConverterFactories().isEmpty()) {
      for (Converter.Factory f : cfg.getConverterFactories()) {
        b.addConverterFactory(f);
      }
    } else {
      b.addConverterFactory(JacksonConverterFactory.create(om));
    }

    return b.build();
  }

  public static <T> T createService(Class<T> apiInterface, HttpClientConfig cfg, OkHttpClient okHttpClient) {
    Retrofit retrofit = createRetrofit(cfg, okHttpClient);
    return retrofit.create(apiInterface);
  }
}
