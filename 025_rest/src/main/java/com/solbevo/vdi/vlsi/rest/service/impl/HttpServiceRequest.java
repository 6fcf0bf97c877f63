/*
 * Turns an incoming HTTP request into a service name, a method name and raw body text. The
 * constructor runs three steps in a fixed order. First it parses the URL and hands any URL-derived
 * values to urlParametersToBody, which may fill the body. Next it reads the request body, but only
 * if that hook left it empty. Last, postParse lets the subclass finalize the body before
 * getParameters decodes it.
 */
package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.HandleObjectsRetriever;
import com.solbevo.vdi.vlsi.rest.exceptions.IllegalUrlException;
import com.solbevo.vdi.vlsi.rest.service.ServiceRequest;
import com.solbevo.vdi.vlsi.rest.util.RedactionUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpServiceRequest implements ServiceRequest {

    private static final Logger log = Logger.getLogger(HttpServiceRequest.class);

    /**
     * The path must split into exactly five segments, or IllegalUrlException is thrown. For
     * example, /api/v1/service/desktopservice/list gives the service at index 3 and the method at
     * index 4.
     */
    private static final int SERVICE_POSITION = 3;
    private static final int METHOD_POSITION = 4;
    private static final int URL_PATH_LENGTH = 5;

    protected String serviceName;

    protected String methodName;

    protected String body;

    /**
     * Redacted copy of body used only for logging, computed at most once.
     */
    protected String reqBodyToLog;

    /**
     * Values taken from the URL; created only when one is found and null otherwise.
     */
    protected Map<String, String> urlParameters;

    public HttpServiceRequest(HttpServletRequest request) {
        // Both abstract hooks run inside this superclass constructor, before any subclass field
        // assignments, so they must not depend on subclass fields.
        parseHttpUrl(request);
        parseHttpBody(request);
        postParse(request);
    }

    /*
     * Parse the HTTP url to get service name, method name and parameter/query string
     */
    private void parseHttpUrl(HttpServletRequest request) {
        String uri = request.getRequestURI();

        // getRequestURI excludes the query string, so ?id=... never changes the segment count. A
        // trailing slash still yields five segments, because split drops trailing empty strings.
        // Lowercasing makes both names lowercase.
        String[] paths = uri.toLowerCase().replaceFirst("^/", "").split("/");
        // the url will like "/api/v1/service/serviceName/methodName"
        if (paths.length != URL_PATH_LENGTH) {
            throw new IllegalUrlException("Illegal uri:" + uri);
        }
        serviceName = paths[SERVICE_POSITION];
        methodName = paths[METHOD_POSITION];
        
        // Under "queryService", a known query object name in the method position is mapped
        // to the "query" method with that object as the query entity type
        if (serviceName.equalsIgnoreCase("queryService") && HandleObjectsRetriever.containObject(methodName)) {
            if(urlParameters == null) {
                urlParameters=new HashMap<>();
            }
            urlParameters.put("queryEntityType", HandleObjectsRetriever.queryObjectNormalName(methodName));
            methodName = "query";

        }
        
        // The id parameter, if non-empty, is stored as entityId alongside any queryEntityType.
        String entityId = request.getParameter("id");
        if(entityId != null && !entityId.isEmpty()) {
            if(urlParameters == null) {
                urlParameters=new HashMap<>();
            }
            urlParameters.put("entityId", entityId);
        }
        urlParametersToBody();
    }

    /*
     * Parse the http body
     */
    private void parseHttpBody(HttpServletRequest request) {
        // A body already built from URL values takes precedence, so the actual request content is
        // not read.
        if(body != null && !body.isEmpty()) {
            return;
        }
        String line = null;
        StringBuffer requestBody = new StringBuffer();
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so line breaks in the body are lost. An
                // empty body leaves body null.
                requestBody.append(line);
            }
        } catch (IOException e) {
            // A read failure is logged, and the request continues with whatever was read before
            // it.
            log.warn("Could not read http request body", e);
        }
        if (requestBody.length() > 0) {
            body = requestBody.toString();
        }
        if (log.isTraceEnabled()) {
            redactSensitiveInfoForLogging();
            log.trace("Request for url " + request.getRequestURL() + " body:" + reqBodyToLog);
        }
    }
    
    private void redactSensitiveInfoForLogging() {
        if (reqBodyToLog == null && body != null) {
            reqBodyToLog = RedactionUtil.redactSensitiveInfoFromJsonString(body);
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("service: " + serviceName);
        sb.append(" method:" + methodName);
        if(urlParameters!=null) {
            sb.append(" parameters:");
            urlParameters.forEach((k, v) -> {
                sb.append(k + "=" + v);
            });
        }
        redactSensitiveInfoForLogging();
        sb.append(" body:" + reqBodyToLog);
        return sb.toString();

    }

    /*
     * This processes the specific parameters from http url and build the body with those values
     */
    protected abstract void urlParametersToBody();
    
    protected abstract void postParse(HttpServletRequest request);
}
