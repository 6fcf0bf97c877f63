/*
 * Builds a JMSRouter named "router1" that points at the local host on the default router port.
 */
package com.solbevo.vdi.servercommon.jms;

import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSUtil;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;

import java.util.Properties;

import net.calvero.modules.jms.JMSRouter;
import net.calvero.modules.jms.JMSRouterServer;

public class JMSRouterServerImpl implements JMSRouterServer {

	@Override
	public JMSRouter getDefaultRouter(String username) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("router1.swiftmq_host", "localhost");
		props.setProperty("router1.swiftmq_port", JMSRouter.getDefaultRouterPort());
		// Uses the caller's username when one is given; otherwise it derives one from a broker
		// identity for this computer and turns a failure into a plain Exception.
		String user = null;
		if(username != null){
			user = username;
		}
		else{
			Identity id;
			try {
				id = new Identity(Identity.IdentityType.BROKER, JMSUtil.COMPUTER_NAME);
				user = id.toString();
			} catch (MessageSecurityException e) {
				throw new Exception("Failed to create username for default router", e);
			}
		}
		props.setProperty("router1.username", user);
		return new JMSRouter(props, "router1");
	}

}
