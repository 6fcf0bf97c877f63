package com.solbevo.vdi.front;

import java.io.File;

import simple.http.Request;

/**
 * Favicon serving with an entity tag, so clients can revalidate with If-None-Match.
 */
public interface FaviconSupport {

    boolean isValidFaviconFile(File file);

    /**
     * Answers a request whose favicon is missing; returns the status sent.
     */
    int handleMissingFaviconError(RequestContext context);

    /**
     * @return the current entity tag, created when there is none
     */
    String fetchEtag();

    boolean matchEtag(String clientETag);

    void clearEtag();

    /**
     * @return the If-None-Match value of the request, or null
     */
    String extractClientETag(Request request);
}
