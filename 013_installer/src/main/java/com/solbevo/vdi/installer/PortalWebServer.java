package com.solbevo.vdi.installer;

import com.solbevo.vdi.installer.ui.utils.InstallerUtils;

import java.net.InetSocketAddress;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;

/**
 * Serves the portal web app under /portal on an embedded servlet container: the web client files
 * of a folder, behind the filters its descriptor (web.xml beside this class) maps. The portal
 * settings (portal-links-web-client.properties) are read once, when it starts.
 */
public class PortalWebServer {

    /**
     * @param args the folder of the web client files, then the port (8080) and the address to
     *             listen on (localhost)
     */
    public static void main(final String[] args) throws Exception {
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        final String host = args.length > 2 ? args[2] : "localhost";
        HTMLAccessApp.init(null);
        final Server server = new Server(new InetSocketAddress(host, port));
        final WebAppContext portal = new WebAppContext(args[0], "/" + InstallerUtils.PORTAL_CONTEXT_NAME);
        portal.setDescriptor(PortalWebServer.class.getResource("web.xml").toExternalForm());
        server.setHandler(portal);
        server.start();
        server.join();
    }
}
