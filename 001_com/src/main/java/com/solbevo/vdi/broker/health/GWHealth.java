/*
 * Writes health reports sent by gateways into the shared "GWHealth" tracker, one object per
 * gateway. Each report's id is converted with Utility.tranformToCN and used only when that value
 * is among the identities GWMonitor has registered; other reports are logged and dropped. An
 * accepted report has its interval, identity, status, connection stats, service errors and TLS
 * certificate status written through a tracker updater, with retries on push. A gateway with no
 * existing object is added to the tracker only after its first push succeeds. The static
 * service-error list is shared by every call and rebuilt on each push attempt.
 */
package com.solbevo.vdi.broker.health;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.coreadmin.monitor.GWMonitor;
import com.solbevo.vdi.coreadmin.monitor.GWMonitor.TrackerAttributes;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.commonobjects.GatewayInfo.GatewayHealth;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.TrackerObject.Updater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GWHealth {

    // Constants
    private static final Logger logger = Logger.getLogger(GWHealth.class);
    private static final TrackerManager trackerManager = TrackerManager.getInstance();
    private static final TrackerInstance trackerInstance = trackerManager.getTrackerInstance("GWHealth");
    /**
     * One mutable list reused across all calls and gateways; it is cleared and filled again just
     * before each setStringList call.
     */
    private static final List serviceErrorList = new ArrayList();

    /**
     * Update the gateway health data in the health tracker
     *
     * @param gwHealthObjects The gateway data to update
     */
    public static void updateGatewayHealth(List<GatewayHealth> gwHealthObjects) {
        // An empty list does nothing, not even fetching the registered gateways.
        if (!gwHealthObjects.isEmpty()) {

            // Only want to update health information about gateways that the components know about!
            List registeredGateways = GWMonitor.getAllGWMonitorIdentities();
            for (GatewayHealth gatewayHealth : gwHealthObjects) {
                String gatewayId = gatewayHealth.getId();
                // This converted value is both the membership key checked against the registered
                // gateways and the tracker object id, while the unconverted id is what gets stored
                // in ATTR_GW_ID.
                String trackerId = Utility.tranformToCN(gatewayId);
                if (!registeredGateways.contains(trackerId)) {
                    logger.warn("Ignoring health report from unregistered gateway '{}'", gatewayId);
                } else {
                    logger.debug("Processing health report from gateway '{}'", gatewayId);
                    logger.trace(gatewayHealth);

                    boolean isNew = false;
                    TrackerObject trackerObject = trackerInstance.getTrackerObject(trackerId);
                    if (trackerObject == null) {
                        logger.debug("Creating updater for tracker object {}", trackerId);
                        trackerObject = new TrackerObject(trackerId);
                        isNew = true;
                    }


                    TrackerException ex = null;
                    int maxRetryCount = 10;
                    int retryCount = 0;
                    // Up to 10 attempts with sleeps of retryCount * 10 ms (0 to 90 ms); a
                    // TrackerException marked permanent stops the retries at once.
                    while (retryCount < maxRetryCount) {
                        Updater updater = trackerObject.getUpdater();
                        updater.setLong("HEALTH_LAST_UPDATE_TIME", System.currentTimeMillis());
                        updater.setLong(TrackerAttributes.ATTR_GW_INTERVAL.name(), gatewayHealth.getInterval());
                        updater.setString(TrackerAttributes.ATTR_GW_ID.name(), gatewayId);

                        updater.setString(TrackerAttributes.ATTR_GW_TYPE.name(), gatewayHealth.getType());
                        updater.setString(TrackerAttributes.ATTR_GW_VERSION.name(), gatewayHealth.getVersion());
                        updater.setString(TrackerAttributes.ATTR_GW_ADDR.name(), gatewayHealth.getAddr());
                        updater.setString(TrackerAttributes.ATTR_GW_ZONE.name(), gatewayHealth.getZone());
                        // A healthy gateway stores the literal "OK"; otherwise the gateway's
                        // problem text is stored as the status.
                        updater.setString(TrackerAttributes.ATTR_GW_STATUS.name(), (gatewayHealth.isOk() ? "OK" : gatewayHealth.getProblem()));

                        Map<String, Integer> healthStats = gatewayHealth.getStats();

                        if (healthStats != null) {
                            // Example: key "stat-active" with value 5 sets
                            // ATTR_GW_NO_OF_ACTIVE_CONNECTIONS to 5; an unknown key is logged and
                            // skipped while the other stats are still written.
                            healthStats.forEach((k, v) -> {
                                try {
                                    updater.setInteger(GatewayStats.fromAttributeName(k).getAttr().name(), v);
                                } catch (InvalidGatewayAttributeException e) {
                                    logger.warn("Un-parsable attribute coming in health {}", k);
                                }
                            });
                        }

                        // Clearing first keeps retries and earlier gateways from adding duplicate
                        // entries; a null or empty error string writes an empty list.
                        serviceErrorList.clear();
                        String serviceErrors = gatewayHealth.getServiceErrors();
                        if (serviceErrors != null && !serviceErrors.isEmpty()) {
                            // Example: "svcA, svcB" becomes ["svcA", "svcB"] after trimming each
                            // part.
                            String[] values = serviceErrors.split(",");
                            for (String value: values) {
                                serviceErrorList.add(value.trim());
                            }
                        }

                        updater.setStringList(TrackerAttributes.ATTR_GW_SERVICE_ERRORS.name(), serviceErrorList);

                        String gwCertHealthStatus = gatewayHealth.getTlsCertificateHealth();
                        // Expected format is "<status>:<details>"
                        if (StringUtils.isNotBlank(gwCertHealthStatus)) {
                            // Example: "valid:30" gives status VALID with 30 days to expiry, and
                            // "invalid:expired" gives INVALID with reasons EXPIRED; "VALID:" or
                            // "a:b:c" do not split into exactly two parts, so they are logged and
                            // no certificate attribute is written.
                            String[] statusArr = gwCertHealthStatus.trim().split(":");
                            if(statusArr.length != 2)
                            {
                                logger.warn("Un-parsable attribute coming in health {}", gwCertHealthStatus);
                            } else {
                                String status = statusArr[0].trim().toUpperCase();
                                // The status is stored before it is checked, so an unknown status
                                // is still written here, while its details are logged and dropped.
                                updater.setString(TrackerAttributes.ATTR_GW_TLS_CERT_VALID.name(), status);
                                if ("VALID".equals(status)) {
                                    String daysToExpire = statusArr[1].trim();
                                    updater.setString(TrackerAttributes.ATTR_GW_TLS_CERT_DAYS_TO_EXPIRE.name(), daysToExpire);
                                } else if ("INVALID".equals(status)) {
                                    String invalidReasons = statusArr[1].trim().toUpperCase();
                                    updater.setString(TrackerAttributes.ATTR_GW_TLS_CERT_INVALID_REASONS.name(), invalidReasons);
                                } else {
                                    logger.warn("Un-parsable gateway certificate status {}", status);
                                }
                            }
                        }

                        try {
                            trackerObject.pushUpdates(updater);
                            ex = null;
                            break;
                        } catch (TrackerException e) {
                            logger.debug("Failed to update tracker for {}, attempt number={}", trackerId, retryCount);
                            ex = e;
                            if (e.isPermanent()) {
                                break;
                            }
                        }
                        try {
                            Thread.sleep(retryCount * 10);
                        } catch (Exception e) {
                        }
                        retryCount++;
                    }

                    // When every push fails, a new object is not added to the tracker, and the
                    // next report tries again from scratch.
                    if (ex != null) {
                        logger.debug("Update failed on tracker {} for {}", "GWHealth", trackerId, ex);
                        logger.error("Failed to update health tracker for gateway {}", trackerId);
                    } else if (isNew) {
                        // The add uses the same 10-attempt schedule, and a permanent AddException
                        // stops it early.
                        retryCount = 0;
                        while (retryCount < maxRetryCount) {
                            try {
                                logger.debug("Adding tracker object {}", trackerId);
                                trackerInstance.addTrackerObject(trackerObject, false);
                                ex = null;
                                break;
                            } catch (AddException e) {
                                logger.debug("Failed to add tracker object {} at attempt {}", trackerId, retryCount);
                                ex = e;
                                if (e.isPermanent()) {
                                    break;
                                }
                            }
                            try {
                                Thread.sleep(retryCount * 10);
                            } catch (Exception e) {
                            }
                            retryCount++;
                        }
                        if (ex != null) {
                            logger.debug("Health information for gateway '{}'  could not be created in tracker {}",
                                    trackerId, "GWHealth", ex);
                            logger.error("Health information for gateway '{}' could not be created in tracker", trackerId);
                        }
                    }
                }
            }
        }
    }
}
