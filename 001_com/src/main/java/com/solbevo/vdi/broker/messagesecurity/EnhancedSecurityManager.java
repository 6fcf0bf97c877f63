package com.solbevo.vdi.broker.messagesecurity;

import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecLevel;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.ServerMSSecLevel;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.ServerMSSecMode;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * 
 * Singleton class to manage Message Security levels and Modes. Reads and
 * writes the message security modes and levels of the servers in LDAP.
 * 
 *
 */
public class EnhancedSecurityManager implements EnhancedSecurityManagerDataAccess, IReconfigureNotification {

    static Logger logger = Logger.getLogger(EnhancedSecurityManager.class);

    static private String getDnSuffix() {
        return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
    }
    /**
     * Built once at class load from the application partition suffix. onReconfigure matches change
     * targets against it by suffix, so it must stay in the same normalised form that
     * Util.normaliseDN produces.
     */
    private static final String serverOuDn = "ou=server,ou=properties" + getDnSuffix();

    /**
     * Eager singleton. Construction registers it for reconfigure notifications before start() has
     * created the executor.
     */
    private static final EnhancedSecurityManager instance = new EnhancedSecurityManager();

    private ExecutorService executor = null;

    /**
     * Always replaced whole, never mutated, so readers get a consistent snapshot without locking.
     * It stays empty until the first successful refresh.
     */
    private volatile Map busSecurityLevels = Collections.emptyMap();
    /**
     * Gates every LDAP access. While false, getLdapContext hands out no connection and every
     * reader and writer quietly does nothing.
     */
    private volatile boolean running = false;

    private EnhancedSecurityManager() {

        TomcatWorkItem.AddClient(this);
    }

    public static EnhancedSecurityManager getInstance() {
        return instance;
    }

    /**
     * Returns null when stopped, when the pool yields none, or when fetching throws. Exceptions
     * are logged only at debug level, so callers must treat null as "skip this attempt".
     */
    private LdapContext getLdapContext() {
	if (!running) {
	    logger.warn("Broker not running, could not fetch LDAP connection.");
	    return null;
	}
        LdapContext ldap = null;
        try {
            ldap = LdapContextManager.getInstance().getLdapContext(5000);
            if (ldap == null) {
                logger.warn("Failed to fetch LDAP connection.");
            }
        } catch (Exception ne) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not fetch LDAP connection: ", ne);
            }
        }
        return ldap;
    }

    @Override
    public Collection getAllMachines() {
        return DesktopTracker.getInstance().getAllMachines();
    }

    @Override
    public Map getMessageBusSecurityLevels() {
        // Cached snapshot, not a live read. It can be empty before the first refresh and keeps the
        // last good values if later refreshes fail.
        return busSecurityLevels;
    }

    @Override
    public MSSecLevel getMSSecLevel() {
        return BrokerMessageSecurity.getInstance().getLevel();
    }

    @Override
    public MSSecMode getMSSecMode() {
        return BrokerMessageSecurity.getInstance().getMode();
    }

    @Override
    public Map getMessageBusSecurityModes() {

        logger.info("Fetching Server's Security mode");
        LdapContext ldap = null;

        Map<String, MessageSecurityHandler.ServerMSSecMode> ret = new HashMap<String, MessageSecurityHandler.ServerMSSecMode>();

        try {
            if ((ldap = getLdapContext()) == null)
                return ret;
            SearchControls sc;
            sc = new SearchControls();
            sc.setReturningAttributes(new String[] {
                    "cn",
                    SecurityConfigurations.MSG_SEC_MODE.ldapField
            });
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            // One level under the server properties entry. Security servers and gateways are
            // excluded, so only connection servers are counted.
            NamingEnumeration ne = ldap.search("ou=server,ou=properties",
                    "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", sc);

            while (ne.hasMoreElements()) {
                SearchResult sr = (SearchResult) ne.nextElement();
                Attributes attrs = sr.getAttributes();

                Attribute aCn = attrs.get("cn");

                // Entries without cn are skipped. A missing or unparseable mode is still stored,
                // as a null value for that server.
                if (null != aCn) {
                    String brokerName = Util.processStringAttr(attrs, null, "cn", false);
                    String mssecstate = Util.processStringAttr(attrs, null, SecurityConfigurations.MSG_SEC_MODE
                            .ldapField, false);
                    ServerMSSecMode mode = null;
                    if (mssecstate != null) {
                        try {
                            mode = MessageSecurityHandler.ServerMSSecMode.getValueOf(mssecstate);
                        } catch (IllegalArgumentException e) {
                            logger.debug("{}", e.getMessage());
                        }
                    }
                    logger.debug("Message security mode for broker: {} = {}", brokerName, mode);
                    ret.put(brokerName, mode);
                } else {
                    logger.warn("Attribute 'cn' not found.");
                }
            }

        } catch (NamingException e) {
            logger.debug("Error reading server configuration", e);
        } finally {
            Util.closeContext(ldap, true);
        }

        return ret;
    }

    /**
     * Same search as getMessageBusSecurityModes, but for the level attribute. The result is
     * published only after the whole enumeration succeeds.
     */
    final void updateMessageBusSecurityState() {
        logger.info("Updating Messagebus Security state");
        LdapContext ldap = null;

        try {
            if ((ldap = getLdapContext()) == null)
                return;
            Map<String, MessageSecurityHandler.ServerMSSecLevel> ret = new HashMap<String, MessageSecurityHandler.ServerMSSecLevel>();

            SearchControls sc;
            sc = new SearchControls();
            sc.setReturningAttributes(new String[] {
                    "cn",
                    SecurityConfigurations.MSG_SEC_LEVEL.ldapField
            });
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            NamingEnumeration ne = ldap.search("ou=server,ou=properties",
                    "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", sc);

            while (ne.hasMoreElements()) {
                SearchResult sr = (SearchResult) ne.nextElement();
                Attributes attrs = sr.getAttributes();

                Attribute aCn = attrs.get("cn");

                if (null != aCn) {
                    String brokerName = Util.processStringAttr(attrs, null, "cn", false);
                    String mssecstate = Util.processStringAttr(attrs, null, SecurityConfigurations.MSG_SEC_LEVEL
                            .ldapField, false);
                    ServerMSSecLevel level = null;
                    if (mssecstate != null) {
                        try {
                            level = MessageSecurityHandler.ServerMSSecLevel.getValueOf(mssecstate);
                        } catch (IllegalArgumentException e) {
                            logger.debug("{}", e.getMessage());
                        }
                    }
                    logger.debug("Message security level for router: {} = {}", brokerName, level);
                    ret.put(brokerName, level);
                } else {
                    logger.warn("Attribute 'cn' not found.");
                }
            }

            // Swap in one assignment so the task never sees a half-filled map. On failure the
            // previous snapshot stays.
            busSecurityLevels = Collections.unmodifiableMap(ret);
        } catch (NamingException e) {
            logger.debug("Error reading server configuration: {}", e.getMessage(), e);
        } finally {
            Util.closeContext(ldap, true);
        }
    }

    @Override
    public void onReconfigure(String diaGroup, PropertyBag parms) {
        String category = parms.get("Category", "");

        if (!"Properties".equalsIgnoreCase(category)) {
            return;
        }
        String target = Util.normaliseDN(parms.get("Target",
                ""));

        if (logger.isTraceEnabled()) {
            logger.trace("Configuration change: " + category + ": " + target);
        }

        if (target.endsWith(serverOuDn)) {
            executor.submit(new EnhancedSecurityRefreshTask(this));
        }
    }

    @Override
    public void setMsLevelInLdap(MSSecLevel level) {
        logger.debug("Setting MsgSec level in LDAP: {}", level);
        LdapContext ldap = null;

        try {
            if ((ldap = getLdapContext()) == null)
                return;
            ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                    SecurityConfigurations.MSG_SEC_LEVEL.ldapField, level.name()));
            ldap.modifyAttributes("cn=common,ou=global,ou=properties", new ModificationItem[] {
                item
            });
        } catch (NamingException e) {
            logger.error("Error writing common configuration: {}", e.getMessage());
            logger.debug("Error writing common configuration: ", e);
        } finally {
            Util.closeContext(ldap, true);
        }
    }

    @Override
    public void setMsModeInLdap(MSSecMode mode) {
        logger.info("Setting MsgSec mode in LDAP: {}", mode);
        LdapContext ldap = null;

        try {
            if ((ldap = getLdapContext()) == null) {
                logger.warn("Failed fetching LDAP connection for message security configuration, mode will not be set.");
                return;
            }

            ModificationItem item = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                    SecurityConfigurations.MSG_SEC_MODE.ldapField, mode.name()));
            ldap.modifyAttributes("cn=common,ou=global,ou=properties", new ModificationItem[] {
                item
            });
        } catch (NamingException e) {
            logger.error("Error writing common configuration: {}", e.getMessage());
            logger.debug("Error writing common configuration: ", e);
        } finally {
            Util.closeContext(ldap, true);
        }
    }

    /**
     * Order matters. running must be true before the first update, or getLdapContext refuses a
     * connection. The initial load happens before the task starts, so its first pass sees real bus
     * levels.
     */
    public final void start() {
        logger.debug("Starting Enhanced Security Manager");
        executor = Executors.newSingleThreadExecutor();
	running = true;
        updateMessageBusSecurityState();
        EnhancedSecurityManager$EnhancedSecurityTask.start();
    }

    /**
     * running is cleared first so queued refreshes get no new connection. shutdownNow then
     * interrupts the executor's work.
     */
    public final void stop() {
        logger.debug("Stopping Enhanced Security Manager");
	running = false;
        executor.shutdownNow();
    }

}
