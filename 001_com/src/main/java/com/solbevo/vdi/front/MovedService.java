/*
 * Answers each accepted request with a 307 redirect. prepare reads protocol (default "https"),
 * hostname, port, newPath and a wildcard pattern once. process builds the target path from
 * newPath, optionally adding the part of the request path after the pattern, or else keeps the
 * original path. The host comes from the configured hostname, then from the request's Host header,
 * then from the server's external URL. If none of these is available, the reply is 400.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.serve.Context;

/** Redirects the client to the requested URL but with a path substituted. */
public class MovedService extends BaseTunnelHandler {

  private static final Logger logger = Logger.getLogger(MovedService.class);

  public MovedService(Context context) {
    super(context);
  }

  private String protocol = null;
  private String hostname = null;
  private String port = null;
  private String newPath = null;
  private String pattern = null;

  /**
   * @see
   *     com.solbevo.vdi.front.BaseTunnelHandler#prepare(simple.http.load.LoaderEngine, java.lang.Object[])
   */
  @Override
  public void prepare(LoaderEngine loader, Object[] params) {
    super.prepare(loader, params);

    protocol = (String) getSetting("protocol", "https");
    hostname = (String) getSetting("hostname", nullValue);
    if (null != hostname) {
      // Removes every "//", so a setting such as "//host" becomes "host".
      hostname = hostname.replace("//", "");
    }
    newPath = (String) getSetting("newPath", nullValue);
    pattern = (String) getSetting("pattern", nullValue);

    // cut the pattern at the wildcard character (*), if present
    int index = null != pattern ? pattern.indexOf('*') : -1;
    if (index >= 0) {
      pattern = pattern.substring(0, index);
    } else {
      pattern = nullValue;
    }

    port = (String) getSetting("port", nullValue);
  }

  /*
   * (non-Javadoc)
   *
   * @see simple.http.serve.Handler#process(simple.http.Request, simple.http.Response)
   */
  @Override
  public void process(Request request, Response response) {

    NDC.push(getRequestLabel(request));

    try {
      RequestContext context = new RequestContext(this, request, response, logger);

      if (!checkRequest(context)) {
        return;
      }

      String path = null;
      String newLocation = null;

      // if new path is configured use new path
      if (this.newPath != null) {
        // if path pattern is configured, append the unmatched path portion
        if (pattern != null) {
          String tail = context.requestPath.getRelative(pattern);
          // If newPath is "/new" and the tail is "/a/b", joining gives "/new//a/b", and collapsing
          // runs of slashes gives "/new/a/b".
          path = String.join("/", this.newPath, tail).replaceAll("/+", "/");
        } else {
          path = this.newPath;
        }
      } else {
        // use original path
        path = context.requestPath.getPath();
      }

      if (null != hostname) {
        // use moved-rule host and if specified port
        if (logger.isDebugEnabled()) {
          logger.debug("Using moved-rule configuration");
        }
        // An unset port falls back to -1 here, while the Host-header branch falls back to the
        // header's port.
        newLocation =
            NetworkAddressUtil.buildURIString(
                protocol, hostname, NetworkAddressUtil.getPortFromString(port, -1), path);
      } else { // use Host header from request
        // A Host header that fails to parse ends the request with 400; it does not fall through to
        // the external URL.
        try {
          HostHeader hostHeader = parseHostHeader(request);
          if (null != hostHeader) {
            logger.debug("Using Host header with moved-rule");
            newLocation =
                NetworkAddressUtil.buildURIString(
                    protocol,
                    hostHeader.host,
                    NetworkAddressUtil.getPortFromString(port, hostHeader.port),
                    path);
          }
        } catch (Exception hostHeaderEx) {
          logger.error(hostHeaderEx.getMessage());
          context.sendStatus(ResponseStatus.STATUS_400_BAD_REQUEST);
          return;
        }
      }

      // Reached when no hostname is configured and parseHostHeader returned null.
      if (null == newLocation) {
        if (null == externalUrl) {
          logger.error("Not enough information in request for redirection");
          context.sendStatus(ResponseStatus.STATUS_400_BAD_REQUEST);
          return;
        }

        logger.warn("Not enough information in request for redirection, using this server's ExternalURL");
        newLocation =
            NetworkAddressUtil.buildURIString(
                externalUrl.getScheme(), externalUrl.getHost(), externalUrl.getPort(), path);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Redirecting to: " + newLocation);
      }

      addHeaderToResponse("Location", newLocation, response);

      // 307 tells the client to repeat the same method and body at the new location.
      context.sendStatus(ResponseStatus.STATUS_307_TEMP_REDIRECT);

    } finally {
      NDC.pop();
    }
  }
}
