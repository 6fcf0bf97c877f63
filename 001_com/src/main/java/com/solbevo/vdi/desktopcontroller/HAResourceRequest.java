package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import EDU.oswego.cs.dl.util.concurrent.Latch;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.jms.MapMessage;

/**
 * 
 * Type used to represent HA requests published to other nodes
 * 
 */
public class HAResourceRequest 
{
	static Logger log = Logger.getLogger(HAResourceRequest.class);
	
	// Name of vc that this request is aimed at
	private String vcDn;
	
	// Details specifying the request
	private Map requestMap;
	
	// Unique guid identifying request
	private String requestId;
	
	// Response locks
	private Latch requestReady;
	
	// Response Data
	private ConcurrentReaderHashMap responseMap;
	
	//Whether this request has been cancelled
	private boolean cancelled = false;
    
    // Reference to owner to post messages etc
    private HAResourceManager theHAResourceManager;
	
	/**
	 * Each request gets a fresh random UUID, uppercased; replies are matched to it
	 * case-insensitively.
	 */
	public HAResourceRequest(HAResourceManager theHAResourceManager)
	{
		requestReady = new Latch();
		responseMap = new ConcurrentReaderHashMap();
		requestId = UUID.randomUUID().toString().toUpperCase();
		this.theHAResourceManager = theHAResourceManager;
	}
	
	public void Dispose()
	{
		theHAResourceManager = null;
	}
	
	// Cancelled by owner
	public void Cancel()
	{
		cancelled = true;
	}
	
	// Assign the details specifying the request
	public void setRequest(Map requestMap)
	{
		this.requestMap = requestMap;
	}
	
	//Accessor for Dn of vc request is aimed at
	public void setVc(String poolDn)
	{
		this.vcDn = poolDn;
	}
	
	//Accessor for unique requestId of request
	public String getRequestId()
	{
		return requestId;
	}
	
	//Determine which nodes, by nodename, we expect response from.
	public void setResponseList(ArrayList names)
	{
		// Every expected node starts with an empty String placeholder. A String value means the
		// node has not answered yet, so duplicate names collapse into one entry.
		Iterator pos = names.iterator();
		while (pos.hasNext())
		{
			responseMap.put(pos.next(), new String());
		}
	}
	
	// Accessor for response map
	public Iterator getResponse()
	{
		return responseMap.entrySet().iterator();
	}
	
	/**
	 * Counts expected nodes, answered or not.
	 */
	public int getResponseSize()
	{
		return responseMap.entrySet().size();
	}
	
	// Response handler
	public void onResponseReceived(HashMap msg)
	{
		try
		{
			// Replies to every request share the topic, so those carrying another id are ignored.
			String id = (String) msg.get("REQUESTID");
			if (!id.equalsIgnoreCase(requestId))
				return;
			Map response = Util.unflattenMap ((HashMap) msg.get("MAPPAYLOAD"));
			String responseNode = (String) msg.get("NODENAME");
			// The outstanding count covers only the other entries, so the last expected node's
			// reply releases the latch. With an empty list, the first reply carrying this id
			// releases it.
			Iterator<Map.Entry<String,Object>> responses = responseMap.entrySet().iterator();
			int outstandingResponses = 0;
			while (responses.hasNext())
			{
				Map.Entry<String, Object> entry = responses.next();
				String entryName = entry.getKey();
				if (entryName.equalsIgnoreCase(responseNode))
					entry.setValue(response);
				else
					if (entry.getValue() instanceof String)
						outstandingResponses++;
			}
			log.debug("Response received from {} for requestId={} and outstandingResponses={} ",
					new Object[]{responseNode, requestId, outstandingResponses});
			
			if (outstandingResponses == 0)
				requestReady.release();
		}
		catch (Exception e)
		{
			// A malformed reply, such as one without REQUESTID, leaves the latch unreleased, and
			// the waiter then relies on the timeout.
			log.error("Unable to process response message "+msg.toString()+" with error "+e.getMessage());
		}
	}
	
	//Request request data and pend on responses
	public boolean request()
	{
		boolean result = false;
		while (true)
		{
			// Message creation is retried until it succeeds; a failed fill returns false. A failed
			// publish marks the request cancelled, so it returns false without waiting.
			MapMessage msg = theHAResourceManager.GetPoolManager().CreateNewMapMessage();
			if (msg == null)
				continue;
			try
			{
				msg.setStringProperty("NODENAME", theHAResourceManager.GetPoolManager().nodeName);
				msg.setStringProperty("VCDN", vcDn);
				msg.setStringProperty("REQUESTID", requestId);
				msg.setStringProperty("POOLMESSAGETYPE", "HACONTROL");
				msg.setStringProperty("POOLHAMESSAGETYPE", "REQUEST");
				
				Iterator pos = requestMap.entrySet().iterator();
				while (pos.hasNext())
				{
					Map.Entry entry = (Map.Entry) pos.next();
					// JMS map message names are Strings, so other keys cannot be sent.
					if (!(entry.getKey() instanceof String))
					{
						log.error("Non string key in requestMap");
						continue;
					}
					msg.setObject((String) entry.getKey(), entry.getValue());
				}
			}
			catch (Exception e)
			{
				log.error("Unable to fill request message for requestId="+requestId+" with error "+e.getMessage());
				return false;
			}
			if (!theHAResourceManager.GetPoolManager().PublishMessage(msg))
				cancelled = true;
			break;
		} // while(true)
		
		if (cancelled)
			return false;
		
		while (true)
		{
			try
			{
				// The timeout is in seconds and attempt takes milliseconds, e.g. 30 gives 30000. A
				// timeout returns false, but replies already received stay in responseMap.
				result = requestReady.attempt(theHAResourceManager.getHARequestTimeout() * 1000);
				break;
			}
			catch (InterruptedException e)
			{
				// An interrupt restarts the full wait unless the request was cancelled.
				if (cancelled)
					break;
			}
		} //while (true)
			
		return result;
	}
}
