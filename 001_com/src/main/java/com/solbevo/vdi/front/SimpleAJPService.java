/*
 * Turns each accepted HTTP request into a TunnelRequest bound to the configured AJP endpoint and
 * queues it on a shared RequestQueue as a ForwardTask. prepare must run first: it reads the
 * endpoint, queue, pool, gateway and size-limit settings, and stops loading if the server, port,
 * queue or connection source is missing. process checks URI lengths, then copies the request line,
 * TLS and client-certificate details, and headers. It rewrites gateway and XML content-type
 * headers and forces the connection-source header before enqueueing. process itself sends a status
 * only when a check fails; openConnection and releaseConnection borrow from and return to the
 * connection pool.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.ice.server.ServerInfo;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.ob.tunnelservice.TunnelConnection;
import com.solbevo.vdi.ob.tunnelservice.TunnelRequest;
import com.solbevo.vdi.ob.tunnelservice.TunnelTracing;
import com.solbevo.vdi.servercommon.auth.CertificateAuthFields;
import com.solbevo.vdi.servercommon.auth.CertificateAuthUtil;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSession;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

import simple.http.Attributes;
import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.load.LoadingException;
import simple.http.serve.Context;

/**
 * Forwards requests to an AJP server through a RequestQueue.
 */
public class SimpleAJPService extends BaseTunnelHandler {

  static final Logger logger = Logger.getLogger(SimpleAJPService.class);

  public static final String CONNECTION_HEADER = "Connection";

  public static final String CONNECTION_CLOSE = "close";

  private static final String contentTypeHeader = "content-type";

  private static final String authSessionEndHeader = "X-VDM-AuthenticatedSessionEnd";

  private static final String notAuthenticatedHeader = "X-VDM-NotAuthenticated";

  private static final String xmlContentType = "text/xml";

  private static final String brokerXmlPath = "/broker/xml";

  protected static final String protocolName = "ajp";

  /**
   * Built in prepare from the server and port settings.
   */
  protected InetSocketAddress address;

  protected ConnectionPool connectionPool;

  protected RequestQueue requestQueue;

  /**
   * Written to the vdmConnectionSource header of every forwarded request, replacing any value the
   * client sent.
   */
  protected String vdmConnectionSource;

  protected int maxBodyLength;

  /**
   * Passed with the other limits to each TunnelRequest; process also uses it to cap path and query
   * length, where 0 or less turns those two checks off.
   */
  protected int maxLength;

  protected int maxElements;

  protected boolean abortOnMax;

  protected GatewayInfo.GatewayType gatewayType;

  protected GatewayInfo.GatewayZone gatewayZone;

  protected String gatewayName;

  /**
   * InetAddress values parsed from unknownInternalAddresses; entries that fail to parse are
   * skipped.
   */
  protected List internalAddresses;

  public SimpleAJPService(Context context) {
    super(context);
  }

  /**
   * @see com.solbevo.vdi.front.BaseTunnelHandler#prepare(simple.http.load.LoaderEngine,
   *     java.lang.Object[])
   */
  @Override
  public void prepare(LoaderEngine loader, Object[] params) {
    super.prepare(loader, params);

    // The label is popped in the finally block, so it is removed even when a LoadingException
    // stops loading.
    NDC.push(serviceName);

    try {
      // collect the endpoint info
      String server = (String) getSetting("server", nullValue);
      // The default of -1 makes a missing port fail the check below.
      int port = (Integer) getSetting("port", Integer.valueOf(-1));
      if (server == null || port < 0) {
        throw new LoadingException("Server endpoint not specified");
      }

      // queue that takes the forward tasks
      requestQueue = (RequestQueue) getSetting("queue", (RequestQueue) null);
      if (requestQueue == null) {
        throw new LoadingException("No request queue specified");
      }

      address = new InetSocketAddress(server, port);
      logger.debug("AJP Connector: {}", address);

      // pool of connections to the AJP server
      connectionPool = (ConnectionPool) getSetting("pool", (ConnectionPool) null);

      logger.debug(
          "Configured listener: {}",
          NetworkAddressUtil.buildDisplayString(listenAddress, listenPort));
      logger.debug("Requests over SSL: {}", sslEnabled);

      // Set to CS unconditionally, so the fallback below always chooses Internal.
      gatewayType = GatewayInfo.GatewayType.CS;

      logger.debug("Gateway type: {}", gatewayType);

      String location = (String) getSetting("gateway-location", "");

      try {
        // try to parse the configured location
        gatewayZone = GatewayInfo.GatewayZone.fromString(location);
      } catch (GatewayInfo.GatewayException ex) {
        // fall back to the zone implied by the gateway type
        gatewayZone =
            (gatewayType == GatewayInfo.GatewayType.CS)
                ? GatewayInfo.GatewayZone.Internal
                : GatewayInfo.GatewayZone.External;
      }

      logger.debug("Gateway location: {}", gatewayZone);

      gatewayName = (String) getSetting("gateway-name", "");

      // A blank name falls back to the external URL's host, or null when there is no external URL;
      // a null name is not logged.
      if (StringUtils.isBlank(gatewayName)) {
        // fall back to the host of the external URL
        gatewayName = (externalUrl != null) ? NetworkAddressUtil.getHostStringFromURI(externalUrl) : null;
      }

      if (gatewayName != null) {
        logger.debug("Gateway name: {}", gatewayName);
      }

      List addresses = (List) getSetting("unknownInternalAddresses", new ArrayList(0));
      internalAddresses = new ArrayList();
      Iterator it = addresses.iterator();
      // Each entry is converted on its own, so one bad address is logged and skipped while the
      // rest are kept in order.
      while (it.hasNext()) {
        try {
          internalAddresses.add(
              NetworkAddressUtil.addrToInetAddress((String) it.next()));
        } catch (IllegalArgumentException ex) {
          logger.warn("Invalid {} value", "unknownInternalAddresses");
        }
      }

      vdmConnectionSource = (String) getSetting("vdmConnectionSource", nullValue);
      if (vdmConnectionSource == null) {
        throw new LoadingException("View Connection Source not specified");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Local server name: " + vdmConnectionSource);
      }

      boolean dumpContents = (Boolean) getSetting("traceRequestContents", Boolean.FALSE);
      if (dumpContents) {
        logger.debug("Enabling AJP request contents logging.");
        // Switches on a flag in TunnelTracing; a false setting leaves the flag as it was.
        TunnelTracing.setTraceContents(true);
      }

      // Default body limit is 1048576 (1024 × 1024); the other defaults are 10240 for length, 100
      // for elements, and abort on reaching a limit.
      maxBodyLength = (Integer) getSetting("maxBodyLen", Integer.valueOf(1048576));
      maxLength = (Integer) getSetting("maxLength", Integer.valueOf(10240));
      maxElements = (Integer) getSetting("maxElements", Integer.valueOf(100));
      abortOnMax = (Boolean) getSetting("abortOnMax", Boolean.TRUE);

    } finally {
      NDC.pop();
    }
  }

  protected TunnelConnection openConnection(InetSocketAddress addr) {
    return connectionPool.acquire(addr);
  }

  protected void releaseConnection(TunnelConnection connection) {
    connectionPool.release(connection);
  }

  /**
   * @see simple.http.serve.Handler#process(simple.http.Request, simple.http.Response)
   */
  @Override
  @SneakyThrows
  public void process(Request request, Response response) {
    // The label has the form "service:request"; it is used for logging and is also passed into the
    // request line and the task.
    String label = String.format("%s:%s", getServiceName(), getRequestLabel(request));
    NDC.push(label);

    try {
      RequestContext context = new RequestContext(this, request, response, logger);

      if (!checkRequest(context)) {
        return;
      }

      TunnelRequest forwardRequest = new TunnelRequest(
          maxBodyLength, maxLength, maxElements, abortOnMax);

      // Built before validation, so a request rejected below drops the task without queueing it.
      ForwardTask task = new ForwardTask(this, label, forwardRequest, context);

      // validate request path length
      String requestPath = context.requestPath.getPath();
      // With maxLength 10240, a 10241-character path gets 414.
      if (maxLength > 0 && requestPath.length() > maxLength) {
        logger.error("Request-URI too long: {}", requestPath.length());
        context.sendStatus(ResponseStatus.STATUS_414_URI_TOO_LONG);
        return;
      }

      // validate query part
      String query = context.query.toString();
      // A blank query is forwarded as null rather than an empty string.
      if (StringUtils.isBlank(query)) {
        query = null;

      } else if (maxLength > 0 && query.length() > maxLength) {
        // validate request query length
        logger.error("Request-URI query part too long: {}", query.length());
        context.sendStatus(ResponseStatus.STATUS_414_URI_TOO_LONG);
        return;
      }

      String remoteHost = "";
      String remoteAddr = context.route.clientAddressText;

      // Defaults to the listener port; it is replaced only by a positive port from the Host
      // header.
      int destinationPort = this.listenPort;

      try {
        HostHeader hostHeader = parseHostHeader(request);

        if (hostHeader != null) {
          remoteHost = hostHeader.host;

          if (hostHeader.port > 0) {
            destinationPort = hostHeader.port;
          }
        }
      } catch (Exception ex) {
        // Unlike the redirect service, a bad Host header is only logged here; remoteHost stays ""
        // and forwarding continues.
        logger.warn("Disregarding Host header: " + ex.getMessage());
      }

      int remotePort = -1;
      Integer remotePortObj = (Integer) request.getAttribute("sock-peer-port");
      if (null != remotePortObj) {
        remotePort = remotePortObj;
      }

      Long arrivalTimeObj = (Long) request.getAttribute("request-arrival-time");
      // Falls back to the current time when the arrival-time attribute is missing.
      long arrivalTime = (arrivalTimeObj != null) ? arrivalTimeObj.longValue() : System.currentTimeMillis();

      // For example, major 1 and minor 1 give "HTTP/1.1".
      String protocol = String.format("HTTP/%d.%d", request.getMajor(), request.getMinor());

      // copy request line
      forwardRequest.setRequestLine(
          request.getMethod(),
          protocol,
          requestPath,
          query,
          label,
          arrivalTime,
          context.route.clientAddressText,
          context.route.clientHostName,
          remotePort,
          remoteHost,
          remoteAddr,
          destinationPort,
          this.sslEnabled,
          task);

      if (sslEnabled) {
        // extract SSL information
        Attributes attributes = request.getAttributes();
        SSLSession sslSession = (SSLSession) attributes.get("sock-ssl-session");

        // session id as unsigned hex
        BigInteger bigSessionId = new BigInteger(1, sslSession.getId());

        String sessionId = bigSessionId.toString(16);
        if (sessionId.length() % 2 == 1) {
          // make sure length is even!
          sessionId = "0" + sessionId;
        }

        forwardRequest.setSslInfo(sessionId, sslSession.getProtocol(), sslSession.getCipherSuite());

        // A cert-error attribute takes priority, and the peer certificates are then not read.
        Integer certError = (Integer) attributes.get("cert-error");
        if (certError != null) {
          forwardRequest.setCertError(certError);

        } else {
          CertificateAuthFields authFields = CertificateAuthUtil
              .getInstance()
              .extractFields(
                  (X509Certificate[]) sslSession.getPeerCertificates());

          // An extraction error code is forwarded in place of the certificate fields.
          if (authFields.errorCode != null) {
            forwardRequest.setCertError(authFields.errorCode);

          } else {
            forwardRequest.setCertificateFields(
                authFields.signature,
                authFields.thumbprint,
                authFields.sid,
                authFields.customStrings,
                authFields.legacyUpns,
                authFields.legacySubjectDNs,
                authFields.legacyIssuerDNs);
          }
        }
      }

      // copy headers
      for (int i = 0, size = request.headerCount(); i < size; i++) {
        // Headers are copied by index as raw byte values, in the order the request gives them.
        forwardRequest.addRawHeader(request.getName(i), request.getByteValue(i));
      }

      // Add the gateway headers
      try {
        // A gateway-header failure is logged only; the request is still forwarded.
        addGatewayHeaders(forwardRequest, context.route.clientAddress, internalAddresses);
      } catch (GatewayInfo.GatewayException ex) {
        logger.error("Failed to handle gateway info headers: " + ex.getMessage());
      }

      // Applies only when the path is exactly "/broker/xml"; a missing content-type header also
      // ends up as "text/xml".
      if (brokerXmlPath.equals(requestPath)) {
        List types = forwardRequest.removeHeader(contentTypeHeader);
        String type = xmlContentType;

        if (types != null) {
          if (logger.isTraceEnabled()) {
            if (types.size() != 1) {
              logger.trace("Expected one content-type header, received " + types.size());
            }
          }

          // Keeps any parameters given with the content type,
          // appended to "text/xml"
          String requestedType = (String) types.get(0);

          if (requestedType != null && requestedType.indexOf(';') != -1) {
            // For example, "application/xml; charset=UTF-8" becomes "text/xml; charset=UTF-8"; a
            // type without ';' is replaced by plain "text/xml".
            type = xmlContentType + requestedType.substring(requestedType.indexOf(';'));
          }

          if (logger.isTraceEnabled()) {
            if (!type.equals(requestedType)) {
              logger.trace("Forcing content type for XML API request to: " + type);
            }
          }
        }

        // override content type for XML API requests
        forwardRequest.putHeader(contentTypeHeader, type);
      }

      // Client-sent copies are removed and logged before the configured value is put, so only the
      // configured value is forwarded.
      List connectionsSources = forwardRequest.removeHeader("vdmConnectionSource");
      if (connectionsSources != null) {
        logger.warn(
            "Request contained unexpected header: vdmConnectionSource=" + connectionsSources);
      }
      forwardRequest.putHeader("vdmConnectionSource", vdmConnectionSource);

      // copy the EUC signature header
      String eucSignature = request.getValue("X-EUC-Signature");
      if (StringUtils.isNotBlank(eucSignature)) {
        forwardRequest.replaceHeader("X-EUC-Signature", eucSignature);
      }

      // Limit breaches found while building the request are checked here: a header-limit breach
      // gives 431, and any other constraint failure gives 400.
      if (forwardRequest.hasConstraintFailure()) {
        logger.error("Cannot forward request due to constraint failure");
        context.sendResponse(
            forwardRequest.isHeaderLimitExceeded()
                ? ResponseStatus.STATUS_431_HEADERS_TOO_LARGE
                : ResponseStatus.STATUS_400_BAD_REQUEST,
            true);

        return;
      }

      // Enqueued only after every check has passed; the new queue size is then reported to the
      // monitor when one is set.
      requestQueue.enqueue(task);
      logger.trace("Request task queued.");

      if (forwarderMonitor != null) {
        forwarderMonitor.updateForwarderQueueCount(requestQueue.size());
      }

    } catch (Throwable ex) {
      // Any Throwable is logged, with a stack trace at debug level, and rethrown; @SneakyThrows
      // lets process rethrow it without declaring it.
      logger.error("Request processing error: " + ex.getMessage());

      if (logger.isDebugEnabled()) {
        logger.debug("Request processing error: " + ex.getMessage(), ex);
      }

      throw ex;

    } finally {
      NDC.pop();
    }
  }

  /**
   * Builds a GatewayInfo from the request's gateway-related headers and lets it add or update the
   * gateway entry. It then removes the header names collected in aliasHeaders and puts the
   * next-hop headers. Removal comes before the puts, so a next-hop header that shares a name with
   * an alias is not deleted.
   */
  private void addGatewayHeaders(TunnelRequest request, InetAddress publicAddr, List internalAddrs) {
    List aliasHeaders = new ArrayList();

    logger.trace("Handling gateway headers");

    GatewayInfo info = new GatewayInfo(
        request.getHeaders(GatewayInfo.INTERESTING_HEADER_NAMES),
        aliasHeaders);

    // This will add/update the gateway headers
    info.addGatewayHeader(
        gatewayName,
        gatewayZone,
        gatewayType,
        ServerInfo.getServerId(),
        publicAddr,
        internalAddrs,
        this.sslEnabled);

    // Remove the gateway-related headers from the forwarded request
    Iterator it = aliasHeaders.iterator();

    while (it.hasNext()) {
      String name = (String) it.next();

      if (request.removeHeader(name) != null) {
        if (logger.isTraceEnabled()) {
          logger.trace("Removed gateway-related header '" + name + "' from forwardRequest");
        }
      }
    }

    // Pass the "next-hop" headers to the next level.
    it = info.getNextHop().iterator();
    while (it.hasNext()) {
      GatewayInfo.Header header = (GatewayInfo.Header) it.next();

      request.putHeader(header.getName(), header.getValue());
    }

    logger.trace("Gateway header handling complete");
  }
}
