/*
 * Answers health probes for this broker. Each GET first passes gateway health headers on to the
 * gateway health tracker. It then sets 503 when this server's LDAP entry is marked disabled, 502
 * when the node health check is enabled and the tracked node reports a problem, and 200 otherwise;
 * doGet writes no body, so only the status carries the result. isBrokerDisabled finds this
 * server's LDAP entry by computer name and caches its RDN in a static field shared by all
 * requests. The probe also logs an error when it arrives with an existing session that holds no
 * PAE context.
 */
package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayHealth;
import com.solbevo.vdi.broker.health.GWHealth;
import com.solbevo.vdi.broker.health.HealthUtil;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor.TrackerAttributes;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ob.broker.LocalizedMessageSource;
import com.solbevo.vdi.servercommon.commonobjects.ServletRequestHandler;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Return status 503 if disabled, 200 if healthy and 502 otherwise.
 */
public class FaviconServlet extends HttpServlet {
    // The logger.
    private static final Logger logger = Logger.getLogger(FaviconServlet.class);
    private static final LdapContextManager ldapContextManager;
    /**
     * Normalized DN of this server's entry. It stays null until a lookup by computer name
     * succeeds; once it is set, every later call reads that entry directly.
     */
    private static String serverRdn = null;

    // Common configuration cache.
    private static CommonConfigCache configCache = CommonConfigCache.getInstance();

    static {
        ldapContextManager = LdapContextManager.getInstance();
    }

    // Broker instance health tracker.
    private static TrackerInstance healthTracker = TrackerManager.getInstance().getTrackerInstance("BrokerHealth");

    /**
     * GET returns status 503 if the broker is disabled, 200 if it is healthy
     * else 502. Also handles the gateway health headers.
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        // Header handling and the gateway tracker update run before the broker state checks, so
        // gateway health is recorded even when the answer is 503 or 502.
        ServletRequestHandler.handleGatewayHeaders(request, true);

        //Handle the gateway health header
        final List<GatewayHealth> gwHeaders = (List<GatewayHealth>) request.getAttribute("euc.health.info");
        if (gwHeaders != null) {
            GWHealth.updateGatewayHealth(gwHeaders);
            logger.trace("Gateway header health tracker update completed");
        }

        logger.trace("Gateway header handling completed");

        if (isBrokerDisabled()) {
            request.setAttribute("brokerIsDisabled", true);
            request.setAttribute("message",
                    LocalizedMessageSource.getMessages(request).getMessage("login.broker.disabled.message"));
            response.setStatus(503);
        } else {
            boolean serviceCheckFailed = false;
            // Example: a control value of 3 enables the tracker check, while 0, 1 or 2 skip it,
            // and the answer is then 200 as long as the broker is not disabled.
            final int healthCheckControlValue = configCache.getHealthCheckControl();

            // The tracked node health is only checked when both control bits are set.
            if (((healthCheckControlValue & 1) != 0) && ((healthCheckControlValue & 0x2) != 0)) {
                final String computerName = HealthUtil.getComputerName();
                // Tracker objects are keyed by the upper-cased computer name. No object for this
                // node counts as a failure, and so does any non-blank reason.
                final TrackerObject trackObj = healthTracker.getTrackerObject(computerName.toUpperCase());

                if (trackObj == null) {
                    serviceCheckFailed = true;
                } else {
                    final String reason = trackObj.getString(TrackerAttributes.ATTR_NODE_HEALTH_REASON.name());

                    // We have a reason which indicates unhealthiness.
                    if ((reason != null) && (!reason.isBlank())) {
                        serviceCheckFailed = true;
                    }
                }
            }

            if (serviceCheckFailed) {
                response.setStatus(502);
            } else {
                response.setStatus(200);
            }
        }

        HttpSession session;
        // getSession(false) does not create a session, so a probe without one is not checked. A
        // session that exists without a PAE context is only logged and does not change the status.
        if ((session = request.getSession(false)) != null && PAEContext.fromSession(session) == null) {
            logger.error("Unauthenticated http session found in health query");
        }
    }

    /**
     * Returns true when the server's entry cannot be found or yields no attributes, and the
     * pae-Disabled value (default false) when it can. Returns false when neither computer name is
     * known or any exception is thrown, an LDAP connection failure included.
     */
    private static boolean isBrokerDisabled() {
        LdapContext ldapContext = null;
        try {
            ldapContext = ldapContextManager.getLdapContext();
            Attributes configAttribs = null;
            if(serverRdn == null) {
                final String netBIOSComputerName = WinAuthUtils.getNetBIOSComputerName();
                final String localComputerName = WinAuthUtils.getLocalComputerName();
                // Without either computer name no entry can be looked up, so the broker is treated
                // as enabled; the finally block still closes the context.
                if ((null == netBIOSComputerName) && (null == localComputerName)) {
                    return false;
                } else {
                    // Candidates are the NetBIOS name first, then the local name only if it
                    // differs, so the same CN is never queried twice.
                    final List<String> cnList = new ArrayList<>();

                    if (null != netBIOSComputerName) {
                        cnList.add(netBIOSComputerName);
                    }

                    if ((null != localComputerName) && (!localComputerName.equals(netBIOSComputerName))) {
                        cnList.add(localComputerName);
                    }

                    Iterator<String> iterator = cnList.iterator();

                    while (iterator.hasNext()) {
                        final String cn = iterator.next();
                        final String rdn = "CN=" + cn + ",OU=Server,OU=Properties";
                        final String normal_rdn = Util.normaliseDN(rdn);

                        try {
                            // A null attribute list asks for all attributes of the entry.
                            // NameNotFoundException moves on to the next name, while any other
                            // error ends the whole check with false.
                            configAttribs = ldapContext.getAttributes(normal_rdn, null);
                            serverRdn =  normal_rdn;
                            break;
                        } catch (NameNotFoundException ex) {
                            // Try the next computer name.
                        }
                    }

                    if (serverRdn == null) {
                        logger.error("Could not determine this server's RDN: entry not found");
                        return true;
                    }
                }
            }

            // On later calls configAttribs is still null, so the cached RDN is read here. If that
            // entry has since disappeared, NameNotFoundException reaches the outer catch and the
            // result is false.
            if (configAttribs == null && (configAttribs = ldapContext.getAttributes(serverRdn, null)) == null) {
                logger.error("Could not determine broker state: {}", "no attributes");
                return true;
            }

            return Util.parseBooleanAttr(configAttribs, null, "pae-Disabled", false, false);
        } catch (Exception ex) {
            logger.error("Could not determine broker state: {}", ex.getMessage());
            logger.debug("Could not determine broker state", ex);
        } finally {
            // The context is released on every path, including the early returns inside the try.
            Util.closeContext(ldapContext, true);
        }

        return false;
    }

}
