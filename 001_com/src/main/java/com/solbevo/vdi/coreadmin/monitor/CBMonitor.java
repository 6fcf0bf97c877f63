/*
 * Reports the health and metrics of one connection broker, identified by the name given to the
 * constructor. Broker membership comes from a one-level LDAP search under the server properties
 * entry, which drops any entry flagged as a security server or gateway. Status is built from
 * several sources in turn: LDAP membership, the freshness of the broker's object in the
 * "BrokerHealth" tracker, a global LDAP message-security level, and the broker's object in the
 * "SGHealth" tracker. Metric getters read the broker's tracker object, keyed by the upper-cased
 * name, and fall back to -1 or "" when data is missing. toPropertyBag gathers all of these into
 * one bag.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Instances hold only the two name forms. The LDAP pool and both trackers are static, so every
 * CBMonitor shares them.
 */
public class CBMonitor implements Monitor {

   protected static final Logger log = Logger.getLogger(CBMonitor.class);
	
	/**
	 * Shared context pool. Each method borrows a context and returns it through Util.closeContext
	 * in a finally block.
	 */
	private static LdapContextManager ldap = LdapContextManager.getInstance();
	
	/**
	 * Secure gateway state strings are compared with this value. Any other non-null state adds a
	 * not-available status.
	 */
	private static final String AVAILABLE = "AVAILABLE";
	
	/**
	 * A value of "1" marks the server entry as a security server, so it is left out of the broker
	 * list.
	 */
	private static final String SECURITY_SERVER_ATTR = "pae-VDMSecurityServer";
	
	/**
	 * A value of "1" marks the server entry as a gateway, so it is left out of the broker list.
	 */
	private static final String GATEWAY_ATTR = "pae-VDMGateway";
    
	/**
	 * Read from the global common entry. Its value is compared with the name of
	 * MSSecLevel.WAITING_FOR_BUS_RESTARTS.
	 */
	private static final String MESSAGE_SECURITY_LEVEL = "pae-MsgSecLevel";
    
	/**
	 * Search base for the broker query. With ONELEVEL_SCOPE, only the direct children of this
	 * entry are returned.
	 */
	public static final String PREFIX_SERVER_PROPERTIES = "OU=Server,OU=Properties";
	public static final String PREFIX_GLOBAL_PROPERTIES = "CN=Common,OU=Global,OU=Properties";
	
	/**
	 * 180 * 1000 = 180000 ms. A last update 200000 ms old counts as down. Because the test is a
	 * strict >, an update exactly 180000 ms old still counts as alive.
	 */
	public static final long timeForBrokerNotAlive = 180*1000; // 3 min 
	private static final int MAX_DAYS_TO_UPDATE_SOLBEVO_LICENSE = 60;
  
	/**
	 * Each constant's toString() is the key used to read the tracker object, so renaming a
	 * constant changes which value is read.
	 */
	public enum TrackerAttributes {
		
		ATTR_BROKER_VERSION, // boker version AB-xx.xx.xx
		ATTR_BROKER_BUILD, // broker build
		ATTR_BROKER_DNS, // broker DNS name
		ATTR_BROKER_IP, // broker IP address 
		ATTR_BROKER_CLUSTERID, // cluster name
		ATTR_BROKER_NUM_SESSIONS, // number of current sessions
      ATTR_BROKER_NUM_SESSION_HIGH, // max number of sessions since startup or last reset
      ATTR_PSG_NUM_SESSIONS, // number of sessions in PSG
      ATTR_BSG_NUM_SESSIONS, // number of sessions in BSG
      ATTR_RDP_NUM_SESSIONS, // number of RDP sessions
      ATTR_AGENT_PCOIP_NUM_SESSIONS,
      ATTR_AGENT_BLAST_NUM_SESSIONS,
      ATTR_AGENT_RDP_NUM_SESSIONS,
		ATTR_BROKER_NUM_SVI_SESSIONS, // number of svi sessions
		ATTR_BROKER_NUM_SVI_SESSIONS_HIGH, // number of max svi sessions since startup or last reset
		ATTR_BROKER_NETBIOSNAME, // broker netbios name
		ATTR_BROKER_CPU_USAGE_PERCENTAGE,
		ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE,
		ATTR_BROKER_TOTAL_MEMORY,
		ATTR_BROKER_FREE_MEMORY,		
		ATTR_BROKER_PROCESSOR_QUEUE_LENGTH,		
		ATTR_BROKER_PAGES_INPUT_PER_SEC,		
		ATTR_BROKER_PAGES_OUTPUT_PER_SEC,
		ATTR_BROKER_DISK_IOPS,
		ATTR_BROKER_DISK_QUEUE_LENGTH,
		ATTR_BROKER_AVG_DISK_SEC_PER_READ,
		ATTR_BROKER_AVG_DISK_SEC_PER_WRITE,
		
		ATTR_UNRECOGNIZED_XML_API_REQUEST, // indicates the number of times that a client has gotten an unrecognized XML API request
		
		ATTR_CRL_SERVICE_STATUS,
		
      ATTR_NODE_HEALTH_REASON,
      
		ATTR_BROKER_OS_VERSION, // boker OS version
		ATTR_BROKER_TOOLS_STATUS, // VMTools status
      
		ATTR_LOCAL_SCHEMA_MASTER,
	
		ATTR_GLOBAL_SCHEMA_MASTER,
		
        ATTR_BROKER_HACONTROL_SUPPORT, //To check HAControl JMS Support
		
		ATTR_BROKER_INSTALL_DATE,
		ATTR_THUMBPRINT_BROADCAST,
		ATTR_BROKER_PARTITION_MIGRATION_DATA
	};
	
	/**
	 * Both trackers are looked up once, when the class loads. They are then shared by every
	 * instance.
	 */
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	
	public static final String BROKER_HEALTH_TRACKER_NAME = "BrokerHealth";
	
	private static final TrackerInstance brokerTracker = trackerManager.getTrackerInstance(BROKER_HEALTH_TRACKER_NAME);

	private static final TrackerInstance sgHealthTracker = trackerManager.getTrackerInstance("SGHealth");
	
	/**
	 * Upper-cased form of the name. It is the key for both tracker lookups, and the value that
	 * isBrokerKnown compares without regard to case.
	 */
	private String brokerTrackerId;

	/**
	 * Name as passed in, with its original casing. It is reported as "id".
	 */
	private String brokerName;
	
	// Return a list of broker names 
	// If a server listed under the servers OU has neither pae-VDMSecurityServer 
	// nor pae-VDMGateway set to "1" then it is viewed as a CB
	public static List<String> getBrokerNames() {
		// Never throws. Every failure path returns the list, which is empty or partly filled.
		DirContext context = null;
		List<String> brokerList = new LinkedList<String>();
		
		// If no context can be borrowed, the method returns before the try/finally below, so
		// nothing needs closing.
		try {
		   context = ldap.getLdapContext();		
		}catch (Exception e){
			if(log.isDebugEnabled()) {
				log.debug ("Unable to obtain LDAP context to identify brokers", e);
			}
			log.error ("Unable to obtain LDAP context to identify brokers");
			return brokerList;
		}
		
		try {			
			// Task Query for broker attributes
			String searchString = "(objectClass=pae-PropertyObject)";
			// Array for required Search Results
			String[] taskAttributesRequired = {"cn",
						   SECURITY_SERVER_ATTR,
						   GATEWAY_ATTR};
			// getSearchResult returns null on a NamingException. The loop guard then yields an
			// empty list.
			NamingEnumeration<SearchResult> serverQuery = getSearchResult(context, searchString,
					SearchControls.ONELEVEL_SCOPE, taskAttributesRequired);
			// Task Query Result Handler
			while ((serverQuery != null) && (serverQuery.hasMoreElements())) {
				SearchResult searchResult = serverQuery.next();
				Attributes entry = searchResult.getAttributes();
				Attribute attrCn = entry.get("cn");
				Attribute attrServerType = entry.get(SECURITY_SERVER_ATTR);
				Attribute attrGatewayType = entry.get(GATEWAY_ATTR);  
				// Any exception while reading entries jumps to the catch below, which returns the
				// names gathered up to that point.
				String brokerId = (String)attrCn.get();
				
				// An absent attribute, or any value other than "1" (for example "0"), keeps the
				// entry as a broker.
				if (attrServerType!=null) {
					String serverType = (String)attrServerType.get();					
					// If it is a Security Server, skip over it
					if("1".equals(serverType)) {
						continue;
					}
				}
				
				if (attrGatewayType!=null) {
					String gatewayType = (String)attrGatewayType.get();
					// If it is a Gateway, skip over it
					if("1".equals(gatewayType)) {
						continue;
					}
				}
				// At this point it has to be CB
				brokerList.add(brokerId);
			}
		} catch (Exception e) {
			// The full stack trace is logged only at debug level. The error line carries just the
			// message.
			log.debug ("Unexpected error in when looking for brokers: " + e, e);
			log.error ("Unexpected error in when looking for brokers: " + e);
			return brokerList;
		}
		finally {
			// Request to return LDAP Context back into the Pool.
			Util.closeContext(context, false);
		}
		return brokerList;
	}
   
	/**
	 * Searches below PREFIX_SERVER_PROPERTIES for the given filter, scope and returned attributes.
	 * It returns null on a NamingException. The caller closes the context only after it has
	 * finished iterating the results.
	 */
	private static NamingEnumeration<SearchResult> getSearchResult(DirContext context, String searchString, int scope,
			String[] taskAttrRequired) {
		NamingEnumeration<SearchResult> serverQuery = null;
		try {
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(taskAttrRequired);
			controls.setSearchScope(scope);
			serverQuery = context.search(PREFIX_SERVER_PROPERTIES, searchString, controls);
		} catch (NamingException e) {
			log.error("error while fetching the {}  from LDAP ",taskAttrRequired, e);
		}

		return serverQuery;
	}
	
	/**
	 * Values that getStatusInfo returns as a list. The list can hold several at once, for example
	 * DOWN together with RESTART_REQUIRED.
	 */
	public enum CBStatus { 
		NOT_KNOWN,
		NOT_FOUND,
		DOWN,
		PSG_NOT_AVAILABLE,
		BSG_NOT_AVAILABLE,
		OK,
        RESTART_REQUIRED,
	}
   
   public enum NodeHealthReason {
      CANNOT_FORM_CLUSTER
   }
   
    /**
     * Runs the full LDAP broker search on every call. It matches the upper-cased id against each
     * name without regard to case, so "cb1" matches "CB1".
     */
    private boolean  isBrokerKnown()
    {
 	  List<String> brokers = getBrokerNames();
       for(String broker : brokers) {
    	  if (broker.equalsIgnoreCase(brokerTrackerId)){
    		  return true;
    	  }
       }
       return false;
    }
	
    /**
     * Returns true only when the global message-security level equals WAITING_FOR_BUS_RESTARTS. A
     * missing context, entry or attribute, or any other failure, gives false.
     */
    private boolean isBrokerRestartRequired() {
           //Read broker restart status from LDAP
           DirContext context = null;
           try {
              context = ldap.getLdapContext();
           } catch (Exception e) {
                  log.debug("Unable to obtain LDAP context to identify brokers", e);
                  return false;
           }

           try {
              try {
                  String[] taskGlobalAttributesRequired = {"cn", MESSAGE_SECURITY_LEVEL};
                  Attributes globalEntry = context.getAttributes(PREFIX_GLOBAL_PROPERTIES,taskGlobalAttributesRequired );
                  Attribute attrGlobalLevel = globalEntry.get(MESSAGE_SECURITY_LEVEL);
                  // A missing attribute makes this line throw. The inner catch logs it, and the
                  // method falls through to return false.
                  String msgSecLevel = attrGlobalLevel.get().toString();
                  if (MessageSecurityHandler.MSSecLevel.WAITING_FOR_BUS_RESTARTS.name().equals(msgSecLevel)) {
                     return true;
                  }
               }
               catch (Exception e)
               {
                  log.debug("error while fetching the {} from LDAP ", MESSAGE_SECURITY_LEVEL, e);
                  log.error("error while fetching the {} from LDAP ", MESSAGE_SECURITY_LEVEL, e);
               }
            } finally {
            	// Request to return LDAP Context back into the Pool.
            	Util.closeContext(context, false);
            }
        return false;
    }
 
    /**
     * Returns "" when the tracker has no object for this broker, so callers can tell that case
     * from a present object.
     */
    private String getStringFromTracker(TrackerAttributes attr) {
 	  
 	  TrackerObject tObject = brokerTracker.getTrackerObject(brokerTrackerId);
 	  
 	  if (tObject == null) {
 		 log.debug ("Could not get broker information for broker " + brokerTrackerId);
 		 return "";
 	  }
 	  
 	  return tObject.getString(attr.toString());
   }
    
    /**
     * Uses -1 as the sentinel both for a missing tracker object and for a missing value, so
     * callers cannot tell the two apart.
     */
    private Integer getIntegerFromTracker(TrackerAttributes attr) {
  	  
  	  TrackerObject tObject = brokerTracker.getTrackerObject(brokerTrackerId);
  	  
  	  if (tObject == null) {
  		 log.debug ("Could not get broker information for broker " + brokerTrackerId);
  		 return -1;
  	  }
  	  
  	  Integer value = tObject.getInteger(attr.toString());
  	  
  	  if (value == null) {
  		 log.trace ("Value is null for {}, {}", attr, brokerTrackerId);
  		 return -1;
  	  }
  	  
  	  return value;
    }
    
    /**
     * Uses the same staleness test as getStatusInfo. A broker that has never synced counts as not
     * alive.
     */
    public boolean isAlive() {
  	  TrackerObject tObject = brokerTracker.getTrackerObject(brokerTrackerId);
  	  
  	  if (tObject == null) {
  		  // means broker never synchronized with tracker, it is not alive
  		  return false;
  	  }
  	  
      long updateTime = tObject.getLong("HEALTH_LAST_UPDATE_TIME");
      long currentTime = System.currentTimeMillis();
      
      if (currentTime - updateTime > timeForBrokerNotAlive) {
    	  // means broker is not alive
    	  return false;
      }
      return true;
    }

   /**
    * Builds an ordered status list. Stale with restart pending gives [DOWN, RESTART_REQUIRED].
    * Fresh with no gateway data gives [OK, PSG_NOT_AVAILABLE, BSG_NOT_AVAILABLE], with
    * RESTART_REQUIRED placed first if it applies.
    */
   public List<CBStatus> getStatusInfo() {

      List<CBStatus> status = new LinkedList<CBStatus>();

      // NOT_KNOWN is returned alone, before any tracker read, so unlisted brokers never reach the
      // later checks.
      if (!isBrokerKnown()) {
    	  // There is no broker with this name registered in the system
    	  status.add(CBStatus.NOT_KNOWN);
    	  return status;
      }
      
      TrackerObject tObject = brokerTracker.getTrackerObject(brokerTrackerId);
      
      if (tObject == null) {
    	  // us this status if broker is known but has never been synced
    	  status.add(CBStatus.NOT_FOUND);
    	  return status;
      }
      
      // Regardless of service status, restart required can happen
      if (isBrokerRestartRequired()) {
         status.add(CBStatus.RESTART_REQUIRED);
      }

      // The restart check comes before the staleness check, so a down broker can still report
      // RESTART_REQUIRED.
      long updateTime = tObject.getLong("HEALTH_LAST_UPDATE_TIME");
      long currentTime = System.currentTimeMillis();
      
      if (currentTime - updateTime > timeForBrokerNotAlive) {
    	  // means broker is not alive, we return boker down
    	  status.add(0, CBStatus.DOWN);
    	  return status;
      }
      
      // OK is appended after any RESTART_REQUIRED, so it is not always the first entry.
      status.add(CBStatus.OK);
      
	  TrackerObject healthTObject = sgHealthTracker.getTrackerObject(brokerTrackerId);

	  if (healthTObject == null) {
		  // no secure gateway health information for this broker
		  status.add(CBStatus.PSG_NOT_AVAILABLE);
		  status.add(CBStatus.BSG_NOT_AVAILABLE);
	  }
	  else {
	      
	      String psgState = healthTObject.getString(SGMonitor.TrackerAttributes.ATTR_PSG_STATE.toString());
	      // A null state adds nothing. Only a present state that differs from AVAILABLE flags the
	      // gateway.
	      if (psgState != null && !AVAILABLE.equals(psgState))
	    	  status.add(CBStatus.PSG_NOT_AVAILABLE);
	      String bsgState = healthTObject.getString(SGMonitor.TrackerAttributes.ATTR_BSG_STATE.toString());
	      if (bsgState != null && !AVAILABLE.equals(bsgState))
	    	  status.add(CBStatus.BSG_NOT_AVAILABLE);
	  
	  }
      return status;
   }
   
   /**
    * Clamps the -1 sentinel to 0. The other counters pass -1 through unchanged.
    */
   public int getNumSessions() {
 	  
 	  Integer attr = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_NUM_SESSIONS);
 	  
 	  if(attr < 0) {
 		  attr = 0;
 	  }
 	  return attr;
   }
   
   /**
    * Returns -1 when the value or the tracker object is missing.
    */
   public int getNumSessionsHigh() {
       return getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_NUM_SESSION_HIGH);
   }
   
   
   public int getNumSviSessions() {

       return getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS);
   }

   public int getNumSviSessionsHigh() {

       return getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS_HIGH);
   }
   
   public String getSoftwareVersion() {

       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_VERSION);
   }
   
   public String getSoftwareBuild() {

       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_BUILD);
   }
   
   /**
    * Comes from the constructor, not from the tracker, so it is available even for unknown
    * brokers.
    */
   public String getName() {
 	  
 	  return brokerName;
   }

   public String getNetbiosName() {

       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_NETBIOSNAME);
   }
   
   public String getDNS() {
 	  
       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_DNS);
   }
   
   public String getIP() {
 	  
       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_IP);
   }

   public String getClusterId() {
 	     
       return getStringFromTracker(TrackerAttributes.ATTR_BROKER_CLUSTERID);
   }
   
   public int getUnrecognizedXMLApiRequestsCount () {

       return getIntegerFromTracker(TrackerAttributes.ATTR_UNRECOGNIZED_XML_API_REQUEST); 

   }
   
   public String getCrlServiceStatus() {
	  
       return getStringFromTracker(TrackerAttributes.ATTR_CRL_SERVICE_STATUS);
   }
   
   /**
    * get the list of broker names
    * 
    * @return broker names
    */

    public static List<String> getAllCBMonitorIdentities()
    {
      // Performs the same LDAP search as getBrokerNames, with the same empty-list behaviour on
      // failure.
      return getBrokerNames();
    }

   
   /**
    * getStatusInfo and isAlive each read the tracker on their own, and each getter reads it again.
    * One bag can therefore mix values taken at slightly different moments. Integer counters are
    * joined to "" to turn them into strings.
    */
   @Override
   public PropertyBag toPropertyBag() {
	      PropertyBag statusBag = new PropertyBag();
	      
	      List<CBStatus> statusInfo = getStatusInfo();

	      for (CBStatus status : statusInfo) {
	         // Each status is added under the same key "status", one entry per list element, in
	         // list order.
	         statusBag.add("status", status.toString());
	      }

	      PropertyBag result = new PropertyBag();
	      result.add("id", brokerName);
	      
	      result.addBool("isAlive",  isAlive());
	      result.addBag("statusValues", statusBag);
	      
	      result.add("totalSessions", "" + getNumSessions());
	      result.add("totalSessionsHigh", "" + getNumSessionsHigh());
	      result.add("totalSVISessions", "" + getNumSviSessions());
	      result.add("totalSVISessionsHigh", "" + getNumSviSessionsHigh());
	      result.add("version",  getSoftwareVersion());
	      result.add("build", getSoftwareBuild());
	      result.add("clusterId", getClusterId());
	      result.add("dns",  getDNS());
	      result.add("netbiosName",  getNetbiosName());
	      result.add("ip", getIP());
	      result.add("cpuUsagePercentage", getCPUUsagePercentage());
	      result.add("memoryUsagePercentage", getMemoryUsagePercentage());
	      result.add("totalMemory", getTotalMemory());
	      result.add("freeMemory", getFreeMemory());
	      result.add("procQueueLength", getProcessorQueueLength());
	      result.add("pagesInputPerSec", getPagesInputPerSec());
	      result.add("pagesOutputPerSec", getPagesOutputPerSec());
	      result.add("diskIOPS", getDiskIOPS());
	      result.add("diskQueueLength", getDiskQueueLength());
	      result.add("avgDiskSecPerRead", getAvgDiskSecPerRead());
	      result.add("avgDiskSecPerWrite", getAvgDiskSecPerWrite());
	      result.add("unrecognizedXMLApiRequestsCount", "" + getUnrecognizedXMLApiRequestsCount());
	      result.add("crlServiceStatus", getCrlServiceStatus());
	      result.add("osVersion", getOSVersion());
	      result.add("toolsStatus", getToolsStatus());
	      return result;
	}

	/**
	 * brokerName must not be null, because toUpperCase is called on it.
	 */
	public CBMonitor(String brokerName) {
	 	 brokerTrackerId = brokerName.toUpperCase();
	 	 this.brokerName = brokerName;
	}
	
	/**
	 * When no data exists, the result is the string "-1". The other string-valued metric getters
	 * below behave the same way.
	 */
	public String getCPUUsagePercentage() {
 	  
		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_CPU_USAGE_PERCENTAGE);
		return value.toString();
	}

	public String getMemoryUsagePercentage() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE);
		return value.toString();
	}
	public String getTotalMemory() {
		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_TOTAL_MEMORY);
		return value.toString();
		
	}
	public String getFreeMemory() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_FREE_MEMORY);
		return value.toString();
	}
	public String getProcessorQueueLength() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_PROCESSOR_QUEUE_LENGTH);
		return value.toString();
	}
	
	public String getPagesInputPerSec() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_PAGES_INPUT_PER_SEC);
		return value.toString();
	}
	public String getPagesOutputPerSec() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_PAGES_OUTPUT_PER_SEC);
		return value.toString();
	}
	public String getDiskIOPS() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_DISK_IOPS);
		return value.toString();
	}

	public String getDiskQueueLength() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_DISK_QUEUE_LENGTH);
		return value.toString();
	}
	public String getAvgDiskSecPerRead() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_AVG_DISK_SEC_PER_READ);
		return value.toString();
	}
	public String getAvgDiskSecPerWrite() {

		Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_AVG_DISK_SEC_PER_WRITE);
		return value.toString();
	}

	public String getOSVersion() {
		return getStringFromTracker(TrackerAttributes.ATTR_BROKER_OS_VERSION);
	}
	
	public String getToolsStatus() {
		return getStringFromTracker(TrackerAttributes.ATTR_BROKER_TOOLS_STATUS);
	}
	
    /**
     * Missing data arrives as -1, so the result is true only when the stored value is exactly 1.
     */
    public boolean getHAControlJMSSupport() {
        Integer value = getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_HACONTROL_SUPPORT);
        return ((value != null) && (value == 1));
    }

    /**
     * Boolean.valueOf(String) is true only for "true", in any case. The "" sentinel and any other
     * text give false.
     */
    public Boolean isGlobalSchemaMaster() {
        return Boolean.valueOf(getStringFromTracker(TrackerAttributes.ATTR_GLOBAL_SCHEMA_MASTER));
    }

    /**
     * Returns -1 when no migration data or tracker object exists.
     */
    public Integer getBrokerPartitionMigrationData() {
        return getIntegerFromTracker(TrackerAttributes.ATTR_BROKER_PARTITION_MIGRATION_DATA);
    }


}
