/*
 * Keeps the broker's copy of the domain configuration and the Kerberos realm authentication switch
 * in step with LDAP. register builds the single instance, which loads the configuration once,
 * reads the Kerberos setting, starts a daemon worker thread and subscribes to reconfigure
 * notifications. onReconfigure filters for property changes, refreshes the Kerberos switch itself
 * for the global DN, and wakes the worker through the changed flag to reload everything.
 * unregister unsubscribes and sets stopped so the worker exits.
 */
package com.solbevo.vdi.broker.domainconfig;

import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.StringUtils;

public class DomainConfig implements IReconfigureNotification {

    protected static final Logger logger = Logger.getLogger(DomainConfig.class);
    /**
     * Configuration for the domain that we are currently in
     */
    PropertyBag domainConfig = null;
    /**
     * Set by onReconfigure and cleared by the worker under lock; being a flag, any number of
     * notifications that arrive before the worker wakes collapse into one reload.
     */
    volatile boolean changed = false;

    private static DomainConfig instance = null;
    final private static LdapContextManager ldapContextManager = LdapContextManager.getInstance();
    
    public static String getDnOuServerProperties() {
        return LdapPartitionUtil.getInstance().appendApplicationPartition("OU=Server,OU=Properties,");
    }

    public static String getDnCommonGlobalProperties() {
        return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(false);
    }

    Object lock = new Object();
    boolean stopped = false;

    /**
     * Returns early unless Category is properties and the normalised Target DN is either the
     * common global DN or lies under the server properties DN; the DN comparisons ignore case.
     */
    public void onReconfigure(String changeId, PropertyBag p) {
        if (!"properties".equalsIgnoreCase(p.get("Category", ""))) {
            return;
        }

        String target = p.get("Target", "");
        if (StringUtils.isBlank(target)) {
            return;
        }

        // a little normalisation before any comparison of DNs
        target = Util.normaliseDN(target);

        // check whether this is the common global or a server properties config to reload.
        if (!getDnCommonGlobalProperties().equalsIgnoreCase(target)
         && !Util.isUnderDn(target, getDnOuServerProperties())) {
            return;
        }
        
        // If we have the global properties configuration, refresh the Kerberos realm authentication.
        if (getDnCommonGlobalProperties().equalsIgnoreCase(target))
        {
        	// Runs on the notifying thread, so the Kerberos switch is updated before the worker's
        	// full reload even starts.
        	refreshKerberosRealmAuth();
        }

        /** quick load **/
        synchronized (lock) {
            // Setting the flag before notify keeps a change from being lost while the worker is
            // busy reloading rather than waiting; it sees changed on its next loop.
            changed = true;
            lock.notify();
        }
    }

    /**
     * Value 1 of pae-AllowKerberosRealmAuth enables realm authentication, any other value disables
     * it, and a missing entry or attribute enables it. On a NamingException only an error is
     * logged, and UserContext keeps its previous setting.
     */
    private static void refreshKerberosRealmAuth() {

        LdapContext ctx = null;
        Boolean allowed = null;
        try {
        	ctx = ldapContextManager.getLdapContext();
            //Determine if Kerberos realm authentication is allowed.
        	{
        		Attributes attrs;
        		Attribute attr;
        	
        		if ((attrs = ctx.getAttributes("cn=common,ou=global,ou=properties", null)) != null && (attr = attrs.get("pae-AllowKerberosRealmAuth")) != null) {
        			allowed = "1".equals(attr.get().toString());
        		}
        	}
        	// Kerberos realm authentication is enabled when the attribute is not set.
        	if (allowed == null) {
        		allowed = Boolean.TRUE;
        	}
        	UserContext.setEnableKerberosRealmAuth(allowed);
        } catch (NamingException e) {
            logger.error("Error reading common configuration: " + e.getMessage());
        } finally {
            Util.closeContext(ctx, true);
        }

    }

    /**
     * The instance is constructed before the worker starts and before it subscribes, so neither
     * the worker nor onReconfigure can see a half-built object.
     */
    public static void register() {
        if (instance == null) {
            logger.debug("Registering for LDAP notifications to detect domain configuration changes.");
            instance = new DomainConfig();
            refreshKerberosRealmAuth();
            new DomainConfigNotifyHandler(instance, "DomainConfigLdapNotifyHandler").start();
            TomcatWorkItem.AddClient(instance);
        }
    }

    /**
     * stopped is set before the notify, so the worker leaves at its next check whether it is
     * waiting or in the middle of a reload.
     */
    public static void unregister() {
        if (instance != null) {
            TomcatWorkItem.RemoveClient(instance);
            instance.stopped = true;
            synchronized (instance.lock) {
                instance.lock.notify();
            }
        }
    }

    /**
     * Load failures and exceptions are only logged, leaving domainConfig null until the worker
     * completes a reload with error code 0.
     */
    private DomainConfig() {
        try {
            PropertyBag p = AdminUtils.loadDomainConfig();
            if (p.getError() == 0) {
                domainConfig = p;
            } else {
                logger.warn("Could not obtain initial domain configuration from LDAP.");
            }
        } catch (Throwable t) {
            logger.debug("Could not obtain initial domain configuration from LDAP", t);
            logger.error("Could not obtain initial domain configuration from LDAP: " + t);
        }
    }

    /**
     * Waits for the notifications flagged by onReconfigure and reloads the domain configuration
     * from LDAP each time; ends when unregister sets stopped.
     */
    private static final class DomainConfigNotifyHandler extends Thread {
        private final DomainConfig config;

        DomainConfigNotifyHandler(DomainConfig config, String name) {
            super(name);
            setDaemon(true);
            this.config = config;
        }

        @Override
        public void run() {
            while (true) {
                synchronized (config.lock) {
                    // Checking the flags before waiting covers a notify sent before the thread
                    // first reached wait, and the loop absorbs spurious wakeups.
                    while (!config.changed && !config.stopped) {
                        try {
                            config.lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (config.stopped) {
                        return;
                    }
                    // Cleared under the lock and before the reload, so a change that arrives
                    // during the reload sets it again and causes another pass.
                    config.changed = false;
                }
                try {
                    PropertyBag p = AdminUtils.loadDomainConfig();
                    if (p.getError() == 0) {
                        config.domainConfig = p;
                        logger.debug("Domain configuration reloaded");
                    } else {
                        logger.warn("Could not reload domain configuration from LDAP.");
                    }
                } catch (Throwable t) {
                    // Catching Throwable keeps the loop alive after any failed reload; the
                    // previous configuration stays in place.
                    logger.error("Could not reload domain configuration from LDAP: " + t);
                }
            }
        }
    }
}
