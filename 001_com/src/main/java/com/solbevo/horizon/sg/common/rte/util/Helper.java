package com.solbevo.horizon.sg.common.rte.util;

import com.solbevo.horizon.sg.common.rte.mqtt.RteMqttConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Slf4j
public class Helper {
    /**
     * Get effective client ID based on configuration sanity checks.
     * 
     * @param clientId Client ID
     * @param mqttConfig MQTT config
     * @return Client ID
     */
    public static String getClientId(String clientId, RteMqttConfig mqttConfig) {
        // A clientId with text is returned unchanged even when it differs from the cert CN; the
        // mismatch is only logged.
        String properClientId = clientId;
        String certCN = mqttConfig.clientCertCN();
        if (StringUtils.hasText(clientId)) {
            if ((certCN != null) && (! clientId.equals(certCN))) {
                log.warn("RTE client ID: mismatch from cert CN. clientId={}, certCN={}",
                        clientId,
                        certCN);
            } else {
                log.info("RTE client ID: {}", clientId);
            }
        } else {
            // A blank clientId with no cert CN has no default to fall back on, so this fails
            // instead of returning blank.
            if (certCN == null) {
                throw new RuntimeException("Client ID not specified and not SSL mode. "
                        + "Configure either client ID or SSL");
            }
            // Default client Id to cert CN.
            properClientId = certCN;
            log.info("RTE client ID: Unspecified. Using default (cert CN): {}", certCN);
        }
        return properClientId;
    }

    /**
     * Representation of edge ID and client ID.
     */
    public static record EdgeAndClientId(String edgeId, String clientId) {
    }

    /**
     * getEffectiveConfig.
     *
     * @param edgeId edgeId as explicitly configured
     * @param clientId clientId as explicitly configured
     * @param springEnv spring env
     * @param mqttConfig Mqtt config object
     * @param check check flag
     * @return edgeId and clientId
     */
    public static EdgeAndClientId getEffectiveConfig(String edgeId, String clientId,
            Environment springEnv, RteMqttConfig mqttConfig, boolean check) {
        // Log what's configured explicitly.
        if (StringUtils.hasText(edgeId)) {
            log.info("Using explicitly configured edgeId: {}", edgeId);
        }
        if (StringUtils.hasText(clientId)) {
            log.info("Using explicitly configured clientId: {}", clientId);
        }

        // Default to spring environment.
        if (springEnv != null) {
            if (! StringUtils.hasText(edgeId)) {
                // Each source is consulted only while the value is still blank, so earlier sources
                // win: argument, Spring env, system property, then MQTT config for edgeId and cert
                // CN for clientId.
                edgeId = springEnv.getProperty("rte.edgeId");
                if (StringUtils.hasText(edgeId)) {
                    log.info("Using edgeId from Spring env 'rte.edgeId': {}", edgeId);
                }
            }
            if (! StringUtils.hasText(clientId)) {
                clientId = springEnv.getProperty("rte.clientId");
                if (StringUtils.hasText(clientId)) {
                    log.info("Using clientId from environment 'rte.clientId': {}", clientId);
                }
            }
        }

        // Default to system properties.
        if (! StringUtils.hasText(edgeId)) {
            // Reads a JVM system property, as set with -Drte.edgeId on the command line.
            edgeId = System.getProperty("rte.edgeId");
            if (StringUtils.hasText(edgeId)) {
                log.info("Using edgeId from system env 'rte.edgeId': {}", edgeId);
            }
        }
        if (! StringUtils.hasText(clientId)) {
            clientId = System.getProperty("rte.clientId");
            if (StringUtils.hasText(clientId)) {
                log.info("Using clientId from system env 'rte.clientId': {}", clientId);
            }
        }


        // Default to MQTT config.
        if (mqttConfig != null) {
            if (! StringUtils.hasText(edgeId)) {
                edgeId = mqttConfig.getEdgeId();
                if (StringUtils.hasText(edgeId)) {
                    log.info("Using edgeId from MQTT config 'mqtt.edgeId': {}", edgeId);
                }
            } else {
                // Ensure MQTT config is consistent.
                String edgeIdFromMqttConfig = mqttConfig.getEdgeId();
                if (! StringUtils.hasText(edgeIdFromMqttConfig)) {
                    // Writes the resolved edgeId back into the caller's mqttConfig when it has
                    // none, so later readers of that config see the same value.
                    mqttConfig.setEdgeId(edgeId);
                } else if (! edgeId.equals(edgeIdFromMqttConfig)) {
                    // A mismatch is only logged; the already resolved edgeId still wins in the
                    // returned record.
                    log.error("Both RTE edge ID ({}) and MQTT config edge ID ({}) are configured, "
                            + "but they do not match. "
                            + "Avoid duplicated config", edgeId, edgeIdFromMqttConfig);
                }
            }
        }

        // Default to cert CN.
        String certCN = (mqttConfig != null) ? mqttConfig.clientCertCN() : null;
        if (! StringUtils.hasText(certCN)) {
            log.info("SSL is not configured.");
        }

        // Client ID checks: possibly create one.
        if (StringUtils.hasText(clientId)) {
            // As in getClientId, a mismatch with the cert CN only warns and the configured
            // clientId is kept.
            if ((certCN != null) && (! clientId.equals(certCN))) {
                log.warn("Configured client ID does not match cert CN. clientId={}, certCN={}",
                        clientId,
                        certCN);
            }
        } else  {
            // Default client Id to cert CN.
            clientId = certCN;
            // clientId stays null here when no cert CN exists; only check turns that into an
            // error.
            if (StringUtils.hasText(clientId)) {
                log.info("Using clientId from cert CN: {}", clientId);
            }
        }

        // Validate the effective config.
        if (check) {
            // Ensure edgeId is set.
            if (! StringUtils.hasText(edgeId)) {
                // With check false these checks are skipped and the record may carry null or blank
                // values.
                throw new IllegalArgumentException("edgeId is not configured. "
                        + "Provide config object or env 'rte.edgeId'");
            }

            // Ensure clientId is set.
            if (! StringUtils.hasText(clientId)) {
                throw new IllegalArgumentException("clientId is not configured. "
                        + "Provide config object or env 'rte.clientId'");
            }
        }
        return new EdgeAndClientId(edgeId, clientId);
    }
}
