/*
 * Starts the server main class in a child JVM with three configuration files, each named by the
 * ice.config property. A valid file makes it serve HTTP on a free port until it is destroyed. A
 * missing file, or a service that names no class, makes it end with status 1. The shutdown main
 * class is then expected to exit with 1 as well.
 */
package com.solbevo.vdi.ice.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tunnel server program and its deprecated shutdown program, each in a JVM of its own.
 */
class JMXServerTest {

    @TempDir
    Path dir;

    @Test
    void startsServingAndStopsOnTermination() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the child
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path cfg = dir.resolve("ice.properties");
        Files.writeString(cfg, "server.address=127.0.0.1\nserver.port=" + port + "\nservices=missing\n"
                + "service.missing.class=com.solbevo.vdi.front.MissingService\nservice.missing.path=/*\n");
        Process server = java(JMXServer.class, "-Dice.config=" + cfg);
        try {
            int status = -1;
            // Up to 100 attempts, sleeping 200 ms after each refused connection, give the child
            // about 20 seconds to start listening; any HTTP status ends the loop.
            for (int i = 0; i < 100 && status < 0; i++) {
                assertTrue(server.isAlive(), "JMXServer ended early");
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/x").openConnection();
                    status = c.getResponseCode();
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            assertEquals(404, status);
        } finally {
            server.destroy();
        }
        // destroy only requests termination, so this waits up to 20 seconds for the child to
        // actually end.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));

        // without its configuration the server does not start
        Process noConfig = java(JMXServer.class, "-Dice.config=" + dir.resolve("none.properties"));
        assertTrue(noConfig.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, noConfig.exitValue());

        // nor with a service that names no class, and says why
        Path bad = dir.resolve("bad.properties");
        Files.writeString(bad, "server.port=0\nservices=bad\nservice.bad.path=/*\n");
        Process badService = java(JMXServer.class, "-Dice.config=" + bad);
        assertTrue(badService.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, badService.exitValue());
        // The helper writes each run to a file named after the main class, replacing the previous
        // one, so this holds only the bad-service run.
        String out = Files.readString(dir.resolve("JMXServer.out"));
        assertTrue(out.contains("FATAL") && out.contains("Could not start the Ice Server MBean")
                && out.contains("No class for service bad"), out);

        Process shutdown = java(Shutdown.class, "-Dice.config=" + cfg);
        assertTrue(shutdown.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, shutdown.exitValue());
    }

    private Process java(Class<?> main, String property) throws Exception {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"), property, main.getName())
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(main.getSimpleName() + ".out").toFile()).start();
    }
}
