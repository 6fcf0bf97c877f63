/*
 * Wraps a Retrofit response so that callers get either a non-null body or an HpeException. The
 * all-args constructor is private, so the static from method is the only place an instance is
 * built. It reads the status and headers, and for a non-2xx status it parses the error payload
 * into HpeErrorBody, builds a message and throws. Instances built by from therefore carry a body
 * and a null errorBody.
 */
package com.solbevo.vdi.provider.hpe.model;

import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.util.HpeJsonConfig;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Response;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HpeResponse<T> {

    private final int statusCode;
    private final Headers headers;
    private final T body;

    private final HpeErrorBody errorBody;

    public static <T> HpeResponse<T> from(Response<T> response) throws HpeException {
        int status = response.code();
        Headers headers = response.headers();
        if (!response.isSuccessful()) {
            HpeErrorBody errorBody = parseErrorBody(response.errorBody());
            String message = buildErrorMessage(status, errorBody);
            throw new HpeException(message, status, errorBody);
        }

        T body = response.body();
        // A 2xx with no body, such as a 204, is turned into an error here so that getBody on a
        // returned instance is never null.
        if (body == null) {
            throw new HpeException("Received 2xx response with null body for status: " + status, status, null);
        }

        return new HpeResponse<>(status, headers, body, null);
    }

    /**
     * For instances built by from this is always true, since from passes a null errorBody.
     */
    public boolean isSuccess() {
        return errorBody == null;
    }

    private static HpeErrorBody parseErrorBody(ResponseBody rawErrorBody) {
        if (rawErrorBody == null) {
            return null;
        }
        try {
            return HpeJsonConfig.OBJECT_MAPPER.readValue(rawErrorBody.string(), HpeErrorBody.class);
        } catch (IOException e) {
            // An error payload that can't be read or isn't valid JSON yields null, so the message
            // falls back to the plain form, for example HPE API error: HTTP 503.
            return null;
        }
    }

    private static String buildErrorMessage(int status, HpeErrorBody errorBody) {
        if (errorBody != null) {
            return "HPE API error " + status + ": " + errorBody;
        }
        return "HPE API error: HTTP " + status;
    }
}
