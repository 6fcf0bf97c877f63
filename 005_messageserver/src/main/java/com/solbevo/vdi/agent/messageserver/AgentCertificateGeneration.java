package com.solbevo.vdi.agent.messageserver;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.swiftmq.BrokerUpdateUtility;
import com.solbevo.vdi.ssl.CertificateManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

/**
 * Background task that provides JMS certificates for the agent. It applies the
 * certificate settings from the agent configuration, refreshes the
 * certificates and sends new thumbprints to the JMS brokers when they change.
 *
 */
public class AgentCertificateGeneration extends AbstractJmsConnectionUser {

    /**
     * Certificate errors are logged at error or warn level, and their stack traces only at debug
     * level.
     */
    private static final Logger LOG = Logger.getLogger(AgentCertificateGeneration.class);

    /**
     * Cache of current active certificate thumbprints. This is changed whenever
     * thumbprints change and updated in the connection brokers.
     */
    private List thumbprintCache;

    /**
     * Has the certificate manager settings been logged before.
     */
    private boolean settingsLogged;

    /**
     * Active certificate manager for the daemon.
     */
    private CertificateManager certificateManager;

    /**
     * Interval between certificate checks, in milliseconds.
     */
    private static long checkIntervalMillis = 60L * 60L * 1000L; // 1 hour

    /**
     * Lock notified on teardown.
     */
    private Object lock;

    /**
     * Creates the task for the connection manager's agent, using the certificate manager of its
     * configuration.
     */
    public AgentCertificateGeneration(final JmsConnectionManager manager) {
        super(manager);
        this.certificateManager = manager.getConfig().getCertificateManager();
        this.thumbprintCache = new java.util.ArrayList();
        this.lock = new Object();
    }

    /**
     * Check the status of the certificate in use and activate a new pending
     * certificate if necessary. This is run periodically to handle expiring
     * certificates.
     */
    private synchronized void checkCertificates() {

        final AgentJmsConfig agentConfig = getManager().getConfig();

        // When SslUtils reports no managed certificate, nothing is refreshed and the brokers are
        // not contacted.
        if (SslUtils.isNoManagedCertificate()) {
            LOG.debug("NoManagedCertificate flag set, skipping certificate check.");
            return;
        }

        try {
            LOG.debug("MQ certificate check starting...");

            final int managedCertificateAdvanceRollOver = agentConfig.getManagedCertificateAdvanceRollOver();

            LOG.trace("reg entry of managedCertificateAdvanceRollOver {}",
                    new Object[]{Integer.valueOf(managedCertificateAdvanceRollOver)});

            // The advance roll-over is pushed into SslUtils before freshenCertificates on every
            // check, so a changed setting takes effect on this same run.
            SslUtils.setManagedCertificateAdvanceRollOver(managedCertificateAdvanceRollOver);

            final Identity identity = agentConfig.getIdentity();
            final List thumbprints = certificateManager.freshenCertificates(identity.toString());

            // Comparing sizes plus containsAll ignores order, so the same thumbprints in a
            // different order do not trigger a broker update.
            if (thumbprintCache.size() == thumbprints.size() && thumbprintCache.containsAll(thumbprints)) {
                LOG.debug("Thumbprints in cache match current certificate thumbprints");
            } else {

                if (LOG.isDebugEnabled()) {
                    // The guard avoids building the list text when debug logging is off.
                    LOG.debug("Current certificate thumbprints: " + thumbprints + " do not match thumbprints in cache: "
                            + thumbprintCache);
                }

                // and update the thumbprints
                updateBrokerThumbprints(thumbprints, false);

                // and update the local cache
                thumbprintCache = thumbprints;
            }

            LOG.debug("MQ certificate check completed");

        } catch (final Exception error) {
            // Any failure is logged and swallowed so the periodic task keeps running. The message
            // goes to error and the stack only to debug.
            LOG.error("MQ Certificate check failed: " + error.getMessage());
            LOG.debug("Stack", error);
        }

    }

    /**
     * Cycle in a new certificate immediately then remove the old certificate.
     * The new thumbprints are sent to the brokers before the pending
     * certificate is activated.
     */
    public synchronized void cycleCertificate() {
        LOG.debug("Cycling certificate");

        final AgentJmsConfig agentConfig = getManager().getConfig();
        final String identity = agentConfig.getIdentity().toString();
        try {

            // Order matters: the pending certificate is created, its thumbprints are sent to the
            // brokers with blocking set, and only then is it activated. A throw from any step
            // skips the steps after it.
            certificateManager.createPendingCertificate(identity);
            final List thumbprints = certificateManager.getCertificateThumbprints(identity, false);

            // and update the thumbprints
            updateBrokerThumbprints(thumbprints, true);

            // activate the pending certificates
            certificateManager.activatePendingCertificate(identity);

        } catch (final Exception error) {
            LOG.error("MQ Certificate check failed: " + error.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug("MQ Certificate check failed: " + error.getMessage(), error);
            }
        }

    }

    @Override
    protected long executeTask() throws Exception {

        // When not ready, nothing is applied or checked, but the interval is still returned.
        if (isReady()) {
            try {
                // Set by any of the three overrides below. It makes the settings be logged again.
                boolean settingsChanged = false;

                final AgentJmsConfig agentConfig = getManager().getConfig();

                if (agentConfig != null) {
                    try {
                        // Each setting is applied in its own try, so a rejected or failing value
                        // keeps the current setting without blocking the others.
                        final int newKeyLength = agentConfig.getSSLCertificateKeysize();
                        // Keys under 1024 bits are rejected. The config default is 2048.
                        if (newKeyLength < 1024) {
                            throw new Exception("Override keysize too small: " + newKeyLength);
                        }

                        if (certificateManager.getKeySize() != newKeyLength) {
                            settingsChanged = true;
                            certificateManager.setKeySize(newKeyLength);
                        }

                    } catch (final Exception e) {
                        LOG.warn("Failed to override MQ SSL keysize: " + e.getMessage());
                        LOG.debug("Stack", e);
                    }

                    try {
                        final int newValidityPeriod = agentConfig.getSSLCertificateValidityPeriod();
                        // Zero or negative periods are rejected. The config default is 180 with
                        // DAYS units.
                        if (newValidityPeriod <= 0) {
                            throw new Exception("Override validity too small: " + newValidityPeriod);
                        }

                        final TimeUnit newValidityPeriodUnits = agentConfig.getSSLCertificateValidityPeriodUnits();
                        // A change in either the period or its units counts as a change, and both
                        // are set together.
                        if (certificateManager.getCertValidityPeriod() != newValidityPeriod
                                || certificateManager.getCertificateValidityPeriodUnits() != newValidityPeriodUnits) {
                            settingsChanged = true;
                            certificateManager.setCertValidityPeriod(newValidityPeriod, newValidityPeriodUnits);
                        }

                    } catch (final Exception e) {
                        LOG.warn("Failed to override MQ SSL certificate validity period: " + e.getMessage());
                        LOG.debug("Stack", e);
                    }

                    try {
                        final int newCheckInterval = agentConfig.getSSLCertificateKeyCheckInterval();
                        // The config value is in seconds and must be at least 60. The default of
                        // 300 becomes 300000 ms.
                        if (newCheckInterval < 60) {
                            throw new Exception("Override check interval too small: " + newCheckInterval);
                        }

                        // Multiplying by 1000L does the arithmetic in long, so large second values
                        // do not overflow int.
                        final long newValidityPeriodMillis = newCheckInterval * 1000L;
                        if (newValidityPeriodMillis != checkIntervalMillis) {
                            settingsChanged = true;
                            // checkIntervalMillis is static, so the new interval is shared by
                            // every instance. Until it is first overridden, it is one hour.
                            checkIntervalMillis = newValidityPeriodMillis;
                        }

                    } catch (final Exception e) {
                        LOG.warn("Failed to override MQ SSL check interval: " + e.getMessage());
                        LOG.debug("Stack", e);
                    }
                }

                // Settings are logged on the first run and after any change.
                if (settingsChanged || !settingsLogged) {

                    LOG.info("MQ SSL keysize: " + certificateManager.getKeySize());
                    LOG.info("MQ SSL validity period: " + certificateManager.getCertValidityPeriod() + " "
                            + certificateManager.getCertificateValidityPeriodUnits());
                    LOG.info("MQ SSL check interval: " + checkIntervalMillis / 1000L + "s");

                    settingsLogged = true;
                }

                // Settings are applied before the check, so a new key size or validity is already
                // in place for this check.
                checkCertificates();
            } catch (final Exception error) {
                LOG.warn("Unexpected failure in the MQ certificate management: " + error.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unexpected failure in the MQ certificate management: ", error);
                }
            }
        }
        // The current interval is returned whether or not the check ran or failed.
        return checkIntervalMillis;
    }

    @Override
    public long rescheduleDelay() {
        // Returns -1 once finished. Otherwise it returns the current interval, which executeTask
        // may have changed.
        if (isFinished()) {
            return -1;
        } else {
            return checkIntervalMillis;
        }
    }

    /**
     * Send the complete set of certificate thumprints to the JMS brokers.
     *
     * @param thumbprints Certificate thumprints
     * @param blocking If true, the JMS connection is reset after a successful
     * update.
     */
    private void updateBrokerThumbprints(final List thumbprints, final boolean blocking) {
        // One reply is expected per configured broker, with a wait of up to 60000 ms (60 seconds).
        final BrokerUpdateUtility brokerUpdateUtility = new BrokerUpdateUtility(getSession(), "JmsSecurity",
                "ThumbprintUpdate", "ThumbprintUpdateReply", getManager().getAgentMessageSecurityHandler(),
                getManager().getConfig().getBrokers().size(), 60000L);
        final StringBuilder thumbPrintText = new StringBuilder();
        // Thumbprints are joined with ';'. For example, two entries with text AB and CD give
        // AB;CD.
        for (final Thumbprint thumbprint : (List<Thumbprint>) thumbprints) {
            if (thumbPrintText.length() > 1) {
                thumbPrintText.append(';');
            }
            thumbPrintText.append(thumbprint);
        }
        brokerUpdateUtility.addParameterToSend("SSLTHUMBPRINTS", thumbPrintText.toString());
        brokerUpdateUtility.addParameterToSend("IDENTITY", getManager().getConfig().getIdentity().toString());
        brokerUpdateUtility.safeUpdateOverJms(new BrokerUpdateUtility.LoopChecker() {
            @Override
            public final boolean isRunning() {
                // The update keeps looping only while this task is ready.
                return AgentCertificateGeneration.this.isReady();
            }

        });
        // disconnect from old JMS connection so that it starts establishing
        // new connection with brokers
        // using new certificates
        if (brokerUpdateUtility.okResponseReceived()) {
            // Only a blocking update resets the JMS connection, so that a new connection is set up
            // with the new certificates. A failed update logs a warning and throws an
            // IllegalStateException.
            if (blocking) {
                LOG.info("Thumbprints updated in connection brokers, resetting JMS connection");
                getManager().needReconnect();
            } else {
                LOG.info("Thumbprints updated in connection brokers, keeping existing JMS connection");
            }
        } else {
            LOG.warn("Failed to update thumbprints in connection brokers");
            throw new IllegalStateException("Failed to update thumbprints in connection brokers");
        }
    }

    @Override
    public void teardown() throws JMSException, IllegalStateException {
        synchronized (lock) {
            lock.notify();
        }
    }

}
