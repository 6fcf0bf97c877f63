package com.solbevo.horizon.sg.xpe;

import com.solbevo.horizon.sg.common.rte.mqtt.RteMqttClient;
import com.solbevo.horizon.sg.common.rte.mqtt.RteMqttConfig;
import com.solbevo.horizon.sg.common.rte.mqtt.RteServer;
import com.solbevo.horizon.sg.common.rte.util.Helper;
import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.impl.ProviderInitializerImpl;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;

import lombok.extern.slf4j.Slf4j;

/**
 * The XPE edge program: connects to one Prism Central and to the MQTT broker, and answers RTE
 * requests for the services "xpe" (RteXpeInterfaceV2) and "discovery" (DiscoveryInterface).
 * Settings are system properties: mqtt.serverHost, mqtt.serverPort, rte.edgeId, rte.clientId,
 * xpe.prism.url (scheme and host, e.g. https://pc.example), xpe.prism.username,
 * xpe.prism.password, xpe.prism.thumbprint; XPE_PRISM_CENTRAL_PORT and XPE_NUTANIX_API_VERSION as
 * the library reads them.
 */
@Slf4j
public final class XpeRteServer {
    private XpeRteServer() {
    }

    /**
     * Initializes the Prism connection (registered under its URL) and starts answering requests
     * addressed to edgeId/clientId.
     */
    public static RteServer start(RteMqttConfig mqttConfig, String edgeId, String clientId,
            ProviderAccessNutanix providerAccess) {
        new ProviderInitializerImpl().init(providerAccess, null);
        NutanixInterfaceFactory factory = NutanixInterfaceFactory.getInstance(providerAccess.getUrl());
        RteServer server = new RteServer(new RteMqttClient(mqttConfig, null), edgeId, clientId)
                .register("xpe", new RteXpeServiceV2(factory))
                .register("discovery", factory.getDiscoveryOperationsInterface());
        server.start();
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        RteMqttConfig mqttConfig = new RteMqttConfig();
        mqttConfig.setServerHost(System.getProperty("mqtt.serverHost", "127.0.0.1"));
        mqttConfig.setServerPort(Integer.parseInt(System.getProperty("mqtt.serverPort", "1883")));
        Helper.EdgeAndClientId ids = Helper.getEffectiveConfig(null, null, null, mqttConfig, true);
        mqttConfig.setClientId(ids.clientId());

        ProviderAccessNutanix providerAccess = new ProviderAccessNutanix();
        providerAccess.setUrl(System.getProperty("xpe.prism.url"));
        providerAccess.setUsername(System.getProperty("xpe.prism.username"));
        providerAccess.setPassword(System.getProperty("xpe.prism.password"));
        providerAccess.setThumbprint(System.getProperty("xpe.prism.thumbprint"));

        start(mqttConfig, ids.edgeId(), ids.clientId(), providerAccess);
        log.info("XPE RTE server running for edge {} client {}", ids.edgeId(), ids.clientId());
        Thread.currentThread().join();
    }
}
