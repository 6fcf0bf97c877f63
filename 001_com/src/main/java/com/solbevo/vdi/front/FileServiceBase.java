package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.serve.Context;

/**
 * Base of the services that answer with files from a root folder. process resolves the request
 * path under the root, refuses paths that leave it, answers a missing file through
 * checkFaviconMissing, and hands an existing file to serveFile.
 */
public abstract class FileServiceBase extends BaseTunnelHandler {

    private static final Logger logger = Logger.getLogger(FileServiceBase.class);

    private static final String contentTypeHeader = "Content-Type";

    private static final String contentLengthHeader = "Content-Length";

    /**
     * Root used when a service names none: the "root" setting, else the Context's base folder.
     */
    protected String defaultRoot;

    /**
     * Where requests carrying the gateway health header are forwarded ("forwardTarget", a URL),
     * the forwarding timeout in milliseconds ("forwardTimeout", 5000 by default), and whether the
     * target's TLS certificate must be trusted by this JVM ("forwardSecure", true by default).
     */
    protected String forwardTarget;

    protected int forwardSettings;

    protected boolean forwardSecurity;

    public FileServiceBase(Context context) {
        super(context);
    }

    @Override
    public void prepare(LoaderEngine loader, Object[] params) {
        super.prepare(loader, params);
        defaultRoot = (String) getSetting("root", context == null ? "." : context.getBasePath());
        forwardTarget = (String) getSetting("forwardTarget", nullValue);
        forwardSettings = (Integer) getSetting("forwardTimeout", Integer.valueOf(5000));
        forwardSecurity = (Boolean) getSetting("forwardSecure", Boolean.TRUE);
    }

    @Override
    public void process(Request request, Response response) {
        NDC.push(getRequestLabel(request));
        try {
            RequestContext context = new RequestContext(this, request, response, logger);
            if (!checkRequest(context)) {
                return;
            }
            String requestUri = context.requestPath.getPath();
            String relativePath = resolvePath(stripHealthPrefix(requestUri));
            File root = getDocRoot();
            File file = new File(root, relativePath);
            if (!isUnder(root, file)) {
                logger.warn("Request path leaves the document root: {}", requestUri);
                context.sendStatus(ResponseStatus.STATUS_404_NOT_FOUND);
                return;
            }
            if (!file.isFile() && !checkFaviconMissing(file, context, requestUri)) {
                return;
            }
            serveFile(request, response, context, file, relativePath, requestUri);
            if (!context.isFinished()) {
                context.finish(ResponseStatus.fromCode(response.getCode()));
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Bad request: " + e.getMessage());
            response.setCode(ResponseStatus.STATUS_400_BAD_REQUEST.getCode());
            closeQuietly(response);
        } finally {
            NDC.pop();
        }
    }

    /**
     * Maps the request path to the path of the file under the root; unchanged by default.
     */
    protected String resolvePath(String path) {
        return path;
    }

    /**
     * Removes a prefix that only names the service; unchanged by default.
     */
    protected String stripHealthPrefix(String path) {
        return path;
    }

    protected File getDocRoot() {
        return getHealthRootDir();
    }

    protected File getHealthRootDir() {
        return new File(defaultRoot);
    }

    /**
     * Called when the requested file does not exist. Answers 404.
     *
     * @return true to serve the request anyway
     */
    protected boolean checkFaviconMissing(File file, RequestContext context, String healthName) {
        logger.debug("File not found: {}", file);
        context.sendStatus(ResponseStatus.STATUS_404_NOT_FOUND);
        return false;
    }

    protected abstract void serveFile(Request request, Response response, RequestContext context, File file,
            String relativePath, String requestUri);

    protected void writeFile(Response response, String contentType, ResponseStatus status, int bufferSize,
            RequestContext context, File file, String path) {
        sendFile(response, contentType, status, bufferSize, context, file, path);
    }

    /**
     * Sends the file as the body, with its type and length, reading bufferSize bytes at a time. A
     * failure while sending ends the response; the status written stays.
     */
    protected void sendFile(Response response, String contentType, ResponseStatus status, int bufferSize,
            RequestContext context, File file, String path) {
        response.set(contentTypeHeader, contentType);
        if (response.getValue(contentLengthHeader) == null) {
            response.set(contentLengthHeader, String.valueOf(file.length()));
        }
        context.writeStatusLine(status, false);
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[Math.max(bufferSize, 1)];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            logger.error("Failed to send {}: {}", path, e.getMessage());
            context.finish(status);
            throw new IllegalStateException("Failed to send " + path, e);
        }
        context.finish(status);
    }

    private static boolean isUnder(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void closeQuietly(Response response) {
        try {
            response.close();
        } catch (IOException e) {
            // nothing more can be sent
        }
    }
}
