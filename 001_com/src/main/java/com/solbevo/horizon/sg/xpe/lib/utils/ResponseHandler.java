package com.solbevo.horizon.sg.xpe.lib.utils;

import okhttp3.Response;

/**
 * Callback for processing an OkHttp response.
 *
 * @param <R> the return type
 */
@FunctionalInterface
public interface ResponseHandler<R> {
    /**
     * May throw any Exception, which the caller must handle or propagate.
     */
    R handle(Response response) throws Exception;
}
