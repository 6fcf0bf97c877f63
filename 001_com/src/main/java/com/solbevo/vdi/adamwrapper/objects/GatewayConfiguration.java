/*
 * Parses a list of name-value setting strings into two gateway options, auto-reconnect and server
 * protocol, and builds such a list back from those two options. The constructor stores the list
 * and parses it at once, so the getters return the parsed values while getGatewaySettings returns
 * the raw list as given.
 */
package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayConfiguration {
    private final String cn = "Gateway";
    private final String DEFAULT_SERVER_PROTOCOL = "https";
    private List<String> gatewaySettings = null;
    private boolean allowAutoReconnect;
    private String serverProtocol;
    private static final String GW_ALLOW_RECONNECT = "gw-allowAutoReconnection";
    private static final String GW_SERVER_PROTOCOL = "gw-serverProtocol";

    public GatewayConfiguration(List<String> gatewaySettings) {
        this.gatewaySettings = gatewaySettings;
        this.init();
    }

    private void init() {
        Map<String, String> map = Utility.getMapFromNVPs(this.gatewaySettings);
        String allowAutoReconnection = map.get("gw-allowAutoReconnection");
        // A missing key means true; a value that is present counts as true only when its trimmed
        // text equals "true" exactly, so "TRUE" or "yes" give false.
        this.allowAutoReconnect = allowAutoReconnection == null ? true : allowAutoReconnection.trim().equals("true");
        this.serverProtocol = map.get("gw-serverProtocol");
    }

    public static List<String> generateGatewaySettings(boolean allowAutoReconnect, String serverProtocol) {
        List<String> gatewaySettings = new ArrayList();
        HashMap<String, String> map = new HashMap();
        map.put("gw-serverProtocol", serverProtocol);
        String reconnect = true == allowAutoReconnect ? "true" : "false";
        map.put("gw-allowAutoReconnection", reconnect);
        gatewaySettings = Utility.getNVPsFromMap(map);
        return gatewaySettings;
    }

    public String getCN() {
        return "Gateway";
    }

    public boolean allowAutoReconnection() {
        return this.allowAutoReconnect;
    }

    public String getServerProtocol() {
        // When the settings carry no protocol, https is returned.
        return this.serverProtocol != null ? this.serverProtocol : "https";
    }

    public List<String> getGatewaySettings() {
        return this.gatewaySettings;
    }
}
