/*
 * Bridges LDAP reconfigure notifications to a background task. The constructor creates a
 * one-thread executor and registers this object with TomcatWorkItem at priority 1020, and
 * onReconfigure filters each event and hands the callback to that executor, so the notifying
 * thread never runs it. Call finish when done: it unregisters and shuts the executor down, leaving
 * the pool field null so a late matching event only logs an error.
 */
package com.solbevo.vdi.vlsi.rest.config;

import com.solbevo.vdi.commonutils.ThreadUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * <p>
 * Listens for LDAP reconfigure notifications and runs the given callback on a
 * single-thread pool:
 * <ul>
 * <li>{@code onReconfigure} is called for every reconfigure event.</li>
 * <li>If the event is an ldap event whose category equals the configured category and whose
 *      target contains the configured target, the {@code callback} is queued.</li>
 * <li>Otherwise nothing is done.</li>
 * </ul>
 * </p>
 */
public class LdapReconfigProcessor implements IReconfigureNotification {
    private static final String EVENT_LDAP = "ldap";
    private static final String EVENT_ATTRIB_CATEGORY = "category";
    private static final String EVENT_ATTRIB_TARGET = "target";
    private static final long IDLE_THREAD_TIMEOUT_SEC = 5;
    private static final long CLEANUP_TIMEOUT_SEC = 5;
    private static final int LDAP_NOTIFICATION_PRIORITY = 1020;
    
    /**
     * Guards register and unregister so repeated calls add or remove the client at most once.
     */
    private boolean isLdapNotifRegistered = false;
    protected static final Logger logger = Logger.getLogger(LdapReconfigProcessor.class);
    
    /**
     * Volatile because finish may null it on one thread while notifications read it on another.
     */
    private volatile ThreadPoolExecutor configThreadPool;
    private String category;
    private String target;
    private Runnable callBack = null;
    
    public LdapReconfigProcessor(String category, String target, Runnable callback) {
	this.category = category;
        this.target = target;
        callBack = callback;
        
        // Left null first so initThreadPool sees no pool and creates one.
        configThreadPool = null;
        initThreadPool();
        registerLdapNotif();
    }
    
    public void finish() {
        unregisterLdapNotif();
        shutdownThreadPool();
    }

    private void initThreadPool() {
        if (configThreadPool == null) {
            configThreadPool =
                    ThreadUtils.namedThreadPoolExecutor("LdapReconfigProcessor", IDLE_THREAD_TIMEOUT_SEC, 1, 1);
        }
    }
    
    //Best-effort wait for queued reads to finish before forcing the shutdown.
    private void shutdownThreadPool() {
        if (configThreadPool != null) {
            try {
                // shutdown stops new submissions but lets a running callback finish; the wait
                // below is capped at 5 seconds.
                configThreadPool.shutdown();
                configThreadPool.awaitTermination(CLEANUP_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so the caller can still see the interruption after
                // shutdown completes.
                Thread.currentThread().interrupt();
            } finally {
                // Runs even after an interrupt or timeout, interrupting any callback still
                // running, and clears the field so queueReadConfigRequest logs instead of
                // submitting.
                configThreadPool.shutdownNow();
                configThreadPool = null;
            }
        }
    }
    
    private void registerLdapNotif() {
        if (!isLdapNotifRegistered) {
            if(logger.isDebugEnabled()) {
                 logger.debug("Initializing LdapReconfigProcessor for Ldap notifications");
            }
            
            TomcatWorkItem.AddClient(this, LDAP_NOTIFICATION_PRIORITY);
            isLdapNotifRegistered = true;
        }
    }
    
    private void unregisterLdapNotif() {
        if (isLdapNotifRegistered) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removing Ldap notifiations for LdapReconfigProcessor");
            }
            
            TomcatWorkItem.RemoveClient(this);
            isLdapNotifRegistered = false;
        }
    }
    
    @Override
    public void onReconfigure(String eventName, PropertyBag parameters) {
        if (eventName.equalsIgnoreCase(EVENT_LDAP)) {
            // Event values are lower-cased but the configured ones are not, so a configured
            // category or target with upper-case letters never matches; missing attributes read as
            // empty strings. Category must match exactly, target only as a substring: configured
            // cn=common matches an event target of cn=common,dc=example.
            String category = parameters.get(EVENT_ATTRIB_CATEGORY, "").toLowerCase();
            String target = parameters.get(EVENT_ATTRIB_TARGET, "").toLowerCase();
            if (category.equals(this.category) && target.contains(this.target)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("LDAP Notification received: category=" + category + ", target=" + target);
                }
                queueReadConfigRequest();
            }
        }
    }
    
    private void queueReadConfigRequest() {
        // Copies the volatile field once so a concurrent shutdown cannot null it between the check
        // and execute.
        ThreadPoolExecutor pool = configThreadPool;
        if (pool != null) {
            try {
                // A null callback makes matching events a no-op.
                if (callBack != null) {
                    pool.execute(callBack);
                }
            } catch (RejectedExecutionException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("LdapReconfigProcessor read request is already queued");
                }
            }
        } else {
            logger.error("Threadpool for reading LdapReconfigProcessor is not initialized");
        }
    }
}
