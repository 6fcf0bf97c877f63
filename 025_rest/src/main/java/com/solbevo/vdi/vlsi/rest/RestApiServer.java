package com.solbevo.vdi.vlsi.rest;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.authentication.LoginServlet;
import com.solbevo.vdi.vlsi.rest.authentication.LogoutServlet;
import com.solbevo.vdi.vlsi.rest.authentication.RestApiAuthFilter;
import com.solbevo.vdi.vlsi.rest.authentication.RestSessionListener;
import com.solbevo.vdi.vlsi.rest.reflect.impl.VlsiReflectEngine;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The REST API's web application, /view-vlsi, on an embedded servlet container: sessions, the
 * authentication filter over /rest/v1/*, the login and logout servlets, the session listener that
 * logs users off, and the servlet that answers the calls from the service beans of a Spring
 * context.
 */
public class RestApiServer {
   private static final Logger log = Logger.getLogger(RestApiServer.class);

   public static final String CONTEXT_PATH = "/view-vlsi";

   private final Server server;
   private final ServerConnector connector;

   /**
    * @param host     the address to listen on
    * @param port     the port, 0 for any free one
    * @param services the context holding the API's service beans
    */
   public RestApiServer(final String host, final int port, final ApplicationContext services) {
      server = new Server();
      connector = new ServerConnector(server);
      connector.setHost(host);
      connector.setPort(port);
      server.addConnector(connector);

      final VlsiReflectEngine engine = new VlsiReflectEngine(services);
      engine.init();

      final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath(CONTEXT_PATH);
      context.addEventListener(new RestSessionListener());
      context.addFilter(new FilterHolder(RestApiAuthFilter.class), "/rest/v1/*", EnumSet.of(DispatcherType.REQUEST));
      context.addServlet(new ServletHolder("login", LoginServlet.class), "/rest/v1/login");
      context.addServlet(new ServletHolder("logout", LogoutServlet.class), "/rest/v1/logout");
      context.addServlet(new ServletHolder("api", new RestApiServlet(engine)), "/rest/v1/*");
      server.setHandler(context);
   }

   /**
    * @return the port listened on
    */
   public int start() throws Exception {
      server.start();
      log.info("REST API listening on " + connector.getHost() + ":" + connector.getLocalPort() + CONTEXT_PATH);
      return connector.getLocalPort();
   }

   public void stop() throws Exception {
      server.stop();
   }

   /**
    * Starts the REST API: [port [host]], by default 8080 on localhost. The directory (ADAM_URL,
    * ADAM_ROOT_DN, ldap-dn) and the WinAuth and security manager services of the process are those
    * of the connection server.
    */
   public static void main(final String[] args) throws Exception {
      final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      final String host = args.length > 1 ? args[1] : "localhost";
      final GenericApplicationContext services = new GenericApplicationContext();
      services.refresh();
      final RestApiServer api = new RestApiServer(host, port, services);
      api.start();
      api.server.join();
   }
}
