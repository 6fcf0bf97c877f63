/*
 * Runs an embedded Jetty HTTPS server on the configured port and routes the admin path and the
 * broker paths to two servlets that share the JMS handler and the config. start builds the TLS
 * setup from the certificate manager's keystore, demanding client certificates when X.509 auth is
 * on, then the connector and the servlet context, and starts listening. stop shuts the server down
 * and clears the reference, so another stop call does nothing.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class XmlWebServer {

    private static Logger log = Logger.getLogger(XmlWebServer.class);
    private XmlApiConfig config = null;
    private  Server server;

    public XmlWebServer(XmlApiConfig config) {
        this.config = config;
    }

    private void configureSSL(SslContextFactory.Server contextFactory) {
        contextFactory.setKeyStorePath(XmlApiCertManager.getKeyStorePath());
        contextFactory.setKeyStoreType("BCFKS");
        contextFactory.setKeyStorePassword(new String(config.getJmsKeystorePassword().getPassword()));

        // When certificate auth is on, the same keystore also acts as the truststore, so client
        // certificates are checked against the certificates it holds.
        if(config.getVadcX509CertAuth() > 0){
            contextFactory.setTrustStorePath(XmlApiCertManager.getKeyStorePath());
            contextFactory.setTrustStoreType("BCFKS");
            contextFactory.setTrustStorePassword(new String(config.getJmsKeystorePassword().getPassword()));
            contextFactory.setNeedClientAuth(true);
        }

        try {
            String sslProtocol = SslUtils.getPreferredProtocol(SslUtils.sslRole.SERVER);
            if(StringUtils.isEmpty(sslProtocol)){
                // Used only when no preferred server protocol is configured.
                sslProtocol = "TLSv1.3";
            }

            log.debug("Use ssl protocol " + sslProtocol + " for vadc");
            contextFactory.setProtocol(sslProtocol);

            // Jetty takes a list of suites to exclude, so the allowed list is turned into its
            // complement: with supported {A, B, C} and enabled {A, C}, only B is excluded.
            List<String> enabledCiphers = Arrays.asList(SslUtils.getCipherSuites(SslUtils.sslRole.SERVER));
            if (enabledCiphers != null && !enabledCiphers.isEmpty()) {
                log.debug("vadc enable chiphers: " + enabledCiphers.toString());
                SSLContext sslContext = SSLContext.getInstance(sslProtocol);
                // Null arguments use the default key, trust and random sources; the context only
                // serves to list the suites this protocol supports.
                sslContext.init(null, null, null);
                String[] supportedCiphers = sslContext.getSupportedSSLParameters().getCipherSuites();

                String[] excludedCiphers = Arrays.stream(supportedCiphers)
                        .filter(supportedCipher -> !enabledCiphers.contains(supportedCipher))
                        .toArray(String[]::new);

                contextFactory.setExcludeCipherSuites(excludedCiphers);
            }
        } catch (Exception e) {
            log.error("Failed to set ssl chiphers for vadc, " + " error: " + Utils.printExceptionStack(e));
        }

    }

    public void start(XmlApiJmsHandler jmsHandle) throws Exception {
        // HTTPS config
        server = new Server();

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        configureSSL(sslContextFactory);

        HttpConfiguration httpsConfiguration = new HttpConfiguration();
        httpsConfiguration.setSecureScheme("https");
        httpsConfiguration.setSecurePort(config.getVadcHTTPSPortNumber());

        SecureRequestCustomizer customizer = new SecureRequestCustomizer();
        customizer.setSniHostCheck(false); // Allow requests without SNI
        httpsConfiguration.addCustomizer(customizer);

        // TLS is handled first, then the decrypted stream goes to the HTTP/1.1 factory named by
        // the "http/1.1" protocol.
        ServerConnector connector = new ServerConnector(server,
                    new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(httpsConfiguration) });

        connector.setPort(config.getVadcHTTPSPortNumber());
        // Idle connections are closed after 30 seconds (30000 ms).
        connector.setIdleTimeout(30000);
        server.setConnectors(new Connector[] { connector });

        // startup servlet
        ServletContextHandler context = new ServletContextHandler("/", ServletContextHandler.SESSIONS);
        // Only the exact path /vadc/admin reaches the admin servlet; every path under /broker/
        // goes to the broker servlet.
        context.addServlet(new XmlApiAdminServlet(jmsHandle, config),"/vadc/admin");
        context.addServlet(new XmlApiServlet(jmsHandle, config), "/broker/*");
        server.setHandler(context);

        // Binds the port and starts serving; a bind or TLS setup failure is thrown to the caller.
        server.start();

    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
            server=null;
        }
    }
}
