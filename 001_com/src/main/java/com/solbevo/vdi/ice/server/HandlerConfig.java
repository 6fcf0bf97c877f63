package com.solbevo.vdi.ice.server;

import simple.http.Request;
import simple.http.Response;
import simple.http.serve.Handler;

/**
 * The handler a tunnel service hands its valid requests to (the "nh" setting names a loaded
 * service).
 */
public class HandlerConfig {

    private final String name;

    private final Handler handler;

    public HandlerConfig(String name, Handler handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    /**
     * @throws UnrecognizedRequestException with 404 when no handler is there to take the request
     */
    public void handle(Request request, Response response) throws UnrecognizedRequestException {
        if (handler == null) {
            throw new UnrecognizedRequestException(404, "No handler " + name + " for tunnel request");
        }
        try {
            handler.process(request, response);
        } catch (UnrecognizedRequestException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Handler " + name + " failed: " + e.getMessage(), e);
        }
    }
}
