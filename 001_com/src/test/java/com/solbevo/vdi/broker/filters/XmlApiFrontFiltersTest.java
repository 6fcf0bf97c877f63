package com.solbevo.vdi.broker.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The front of the XML API (/broker/xml) in an embedded Jetty: ValidatingFilter refuses methods
 * and parameters the broker does not take, and a gateway-signed request's body, read once to check
 * the signature (as XmlAuthFilter does through MultiReadHttpServletReqWrapper), still reaches the
 * XML servlet whole.
 */
class XmlApiFrontFiltersTest {

    private static Server server;
    private static URI xmlUri;
    private static final HttpClient client = HttpClient.newHttpClient();

    /** Reads the body for the signature check first, like XmlAuthFilter with a signature header. */
    public static final class SignatureReadingFilter implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, jakarta.servlet.ServletException {
            MultiReadHttpServletReqWrapper wrapped = new MultiReadHttpServletReqWrapper((HttpServletRequest) req);
            ((HttpServletResponse) res).setHeader("X-Signed-Length", String.valueOf(wrapped.readBody().length));
            chain.doFilter(wrapped, res);
        }
    }

    /** Stands where XmlServlet is mapped; answers the body it receives. */
    public static final class EchoServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            byte[] body = req.getInputStream().readAllBytes();
            resp.setContentType("text/xml");
            resp.getOutputStream().write(body);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler("/");
        FilterHolder validating = new FilterHolder(new ValidatingFilter());
        validating.setName("ValidatingFilter");
        ctx.addFilter(validating, "/broker/xml", EnumSet.of(DispatcherType.REQUEST));
        ctx.addFilter(new FilterHolder(new SignatureReadingFilter()), "/broker/xml", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(new ServletHolder(new EchoServlet()), "/broker/xml");
        // allowMethods written with a space after the comma
        FilterHolder spaced = new FilterHolder(new ValidatingFilter());
        spaced.setName("SpacedValidatingFilter");
        spaced.setInitParameter("allowMethods", "GET, POST");
        ctx.addFilter(spaced, "/spaced", EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(new ServletHolder(new EchoServlet()), "/spaced");
        server.setHandler(ctx);
        server.start();
        xmlUri = URI.create("http://localhost:" + connector.getLocalPort() + "/broker/xml");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void signedBodyReachesTheServletWholeAndBadRequestsAreRefused() throws Exception {
        String xml = "<?xml version=\"1.0\"?><broker version=\"15.0\"><get-configuration/></broker>";
        HttpResponse<String> ok = client.send(HttpRequest.newBuilder(xmlUri)
                .POST(HttpRequest.BodyPublishers.ofString(xml)).header("Content-Type", "text/xml").build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals(200, ok.statusCode());
        assertEquals(xml, ok.body());
        assertEquals(String.valueOf(xml.length()), ok.headers().firstValue("X-Signed-Length").orElse(null));

        HttpResponse<String> put = client.send(HttpRequest.newBuilder(xmlUri)
                .PUT(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(405, put.statusCode());

        HttpResponse<String> tooLong = client.send(HttpRequest.newBuilder(xmlUri)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("p=" + "x".repeat(0x20001))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, tooLong.statusCode());
    }

    @Test
    void wrappedBodyCanBeReadTwice() throws Exception {
        byte[] xml = "<broker/>".getBytes(StandardCharsets.UTF_8);
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> new MultiReadHttpServletReqWrapper.BufferedBodyStream(new ByteArrayInputStream(xml)));
        MultiReadHttpServletReqWrapper wrapped = new MultiReadHttpServletReqWrapper(req);
        assertArrayEquals(xml, wrapped.getInputStream().readAllBytes());
        assertArrayEquals(xml, wrapped.getInputStream().readAllBytes());
    }

    @Test
    void methodsListedWithSpacesAreAllowed() throws Exception {
        HttpResponse<String> post = client.send(HttpRequest.newBuilder(xmlUri.resolve("/spaced"))
                .POST(HttpRequest.BodyPublishers.ofString("<broker/>")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, post.statusCode());
    }

    @Test
    void defaultWarnedVersionsComeBackWhenTheOverrideIsRemoved() {
        CommonConfiguration config = CommonConfiguration.getCommonConfiguration();
        config.setClientRestrictionPolicyMap(Map.of("clientDefaultWarned", "5.5.0"));
        config.setClientRestrictionPolicyMap(new HashMap<>());
        RestrictedClientDataValue windows = (RestrictedClientDataValue) config.getClientRestrictionPolicyMap().get("windows");
        assertEquals(Set.of("5.5.0"), windows.getWarnSpecificVersions());
    }

    @Test
    void selectorEndingInAColonFallsBackToIndexZero() {
        GatewaySelector selector = new GatewaySelector("groupA:");
        assertEquals("groupA", selector.getFilter());
        assertEquals(0, selector.getIndex());
    }
}
