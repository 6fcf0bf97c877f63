package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.MapMessage;

/**
 * This class represents the response to an HA request received by the HAResourceManager.
 * The response details are collected and published back on the pool topic.
 */

public class HAResourceResponse 
{
	static Logger log = Logger.getLogger(HAResourceResponse.class);

	// Uniquely identifies request/response
	private String requestId;

	//Name of vc this message is intended for
	private String vcDn;

	// Node that sent the request
	private String nodeName;

	// Payload of ha request 
	final private Map requestMap;

	// Payload for ha response
	final private ConcurrentReaderHashMap responseMap;

	//Whether this response has been cancelled
	private boolean cancelled = false;

	// Owning HA resource manager used to publish the response
	private HAResourceManager theHAResourceManager;

	/**
	 * MAPPAYLOAD must be a Map, because unmodifiableMap throws NullPointerException on null.
	 */
	public HAResourceResponse(HAResourceManager theHAResourceManager, HashMap request)
	{
		requestMap  = Collections.unmodifiableMap((Map) request.get("MAPPAYLOAD"));
		responseMap =  new ConcurrentReaderHashMap();
		vcDn = (String) request.get("VCDN");
		nodeName = (String) request.get("NODENAME");
		requestId = (String) request.get("REQUESTID");

		this.theHAResourceManager = theHAResourceManager;
	}

	public String GetRequestId()
	{
		return requestId;
	}

	public String GetNodeName()
	{
		return nodeName;
	}

	/**
	 * Returns null for an absent key. A non-String value throws ClassCastException.
	 */
	public String GetRequestItem(String key)
	{
		return (String) requestMap.get(key);
	}
	
	public void SetResponse(String key, Object value)
	{
		this.responseMap.put(key, value);
	}

	public boolean Respond()
	{
		MapMessage msg;
		while (true)
		{
			// Message creation is retried until it succeeds.
			msg = theHAResourceManager.GetPoolManager().CreateNewMapMessage();
			if (msg != null)
				break;
			log.debug("Unable to respond to requestId: {}", new Object[]{requestId});
		}
		log.debug("Publishing the response for requestId: {}", new Object[]{requestId});
		try
		{			
			msg.setStringProperty("NODENAME", theHAResourceManager.GetPoolManager().nodeName);
			msg.setStringProperty("VCDN", vcDn);
			msg.setStringProperty("REQUESTID", requestId);
			msg.setStringProperty("POOLMESSAGETYPE", "HACONTROL");
			msg.setStringProperty("POOLHAMESSAGETYPE", "RESPONSE");
			// The response map is flattened for sending, and the requester unflattens it. Only
			// String values are copied, and any others are dropped without a log entry.
			Iterator pos = Util.flattenMap(responseMap).entrySet().iterator();
			while (pos.hasNext())
			{
				Map.Entry entry = (Map.Entry) pos.next();
				if (!(entry.getKey() instanceof String))
				{
					log.error("Non string key in requestMap");
					continue;
				}
				if (entry.getValue() instanceof String )
					msg.setObject((String) entry.getKey(), entry.getValue());
			}			
		}
		catch (Exception e)
		{
			log.error("Unable to process HA response - "+e.getMessage());
			return false;
		}

		// Publish the response
		if (!theHAResourceManager.GetPoolManager().PublishMessage(msg))
		{
			log.debug("Unable to respond to requestId: {}, cancelled=true", new Object[]{requestId});
			cancelled = true;
		}
		// Once a publish fails, cancelled stays true for this response.
		if (cancelled)
			return false;

		return true;
	}

	public boolean isStatusRequest()
	{
		// Matches ALL in any case. A missing STATUS item gives false.
		String statusRequest = GetRequestItem("STATUS");
		if ("ALL".equalsIgnoreCase(statusRequest))
			return true;
		else
			return false;
	}

}
