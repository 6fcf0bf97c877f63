/*
 * Serves files from a configured document root in one of two modes, chosen per call by comparing
 * the service name with "dct". In archive mode, resolvePath maps paths under /dct/ to archive
 * paths and keeps the archive name in a per-thread slot. serveFile then sends the file as a zip
 * attachment unless the archive is busy, and writeFile cleans up and marks the archive done
 * afterwards. In the other mode, /robots.txt is sent as plain text, and other files are sent only
 * when their extension is in the MIME table. resolvePath must run on the same thread before
 * serveFile and writeFile, because both read that slot.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.serve.Context;

public class LocalFileService extends FileServiceBase {

  private static final Logger logger = Logger.getLogger(LocalFileService.class);

  /**
   * Keys are lower-case extensions. The map is filled once in the static block and wrapped
   * read-only, so any later put would throw UnsupportedOperationException.
   */
  private static final Map mimeTypes;

  private static final String dctMode = "dct";

  private static final String zipContentType = "application/zip";

  /**
   * Used as the writeFile buffer size for archives; robots.txt and ordinary files use
   * smallBufferSize.
   */
  private static final int bufferSize = 4096;

  protected static final String textContentType = "text/plain";

  protected static final String robotsPath = "/robots.txt";

  private static final String contentDispositionHeader = "Content-Disposition";

  private static final int smallBufferSize = 1024;

  private static final String dctPathPrefix = "/dct/";

  static {
    HashMap mimeTypeMap = new HashMap();

    // Each extension is a key for the same type: "jpg" and "jpeg" both give "image/jpeg".
    addMimeTypes(mimeTypeMap, "image/jpeg", "jpg", "jpeg");
    addMimeTypes(mimeTypeMap, "image/gif", "gif");
    addMimeTypes(mimeTypeMap, "image/png", "png");
    addMimeTypes(mimeTypeMap, "text/html", "html", "htm");
    addMimeTypes(mimeTypeMap, "text/css", "css");
    addMimeTypes(mimeTypeMap, "application/javascript", "js");

    mimeTypes = Collections.unmodifiableMap(mimeTypeMap);
  }

  /**
   * Adds one entry per extension; if an extension is repeated, the later call's type replaces the
   * earlier one.
   */
  private static void addMimeTypes(Map map, String mimeType, String... extensions) {
    for (String ext : extensions) {
      map.put(ext, mimeType);
    }
  }

  /**
   * Set once in prepare; getDocRoot builds a new File from it on every call.
   */
  private String docRoot;

  protected String dctFileName;

  /**
   * Holds the archive name for the current request's thread, so serveFile and writeFile see the
   * name resolved for their own request.
   */
  private final ThreadLocal<String> currentDctFileName = new ThreadLocal<String>();

  public LocalFileService(Context context) {
    super(context);
  }

  /**
   * @see
   *     com.solbevo.vdi.front.BaseTunnelHandler#prepare(simple.http.load.LoaderEngine, java.lang.Object[])
   */
  @Override
  public void prepare(LoaderEngine loader, Object[] params) {
    super.prepare(loader, params);

    docRoot = (String) getSetting("docRoot", nullValue);

    // A missing root is only logged; loading carries on either way.
    if (!(new File(docRoot).exists())) {
      logger.error("Error document root not found: {}", docRoot);
    } else {
      logger.debug("Local file service: {}", docRoot);
    }
  }

  /**
   * @see com.solbevo.vdi.front.FileServiceBase#resolvePath(java.lang.String)
   */
  @Override
  protected String resolvePath(String path) {
    // For example, path "/dct/abc" stores dctFileName "abc". serveFile and writeFile read the copy
    // kept for the current thread later for the download name and the cleanup.
    currentDctFileName.set(null);
    // Outside archive mode, and for archive-mode paths not under /dct/, the path is returned
    // unchanged.
    if (isDctMode() && path.startsWith(dctPathPrefix)) {
      dctFileName = path.substring(dctPathPrefix.length());
      currentDctFileName.set(dctFileName);
      return DctArchives.toArchivePath(dctFileName);
    }

    return path;
  }

  /**
   * @see com.solbevo.vdi.front.FileServiceBase#getDocRoot()
   */
  @Override
  protected File getDocRoot() {
    return new File(docRoot);
  }

  /**
   * @see com.solbevo.vdi.front.FileServiceBase#serveFile(simple.http.Request,
   *     simple.http.Response, com.solbevo.vdi.front.RequestContext, java.io.File, java.lang.String,
   *     java.lang.String)
   */
  @Override
  protected void serveFile(
      Request request,
      Response response,
      RequestContext context,
      File requestedFile,
      String requestedPath,
      String requestUri) {

    ResponseStatus status = ResponseStatus.STATUS_200_OK;

    // In archive mode, every file is sent as application/zip, whatever its extension.
    if (isDctMode()) {
      // answer 429 when the archive cannot be served now
      if (DctArchives.isBusy(requestedPath)) {
        context.sendStatus(ResponseStatus.STATUS_429_TOO_MANY_REQUESTS);
        return;
      }

      String contentType = zipContentType;

      String downloadFileName = currentDctFileName.get();
      // With no captured name the header is a bare "attachment"; with name "abc" it becomes
      // attachment; filename="…", where the name comes from DctArchives.getDownloadName("abc").
      String contentDispositionValue = downloadFileName == null
          ? "attachment"
          : "attachment; filename=\""
          + DctArchives.getDownloadName(downloadFileName)
          + "\"";

      // Added before writeFile so the header is set before the body is written.
      addHeaderToResponse(contentDispositionHeader, contentDispositionValue, response);

      writeFile(response, contentType, status, bufferSize, context, requestedFile, requestedPath);

    } else if (robotsPath.equals(requestUri)) {
      writeFile(
          response,
          textContentType,
          status,
          smallBufferSize,
          context,
          requestedFile,
          requestedPath);

    } else {
      // For example, "logo.PNG" gives "png" and then image/png; an unknown or null extension gives
      // null, which isBlank treats as blank, so the reply is 415.
      String contentType = getMimeType(context.requestPath.getExtension());
      if (StringUtils.isBlank(contentType)) {
        context.sendStatus(ResponseStatus.STATUS_415_UNSUPPORTED_MEDIA_TYPE);
        return;
      }

      writeFile(response, contentType, status, smallBufferSize, context, requestedFile, requestedPath);
    }
  }

  /**
   * @see com.solbevo.vdi.front.FileServiceBase#writeFile(simple.http.Response,
   *     java.lang.String, com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus, int,
   *     com.solbevo.vdi.front.RequestContext, java.io.File, java.lang.String)
   */
  @Override
  protected void writeFile(
      Response response,
      String contentType,
      ResponseStatus status,
      int bufferSize,
      RequestContext context,
      File requestedFile,
      String requestedPath) {

    // Becomes true only if the base write returns normally, so an exception reports failure to
    // markDone.
    boolean success = false;

    try {
      super.writeFile(response, contentType, status, bufferSize, context, requestedFile, requestedPath);
      success = true;

    } finally {
      // The finally block runs on success and on exception. markDone is called even when no
      // archive name was captured; cleanUp runs only when there is one.
      if (isDctMode()) {
        String archiveFileName = currentDctFileName.get();
        if (archiveFileName != null) {
          DctArchives.cleanUp(archiveFileName);
        }
        DctArchives.markDone(requestedPath, success);
      }
    }
  }

  private boolean isDctMode() {
    return dctMode.equals(getServiceName());
  }

  /**
   * Matching is case-insensitive; a null or unlisted extension returns null.
   */
  protected static String getMimeType(String extension) {
    String type = null;

    if (extension != null) {
      type = (String) mimeTypes.get(extension.toLowerCase());
    }

    return type;
  }
}
