/*
 * Tracks the other nodes in the HA pool and routes HA control messages between them.
 * OnIncomingMessage sorts messages by their POOLHAMESSAGETYPE property. Requests and responses go
 * onto separate queues, each drained by its own HAMessageProcessor thread, while heartbeats update
 * remotePoolManagers directly on the caller's thread. DoHousekeeping moves nodes whose last
 * heartbeat is too old into missingPoolManagers, and the HAPoolManagerProcessor thread reports
 * each one to the PoolManager. newResourceRequest registers an outstanding request, onResponse
 * delivers replies to it by id, and ResourceRequestCompleted removes it. All three threads stop on
 * the shared volatile cancelled flag.
 */
package com.solbevo.vdi.desktopcontroller;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

//
//	This class lets you fire messages around a pool of objects to ask for resources. 
//
//
public class HAResourceManager {
	static Logger log = Logger.getLogger(HAResourceManager.class);

	/**
	 * A node is dropped once this many whole seconds have passed since its last heartbeat.
	 */
	final public static int TIMEOUT_POOLMANAGER = 25;				// Seconds
	final public static int	TIMEOUT_RESOURCEREQUEST	= 15; // Seconds
	/**
	 * Upper bound of the range that setHARequestTimeout clamps to; TIMEOUT_RESOURCEREQUEST is the
	 * lower bound.
	 */
	final public static int TIMEOUT_RESOURCEREQUEST_MAX = 300; // Seconds
	final static String STATUS = "STATUS";
	final static String ALL = "ALL";
	final public static int HA_THREAD_PRIORITY = 7;
	
	private volatile boolean		cancelled;
	private PoolManager		thePoolManager;
	private LinkedBlockingQueue<Map>	requestQueue;
	private LinkedBlockingQueue<Map>	responseQueue;
	/**
	 * Names of nodes that timed out but have not yet been reported. DoHousekeeping adds to it. The
	 * pool-manager thread removes a name after reporting it, and onHeartbeat removes a name when
	 * that node returns.
	 */
	private Set<String>	missingPoolManagers;
	/**
	 * Maps node name to its RemotePoolManager, whose lastAck holds the last heartbeat time in
	 * epoch milliseconds.
	 */
	public ConcurrentReaderHashMap		remotePoolManagers;
	/**
	 * Maps request id to its HAResourceRequest, from newResourceRequest until
	 * ResourceRequestCompleted.
	 */
	public ConcurrentReaderHashMap		outstandingResourceRequests;

	private int haRequestTimeout = TIMEOUT_RESOURCEREQUEST;

	protected Thread	reponseMsgThread = null;
	protected Thread	poolManagerMsgThread = null;
	protected Thread	requestMsgThread = null;
	private class HAMessageProcessor implements Runnable {
		private LinkedBlockingQueue<Map>	theQueue;
		private String messageType;

		public HAMessageProcessor(LinkedBlockingQueue<Map> queue, String msgType) {
			theQueue = queue;
			messageType = msgType;
		}

		/**
		 * Expects ARRIVEDTIME to hold a Long on the TimeUtil clock. elapsed is the time spent
		 * waiting in the queue. length runs from arrival to the end of handling. Example: arrival
		 * at 1000 and completion at 3500 give a length of 2500, which is over 2000, so a warning
		 * is logged.
		 */
		private void processMessage(HashMap msg) {
			long start = (Long)msg.get(HAResourceManager.MSG_ARRIVEDTIME);
			long elapsed = TimeUtil.getElapsedTimeMillis() - start;
			try {
			if(messageType.equalsIgnoreCase(HAResourceManager.REQUEST_MSG_TYPE)) {
				onRequest(msg);
			} else if(messageType.equalsIgnoreCase(HAResourceManager.RESPONSE_MSG_TYPE)){
				onResponse(msg);
			}
			} finally {
				long length = (TimeUtil.getElapsedTimeMillis() - start);
				if (length > 2000) {
					log.warn("HA message took a long time to process: {}: {} and queue-time {}",(length),messageType,elapsed);
					log.debug("Long running HA message: " +  msg);
				}
			}
		}

		/**
		 * cancelled is checked both before and after the blocking take, so an interrupt from Stop
		 * ends the loop. Any Throwable from handling is logged, and after a 500 ms pause the loop
		 * resumes, so one failing message does not end the thread.
		 */
		public void run() {
			HashMap msg = null;
			log.debug("HAResourceManager started");
			while(true){
				try {
					if (cancelled) {
						log.debug("HAResourceManager stopping");
						break;
					}
					msg = null;
					try {
						msg = (HashMap)theQueue.take();
					} catch (Exception Ex){
						log.debug("Failed to retrieve an item from the HAResourceManager queue: " + Ex, Ex);
					}

					if (cancelled) {
						log.debug("HAResourceManager stopping");
						break;
					}

					if (msg == null) {
						continue;
					}
					if (msg.isEmpty()) {
						log.debug("Empty HA Control message retrieved from queue.");
					}

					processMessage(msg);
				} catch (Throwable t) {
					log.error("HAResourceManager stopped unexpectedly, will restart shortly: " + t);
					log.debug("HAResourceManager stopped", t);
					log.debug("HA message:" + msg);
					if (!cancelled) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							if (!cancelled) {
								log.trace("Delay for HAResourceManager restart was interrupted");
							}
						}
					}
					log.debug("HAResourceManager restarting");
				}
			}
			thePoolManager = null;
			log.debug("HAResourceManager stopped");
		}

	};

	/**
	 * Every 500 ms it takes one missing node, tells the PoolManager that the node left, and
	 * refreshes the server list. The name is removed only after both calls, so if either throws,
	 * the name stays and is retried after the pause.
	 */
	private class HAPoolManagerProcessor implements Runnable {
		
		public void run() {
			log.debug("HAResourceManager started");
			while(true){
				try {
					if (cancelled == true){
						log.debug("HAResourceManager stopping");
						break;
					}

					if (missingPoolManagers.isEmpty()){
						Thread.sleep(500);
						continue;
					}

					String nodeName;
					// Getting an iterator from a synchronizedSet requires holding its lock.
					synchronized (missingPoolManagers) {
						nodeName = missingPoolManagers.iterator().next();
					}
					log.debug("Node " + nodeName + " left HA Pool Control");
					GetPoolManager().onPoolManagerLeft(nodeName);
					GetPoolManager().updateServerList();
					missingPoolManagers.remove(nodeName);
				} catch (Throwable t) {
					log.error("HAResourceManager stopped unexpectedly, will restart shortly: " + t);
					log.debug("HAResourceManager stopped", t);
					if (!cancelled) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							if (!cancelled) {
								log.trace("Delay for HAResourceManager restart was interrupted");
							}
						}
					}
					log.debug("HAResourceManager restarting");
				}
			}
			thePoolManager = null;
			log.debug("HAResourceManager stopped");
		}

	};

	/**
	 * Builds the queues, maps and threads but starts none of them; Start does that.
	 */
	public HAResourceManager(PoolManager thePoolManager) {
		this.requestQueue = new LinkedBlockingQueue<Map>();
		this.responseQueue = new LinkedBlockingQueue<Map>();
		this.missingPoolManagers = Collections.synchronizedSet(new HashSet<String>());
		this.remotePoolManagers = new ConcurrentReaderHashMap();
		this.outstandingResourceRequests = new ConcurrentReaderHashMap();

		this.thePoolManager = thePoolManager;

		
		HAMessageProcessor resquestProcessor = new HAMessageProcessor(this.requestQueue, REQUEST_MSG_TYPE);
		this.requestMsgThread = new Thread(resquestProcessor, "HARequestMsgThread");
		HAMessageProcessor responseProcessor = new HAMessageProcessor(this.responseQueue, RESPONSE_MSG_TYPE);
		this.reponseMsgThread = new Thread(responseProcessor, "HAReponseMsgThread");

		HAPoolManagerProcessor poolManagerProcessor = new HAPoolManagerProcessor();
		this.poolManagerMsgThread = new Thread(poolManagerProcessor, "HAPoolManagerMsgThread");
		
	}
	
	public PoolManager GetPoolManager() {
		return this.thePoolManager;
	}

	public void Start() {
		this.cancelled = false;
		// Only the two message threads get priority 7. The pool-manager thread keeps the priority
		// it inherited.
		this.requestMsgThread.setPriority(HA_THREAD_PRIORITY);
		this.reponseMsgThread.setPriority(HA_THREAD_PRIORITY);
		this.requestMsgThread.start();
		this.reponseMsgThread.start();
		this.poolManagerMsgThread.start();		
		log.debug("HAResourceManager started");
	}
	
	public void Stop() {
		// The interrupts wake threads blocked in take or sleep, so each reaches its cancelled
		// check.
		this.cancelled = true;
		this.requestMsgThread.interrupt();
		this.reponseMsgThread.interrupt();
		this.poolManagerMsgThread.interrupt();
		this.thePoolManager = null;		
		log.debug("HAResourceManager stopped");
	}
	
	/**
	 * Joins the threads in order. An interrupt while not cancelled restarts all three joins.
	 * Returns false after Stop.
	 */
	public boolean doWait() {
		while(true) {
			try {
				this.requestMsgThread.join();
				this.reponseMsgThread.join();
				this.poolManagerMsgThread.join();
			} catch (InterruptedException E) {
				if (cancelled == true)
					return !cancelled;
                        
				continue;
			}
                        
			return !cancelled;
		}
	}
		
	/**
	 * The type is matched case-insensitively through toUpperCase. A message with a missing type is
	 * logged and dropped. If put is interrupted, the message is dropped without logging.
	 */
	public void OnIncomingMessage(Map msg) {	
		String messageType = (String)msg.get(POOLHAMESSAGE_TYPE);
		if (messageType == null) {
			log.warn("HA message received with missing type");
			return;
		}

		try {
			switch(messageType.toUpperCase()) {
			case REQUEST_MSG_TYPE : requestQueue.put(msg);
				break;
			case RESPONSE_MSG_TYPE : responseQueue.put(msg);
				break;
			case HEARTBEAT : onHeartbeat((HashMap)msg);				
				break;
			default : log.warn("HA message received with unknown type: {}",messageType);
			}
		}catch (InterruptedException Ex){
		}
	}

	/**
	 * Returns null when no remote node is known. Otherwise the response list is a snapshot of the
	 * node names known right now, so nodes that join later are not expected to answer.
	 */
	public HAResourceRequest newResourceRequest(String vcDn) {

		if(remotePoolManagers.size() == 0) {
			return null;
		}

		HAResourceRequest haResourceRequest = new HAResourceRequest(this);
		haResourceRequest.setVc(vcDn);

		ArrayList<String> poolManagers = new ArrayList<String>(remotePoolManagers.keySet());

		haResourceRequest.setResponseList(poolManagers);

		outstandingResourceRequests.put(haResourceRequest.getRequestId(), haResourceRequest);

		return haResourceRequest;
	}

	/**
	 * A normal resource request whose payload is STATUS=ALL; it too is null when no remote node is
	 * known.
	 */
	public HAResourceRequest newStatusRequest(String vcDn) {
		HAResourceRequest r = newResourceRequest(vcDn);
		if (r != null) {
			Map<String,String> m = new HashMap<String,String>();
			m.put(STATUS, ALL);
			r.setRequest(m);
		}
		return r;
	}

	/**
	 * Null is ignored. The id is matched case-insensitively while scanning the map, and the
	 * request is disposed even if no entry was found.
	 */
	public void ResourceRequestCompleted(HAResourceRequest haResourceRequest) {
		if(haResourceRequest == null) {
			return;
		}

		Iterator pos = outstandingResourceRequests.entrySet().iterator();
		while (pos.hasNext()) {
			Map.Entry entry = (Map.Entry) pos.next();
			String requestId = ((String)entry.getKey());
			if (requestId.equalsIgnoreCase(haResourceRequest.getRequestId())) {
				pos.remove();
				break;
			}
		}

		haResourceRequest.Dispose();
	}

	/**
	 * Replies from this node are ignored. Replies for unknown or already completed ids are logged
	 * and dropped. This lookup is exact-case, unlike the removal in ResourceRequestCompleted.
	 */
	private void onResponse(HashMap msg)
	{
		String requestId = (String)msg.get(HAResourceManager.REQUESTID);
		String respondingNodeName = (String)msg.get(HAResourceManager.NODENAME);

		if(respondingNodeName.equalsIgnoreCase(thePoolManager.nodeName)) {
			return;
		}

		HAResourceRequest haResourceRequest = (HAResourceRequest)outstandingResourceRequests.get(requestId);
		if (haResourceRequest != null){
			haResourceRequest.onResponseReceived(msg);
		} else {
			log.debug( "No outstanding request for id " + requestId + " containing " + msg.toString());
		}
	}

	/**
	 * Requests from this node are ignored. Without a controller for the VC DN, a Nack with a
	 * reason is sent at once. Otherwise the controller receives the response object and answers
	 * through it.
	 */
	private void onRequest(HashMap msg) {
		String vcDn = (String)msg.get(HAResourceManager.VCDN);
		String nodeName = (String)msg.get(HAResourceManager.NODENAME);

		if(nodeName.equalsIgnoreCase(thePoolManager.nodeName)) {
			return;
		}

		IPendingOpsController targetController = thePoolManager.getPendingOpsController(vcDn);
		HAResourceResponse haResourceResponse = new HAResourceResponse(this, msg);

		if(targetController == null) {
			log.debug( "Message received for non-existent pool controller " + vcDn);

			haResourceResponse.SetResponse("TRANSACTIONSTATE", "Nack");
			haResourceResponse.SetResponse("REASON", "No such controller or controller not ready");

			haResourceResponse.Respond();
			return;
		}
		
		targetController.OnHaRequest(haResourceResponse);
	}

	/**
	 * Property names and values used in HA control messages.
	 */
	final static String HEARTBEAT = "HEARTBEAT";
	final static String MSG_ARRIVEDTIME = "ARRIVEDTIME";
	final static String NODENAME = "NODENAME";
	final static String POOLMESSAGETYPE = "POOLMESSAGETYPE";
	final static String POOLHAMESSAGE_TYPE = "POOLHAMESSAGETYPE";
	final static String POOLMESSAGETYPE_HACONTROL = "HACONTROL";
	final static String REQUEST_MSG_TYPE = "REQUEST";
	final static String RESPONSE_MSG_TYPE = "RESPONSE";

	final static String SERVERPOOLDN = "SERVERPOOLDN";

	final static String TEXTPAYLOAD = "TEXTPAYLOAD";
	final static String MAPPAYLOAD = "MAPPAYLOAD";

	final static String REQUESTID = "REQUESTID";
	final static String VCDN = "VCDN";
	final static String RESPONSE = "RESPONSE";


	/**
	 * A known node only has lastAck refreshed. A new node is added and taken out of
	 * missingPoolManagers, so a node that returns before its departure is reported is not reported
	 * as having left.
	 */
	private void onHeartbeat(HashMap msg)
	{
		String nodeName = (String) msg.get(HAResourceManager.NODENAME);
		if (nodeName == null || nodeName.length() == 0) {
			log.error("Received heartbeat with missing nodename");
			return;
		}

		if (nodeName.equalsIgnoreCase(thePoolManager.nodeName)) {
			return;
		}
			
		RemotePoolManager remotePoolManager = (RemotePoolManager)remotePoolManagers.get(nodeName);
		if (remotePoolManager != null){
			remotePoolManager.lastAck = System.currentTimeMillis();
			return;
		}

		remotePoolManager = new RemotePoolManager();
		remotePoolManager.lastAck = System.currentTimeMillis();
		remotePoolManager.nodeName = nodeName;
		remotePoolManagers.put(nodeName, remotePoolManager);
		missingPoolManagers.remove(nodeName);

		log.debug("Node " + nodeName + " joined HA Pool Control");
	}
	
	// This should be called periodically to get rid of Pool managers that have
	// gone away.. From the
	// pool of available remote pool managers.
	public void DoHousekeeping()
	{
		Iterator pos = remotePoolManagers.values().iterator();
		long now = System.currentTimeMillis();

		while (pos.hasNext()) {
			RemotePoolManager remotePoolManager = (RemotePoolManager) pos.next();
			long then = remotePoolManager.lastAck;
			// Uses integer division into seconds. For example, 25999 ms gives 25, which is not
			// over 25, so the node is kept; 26000 ms gives 26, so it is dropped.
			if (((now - then) / 1000) > TIMEOUT_POOLMANAGER) {
				pos.remove();
				missingPoolManagers.add(remotePoolManager.nodeName);
			}
		}
	}

	public void setHARequestTimeout(int haRequestTimeout) {
		// Clamps to 15..300 seconds: 5 becomes 15, 600 becomes 300, and 60 stays 60.
		int effectiveHARequestTimeout = Math.min(TIMEOUT_RESOURCEREQUEST_MAX, Math.max(TIMEOUT_RESOURCEREQUEST, haRequestTimeout));
		log.debug("Setting HA request timeout to {} seconds.", effectiveHARequestTimeout);
		this.haRequestTimeout = effectiveHARequestTimeout;
	}

	public int getHARequestTimeout() {
		return this.haRequestTimeout;
	}
}
