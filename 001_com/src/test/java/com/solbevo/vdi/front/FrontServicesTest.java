/*
 * Starts the Ice server from a properties file written into a temporary directory and checks each
 * configured service over plain HTTP on 127.0.0.1. The first test covers static files, a redirect,
 * a one-time archive download, a health page and a catch-all. The second points a service at an
 * AJP back end played by a thread in the test and checks the reply that comes back. Both tests
 * pass the configuration path through a system property and read the chosen port into the port
 * field that get() uses. They stop the server and clear the property in finally blocks.
 */
package com.solbevo.vdi.front;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ice.server.Ice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The front services as the Ice server loads them from its configuration, answering over HTTP.
 */
class FrontServicesTest {

    /**
     * A fresh directory for each test, so both can write their own ice.properties there.
     */
    @TempDir
    Path dir;

    /**
     * Set only after startServer binds, because server.port=0 lets the system pick the port; get()
     * reads it for every request.
     */
    private int port;

    @Test
    void servesFilesRedirectsAndRefuses() throws Exception {
        Path docs = Files.createDirectories(dir.resolve("docs"));
        Files.createDirectories(docs.resolve("files"));
        Files.writeString(docs.resolve("files/index.html"), "<p>hi</p>");
        Files.writeString(docs.resolve("files/tool.exe"), "x");
        Path health = Files.createDirectories(dir.resolve("health"));
        Files.writeString(health.resolve("status.html"), "ok");
        Path dct = Files.createDirectories(dir.resolve("dct"));
        Files.writeString(dct.resolve("bundle-1.zip"), "PK");
        // DctArchives is pointed at the same directory as the dct service's docRoot before the
        // server starts.
        DctArchives.setFolder(dct.toFile());
        Path cfg = dir.resolve("ice.properties");
        // Backslashes become forward slashes, so Windows paths carry no backslash into the
        // configuration text.
        Files.writeString(cfg, String.join("\n",
                "server.address=127.0.0.1", "server.port=0",
                "services=files,dct,moved,health,missing",
                "service.files.class=com.solbevo.vdi.front.LocalFileService",
                "service.files.path=/files/*",
                "service.files.docRoot=" + docs.toString().replace("\\", "/"),
                "service.dct.class=com.solbevo.vdi.front.LocalFileService",
                "service.dct.path=/dct/*",
                "service.dct.docRoot=" + dct.toString().replace("\\", "/"),
                "service.moved.class=com.solbevo.vdi.front.MovedService",
                "service.moved.path=/old/*",
                "service.moved.protocol=http",
                "service.moved.newPath=/files/",
                "service.moved.pattern=/old/*",
                "service.health.class=com.solbevo.vdi.front.SimpleHealthService",
                "service.health.path=/customer/health/*",
                "service.health.healthRoot=" + health.toString().replace("\\", "/"),
                "service.missing.class=com.solbevo.vdi.front.MissingService",
                "service.missing.path=/*"));
        // Ice reads its configuration path from this global property, so it is cleared in finally
        // to keep it from leaking into other tests.
        System.setProperty(Ice.CONFIG_PROPERTY, cfg.toString());
        Ice ice = new Ice();
        ice.startServer(dir.toString());
        try {
            port = ice.getBoundAddress().getPort();
            HttpURLConnection c = get("/files/index.html");
            assertEquals(200, c.getResponseCode());
            assertEquals("text/html", c.getContentType());
            assertEquals("<p>hi</p>", body(c));
            assertEquals(415, get("/files/tool.exe").getResponseCode());
            assertEquals(404, get("/files/none.html").getResponseCode());
            // The path climbs above docRoot toward the configuration file, and the service must
            // answer 400 instead of serving it.
            assertEquals(400, get("/files/a/../../ice.properties").getResponseCode());

            c = get("/old/index.html");
            assertEquals(307, c.getResponseCode());
            assertEquals("http://127.0.0.1:" + port + "/files/index.html", c.getHeaderField("Location"));

            // a log bundle goes out once, as a zip attachment, and is deleted after
            c = get("/dct/bundle-1");
            assertEquals(200, c.getResponseCode());
            assertEquals("application/zip", c.getContentType());
            assertTrue(c.getHeaderField("Content-Disposition").contains("bundle-1.zip"));
            assertEquals("PK", body(c));
            // The archive is gone from disk once read, so the second request for it below gets
            // 404.
            assertTrue(!new File(dct.toFile(), "bundle-1.zip").exists());
            assertEquals(404, get("/dct/bundle-1").getResponseCode());

            // the customer health page follows the server's health state
            c = get("/customer/health/status.html");
            assertEquals(200, c.getResponseCode());
            assertEquals("ok", body(c));
            // ContextProvider is a shared singleton, and setting status 500 makes the same page
            // answer 500.
            ContextProvider.getInstance().setResponseInfo(new ResponseInfo(500, null, null));
            assertEquals(500, get("/customer/health/status.html").getResponseCode());
            ContextProvider.getInstance().setResponseInfo(new ResponseInfo(200, null, null));

            assertEquals(404, get("/anything").getResponseCode());
        } finally {
            ice.stopServer();
            System.clearProperty(Ice.CONFIG_PROPERTY);
        }
        assertEquals("STOPPED", ice.statusServer());
    }

    @Test
    void forwardsOverAjpAndAnswersWithTheBackEndsReply() throws Exception {
        // The back end listens on an ephemeral port, and its number goes into service.ajp.port.
        try (ServerSocket backEnd = new ServerSocket(0)) {
            // the AJP back end: takes the forward-request packet, answers 201 with a body
            CompletableFuture<String> forwarded = CompletableFuture.supplyAsync(() -> {
                // Only one connection is accepted, so the service must send its forward request
                // over the first connection it opens.
                try (Socket s = backEnd.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Skips the two-byte packet prefix; the next two bytes give the payload
                    // length, which is read in full below.
                    in.readUnsignedShort();
                    byte[] request = new byte[in.readUnsignedShort()];
                    in.readFully(request);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    ByteArrayOutputStream headers = new ByteArrayOutputStream();
                    DataOutputStream h = new DataOutputStream(headers);
                    h.writeByte(4);
                    h.writeShort(201);
                    ajpString(h, "Created");
                    h.writeShort(1);
                    h.writeShort(0xA001);
                    ajpString(h, "text/plain");
                    // Three packets go back. The first carries status 201, reason Created and one
                    // header whose value text/plain becomes the response content type. The second
                    // carries the four body bytes of "made", and a final two-byte packet follows.
                    ajpPacket(out, headers.toByteArray());
                    ajpPacket(out, new byte[] {3, 0, 4, 'm', 'a', 'd', 'e', 0});
                    ajpPacket(out, new byte[] {5, 1});
                    out.flush();
                    // ISO-8859-1 maps each byte to one char, so the assertions can search the raw
                    // request bytes as text.
                    return new String(request, StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            Path cfg = dir.resolve("ice.properties");
            Files.writeString(cfg, String.join("\n",
                    "server.address=127.0.0.1", "server.port=0", "services=ajp",
                    "service.ajp.class=com.solbevo.vdi.front.SimpleAJPService",
                    "service.ajp.path=/app/*",
                    "service.ajp.server=127.0.0.1",
                    "service.ajp.port=" + backEnd.getLocalPort(),
                    "service.ajp.queue=2", "service.ajp.pool=5000",
                    "service.ajp.vdmConnectionSource=cs-1"));
            System.setProperty(Ice.CONFIG_PROPERTY, cfg.toString());
            Ice ice = new Ice();
            ice.startServer(dir.toString());
            try {
                port = ice.getBoundAddress().getPort();
                HttpURLConnection c = get("/app/hello?x=1");
                // This still takes effect because HttpURLConnection opens the connection only at
                // getResponseCode.
                c.setRequestProperty("X-Name", "x\u00e9y");
                assertEquals(201, c.getResponseCode());
                assertEquals("text/plain", c.getContentType());
                assertEquals("made", body(c));
                // Waits at most 20 seconds for the back end to hand over the request it read.
                String request = forwarded.get(20, TimeUnit.SECONDS);
                assertTrue(request.contains("/app/hello") && request.contains("x=1"), request);
                assertTrue(request.contains("vdmConnectionSource") && request.contains("cs-1"), request);
                // the header's bytes (UTF-8 from this client) go to the back end as sent
                String sent = new String("x\u00e9y".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                assertTrue(request.contains(sent), request);
            } finally {
                ice.stopServer();
                System.clearProperty(Ice.CONFIG_PROPERTY);
            }
        }
    }

    /**
     * Writes a two-byte length, the string bytes and a trailing zero that the length does not
     * count, so "Created" becomes 7, then seven bytes, then 0. writeBytes keeps only the low byte
     * of each char, so the values passed are plain ASCII.
     */
    private static void ajpString(DataOutputStream out, String value) throws IOException {
        out.writeShort(value.length());
        out.writeBytes(value);
        out.writeByte(0);
    }

    /**
     * Frames a payload as the two ASCII bytes AB, a two-byte big-endian length and the payload
     * itself.
     */
    private static void ajpPacket(DataOutputStream out, byte[] payload) throws IOException {
        out.writeBytes("AB");
        out.writeShort(payload.length);
        out.write(payload);
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the 307 and its Location header reach the assertions.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Host", "127.0.0.1:" + port);
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // getInputStream throws for 4xx and 5xx answers, so body() is only called on successful
        // responses.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
