/*
 * Runs a background thread that polls every five minutes until the all-nodes HaControl JMS flag
 * held by the PoolManagerJmsController is no longer NOT_SET. On the cluster controller node, each
 * pass asks every connection broker monitor whether it supports HaControl JMS, and if all do it
 * writes SUPPORTED to LDAP. Every node then reads the LDAP value. When that value differs from the
 * controller's flag, the node stores it and refreshes the JMS connection. Stop, doWait and isAlive
 * act on the thread that Start creates, so Start must be called first.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager.HAControlSupport;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * HaControl topic monitoring checks whether all trackers support the HaControl JMS.
 * The cluster controller updates LDAP with the current JMS support status, and every node
 * refreshes its JMS connection when the status stored in LDAP changes.
 */
final class HAControlJmsTopicMonitor implements Runnable {
    private static final Logger log = Logger.getLogger(HAControlJmsTopicMonitor.class);
    
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000, the pause between polling passes.
     */
    private static final int HACONTROL_MONITOR_WAIT_INTERVAL = 5 * 60 * 1000;
    /**
     * Replaced by a new Thread on every Start, through initializeHaMonitoringThread.
     */
    private Thread haControlMonitor;
    private ViewMonitor viewMonitor;
    private static final TaskControllerImpl taskController = TaskControllerImpl.getInstance();

    /**
     * Set false by Start and true by Stop. It is read once per pass, after the LDAP comparison.
     */
    private boolean cancelled;

    private PoolManagerJmsController poolManagerJmsController;

    public HAControlJmsTopicMonitor(final PoolManagerJmsController theJmsController) {
        this.poolManagerJmsController = theJmsController;
    }

    /**
     * Creates the thread without starting it. It also caches the ViewMonitor that
     * getTrackerHaControlStatus reads.
     */
    public void initializeHaMonitoringThread() {
        viewMonitor = ViewMonitor.getViewMonitor();
        haControlMonitor = new Thread(this, "HaControlMonitorThread");
    }

    public void run() {
        log.debug("HaControl monitoring thread started");
        // The outer loop repeats only when the inner loop throws. Any exception is logged and
        // polling resumes, including the InterruptedException raised when Stop interrupts a sleep.
        // After Stop, the next pass reaches the cancelled check and leaves.
        while (true) {
            try {
                // Continue monitoring until either all trackers supports HaControl Jms messages or
                // if all trackers don't support HaControl Jms messages
                while (true) {
                    // NOT_SET means the cluster-wide support state is still undecided. Any other
                    // value ends monitoring and the thread.
                    if (this.poolManagerJmsController.getAllNodesSupportsHaControlJms() != ADAMCommonConfigManager.HAControlSupport.NOT_SET) {
                        log.debug("HaControl monitoring is not required, isAllNodesSupportsHaControlJms={}",
                                this.poolManagerJmsController.getAllNodesSupportsHaControlJms().toString());
                        break;
                    }
                    if (taskController.isNodeClusterController()) {
                        final HAControlSupport trackerHaControlStatus = getTrackerHaControlStatus();
                        // getTrackerHaControlStatus returns only SUPPORTED or NOT_SET, so this
                        // branch only ever writes SUPPORTED. It then waits one minute before
                        // reading LDAP back.
                        if (trackerHaControlStatus != ADAMCommonConfigManager.HAControlSupport.NOT_SET) {
                            log.debug("Updating all nodes hacontrol support status in the ADAM DB, status="
                                    + trackerHaControlStatus.name());
                            updateLdapHaControl(trackerHaControlStatus);
                            Thread.sleep(60 * 1000);
                        }
                    }
                    // getLdapHAControlStatus returns NOT_SET on any read failure. That result
                    // equals the current NOT_SET flag, so a failed read changes nothing.
                    final HAControlSupport ldapHaControlStatus = getLdapHAControlStatus();
                    // If any changes to the ldap value, updates the JMS status corresponding to it.
                    if (ldapHaControlStatus != this.poolManagerJmsController.getAllNodesSupportsHaControlJms()) {
                        this.poolManagerJmsController.setAllNodesSupportsHaControlJms(ldapHaControlStatus);
                        // HA monitoring is no longer required after a successful refresh.
                        if (this.poolManagerJmsController.refreshJMSConnection()) {
                            break;
                        }
                    }
                    // Once the flag is cancelled, stop the current thread.
                    if (cancelled) {
                        log.debug("HAControl monitor thread is stopping, cancelled={},"
                                + " AllNodesSupportsHaControlJms={}",
                                cancelled, this.poolManagerJmsController.getAllNodesSupportsHaControlJms()
                                .toString());
                        break;
                    }
                    Thread.sleep(HACONTROL_MONITOR_WAIT_INTERVAL);
                }
                // Reached after any break from the inner loop, so it also ends the outer retry
                // loop.
                break;
            } catch (final Exception ex) {
                log.warn("Failed configure the Hacontrol JMS", ex);
            }
        }
        log.debug("HaControl monitoring thread stopped.");
    }

    public void Start() {
        cancelled = false;
        initializeHaMonitoringThread();
        haControlMonitor.start();
    }

    /**
     * The interrupt wakes the thread from either sleep, so it reaches its cancelled check without
     * waiting out the interval.
     */
    public void Stop() {
        cancelled = true;
        haControlMonitor.interrupt();
    }

    /**
     * Blocks until the thread ends, and rejoins if interrupted while not cancelled. Returns true
     * if the thread finished without Stop and false after Stop.
     */
    public boolean doWait() {
        while (true) {
            try {
                haControlMonitor.join();
            } catch (final InterruptedException E) {
                if (!cancelled) {
                    continue;
                }
            }
            return !cancelled;
        }
    }

    public boolean isAlive() {
        return haControlMonitor.isAlive();
    }

    /**
     * Returns NOT_SET as soon as any broker monitor lacks support. It returns SUPPORTED only when
     * all of them support it, which includes the case where the identity list is empty.
     */
    private HAControlSupport getTrackerHaControlStatus() {
        final List<String> cbs = viewMonitor.getCBMonitorIdentities();
        for (final String cb : cbs) {
            final CBMonitor cbMonitor = viewMonitor.getCBMonitor(cb);
            if (!cbMonitor.getHAControlJMSSupport()) {
                return ADAMCommonConfigManager.HAControlSupport.NOT_SET;
            }
        }
        return ADAMCommonConfigManager.HAControlSupport.SUPPORTED;
    }

    /**
     * Writes through a fresh VDIContext and releases the context in finally. Any exception is
     * logged and gives false.
     */
    private boolean updateLdapHaControl(final HAControlSupport value) {
        VDIContext ctx = null;
        try {
            ctx = VDIContextFactory.defaultVDIContext();
            ADAMCommonConfigManager.Factory.getInstance().updateHaControlSupport(ctx, value);
            return true;
        } catch (final Exception e) {
            log.error("Unable to update the LDAP for HaControlSupport", e);
            return false;
        } finally {
            if (ctx != null) {
                VDIContext.release(ctx);
            }
        }
    }

    /**
     * Reads the pae-HaControl attribute of the common global properties entry. A missing attribute
     * parses to NOT_SET's numeric value and maps back to NOT_SET. Errors leave the NOT_SET default
     * in place.
     */
    private HAControlSupport getLdapHAControlStatus() {
        HAControlSupport haControlStatus = ADAMCommonConfigManager.HAControlSupport.NOT_SET;
        LdapContext ldapContext = null;
        try {
            final LdapContextManager ldapContextManager = LdapContextManager.getInstance();
            ldapContext = ldapContextManager.getLdapContext();
            final String[] attrs = new String[] { "pae-HaControl" };
            final Attributes attribs = ldapContext.getAttributes("cn=common,ou=global,ou=properties", attrs);
            final int haControlSupport = Util.parseIntAttr(attribs, "pae-HaControl",
                    ADAMCommonConfigManager.HAControlSupport.NOT_SET.getValue());
            haControlStatus = ADAMCommonConfigManager.HAControlSupport.get(haControlSupport);
        } catch (final Exception e) {
            log.error("Unable to fetch HaControl status from LDAP", e);
        } finally {
            if (ldapContext != null) {
                Util.closeContext(ldapContext, true);
            }
        }
        return haControlStatus;
    }
}
