package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A managed machine gets its identity from the machine id that its platform writes for it, as
 * "key=value" pairs separated by ';' (itemDn, poolDn, agentIdentity, agentPrivateKey,
 * agentPublicKey, brokerPublicKey, brokers, msMode, disconnecttimeout, ...). This turns that into
 * the agent's machine config.
 */
public class ManagedAgentManager {
    private static Logger log = Logger.getLogger(ManagedAgentManager.class);

    /**
     * The pairs of a machine id. A pair without '=' is skipped; a repeated key keeps its last
     * value. Values may themselves contain '='.
     */
    public static Map<String, String> extractMachineId(String machineId) {
        Map<String, String> map = new HashMap<String, String>();
        if (machineId == null) {
            return map;
        }
        for (String pair : machineId.trim().split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return map;
    }

    /**
     * True when the new machine id changes what the JMS connection depends on: the machine's DN,
     * identity, keys, the brokers or the message security mode.
     */
    public static boolean needUpdateConfig(StandaloneAgentConfig config, Map<String, String> newConfig) {
        if (!config.isPaired() || config.getBrokersAsString() == null) {
            return true;
        }
        return changed(config.getServerDn(), newConfig.get("itemDn"))
                || changed(config.getServerPoolDn(), newConfig.get("poolDn"))
                || changed(config.getBrokersAsString(), newConfig.get("brokers"))
                || changed(config.getBrokerPublicKeyAsString(), newConfig.get("brokerPublicKey"))
                || changed(config.getMsMode() == null ? null : config.getMsMode().name(), newConfig.get("msMode"))
                || StringUtils.isNotEmpty(newConfig.get("agentPrivateKey"));
    }

    private static boolean changed(String current, String wanted) {
        return wanted != null && !Objects.equals(current, wanted);
    }

    /**
     * The machine config for a machine id's pairs; keys it lacks keep the Machine defaults.
     */
    public static Machine createMachine(String name, Map<String, String> conf) {
        String msMode = StringUtils.defaultIfEmpty(conf.get("msMode"), "ON");
        int asyncSeconds = Machine.DEFAULT_ASYNC_SESSION_INTERVAL;
        try {
            if (StringUtils.isNotEmpty(conf.get("asyncSessionSeconds"))) {
                asyncSeconds = Integer.parseInt(conf.get("asyncSessionSeconds"));
            }
        } catch (NumberFormatException e) {
            log.warn("Invalid asyncSessionSeconds " + conf.get("asyncSessionSeconds"));
        }
        Machine machine = new Machine(name, conf.get("itemDn"), conf.get("agentIdentity"), conf.get("agentPrivateKey"),
                conf.get("agentPublicKey"), conf.get("poolDn"), conf.get("brokerPublicKey"), msMode, asyncSeconds);
        machine.setBrokers(conf.get("brokers"));
        if (conf.containsKey("disconnecttimeout")) {
            machine.setDisconnectTimeout(conf.get("disconnecttimeout"));
        }
        if (conf.containsKey("emptySessionTimeout")) {
            machine.setEmptySessionTimeout(conf.get("emptySessionTimeout"));
        }
        if (conf.containsKey("emptySessionLogoff")) {
            machine.setEmptySessionLogoff(conf.get("emptySessionLogoff"));
        }
        if (conf.containsKey("preLaunchSessionTimeout")) {
            machine.setPreLaunchSessionTimeout(conf.get("preLaunchSessionTimeout"));
        }
        if (conf.containsKey("maxSessions")) {
            machine.setMaxSessions(conf.get("maxSessions"));
        }
        if (conf.containsKey("useSVI")) {
            machine.setUseSVI(conf.get("useSVI"));
        }
        if (conf.containsKey("useSysprep")) {
            machine.setUseSysprep(conf.get("useSysprep"));
        }
        if (conf.containsKey("baseDn")) {
            machine.setBaseDn(conf.get("baseDn"));
        }
        return machine;
    }
}
