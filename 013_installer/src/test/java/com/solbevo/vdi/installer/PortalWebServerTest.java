/*
 * Starts PortalWebServer three times as a child JVM, each time after writing new contents to the
 * portal settings file under a ProgramData folder in the temporary directory, and checks its HTTP
 * answers. The cases are cobranded icons with a configured policy header, a redirect with no
 * header when the web client and the policy are switched off, and the packaged icon with the
 * default policy when the file is empty. A fresh process per case is needed because the settings
 * are read only at start. start, get and stop share the port field, so get always reaches the
 * portal started last.
 */
package com.solbevo.vdi.installer;

import com.solbevo.vdi.installer.ui.filters.CSPFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The portal web app through its start command, in a process of its own whose ProgramData names
 * the folder of the portal settings, as the README runs it. The settings are read once per start.
 */
class PortalWebServerTest {

    @TempDir
    Path dir;

    private final HttpClient client = HttpClient.newHttpClient();
    private int port;

    @Test
    void portalAnswersAsItsSettingsSay() throws Exception {
        final Path web = dir.resolve("webclient");
        // The packaged web client tree: an icon and a locale file, each with the body "packaged",
        // and a wasm file checked only for its Content-Type.
        Files.createDirectories(web.resolve("webclient/icons"));
        Files.createDirectories(web.resolve("webclient/locale"));
        Files.writeString(web.resolve("webclient/icons/logo.png"), "packaged");
        Files.writeString(web.resolve("webclient/locale/en_rebrandDisabled.json"), "packaged");
        Files.write(web.resolve("webclient/app.wasm"), new byte[] {0, 'a', 's', 'm', 1, 0, 0, 0});
        // The cobranding folder named by the first settings: a custom icon under icons, and a
        // locale file at its top level rather than under locale.
        final Path custom = dir.resolve("custom");
        Files.createDirectories(custom.resolve("icons"));
        Files.writeString(custom.resolve("icons/logo.png"), "custom");
        Files.writeString(custom.resolve("en_rebrandDisabled.json"), "custom");

        Process portal = start(web, "rebrand.enable=true\ncobranding.location=" + custom
                + "\ncontent-security-policy=default-src 'self';\n");
        try {
            HttpResponse<String> icon = get("webclient/icons/logo.png");
            assertEquals("custom", icon.body());
            assertEquals("default-src 'self';", icon.headers().firstValue("Content-Security-Policy").orElse(null));
            // The custom folder has no locale subfolder, and the answer for this locale path is
            // the packaged file.
            assertEquals("packaged", get("webclient/locale/en_rebrandDisabled.json").body());
            // a path ending in a slash names a folder, so the packaged answer (its listing) stands
            assertTrue(get("webclient/locale/").body().contains("en_rebrandDisabled.json"));
            assertEquals("application/wasm", get("webclient/app.wasm").headers().firstValue("Content-Type").orElse(null));
        } finally {
            stop(portal);
        }

        portal = start(web, "enableCSP=false\nenable.webclient=false\n");
        try {
            final HttpResponse<String> closed = get("webclient/app.wasm");
            // With the web client switched off, a request under webclient gets a 302 to the
            // portal's index page instead of the file.
            assertEquals(302, closed.statusCode());
            assertTrue(closed.headers().firstValue("Location").orElse("").endsWith("/portal/index.jsp"));
            assertFalse(closed.headers().firstValue("Content-Security-Policy").isPresent());
        } finally {
            stop(portal);
        }

        portal = start(web, "");
        try {
            final HttpResponse<String> icon = get("webclient/icons/logo.png");
            assertEquals("packaged", icon.body());
            // The default policy is compared with each run of whitespace in CSP_HEADER collapsed
            // to one space and its ends trimmed.
            assertEquals(CSPFilter.CSP_HEADER.replaceAll("\\s+", " ").trim(),
                    icon.headers().firstValue("Content-Security-Policy").orElse(null));
        } finally {
            stop(portal);
        }
    }

    private Process start(final Path web, final String settings) throws Exception {
        final Path programData = dir.resolve("ProgramData");
        final Path portalDir = Files.createDirectories(programData.resolve("Solbevo/Horizon/portal"));
        Files.writeString(portalDir.resolve("portal-links-web-client.properties"), settings);
        // Port 0 lets the system pick a free port; the socket is closed at once so the child can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PortalWebServer.class.getName(), web.toString(),
                String.valueOf(port), "localhost");
        builder.environment().put("ProgramData", programData.toString());
        builder.redirectErrorStream(true).redirectOutput(dir.resolve("portal.log").toFile());
        final Process process = builder.start();
        // Polls up to 300 times, 200 ms apart, about 60 seconds in all. Only ConnectException is
        // retried, so any HTTP answer, even an error status, counts as the portal being up.
        for (int i = 0; i < 300; i++) {
            try {
                get("");
                return process;
            } catch (ConnectException e) {
                // A child that has already exited fails the test at once with its log, instead of
                // waiting out the loop.
                assertTrue(process.isAlive(), () -> "portal ended: " + readLog());
                Thread.sleep(200);
            }
        }
        stop(process);
        throw new AssertionError("portal did not answer: " + readLog());
    }

    private String readLog() {
        try {
            return Files.readString(dir.resolve("portal.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static void stop(final Process process) throws InterruptedException {
        // waitFor after destroy makes the next start begin only once this child has exited.
        process.destroy();
        process.waitFor();
    }

    private HttpResponse<String> get(final String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/portal/" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
