/*
 * Answers a getPodHealth request on the receiving server by asking the server utilities for a
 * health map and turning it into a GetPodHealthVipaReply. The reply is OK only when that map has a
 * "health" entry; then it also gets the current pod id, the current pod endpoint id, this server's
 * clock and the global SSL flag. The optional schema-master and partition-migration entries are
 * copied only when present. Any exception along the way produces a failed reply instead of being
 * thrown.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.data.ITopologyManager;
import com.solbevo.vdi.linkedmode.data.Pod;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.linkedmode.vipa.IVipaServer;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.VipaHttpServletRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Request parameters used by getPodHealth VIPA operation.
 */
public class GetPodHealthVipaRequest extends VipaRequest {

	private static final Logger logger = Logger.getLogger(GetPodHealthVipaRequest.class);
	
	/** message type */
	public static final String MESSAGE_TYPE = "getPodHealth";
	
	/**
	 * Sets only the message type; unlike the targeted constructor it leaves the endpoint policy as
	 * the base class sets it.
	 */
	public GetPodHealthVipaRequest() {
		super( MESSAGE_TYPE );
	}

	public GetPodHealthVipaRequest( boolean crumb, VipaRequest.Target target, String mappingID ) {
		super( MESSAGE_TYPE, crumb, target, mappingID );
		// Requests built with a target always carry the ALL endpoint policy.
		setEndpointPolicy(EndpointPolicy.ALL);
	}
	
	@Override
	public VipaReply processMessage(IVipaServer vipaServer) throws VipaException {
		
		// Created before the try block so both the success path and the catch return the same
		// reply, carrying this request's breadcrumb flag.
		GetPodHealthVipaReply vipaReply = new GetPodHealthVipaReply(isBreadcrumbTrail());
		
		if (logger.isDebugEnabled()){
			logger.debug("LMV: " + this.toString());
		}
		
		Map<String, Object> healthInfo = null;
		
		VipaHttpServletRequest vipaHttpRequest = vipaServer.getTrustedRequest();
		
		try {
			healthInfo = vipaServer.getServerUtils().
						getPodHealth(vipaHttpRequest, vipaReply);

			// The "health" key alone decides success; without it the reply is marked failed and
			// none of the pod fields below are set.
			if (healthInfo.containsKey("health")) {
				vipaReply.setReplyStatus("OK");				
				// The generic cast is unchecked. A non-Map value fails here with
				// ClassCastException, which the catch below turns into a failed reply.
				@SuppressWarnings("unchecked")
				Map<String, com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState> health = (Map<String, com.solbevo.vdi.linkedmode.ILinkedModeUtils.EndpointState>) healthInfo.get("health");
				
				ITopologyManager topologyManager = vipaServer.getTopologyManager();
				Pod currentPod = topologyManager.getCurrentPod();
				String currentEndpointId = topologyManager.getCurrentPodEndpoint().getId();
				
				// Milliseconds since the epoch on the replying server, taken after the health map
				// was gathered.
				long localTime = System.currentTimeMillis();
				
				vipaReply.setPodId(currentPod.getId());
				vipaReply.setEndpointId(currentEndpointId);
				vipaReply.setEndpointHealth(health);
				vipaReply.setLocalTime(localTime);
				
				// Absent optional keys leave the matching reply fields at their defaults.
				if (healthInfo.containsKey("globalSchemaMasterEndPoint")) {
					vipaReply.setGlobalSchemaMasterEndPoint((String)healthInfo.get("globalSchemaMasterEndPoint"));
				}
				
				if ( healthInfo.containsKey("partitionMigrationData") ) {
					vipaReply.setPartitionMigrationData((Map<String,Integer>)healthInfo.get("partitionMigrationData"));
				}
				
				vipaReply.setGlobalSslConfigEnabled(LinkedModeDataUtil.GlobalPropertiesUtil.isGlobalSslConfigEnabled());
			} else {
				vipaReply.markAsFailed("health information missing");
			}						
			
		} catch (Exception e) {
			// A null map from getPodHealth also ends here, through the NullPointerException at the
			// containsKey call.
			if (logger.isDebugEnabled()){
				logger.debug("LMV: Exception in getPodHealth");
			}
			
			return vipaReply.markAsFailed(e.getMessage());
		}
		
		return vipaReply;
	}	
		
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints only the class name, because this request carries no fields of its own.
		builder.append(this.getClass().getSimpleName() + " []");
		return builder.toString();
	}

}
