package com.solbevo.horizon.sg.common.rte.mqtt;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Wither;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration (proxyBeanMethods = false)
@ConfigurationProperties(prefix = "mqtt")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
@Wither
public class RteMqttConfig {

    private String serverHost;
    private int serverPort;

    private String clientKey;
    private String clientCert;
    private String caCert;
    // Defaults to the JDK's standard cacerts store password.
    private String jvmTrustStorePassword = "changeit";

    private String clientId;
    private String consumerGroup;

    private boolean wss;
    private boolean ssl;

    // Both timing defaults are in seconds and stay in effect unless the matching property is set.
    private int sessionExpirySeconds = 300;
    private int keepAliveSeconds = 30;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private String proxySslEnabled;

    private String edgeId;
    private String username;

    @PostConstruct
    void postConstruct() {
        log.info("[MqttConfig] initialing ...");
        log.info("[MqttConfig] serverHost: {}", this.serverHost);
        log.info("[MqttConfig] serverPort: {}", this.serverPort);
        log.info("[MqttConfig] clientId: {}", this.clientId);
        log.info("[MqttConfig] consumerGroup: {}", this.consumerGroup);
        log.info("[MqttConfig] wss: {}", this.wss);
        log.info("[MqttConfig] ssl: {}", this.ssl);
        log.info("[MqttConfig] sessionExpirySeconds: {}", this.sessionExpirySeconds);
        log.info("[MqttConfig] keepAliveSeconds: {}", this.keepAliveSeconds);
        log.info("[MqttConfig] proxyHost: {}", this.proxyHost);
        log.info("[MqttConfig] proxyPort: {}", this.proxyPort);
        log.info("[MqttConfig] proxyUser: {}", this.proxyUser);
        // Logs null when no password is set, so a missing password can be told apart from a set
        // but hidden one.
        log.info("[MqttConfig] proxyPassword: {}", this.proxyPassword == null ? null : "******");
        log.info("[MqttConfig] proxySslEnabled: {}", this.proxySslEnabled);

        // hasText treats null, empty and whitespace-only values alike; for example, "  " is
        // replaced by "test".
        if (!StringUtils.hasText(consumerGroup)) {
            log.warn("mqtt.consumerGroup not specified. Using default.");
            consumerGroup = "test";
        }

    }

    public String clientCertCN() {
        // With ssl off, clientCert is never read.
        if (!ssl)
            return null;
        var text = loadCertData(clientCert);
        var x509Chain = MqttConnectOptionsUtil.loadCertificateChain(text);
        // An empty chain would make get(0) throw.
        return MqttConnectOptionsUtil.getX509CertCN(x509Chain.get(0));
    }

    // Returns the value itself, or the file content when it is given as a "file://" reference.
    @SneakyThrows
    static String loadCertData(String config) {
        var PREFIX = "file://";
        // Values without the prefix are returned unchanged as the certificate text.
        if (!config.startsWith(PREFIX))
            return config;

        var strPath = config.substring(PREFIX.length());
        var path = Path.of(strPath).toAbsolutePath();
        try {
            return Files.readString(path);
        }
        catch (IOException e) {
            // Adds the resolved path to the message and keeps the cause; @SneakyThrows lets this
            // checked exception escape without a throws clause.
            throw new IOException(String.format("Failed to load certificate from '%s'", path), e);
        }
    }
}
