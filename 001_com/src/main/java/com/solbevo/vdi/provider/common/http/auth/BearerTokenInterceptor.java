package com.solbevo.vdi.provider.common.http.auth;

import com.solbevo.vdi.provider.api.model.Secret;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp interceptor that sends {@code Authorization: Bearer <token>} with every request. The
 * token is revealed from its secret for each request, so a rotating token source is read afresh.
 */
public final class BearerTokenInterceptor implements Interceptor {

  private final Secret token;

  public BearerTokenInterceptor(Secret token) {
    this.token = Objects.requireNonNull(token, "token must not be null");
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request().newBuilder()
        .header("Authorization", "Bearer " + token.reveal())
        .build();
    return chain.proceed(request);
  }
}
