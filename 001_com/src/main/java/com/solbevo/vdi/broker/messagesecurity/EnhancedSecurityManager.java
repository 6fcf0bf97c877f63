/*
 * Keeps the broker's message security state in LDAP and drives the global level step by step
 * towards the global mode. The singleton reads each connection server's mode and level from the
 * server properties container and writes the global mode and level to the common global entry.
 * Server levels are cached in a volatile, unmodifiable map. That map is filled by start() and
 * refilled on a single-thread executor whenever a reconfigure notification names an entry under
 * the server container. The nested looping task reads the global mode and level through the data
 * access interface, checks servers, message buses and desktops, and writes the next level once a
 * step's condition holds.
 */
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
import java.util.concurrent.RejectedExecutionException;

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
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;
import com.solbevo.vdi.messagesecurity.swiftmq.MQCertificateRefreshManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
     * Static initializers run in textual order, so this suffix is built before the singleton below
     * is constructed and registered for notifications; it is the full container DN that
     * reconfigure targets are matched against.
     */
    private static final String serverOuDn = "ou=server,ou=properties" + getDnSuffix();

    /**
     * Created eagerly at class initialization; the constructor already registers for reconfigure
     * notifications at that point, long before start() is called.
     */
    private static final EnhancedSecurityManager instance = new EnhancedSecurityManager();

    /**
     * Stays null until start(); onReconfigure only touches it while running is true, and running
     * is set only after the executor exists.
     */
    private ExecutorService executor = null;

    /**
     * The whole map reference is swapped on each successful refresh, so readers get either the old
     * or the new map, never a half-built one. It starts empty, and the task treats an empty map as
     * "no information yet".
     */
    private volatile Map busSecurityLevels = Collections.emptyMap();
    /**
     * Volatile so that a write in start() or stop() is seen by the notification and task threads
     * that read it. While false, LDAP access returns null and refreshes are not scheduled.
     */
    private volatile boolean running = false;

    private EnhancedSecurityManager() {

        // From here on notifications can arrive, but onReconfigure ignores them until running is
        // true.
        TomcatWorkItem.AddClient(this);
    }

    public static EnhancedSecurityManager getInstance() {
        return instance;
    }

    /**
     * Returns null in three cases: the manager is not running, the context manager returned null,
     * or it threw. The exception is only logged at debug level, so callers just see null and
     * return their empty or unchanged result.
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

    /**
     * Unlike the levels, modes are read fresh from LDAP on every call and are not cached. Returns
     * an empty map when no context is available or the search fails. A server whose mode attribute
     * is missing or not a known value maps to null rather than being left out.
     */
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

            // One level below the container, entries flagged as security server or gateway are
            // excluded, so only connection servers are returned, each keyed by its cn.
            NamingEnumeration ne = ldap.search("ou=server,ou=properties",
                    "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", sc);

            while (ne.hasMoreElements()) {
                SearchResult sr = (SearchResult) ne.nextElement();
                Attributes attrs = sr.getAttributes();

                Attribute aCn = attrs.get("cn");

                if (null != aCn) {
                    String brokerName = Util.processStringAttr(attrs, null, "cn", false);
                    String mssecstate = Util.processStringAttr(attrs, null, SecurityConfigurations.MSG_SEC_MODE
                            .ldapField, false);
                    ServerMSSecMode mode = null;
                    // A missing attribute leaves mode null; an unrecognised value makes getValueOf
                    // throw IllegalArgumentException, which is logged and also leaves mode null.
                    // The task counts a null mode as not matching.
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
            // Cleared so that a search failing midway returns nothing instead of a partial set of
            // servers, which the task would otherwise read as a complete list.
            ret.clear();
        } finally {
            // The finally block also runs after the early return on a null context.
            Util.closeContext(ldap, true);
        }

        return ret;
    }

    /**
     * Runs the same connection-server search as the mode read, but for the level attribute, and
     * publishes the result into the cached map. On a missing context or a NamingException the
     * previous map is kept, so a failed refresh never empties the cache. It is called from start()
     * and from the refresh task.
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

            // Published only after the search has been fully read, so the task never sees a
            // partial result.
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

        if (running && target.endsWith(serverOuDn)) {
            try {
                // The single-thread executor runs refreshes one at a time and off the notifying
                // thread. After stop(), shutdownNow makes submit throw RejectedExecutionException,
                // which is caught here.
                executor.submit(new EnhancedSecurityRefreshTask(this));
            } catch (RejectedExecutionException e) {
                logger.debug("Security state refresh not scheduled, manager is stopped");
            }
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
     * The order matters. The executor exists before running becomes true, so onReconfigure never
     * submits to null. Running must be true before the first refresh, or getLdapContext would
     * return null. The levels are loaded before the task starts, so its first pass has server data
     * whenever LDAP was reachable.
     */
    public final void start() {
        logger.debug("Starting Enhanced Security Manager");
        executor = Executors.newSingleThreadExecutor();
	running = true;
        updateMessageBusSecurityState();
        EnhancedSecurityTask.start();
    }

    public final void stop() {
        logger.debug("Stopping Enhanced Security Manager");
	// Cleared first so that notifications arriving during shutdown skip the submit, and later LDAP
	// reads return empty results.
	running = false;
        executor.shutdownNow();
    }

    /**
     * Re-reads the message bus security state after a server entry changed, off the notifying
     * thread.
     */
    private static final class EnhancedSecurityRefreshTask implements Runnable {
        private final EnhancedSecurityManager manager;

        EnhancedSecurityRefreshTask(EnhancedSecurityManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Runs on the executor thread; any failure is absorbed inside
            // updateMessageBusSecurityState.
            manager.updateMessageBusSecurityState();
        }
    }

    /**
     * Worker task that checks if all the communication channels of the
     * vdm broker are in their desired state, i.e. mode.
     * If not it will wait for them to be moved there. 
     */

    public static class EnhancedSecurityTask extends SimpleLooperFederatedTask {
    
        private static Logger logger = Logger.getLogger(EnhancedSecurityTask.class);
        /**
         * Set by looperStartup to the singleton; setDal lets package code supply another
         * implementation of the same interface.
         */
        private EnhancedSecurityManagerDataAccess dal;
    
        /**
         * Acts only on two levels: LEAVING_ENHANCED toggles the router thumbprint broadcast, and
         * PENDING_ENHANCED asks for a machine certificate refresh. Every other level returns true
         * without doing anything. It receives the level read at the start of the pass, so when a
         * case is reached by fall-through, the earlier level is what is checked here. Any
         * exception returns false, which makes the caller break and retry on a later pass.
         */
        private static boolean refreshCertificatesForLevel(MSSecLevel mslevel) {

        	try {
        		if (MSSecLevel.LEAVING_ENHANCED == mslevel) {
        			RouterThumbprintBroadcaster.getInstance().toggleThumbprintBroadcast();
        		}

        		if (MSSecLevel.PENDING_ENHANCED == mslevel) {
        			/*
        			 * only ask for certificate refresh when going to ENHANCED.
        			 */
        			logger.debug("Refresh cycle certificate only when going towards ENHANCED");
        			MQCertificateRefreshManager.getRegisteredCertificateRefresher().refreshMachineCertificate(null, null);
        		}
    		
        	} catch (Exception e) {
        		logger.error("Failed to send CycleJmsCertificate message to agents: {}", e.getMessage());
        		logger.debug("Failed to send CycleJmsCertificate message to agents", e);
        		return false;
        	} 
        	return true;
        }

        /**
         * Compares names because server modes and the global mode are different enum types. An
         * empty map, which is also what an LDAP failure yields, counts as not matching. For
         * example, with global ENHANCED and servers {A: ENHANCED, B: null}, the loop stops at B
         * and returns false.
         */
        private boolean allServersMatchGlobalMode() {
        	try {
        		MSSecMode globalmode = dal.getMSSecMode();

        		boolean modesOK = true;

        		Map modes = dal.getMessageBusSecurityModes();

        		if (modes.isEmpty()) {
        			modesOK = false;
        			logger.debug("No security mode information found for servers");
        		} else {
        			logger.debug("Checking {} connection brokers for modes", modes.size());
        			for (Iterator iterator = modes.keySet().iterator(); iterator.hasNext();) {
        				String brokerName = (String) iterator.next();
        				ServerMSSecMode m = (ServerMSSecMode) modes.get(brokerName);
    				
        				if (m == null || !m.name().equals(globalmode.name())) {
        					logger.debug("Waiting for broker's mode {}  to move to mode {}", brokerName, globalmode.name());
        					modesOK = false;
        					break;
        				}
        			}
        		}

        		if (modesOK) {
        			logger.debug("All server's mode are same as the global mode.");

        			return true;
        		} else {
        			return false;
        		}
        	} catch (MessageSecurityException e) {
        		logGlobalModeError(e);
        		return false;
        	}
        }

        private static void logGlobalModeError(MessageSecurityException e) {
    	logger.error("Failed to get global Message security mode. {}", e.getMessage());
    	logger.debug("Failed to get global Message security mode.", e);
        }

        /**
         * Milliseconds passed to looperWait after every pass; setStatusCheckInterval can change
         * it.
         */
        private int statusCheckInterval = 60000;

        /**
         * One pass of the state machine. Cases without a break fall through, so after writing the
         * next level the same pass goes on to check that next step, while a break leaves the level
         * for the next pass. In ENHANCED mode the path is NOTSET, PREPARING_ENHANCED,
         * WAITING_FOR_BUS_RESTARTS, PENDING_ENHANCED, then ENHANCED. In any other mode it is
         * ENHANCED or PENDING_ENHANCED, LEAVING_ENHANCED, WAITING_FOR_BUS_RESTARTS, then NOTSET.
         */
        protected void looperContents() {

        	/*
        	 * Worker task that checks if all the communication channels of the
        	 * vdm broker are in their desired state, i.e. security mode.
        	 *  
        	 * If not it will wait for them to be moved there and then
        	 * signals all agents through broker to refresh their
        	 * RouterThumbprint
        	 * 
        	 * */

        	try {

        		MSSecMode msmode = dal.getMSSecMode();
        		MSSecLevel mslevel = dal.getMSSecLevel();

        		logger.trace("Current mode: {}, current level: {}", msmode, mslevel);

        		if (MSSecMode.ENHANCED == msmode) {
        			switch (mslevel) {
        			case NOTSET:
        				dal.setMsLevelInLdap(MSSecLevel.PREPARING_ENHANCED);

        			case PREPARING_ENHANCED:
        				if (!allServersMatchGlobalMode()) {
        					try {
    						logger.debug("Waiting for some server to get their message security mode as {}", dal.getMSSecMode().name());
        					} catch (MessageSecurityException e) {
        						logGlobalModeError(e);
        					}
        					break;
        				}

        				// If we are here, then we can infer
        				// that all servers have their mode as ENHANCED.
        				dal.setMsLevelInLdap(MSSecLevel.WAITING_FOR_BUS_RESTARTS);

        			case WAITING_FOR_BUS_RESTARTS:
        				// Collects every server whose bus level is not BOTH, including servers
        				// whose level could not be parsed (null).
        				List waitingServers = new ArrayList();

        				// Taken from the cached map, which changes only on start or on a
        				// server-entry notification, not from a fresh LDAP read as the modes are.
        				Map busslevels = dal.getMessageBusSecurityLevels();

        				if (busslevels == null || busslevels.isEmpty()) {
        					logger.warn("No messagebus security level information found");
        					break;
        				}


        				logger.debug("Checking security levels of {} connection servers", busslevels.size());
        				for (Iterator iterator = busslevels.keySet().iterator(); iterator.hasNext();) {
        					String brokerName = (String) iterator.next();
        					ServerMSSecLevel busl = (ServerMSSecLevel) busslevels.get(brokerName);

        					logger.trace("Broker {} 's messagebus level is {}", brokerName, busl);

        					if (ServerMSSecLevel.BOTH != busl) {
        						waitingServers.add(brokerName);
        					}
        				}


        				if (!waitingServers.isEmpty()) {
        					logger.debug("Waiting for {} connection servers to restart message bus", waitingServers);

        					break;
        				} else {
        					logger.debug("All message buses are now configured for BOTH mode");

        					dal.setMsLevelInLdap(MSSecLevel.PENDING_ENHANCED);
        				}

        			case PENDING_ENHANCED:
        				if (!refreshCertificatesForLevel(mslevel)) {
        					logger.debug("Unable to send router's thumbprint to agents for configuration. Will try again!");
        					break;
        				}

        				// we must check if all desktops are
        				// in ENHANCED state..


        				logger.debug("Checking desktops");
        				Collection machines = dal.getAllMachines();
        				// Counts machines not in ENHANCED mode, a null mode included. With an
        				// empty machine collection the count stays 0 and the level goes straight
        				// to ENHANCED.
        				long waitingforenhanced = 0;
        				for (Iterator iterator = machines.iterator(); iterator.hasNext();) {
        					MachineInformation machine = (MachineInformation) iterator.next();
        					MSSecMode m = machine.getMsMode();
    					
        					if (MSSecMode.ENHANCED != m) {
        		    			if (logger.isTraceEnabled()) logger.trace("machine " + machine.getNormalizedItemDn() + " is in mode " + m);
        	        		    waitingforenhanced++;
        					}
        				}
        				if (waitingforenhanced != 0) {
            				logger.debug("Waiting for {} out of {} machines to enter MS mode", waitingforenhanced, machines.size());
    			} else {
        					logger.info("All machines are now configured for enhanced security");

    			    dal.setMsLevelInLdap(MSSecLevel.ENHANCED);				


        					// all desktops are now in ENHANCED
        					// level mode. 
        					//
        					// We can set the global
        					// MessageSecurity level
        					// to ENHANCED. 
        				}

        				break;
        			// Final state for this mode: nothing to do until the mode changes.
        			case ENHANCED:
        				// we are in good state
        				break;
        			case LEAVING_ENHANCED:
        				logger.error("Security level is Leaving-Enhanced when MS Mode is ENHANCED");
        				break;
        			// Reached for any level with no case in this switch.
        			default:
        				logger.error("Unsupported Msg Security level: {}", mslevel);
        					break;
        			}
        		} else {

        			// MODE is not enhanced
        			switch (mslevel) {
        			// Nothing has been started towards enhanced, so there is nothing to undo.
        			case NOTSET:
        				break;
        			case PENDING_ENHANCED:
        			// PENDING_ENHANCED and ENHANCED both start the way back by writing
        			// LEAVING_ENHANCED and then falling through to its checks in the same pass.
        			// PREPARING_ENHANCED has no case in this switch, so in a non-enhanced mode it
        			// goes to default and is logged on every pass.
        			case ENHANCED:
        				dal.setMsLevelInLdap(MSSecLevel.LEAVING_ENHANCED);

        			case LEAVING_ENHANCED: 
        				// The servers' modes must first match the new, non-enhanced global mode
        				// before agents are messaged.
        				if (!allServersMatchGlobalMode()) {
        					try {
    						logger.debug("Waiting for some server to get their message security mode as {}", dal.getMSSecMode().name());
        					} catch (MessageSecurityException e) {
        						logGlobalModeError(e);
        					}
        					break;
        				}
        				if (!refreshCertificatesForLevel(mslevel)) {
        					logger.debug("Unable to send messages to agents for configuration. Will try again!");
        					break;
        				}

        				// we must check that no desktop is
        				// still in ENHANCED mode..
        				Collection machines = dal.getAllMachines();
        				// Only machines still reporting ENHANCED hold this step back; a null mode
        				// does not.
        				int waitingforleaving = 0;
        				for (Iterator iterator = machines.iterator(); iterator.hasNext();) {
        					MachineInformation machine = (MachineInformation) iterator.next();
        					MSSecMode m = machine.getMsMode();
        					if (MSSecMode.ENHANCED == m) {
        						waitingforleaving++;
        					}
        				}
        				if (waitingforleaving != 0) {
            				logger.debug("Waiting for {} out of {} machines to leave Enhanced MS mode", waitingforleaving, machines.size());
        					break;
        				}
        				logger.debug("All machines are now no longer configured for enhanced security");

    				// Falls through, so the bus-level check below runs in this same pass.
    				dal.setMsLevelInLdap(MSSecLevel.WAITING_FOR_BUS_RESTARTS);

        			case WAITING_FOR_BUS_RESTARTS:
        				// we wait until all servers have
        				// restarted.
        				//
        				// We test for this by checking
        				// their level is 'NONSSL'.

        				boolean allServersAreInState = true;

        				Map busslevels = dal.getMessageBusSecurityLevels();

        				if (busslevels == null || busslevels.isEmpty()) {
        					allServersAreInState = false;

        					logger.debug("No security level information found for servers");
        				} else {

        					Iterator iterator = busslevels.keySet().iterator();
        					while (iterator.hasNext()) {
        						String brokerName = (String) iterator.next();
        						 MessageSecurityHandler.ServerMSSecLevel busl 
    					             = (MessageSecurityHandler.ServerMSSecLevel) busslevels.get(brokerName);

    						logger.debug("Broker {}'s level is {}", brokerName, busl);
    						if (MessageSecurityHandler.ServerMSSecLevel.NONSSL != busl) {
    							allServersAreInState = false;
    							break;
    						}
        					}
        				}


        				if (!allServersAreInState) {
        					logger.debug("Waiting for some server to get their message security level as NONSSL");

        					break;
        				}

        				// Completes the way back; on later passes in this mode the NOTSET case
        				// does nothing.
        				dal.setMsLevelInLdap(MSSecLevel.NOTSET);

        				break;
        			default:
        				logger.error("Unsupported Msg Security level: {}", mslevel);
        				break;
        			}
        		}
        	} catch (MessageSecurityException e) {
        		logger.error("Failed to get MS Mode and Level");
        		if (logger.isDebugEnabled()) logger.debug("Failed to get MS Mode and Level", e);
        	}

        	// Reached on every path, the error path included, so passes are always spaced by the
        	// interval.
        	looperWait(statusCheckInterval);
        }

        protected void looperStartup() {
        	// Binds the task to the singleton, so its reads and writes go through the LDAP-backed
        	// manager.
        	dal = EnhancedSecurityManager.getInstance();
        }

        protected void looperTeardown() {
            /* no-op */
        }
    
        /**
         * Each call creates and registers a new task instance; the manager's start() makes this
         * call once it has loaded the initial levels.
         */
        public static void start() {
            EnhancedSecurityTask task = new EnhancedSecurityTask();
        
            registerAndStart(task);
        }
    
        void setDal(EnhancedSecurityManagerDataAccess dal) {
    	this.dal = dal;
        }

        public void setStatusCheckInterval(int ms) {
    	statusCheckInterval = ms;
        }
    }
}
