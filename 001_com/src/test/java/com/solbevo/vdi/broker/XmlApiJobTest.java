package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmlApiJobTest {

    @BeforeAll
    static void start() throws Exception {
        org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.WARN);
        BrokerTestSupport.start();
    }

    private static String post(HttpClient http, String body) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(BrokerTestSupport.base + BrokerWebServer.XML_PATH))
                .header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\"?><broker version=\"15.0\">" + body + "</broker>")).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("RESPONSE " + r.statusCode() + " " + r.body());
        return r.body();
    }

    @Test
    void xmlApi() throws Exception {
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String conf = post(http, "<get-configuration/>");
        assertTrue(conf.contains("<configuration>"), conf);
    }
}
