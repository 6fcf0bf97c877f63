package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.commonobjects.AgentAddress;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.sessionclientapi.SDMessage;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.StringUtils;

/**
 * EventData describes the details of an event handled by the desktop tracker.
 */
public class EventData
{
   /**
    * Types of broker event message
    */
   public static final String TYPE_PENDING = "PENDING";                         // initial session message
   public static final String TYPE_PENDING_EXPIRED = "PENDING_EXPIRED";         // A session that was created but not connected to has expired
   public static final String TYPE_CONNECT = "CONNECTED";                       // session connected
   public static final String TYPE_END = "ENDED";                               // session end logoff
   public static final String TYPE_RECONNECT = "RECONNECTED";                   // re-connection
   public static final String TYPE_DISCONNECT = "DISCONNECTED";                 // session end disconnect
   public static final String TYPE_START = "STARTUP";                           // agent started up
   public static final String TYPE_STOP = "SHUTDOWN";                           // agent shut down
   public static final String TYPE_SUSPEND = "SUSPEND";                         // VM suspend
   public static final String TYPE_RESUME = "RESUME";                           // VM resume
   public static final String TYPE_RECONFIGUREDONE = "RECONFIGUREDONE";         // VM reconfigure done
   public static final String TYPE_LOCKED = "LOCKED";                           // Client locked session
   public static final String TYPE_UNLOCKED = "UNLOCKED";                       // Client unlocked session
   public static final String TYPE_COLLABORATIONSTATECHANGE = "COLLABORATIONSTATECHANGE"; // Collaboration state change
   public static final String TYPE_AGENT_NOTIFICATION = "AGENT_NOTIFICATION";    // Notification from the agent

   /**
    * Type of the event, one of the TYPE_ constants.
    */
   public String eventType;

   /**
    * ID associated with the broker event that generated this event.
    */
   public String eventId;

   /**
    * MO ID of the virtual machine.
    */
   public String moid;

   /**
    * DN of the server.
    */
   public String serverDn;

   /**
    * DN of the server pool associated with the machine
    */
   public String serverPoolDn;

  /**
   * Address of this computer, used to know where to send messages.
   */
  public AgentAddress serverAddress = new AgentAddress();
	
  public String macAddressIPv4;
  
  public int prefixLength;

  /**
   * Capabilities reported by the agent
   */
  public String capabilities;

   /**
    * Capabilities reported by the agent
    */
   public String agentCapabilities;

   /**
    * Denotes whether the agent supports software based checkpointing
    */
   public boolean sviCheckpointSupported;

   /**
    * Drain Mode state (enabled/disabled) reported by the agent
    */
   public String drainModeState;

   /**
    * The loadIndex (load-balancing index) that is sent to the agent through Brokers.
    */
   public int loadIndex = SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue();

	/**
	 * States if RDS LB settings need to be sent to the agent.
	 */
	public boolean sendLBSettingsToAgent;
  
  /**
   * State of SVI Customizing
   */
  public long sviCustomizingStatus;
  public long sviCustomizingWaited;
  public String sviCustomizingStatusText;

   /**
    * State of accepting connnections reported by the agent
    */
   public String acceptingConnections;

   /**
    * State of the agent reported by the agent
    */
   public String agentReady;

   /**
    * An error code
    */
   public String errorCode;

   /**
    * Response sequences from the machine that sent the message.
    */
   public SDMessageManager.ResponseSequence senderResponseSequence = new SDMessageManager.ResponseSequence();

   /**
    * Active session count background monitoring viewagt can send in Stats Message every X minutes
    */
   public int sessionCount = -1;
   
   /**
    * Pending session count background monitoring viewagt can send in Stats Message every X minutes
    */
   public int pendingSessionCount = -1;
   
   /**
    * Connected session count background monitoring viewagt can send in Stats Message every X minutes
    */
   public int connectedSessionCount = -1;
   
   /**
    * Disconnected session count background monitoring viewagt can send in Stats Message every X minutes
    */
   public int disconnectedSessionCount = -1;

   /**
    * The broker that the agent last sent a message to.
    */
   public String activeConnectionBroker;

   /**
    * List of expected values in the common Config Leaf
    */
   public final Map<String,String> commonConfig = new HashMap<String,String>(); 

   /**
    * Add the common config parameters that have been sent in the message for this event to this EventData.
    * Any parameter found in this function is added to {@link #commonConfig}
    * @param msg
    * @throws JMSException
    */
   public void addCommonConfig(Message msg) throws JMSException {
	  
	   // The message lists its parameters in COMMONCONFIGPARAMS, and each parameter's value is held in
	   // the property COMMONCONFIG_<parameter>
	   // So for the message containg:
	   //    COMMONCONFIGPARAMS : PARAM1;PARAM2
	   //    COMMONCONFIG_PARAM1 : Param 1
	   //    COMMONCONFIG_PARAM2 : Param 2
	   // Would produce:
	   //   commonConfig.get("PARAM1") == "Param 1"
	   
	   String configParams = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "COMMONCONFIGPARAMS");
	   
	   // A missing or empty list adds nothing, and there is no legacy fallback as there is for
	   // unmanaged config.
	   if ( !StringUtils.isEmpty(configParams)) {
		   
		   // String.split drops trailing empty strings, so "PARAM1;PARAM2;" still names exactly
		   // two parameters.
		   String[] params = configParams.split(";");
		   for (String param : params) {
			   // Each listed name is looked up with the COMMONCONFIG_ prefix. Example: PARAM1 is
			   // read from COMMONCONFIG_PARAM1.
			   String value = JMSMessageSecurity.getStringPropertyOrEmptyIfExists(msg, "COMMONCONFIG_" + param);
			   // A name listed twice is read twice but stored once under its key.
			   addCommonConfig(param, value);
		   }
	   }
   }

   /**
    * Remember a `parameter` and `value` pairing, passed in from addCommonConfig meaning that the `value` should only be non-null
    * here in the case it has been set into the msg
    * 
    * @param param
    * @param value
    */
   private void addCommonConfig(String param, String value ) {
	   // Null values are skipped, so commonConfig never holds a null value. A non-null value
	   // replaces any earlier value for the same name.
	   if ( null != value) {
		   commonConfig.put(param, value);
	   }
   }


}
