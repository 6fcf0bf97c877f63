package com.solbevo.horizon.sg.xpe.lib.utils;

import com.solbevo.horizon.sg.xpe.model.uag.UagGateway;
import com.solbevo.horizon.sg.xpe.model.uag.UagNetworkConfig;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmConfig;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to generate Nutanix guest customization (cloud-init user_data) for UAG.
 */
public class UagCloudInitHelper {
    private static final Logger log = LoggerFactory.getLogger(UagCloudInitHelper.class);

    /**
     * Header marking the user_data payload as cloud-config.
     */
    private static final String CLOUD_CONFIG_HEADER = "#cloud-config";

    /**
     * Path on the guest where the wrapped UAG properties are written.
     */
    private static final String UAG_PROPERTIES_PATH = "/var/lib/cloud/instance/user-data.txt";

    /**
     * Builds the UAG user_data payload (key=value properties serialized as text), ensures the
     * {@code #cloud-config} header is present, and base64-encodes the result.
     *
     * @param uagVmNutanix the UAG VM spec used to construct user_data
     * @return base64-encoded user_data starting with the {@code #cloud-config} marker
     */
    public static String buildUserData(UagVmNutanix uagVmNutanix) {
        // buildProperties always starts with "DNS=", so the wrapping branch always runs. The
        // properties therefore end up base64-encoded twice: once inside write_files, then the
        // whole payload.
        return Base64.getEncoder().encodeToString(ensureCloudConfigHeader(buildProperties(uagVmNutanix))
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ensures the user_data payload's very first line is {@value #CLOUD_CONFIG_HEADER}.
     * <ul>
     *     <li>If the payload is empty or already starts with {@code #cloud-config}, it is returned unchanged.</li>
     *     <li>Otherwise the raw properties are base64 wrapped and re-embedded as a {@code write_files}
     *     entry that materialises the original properties at {@value #UAG_PROPERTIES_PATH}.</li>
     * </ul>
     */
    private static String ensureCloudConfigHeader(String rawUserData) {
        if (StringUtils.isEmpty(rawUserData)) {
            log.debug("UAG user_data is empty; skipping {} header handling", CLOUD_CONFIG_HEADER);
            return rawUserData;
        }
        // This branch is reachable only for input that is already cloud-config.
        if (rawUserData.startsWith(CLOUD_CONFIG_HEADER)) {
            return rawUserData;
        }

        log.info("Wrapping UAG guest customization script in '{}' header", CLOUD_CONFIG_HEADER);
        // Base64 keeps the newlines and '=' signs in the properties from breaking the YAML layout.
        String scriptB64 = Base64.getEncoder().encodeToString(rawUserData.getBytes(StandardCharsets.UTF_8));
        // The indentation is YAML structure. The list item's keys must stay aligned under "-
        // path".
        return CLOUD_CONFIG_HEADER + "\n"
                + "write_files:\n"
                + "  - path: " + UAG_PROPERTIES_PATH + "\n"
                + "    encoding: b64\n"
                + "    content: " + scriptB64 + "\n";
    }

    /**
     * Builds the UAG user-data properties string from a {@link UagVmNutanix} descriptor.
     * <p>
     * The returned value is a newline-separated string of {@code key=value} pairs derived from the
     * gateway/network configuration.
     *
     * @param uagVmNutanix the UAG VM configuration
     * @return serialized properties text used as UAG user_data
     */
    private static String buildProperties(UagVmNutanix uagVmNutanix) {
        // uagConfig, gateway, networks and the IP mode must be non-null, because each is
        // dereferenced without a check.
        UagVmConfig uagConfig = uagVmNutanix.getUagConfig();
        UagGateway gateway = uagVmNutanix.getGateway();
        // LinkedHashMap keeps insertion order, so output lines follow the puts below, starting
        // with DNS. Putting a key again overwrites its value in place.
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("DNS", uagConfig.getDns());
        properties.put("defaultGateway", uagConfig.getDefaultGateway());
        properties.put("sshEnabled", String.valueOf(uagConfig.isSshEnabled()));
        properties.put("sshKeyAccessEnabled", String.valueOf(uagConfig.isSshKeyAccessEnabled()));
        properties.put("sshPasswordAccessEnabled", String.valueOf(uagConfig.isSshPasswordAccessEnabled()));
        properties.put("settingsJSON", "{}");
        // NIC indices are fixed by role: internet is 0, management is 1 and backend is 2. A
        // backend without a management network yields ipMode0 and ipMode2 with no ipMode1.
        properties.putAll(getNetworkConfig(uagVmNutanix.getNetworks().getInternet(), uagConfig.getIpMode(),
                (short) 0));
        if (uagVmNutanix.getNetworks().getManagementNetwork() != null) {
            properties.putAll(getNetworkConfig(uagVmNutanix.getNetworks().getManagementNetwork(),
                    uagConfig.getIpMode(), (short) 1));
        }
        if (uagVmNutanix.getNetworks().getBackendNetwork() != null) {
            properties.putAll(getNetworkConfig(uagVmNutanix.getNetworks().getBackendNetwork(), uagConfig.getIpMode(),
                    (short) 2));
        }

        // The config-push keys are written only when configPush is true. Of them, the proxy
        // is skipped when blank and the CSR SAN when unset.
        if (gateway.isConfigPush()) {
            properties.put("adminCsrSubject", gateway.getAdminCsrSubject());
            if (gateway.getAdminCsrSAN() != null) {
                properties.put("adminCsrSAN", gateway.getAdminCsrSAN());
            }
            properties.put("configKey", gateway.getConfigKey());
            properties.put("configURL", gateway.getConfigUrl());
            properties.put("configURLThumbprints", gateway.getConfigUrlThumbprint());
            if (StringUtils.isNotBlank(gateway.getConfigURLHttpProxy())) {
                properties.put("configURLHttpProxy", gateway.getConfigURLHttpProxy());
            }
        }

        // Passwords are written only when non-blank.
        if (StringUtils.isNotBlank(gateway.getAdminPassword())) {
            properties.put("adminPassword", gateway.getAdminPassword());
        }
        if (StringUtils.isNotBlank(gateway.getRootPassword())) {
            properties.put("rootPassword", gateway.getRootPassword());
        }

        StringBuilder sb = new StringBuilder();
        // Values are appended verbatim, so a null value becomes the text "null". Separators are
        // platform-dependent, giving CRLF on Windows.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            sb.append(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Builds per-NIC network settings (ipMode and optional static IP info) for cloud-init userdata.
     *
     * @param nic      the NIC network configuration
     * @param ipMode   the selected IP mode
     * @param nicIndex network index (0-based) used as a suffix in keys (e.g., ip0, netmask0)
     * @return map containing NIC-specific properties to be merged into the final userdata map
     */
    private static Map<String, String> getNetworkConfig(UagNetworkConfig nic, UagVmConfig.IpMode ipMode,
                                                        short nicIndex) {
        // This is a HashMap, so per-NIC keys reach the ordered map in unspecified order.
        Map<String, String> properties = new HashMap<>();
        // For example, STATICV4 at index 2 yields ipMode2=STATICV4, ip2, netmask2, and routes2
        // when a route is set.
        properties.put("ipMode" + nicIndex, ipMode.name());
        // Any other mode emits only ipModeN, with no ip, netmask or routes.
        if (UagVmConfig.IpMode.STATICV4.equals(ipMode)) {
            properties.put("ip" + nicIndex, nic.getIp());
            properties.put("netmask" + nicIndex, nic.getNetmask());
            if (nic.getRoute() != null) {
                properties.put("routes" + nicIndex, nic.getRoute());
            }
        }
        return properties;
    }
}
