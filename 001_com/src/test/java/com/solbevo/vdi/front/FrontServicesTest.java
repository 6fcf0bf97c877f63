package com.solbevo.vdi.front;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.ice.server.Ice;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The front services as the Ice server loads them from its configuration, answering over HTTP.
 */
class FrontServicesTest {

    @TempDir
    Path dir;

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
        DctArchives.setFolder(dct.toFile());
        Path cfg = dir.resolve("ice.properties");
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
            assertTrue(!new File(dct.toFile(), "bundle-1.zip").exists());
            assertEquals(404, get("/dct/bundle-1").getResponseCode());

            // the customer health page follows the server's health state
            assertEquals(200, get("/customer/health/status.html").getResponseCode());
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

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Host", "127.0.0.1:" + port);
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
