package com.solbevo.vdi.broker;

import com.solbevo.vdi.broker.filters.CertificateAuthFilter;
import com.solbevo.vdi.broker.filters.DisclaimerAuthFilter;
import com.solbevo.vdi.broker.filters.GssapiAuthFilter;
import com.solbevo.vdi.broker.filters.JWTAuthFilter;
import com.solbevo.vdi.broker.filters.LoggingFilter;
import com.solbevo.vdi.broker.filters.RadiusAuthFilter;
import com.solbevo.vdi.broker.filters.SamlAuthFilter;
import com.solbevo.vdi.broker.filters.ServerConfigurationFilter;
import com.solbevo.vdi.broker.filters.StatelessAuthFilter;
import com.solbevo.vdi.broker.filters.UnauthenticatedAccessFilter;
import com.solbevo.vdi.broker.filters.ValidatingFilter;
import com.solbevo.vdi.broker.filters.XmlAuthFilter;
import com.solbevo.vdi.broker.servlets.AdminSamlServlet;
import com.solbevo.vdi.broker.servlets.ApplicationIconServlet;
import com.solbevo.vdi.broker.servlets.ClientLaunchServlet;
import com.solbevo.vdi.broker.servlets.FaviconListener;
import com.solbevo.vdi.broker.servlets.FaviconServlet;
import com.solbevo.vdi.broker.servlets.PublicKeyServlet;
import com.solbevo.vdi.broker.servlets.SamlServlet;
import com.solbevo.vdi.broker.servlets.XmlServlet;
import com.solbevo.vdi.broker.xml.Result;
import com.solbevo.vdi.broker.xml.XmlMessageProcessor;
import com.solbevo.vdi.broker.xml.XmlRequestProcessor;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStore;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultKeyStoreProvider;
import com.solbevo.vdi.servercommon.certificate.VdmExtKeystoreManager;
import com.solbevo.vdi.ssl.CommonCertificateManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.calvero.modules.properOps.ManagementFilter;
import net.calvero.portal.filters.AuthorizationFilter;
import net.calvero.portal.filters.NextGenWinAuthFilter;
import net.calvero.portal.filters.SecurIDAuthFilter3;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The broker's web application on an embedded servlet container: the XML API (/broker/xml) behind
 * its filters (request logging, request validation, server configuration, which starts the broker,
 * the XML authentication step, the authentication filters, the stateless one first, authorization
 * and the session management filter), the SAML, admin SAML, client launch, application icon,
 * public key and favicon servlets, and the listener that keeps the servlet context for the favicon.
 */
public class BrokerWebServer {
    private static final Logger log = Logger.getLogger(BrokerWebServer.class);

    public static final String XML_PATH = "/broker/xml";

    private final Server server;
    private final ServerConnector connector;
    private final ServerConnector tlsConnector;

    /**
     * @param host the address to listen on
     * @param port the port, 0 for any free one
     */
    public BrokerWebServer(final String host, final int port) {
        this(host, port, -1);
    }

    /**
     * @param tlsPort the port of TLS, 0 for any free one, -1 for none: served with this server's
     *        certificate in its key vault (vdm.ext, made when it has none), asking the client for a
     *        certificate, which the certificate sign-in reads
     */
    public BrokerWebServer(final String host, final int port, final int tlsPort) {
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        if (tlsPort >= 0) {
            final SslContextFactory.Server tls = new SslContextFactory.Server();
            try {
                new CommonCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(), "Solbevo Horizon Certificates",
                        SslUtils.getSelfSignedCertRsaKeyLengthBits(), 365, "vdm.ext", "vdm.ext.pending").freshenCertificates(host);
                tls.setKeyStore(KeyStore.getInstance(KeyVaultKeyStore.NAME, new KeyVaultKeyStoreProvider()));
                tls.getKeyStore().load(new VdmExtKeystoreManager());
            } catch (Exception e) {
                throw new IllegalStateException("No server certificate: " + e.getMessage(), e);
            }
            tls.setWantClientAuth(true);
            tlsConnector = new ServerConnector(server, tls);
            tlsConnector.setHost(host);
            tlsConnector.setPort(tlsPort);
            server.addConnector(tlsConnector);
        } else {
            tlsConnector = null;
        }

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addEventListener(new FaviconListener());

        final Class<?>[] chain = {LoggingFilter.class, ValidatingFilter.class, ServerConfigurationFilter.class, XmlAuthFilter.class,
                StatelessAuthFilter.class, DisclaimerAuthFilter.class, JWTAuthFilter.class, SamlAuthFilter.class, CertificateAuthFilter.class,
                SecurIDAuthFilter3.class, RadiusAuthFilter.class, UnauthenticatedAccessFilter.class, GssapiAuthFilter.class, NextGenWinAuthFilter.class,
                AuthorizationFilter.class, ManagementFilter.class};
        for (Class<?> filter : chain) {
            final FilterHolder holder = new FilterHolder(filter.asSubclass(Filter.class));
            holder.setName(filter.getSimpleName());
            if (filter == AuthorizationFilter.class) {
                // a request without a session's user goes on to the XML servlet, whose messages
                // answer by their own authentication state
                holder.setInitParameter("unauth-forward-page", XML_PATH);
            }
            context.addFilter(holder, XML_PATH, EnumSet.of(DispatcherType.REQUEST));
        }
        context.addServlet(new ServletHolder("xml", XmlServlet.class), XML_PATH);
        context.addServlet(new ServletHolder("xml.jsp", XmlPage.class), XML_PATH + "/xml.jsp");

        final ServletHolder saml = new ServletHolder("saml", SamlServlet.class);
        context.getServletHandler().addServletWithMapping(saml, "/SAML/metadata/sp.xml");
        context.getServletHandler().addServletWithMapping(saml, "/SAML/authnrequest");
        context.getServletHandler().addServletWithMapping(saml, "/SAML/sso");
        final ServletHolder adminSaml = new ServletHolder("adminSaml", AdminSamlServlet.class);
        context.getServletHandler().addServletWithMapping(adminSaml, "/auth/saml/metadata");
        context.getServletHandler().addServletWithMapping(adminSaml, "/auth/saml/login");
        context.getServletHandler().addServletWithMapping(adminSaml, "/auth/saml/sso");
        context.addServlet(new ServletHolder("clientLaunch", ClientLaunchServlet.class), "/");
        context.addServlet(new ServletHolder("launchPage", ClientLaunchServlet.LaunchPage.class), "*.jsp");
        context.addServlet(new ServletHolder("icons", ApplicationIconServlet.class), "/broker/icons/*");
        context.addServlet(new ServletHolder("publicKey", PublicKeyServlet.class), "/broker/publicKey/*");
        context.addServlet(new ServletHolder("favicon", FaviconServlet.class), "/favicon.ico");
        server.setHandler(context);
    }

    /**
     * @return the port listened on
     */
    public int start() throws Exception {
        server.start();
        log.info("Broker listening on " + connector.getHost() + ":" + connector.getLocalPort()
                + (tlsConnector == null ? "" : ", TLS on " + tlsConnector.getLocalPort()));
        return connector.getLocalPort();
    }

    /**
     * @return the TLS port listened on, -1 for none
     */
    public int getTlsPort() {
        return tlsConnector == null ? -1 : tlsConnector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Writes the XML API response that XmlServlet forwards to: one element per message processed,
     * named after the message, holding its result (ok, error, partial or pending, with the error
     * code and messages) and the attributes the processor left for the response.
     */
    public static final class XmlPage extends HttpServlet {
        private static final long serialVersionUID = 1L;

        /** What a message's processor leaves for the page on the request, by message name. */
        private static final Map<String, String[]> REQUEST_DATA = Map.of(
                "configuration", new String[] {"spAuthRedirectUrl"},
                "desktops", new String[] {"desktops", "currentTimeSecs"},
                "remote-applications", new String[] {"sessionId", "remoteApplications"},
                "unlock-sessions", new String[] {"authTrackingId", "serverHostname", "authTimeoutMs", "pollIntervalMs"});

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            final Document doc = DocumentHelper.createDocument();
            final Element root = doc.addElement("broker");
            final Object version = req.getAttribute("XmlApiVersion");
            root.addAttribute("version", version == null ? "1.0" : version.toString());
            final XmlRequestProcessor processor = (XmlRequestProcessor) req.getAttribute("processor");
            final List<?> attrList = (List<?>) req.getAttribute("attrList");
            if (processor != null && processor.getResult() != null && !processor.getResult().isSuccess()) {
                addResult(root, processor.getResult());
            } else if (processor != null && attrList != null) {
                final Iterator<?> attrs = attrList.iterator();
                for (Object o : (Collection<?>) processor.getMessages()) {
                    if (!attrs.hasNext()) {
                        break;
                    }
                    final XmlMessageProcessor message = (XmlMessageProcessor) o;
                    final Element element = root.addElement(message.getMessageName());
                    if (message.getResult() != null) {
                        addResult(element, message.getResult());
                    }
                    addValue(element, (Map<?, ?>) attrs.next());
                    final Object form = req.getAttribute("login_form");
                    if (form != null && message instanceof com.solbevo.vdi.broker.xml.XmlAuthMessageProcessor && message.getResult() != null
                            && !message.getResult().isError()) {
                        addScreen(element, form.toString(), req);
                    }
                    if (message.getResult() != null && message.getResult().isSuccess()) {
                        final Map<String, Object> data = new LinkedHashMap<>();
                        for (String name : REQUEST_DATA.getOrDefault(message.getMessageName(), new String[0])) {
                            data.put(name, req.getAttribute(name));
                        }
                        addValue(element, data);
                    }
                }
            }
            resp.setContentType("text/xml");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(doc.asXML());
        }

        private static void addResult(final Element element, final Result result) {
            final String[] states = {"ok", "error", "partial", "pending"};
            final int status = result.getSuccess();
            element.addElement("result").setText(status >= 0 && status < states.length ? states[status] : "error");
            if (result.getErrorCode() != null) {
                element.addElement("error-code").setText(result.getErrorCode().toString());
            }
            if (result.getErrorMessage() != null) {
                element.addElement("error-message").setText(result.getErrorMessage());
            }
            if (result.getUserMessage() != null) {
                element.addElement("user-message").setText(result.getUserMessage());
            }
        }

        /**
         * The screen the authentication filters ask for next, from their login form
         * ("login_<auth type>.jsp"): SecurID's is the passcode screen, or the next tokencode screen
         * when the filter asks for that; the disclaimer screen carries the disclaimer's text.
         */
        private static void addScreen(final Element element, final String form, final HttpServletRequest req) {
            String name = form.replaceAll("^login_|\\.jsp$", "");
            if ("filters.auth.securid.nexttokencode".equals(req.getAttribute("messageKey"))) {
                name = "securid-nexttokencode";
            } else if ("SecurID".equals(name)) {
                name = "securid-passcode";
            }
            final Element screen = element.addElement("authentication").addElement("screen");
            screen.addElement("name").setText(name);
            final Object text = req.getServletContext().getAttribute("disclaimerText");
            if ("disclaimer".equals(name) && text != null) {
                final Element param = screen.addElement("params").addElement("param");
                param.addElement("name").setText("text");
                param.addElement("values").addElement("value").setText(text.toString());
            }
        }

        /**
         * A map becomes child elements by key, a collection repeats its element, binary data is
         * Base64 text, anything else is text.
         */
        private static void addValue(final Element element, final Object value) {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    if (e.getValue() instanceof Collection) {
                        for (Object item : (Collection<?>) e.getValue()) {
                            addValue(element.addElement(elementName(e.getKey())), item);
                        }
                    } else {
                        addValue(element.addElement(elementName(e.getKey())), e.getValue());
                    }
                }
            } else if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    addValue(element.addElement("item"), item);
                }
            } else if (value instanceof byte[]) {
                element.setText(com.solbevo.vdi.commonutils.Base64.encodeToString((byte[]) value));
            } else if (value != null) {
                element.setText(value.toString());
            }
        }

        private static String elementName(final Object key) {
            final String name = String.valueOf(key).replaceAll("[^A-Za-z0-9_.-]", "-");
            return name.isEmpty() || !Character.isLetter(name.charAt(0)) ? "_" + name : name;
        }
    }

    /**
     * Starts the broker: [port [host [tls-port]]], by default 8080 on localhost, without TLS. The
     * directory (ADAM_URL, ADAM_ROOT_DN, ldap-dn) and the WinAuth, security manager and key vault
     * services of the process are those of the connection server.
     */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final String host = args.length > 1 ? args[1] : "localhost";
        final BrokerWebServer broker = new BrokerWebServer(host, port, args.length > 2 ? Integer.parseInt(args[2]) : -1);
        broker.start();
        broker.server.join();
    }
}
