package com.solbevo.vdi.agent.standalone.utility;

import com.solbevo.vdi.agent.standalone.StandaloneAgentConfig;
import com.solbevo.vdi.logger.Logger;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Looks up the agent's address again at a fixed interval and tells the agent when the address in
 * its subnet changed, e.g. after a DHCP renewal.
 */
public class NetworkMonitor {
    private static Logger log = Logger.getLogger(NetworkMonitor.class);
    private static final long CHECK_INTERVAL_MS = 30 * 1000;

    private Timer timer;
    private String ipAddress;
    private String ip6Address;
    private String subnet;

    /**
     * Receives a changed address; an unchanged family is passed as its old value.
     */
    public interface NetworkMonitorEventHandler {
        void networkChangedNotify(String newIpAddr, String newIpV6Addr);
    }

    /** subnet: the IPv4 subnet the agent chose its address in (-s); empty means the Subnet setting. */
    public synchronized void start(final StandaloneAgentConfig config, String subnet, String ipAddress, String ip6Address,
            final NetworkMonitorEventHandler handler) {
        stop();
        this.subnet = subnet;
        this.ipAddress = ipAddress;
        this.ip6Address = ip6Address;
        timer = new Timer("Network Monitor", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check(config, handler);
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
        log.info("Network monitor started, checking every " + (CHECK_INTERVAL_MS / 1000) + " s");
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            log.info("Network monitor stopped");
        }
    }

    synchronized void check(StandaloneAgentConfig config, NetworkMonitorEventHandler handler) {
        try {
            String ip = config.useIPv6() ? ipAddress : Utils.getFilteredIPAddress(StringUtils.defaultIfEmpty(subnet, config.getSubnet()), false);
            String ip6 = config.useIPv6() ? Utils.getFilteredIPAddress(config.getSubnet6(), true) : ip6Address;
            // No address at all (e.g. the link is down) is not a change; wait for the next one.
            boolean changed = (StringUtils.isNotEmpty(ip) && !Objects.equals(ip, ipAddress))
                    || (StringUtils.isNotEmpty(ip6) && !Objects.equals(ip6, ip6Address));
            if (changed) {
                log.info("Network address changed to " + ip + (ip6 == null ? "" : ", " + ip6));
                ipAddress = StringUtils.isNotEmpty(ip) ? ip : ipAddress;
                ip6Address = StringUtils.isNotEmpty(ip6) ? ip6 : ip6Address;
                handler.networkChangedNotify(ipAddress, ip6Address);
            }
        } catch (Exception e) {
            log.error("Network check failed: " + Utils.printExceptionStack(e));
        }
    }
}
