/*
 * Serves the favicon and files under the customer health root, choosing each response status
 * before any body is sent. prepare reads the health root and the gateway forwarding limits and
 * stores a GatewayHealthForwarder. serveFile then branches on the requested path. For the favicon
 * it calls fetchStatus, which either forwards requests carrying the X-EUC-Health header or builds
 * a local answer from the ResponseInfo held by ContextProvider. One ETag is shared by every
 * instance through a static holder: it is created on first use, compared against If-None-Match,
 * and reset after any status other than 200 or 304.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.tunnelservice.TunnelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.serve.Context;

public class SimpleHealthService extends FileServiceBase implements FaviconSupport{

    private static final Logger logger = Logger.getLogger(SimpleHealthService.class);
    protected static final String docRoot = "docroot";
    private static final String custRoot = "custroot";
    private static final String faviconPath = "/favicon.ico";
    protected static final String faviconFileName = "favicon.ico";
    private static final String headMethod = "HEAD";
    private static final String contentLengthHeader = "Content-Length";
    private static final String setCookieHeader = "Set-Cookie";
    private static final String customerHealthPath = "/customer/health";
    private static final String iconMimeType = "image/x-icon";
    private static final int bufferSize = 1024;
    private static final String ifNoneMatchHeader = "If-None-Match";
    /**
     * Static, so every instance and thread sees the same tag; null means none has been issued
     * since start or since the last clearEtag.
     */
    private static final AtomicReference<String> etagHolder = new AtomicReference<>();

    private String healthRoot;
    /**
     * Empty until prepare runs; while it is empty, fetchStatus answers gateway requests with 500.
     */
    private final AtomicReference<GatewayHealthForwarder> forwarderRef = new AtomicReference<>();
    /**
     * Maps lower-case extensions to MIME types; it is filled once in the static block and is
     * read-only afterwards.
     */
    private static final Map mimeTypes;

    static {
        Map map = new HashMap();
        addMimeType(map, "image/jpeg", "jpg", "jpeg");
        addMimeType(map, "image/gif", "gif");
        addMimeType(map, "image/png", "png");
        addMimeType(map, "text/html", "html", "htm");
        addMimeType(map, "text/css", "css");
        addMimeType(map, "image/x-icon", "ico");
        mimeTypes = Collections.unmodifiableMap(map);
    }

    /**
     * Maps every given extension to the same type; a later call with the same extension replaces
     * the earlier entry.
     */
    private static void addMimeType(Map map, String mimeType, String... extensions) {
        String[] extensionsArr = extensions;
        int extensionsArrLen = extensions.length;

        for (int i = 0; i < extensionsArrLen; i++) {
            String ext = extensionsArr[i];
            map.put(ext, mimeType);
        }

    }

    public SimpleHealthService(Context context) {
        super(context);
    }

    public void prepare(LoaderEngine loaderEngine, Object[] loaderArguments) {
        super.prepare(loaderEngine, loaderArguments);
        // defaultRoot is not declared here; a missing directory is only logged, so prepare carries
        // on and still builds the forwarder.
        healthRoot = (String) getParameter("healthRoot", defaultRoot);
        File healthRootFile = new File(healthRoot);
        if (!healthRootFile.exists()) {
            logger.error("Customer health check root not found: {}", new Object[]{healthRootFile});
        } else {
            logger.debug("Customer health check root directory: {}", new Object[]{healthRoot});
        }

        // Entries that fail to parse are dropped by toInetAddresses, so the forwarder receives
        // only the parsed addresses.
        List unknownAddrs = this.toInetAddresses((List) getParameter("unknownInternalAddresses", new ArrayList(0)));
        // Defaults used when the parameters are absent: maxBodyLen 1048576 (1 MiB), maxLength
        // 10240, maxElements 100 and abortOnMax true.
        int maxBodyLenDefault = 1048576;
        int maxBodyLenValue = (Integer) getParameter("maxBodyLen", maxBodyLenDefault);
        int maxLengthDefault = 10240;
        int maxLengthValue = (Integer) getParameter("maxLength", maxLengthDefault);
        int maxElementsDefault = 100;
        int maxElementsValue = (Integer) getParameter("maxElements", maxElementsDefault);
        boolean abortOnMaxDefault = true;
        boolean abortOnMaxValue = (Boolean) getParameter("abortOnMax", abortOnMaxDefault);
        // forwardTarget, forwardSettings and forwardSecurity are not declared here; they are
        // passed as they stand after super.prepare.
        forwarderRef.set(new GatewayHealthForwarder(this, unknownAddrs, maxBodyLenValue, maxLengthValue, maxElementsValue, abortOnMaxValue,forwardTarget,forwardSettings,forwardSecurity));
    }

    @Override
    protected String stripHealthPrefix(String path) {
        // Example: /customer/health/status.html becomes /status.html; a path without the prefix
        // comes back unchanged.
        if (path.startsWith(customerHealthPath)) {
            return path.substring(customerHealthPath.length());
        }
        return path;
    }
    private List toInetAddresses(List list) {
        List inetaddresses = new ArrayList();
        Iterator i = list.iterator();

        while(i.hasNext()) {
            String addr = (String)i.next();

            try {
                // An address that fails to parse is skipped with a warning that names only the
                // parameter, not the bad value.
                inetaddresses.add(NetworkAddressUtil.addrToInetAddress(addr));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid {} value", new Object[]{"unknownInternalAddresses"});
            }
        }

        return inetaddresses;
    }


    @Override
    protected File getHealthRootDir() {
        return new File(healthRoot);
    }

    @Override
    protected boolean checkFaviconMissing(File file, RequestContext context, String healthName) {
        // Any favicon request, matched by file or by path, gets the complete 500 response from
        // handleMissingFaviconError and false is returned; other files fall through to the base
        // check.
        if (isFaviconRequest(file, healthName)) {
            handleMissingFaviconError(context);
            return false;
        }
        return super.checkFaviconMissing(file, context, healthName);
    }

    @Override
    protected void serveFile(Request req, Response resp, RequestContext context, File file, String relativePath, String healthName) {
        // Stays null for paths that match neither branch below, which ends in a 415 response.
        String mimeType = null;
        HttpUtils.ResponseStatus status = HttpUtils.ResponseStatus.STATUS_200_OK;

        if (faviconPath.equals(healthName)) {
            mimeType = iconMimeType;
            // fetchStatus may already have written and finished an error response; the checks
            // below only decide whether anything is left to send.
            HttpUtils.ResponseStatus fetchedStatus = fetchStatus( req, resp, context);

            // fetchStatus sends nothing for 304, so the empty-bodied 304 is written here.
            if (fetchedStatus.equals(HttpUtils.ResponseStatus.STATUS_304_NOT_MODIFIED)) {
                addHeaderToResponse(contentLengthHeader, "0", resp);
                context.sendStatus(HttpUtils.ResponseStatus.STATUS_304_NOT_MODIFIED);
                return;
            }

            // Every status from 400 up has already been written by fetchStatus, sendErrorStatus or
            // handleMissingFaviconError, so nothing more is sent.
            if (fetchedStatus.getCode() >= 400) {
                return;
            }

            // HEAD ends after the status line. status is still the initial 200 here, because it is
            // replaced by fetchedStatus only further down.
            if (req.getMethod().equals(headMethod)) {
                context.setResponseFlags(false, true);
                context.writeStatusLine(status, false);
                completeResponse(context);
                context.finish(status);
                return;
            }

            status = fetchedStatus;
            File iconFile = new File(docRoot, faviconFileName);
            // Content-Length is taken from the docroot icon file, not from the file argument.
            addHeaderToResponse(contentLengthHeader, String.valueOf(iconFile.length()), resp);
        } else if (healthName.startsWith(customerHealthPath)) {
            // The status already recorded in the shared ResponseInfo decides the outcome. Below
            // 400 or exactly 503, the health file is served, so a 503 still carries a body. Any
            // other error, such as 404, goes out with no body through sendErrorStatus.
            int code = ContextProvider.getInstance().getResponseInfo().statusCode;
            if (code < 400 || code == 503) {
                // An extension missing from mimeTypes gives null, which leads to the 415 below.
                mimeType = mimeTypeFor(context.requestPath.getExtension());
                File healthFile = new File(getHealthRootDir(), relativePath);
                if (req.getMethod().equals(headMethod)) {
                    context.setResponseFlags(false, true);
                    context.writeStatusLine(status, false);
                    completeResponse(context);
                    context.finish(status);
                    return;
                }

                // The length comes from relativePath resolved under the health root.
                addHeaderToResponse(contentLengthHeader, String.valueOf(healthFile.length()), resp);
            } else {
                sendErrorStatus(context, code, resp);
                return;
            }
        }

        // isBlank also covers null, so unmatched paths and unknown extensions both end here.
        if (StringUtils.isBlank(mimeType)) {
            context.sendStatus(HttpUtils.ResponseStatus.STATUS_415_UNSUPPORTED_MEDIA_TYPE);
        } else {
            // bufferSize (1024) is passed to sendFile along with the chosen type and status.
            sendFile(resp, mimeType, status, bufferSize, context, file, relativePath);
        }
    }

    /**
     * Determines the favicon response status, either by forwarding a gateway health request
     * or by serving the local favicon.
     */
    private HttpUtils.ResponseStatus fetchStatus(Request request, Response response, RequestContext context) {
        int status;
        boolean faviconMissing = false;

        // Only requests carrying X-EUC-Health are forwarded; all others are answered from the
        // local favicon.
        if (isGatewayRequest(request)) {
            GatewayHealthForwarder forwarder = forwarderRef.get();
            if (forwarder == null) {
                logger.error("GatewayHealthForwarder is not initialized");
                response.setCode(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode());
                context.writeStatusLine(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR, false);
                completeResponse(context);
                context.finish(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR);
                return HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR;
            }
            status = forwarder.forward(request, response, context);
        }else {
            // Recorded before serving so the check below can tell a missing-icon 500 from other
            // 500s.
            faviconMissing = !isValidFaviconFile(new File(docRoot, faviconFileName));
            status = serveLocalFavicon(request, response, context);
        }

        // A missing local icon yields a 500 from handleMissingFaviconError, which has already
        // written and finished the response. Skipping sendErrorStatus in that case keeps a second
        // status line from being written. Example: a forwarded 502 is sent here, while a local
        // missing-icon 500 is not.
        if (status >= 400 && !(faviconMissing && status == HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode())) {
            sendErrorStatus(context, status, response);
            return HttpUtils.ResponseStatus.fromCode(status);
        }

        return HttpUtils.ResponseStatus.fromCode(status);
    }

    /**
     * Handles the process of serving a favicon from the docroot directory.
     */
    @SneakyThrows
    private int serveLocalFavicon(Request request, Response response, RequestContext context) {
        File iconFile = new File(docRoot, faviconFileName);
        try {
            // Headers and cookies from the shared ResponseInfo are copied before the icon check,
            // so they are set even when the icon turns out to be missing.
            ResponseInfo info = ContextProvider.getInstance().getResponseInfo();
            int returnedStatusCode = info.statusCode;
            Map headers = info.headers;
            List cookieValues = info.cookies;

            if (headers != null) {
                // Null values are skipped. Names and values are cast to String, so other types
                // throw ClassCastException, which the RuntimeException branch below catches.
                headers.forEach((name, value) -> {
                    if (value != null) {
                        addHeaderToResponse((String) name, (String) value, response);
                    }
                });
            }

            if (cookieValues != null) {
                Iterator cookieIterator = cookieValues.iterator();

                while (cookieIterator.hasNext()) {
                    String cookieV = (String) cookieIterator.next();
                    // Each cookie string goes through formatCookie and is sent as its own
                    // Set-Cookie header.
                    addHeaderToResponse(setCookieHeader, formatCookie(cookieV), response);
                }
            }

            if (!isValidFaviconFile(iconFile)) {
                return handleMissingFaviconError(context);
            }

            // Called before matchEtag so a stored tag exists to compare against; the first call
            // after start or after clearEtag creates a new random UUID.
            String etag = fetchEtag();
            String clientETag = extractClientETag(request);

            // Only a 200 can turn into a 304, and only when If-None-Match equals the stored tag
            // exactly; no weak-tag or list parsing is done.
            if (returnedStatusCode == HttpUtils.ResponseStatus.STATUS_200_OK.getCode() && clientETag != null && matchEtag(clientETag)) {
                returnedStatusCode = HttpUtils.ResponseStatus.STATUS_304_NOT_MODIFIED.getCode();
            }

            response.setCode(returnedStatusCode);
            // The ETag header is sent only with 200; a 304 relies on the tag the client already
            // holds.
            if (returnedStatusCode == HttpUtils.ResponseStatus.STATUS_200_OK.getCode()) {
                addHeaderToResponse("ETag", etag, response);
            }

            // Any other status discards the tag, so the next 200 issues a new one and copies held
            // by clients stop matching.
            if (returnedStatusCode != HttpUtils.ResponseStatus.STATUS_200_OK.getCode() && returnedStatusCode != HttpUtils.ResponseStatus.STATUS_304_NOT_MODIFIED.getCode()) {
                clearEtag();
            }

            return returnedStatusCode;

        } catch (IOException e) {
            logger.error("Failed to process local favicon request: {}", new Object[]{e.getMessage()});
            logger.debug("Failed to process local favicon request", e);
            // 504 is recorded and the exception is rethrown unchanged; @SneakyThrows lets the
            // checked IOException leave without a throws clause.
            response.setCode(HttpUtils.ResponseStatus.STATUS_504_GATEWAY_TIMEOUT.getCode());
            throw e;
        } catch (RuntimeException e) {
            logger.error("Unexpected error processing favicon request: {}", new Object[]{e.getMessage()});
            logger.debug("Unexpected error processing favicon request", e);
            // 500 is recorded and the error is wrapped in TunnelException for the caller.
            response.setCode(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode());
            throw new TunnelException("Failed to process favicon request", e);
        }

    }

    protected static String mimeTypeFor(String extension) {
        // The lookup ignores case: PNG becomes png and gives image/png. A null extension gives
        // null.
        return extension != null ? (String) mimeTypes.get(extension.toLowerCase()) : null;
    }

    @Override
    public boolean isValidFaviconFile(File file) {
        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0L;
    }

    @Override
    public int handleMissingFaviconError(RequestContext context) {
        logger.error("favicon file empty or not found");
        // Writes only a 500 status line, with no Content-Length header, and finishes; the code is
        // returned for callers that pass it on.
        context.setResponseFlags(false, true);
        context.writeStatusLine(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR, false);
        context.finish(HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR);
        return HttpUtils.ResponseStatus.STATUS_500_INTERNAL_ERROR.getCode();
    }

    private void sendErrorStatus(RequestContext context, int statusCode, Response response) {
        // Content-Length 0 marks the error response as having no body before the status line is
        // written.
        addHeaderToResponse(contentLengthHeader, String.valueOf(0), response);
        context.setResponseFlags(false, true);
        HttpUtils.ResponseStatus status = HttpUtils.ResponseStatus.fromCode(statusCode);
        context.writeStatusLine(status, false);
        completeResponse(context);
        context.finish(status);
    }

    @Override
    public String fetchEtag() {
        // updateAndGet makes concurrent first callers agree on a single UUID; the lambda may run
        // more than once under contention, but only one value is stored.
        return etagHolder.updateAndGet((etag) -> etag == null ? UUID.randomUUID().toString() : etag);
    }

    @Override
    public boolean matchEtag(String clientETag) {
        String serverEtag = etagHolder.get();
        // False while no tag is stored, so nothing matches after clearEtag until fetchEtag runs
        // again.
        return serverEtag != null && serverEtag.equals(clientETag);
    }

    @Override
    public void clearEtag() {
        etagHolder.set(null);
    }

    @Override
    public String extractClientETag(Request request) {
        return request.getValue(ifNoneMatchHeader);
    }

    private boolean isFaviconRequest(File file, String healthName) {
        // File.equals compares abstract pathnames, so a file matches only when given as the same
        // relative docroot/favicon.ico path.
        return file.equals(new File(docRoot, faviconFileName)) || faviconPath.equals(healthName);
    }

    private boolean isGatewayRequest(Request request) {
        try {
            // Only the presence of X-EUC-Health matters, not its value; any exception while
            // reading it treats the request as local.
            return request.getValue("X-EUC-Health") != null;
        } catch (Exception e) {
            logger.debug("Error checking UAG health request: {}", new Object[]{e.getMessage()});
            return false;
        }
}
}
