package com.solbevo.vdi.provider.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stands in for the HTTPS front of the capacity providers' servers (base of their stand-ins): an
 * HTTPS server on localhost with a fresh self-signed certificate for "localhost", whose trust
 * manager the provider settings carry, or whose thumbprint a capacity-server entry names.
 * Subclasses answer each request in {@link #handle}.
 */
public abstract class LocalHttpsStandIn implements AutoCloseable {
    protected static final ObjectMapper JSON = new ObjectMapper();
    private final HttpsServer server;
    private final X509TrustManager trustManager;
    private final X509Certificate certificate;

    protected LocalHttpsStandIn() throws Exception {
        this(0);
    }

    /** @param port the port to listen on; 0 for a free one */
    protected LocalHttpsStandIn(int port) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000), dn, kp.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("key", kp.getPrivate(), pw, new Certificate[] {cert});
        ks.setCertificateEntry("cert", cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        certificate = cert;
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            } catch (RuntimeException e) {
                send(exchange, 500, java.util.Map.of("message", String.valueOf(e)));
            }
        });
        server.start();
    }

    /** Answers one request. */
    protected abstract void handle(HttpExchange ex, String method, String path) throws IOException;

    public int port() {
        return server.getAddress().getPort();
    }

    public X509TrustManager trustManager() {
        return trustManager;
    }

    /** @return the SHA-256 thumbprint of the certificate, as colon-separated hex */
    public String thumbprint() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** @return the certificate in PEM form, as a capacity-server entry holds it */
    public String certificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[] {'\n'})
                .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /** Prints what a capacity-server entry names: the port and the certificate's thumbprint. */
    protected void printAddress(String name) throws Exception {
        System.out.println(name + " on https://localhost:" + port());
        System.out.println("SHA-256 thumbprint " + thumbprint());
    }

    protected static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? kv[1] : "";
                }
            }
        }
        return null;
    }

    protected static <T> T body(HttpExchange ex, Class<T> type) throws IOException {
        return JSON.readValue(ex.getRequestBody(), type);
    }

    protected static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
