/*
 * Links the agent to the desktop controller over the IPC channel named "DesktopController".
 * Incoming bytes are decoded as UTF-8 XML and turned into a response event or a notify event,
 * depending on the root element name. That event goes to the desktop manager, which the
 * constructor takes from StandaloneAgent. The static send methods work the other way: each builds
 * a request string with DesktopControllerIPCRequestFactory and passes it to
 * IpcChannelUtils.invokeMsg. A disconnect becomes a DesktopControllerLost event.
 */
package com.solbevo.vdi.agent.standalone.desktopController;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.DesktopManager;
import com.solbevo.vdi.agent.standalone.StandaloneAgent;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Element;

public class DesktopControllerIPCHandler extends IpcMsgHandler {
	private static Logger log = Logger.getLogger(DesktopControllerIPCHandler.class);
	/**
	 * Passed to the superclass and also given as the target on every outgoing invokeMsg, so both
	 * directions use the same channel name.
	 */
	private static final String DESKTOP_CONTROLLER = "DesktopController";
	protected DesktopManager manager;
	protected Element root = null;
	
	public DesktopControllerIPCHandler() {
		super(DESKTOP_CONTROLLER);
		// Read once at construction; onDisconnect checks it for null before use.
		manager = StandaloneAgent.getDesktopManager();
	}

	@Override
	public void onInvokeMsg(byte[] data, int len, long clientId) {
		// Only the first len bytes are decoded, so a buffer larger than the message is fine.
		String xml = new String(data, 0, len, StandardCharsets.UTF_8);
		log.debug(Utils.logFormat(clientId, "Get IPC message from Desktop Controller: " + xml));
		
        try {        	
	        // The root element name, compared ignoring case, picks the event class: "Response"
	        // gives an event with id and result, and "Notify" gives a logged, locked or unlocked
	        // event.
	        Element root = XmlUtils.getRootElementFromXmlString(xml);
	        String msgType = XmlUtils.getElementName(root);

	        DesktopEventTask event = null;
	        if (msgType.equalsIgnoreCase("Response")) {
	        	event = new DesktopControllerIPCResponseEvent(root, clientId);
	        } else if (msgType.equalsIgnoreCase("Notify")) {
	        	event = new DesktopControllerIPCEvent(root, clientId);
	        }
	        
	        manager.handleIPCEvent(event);
		} catch (XmlUtils.XmlUtilsException e) {
				// A parse failure is logged and the message is dropped before handleIPCEvent is
				// reached.
				log.error(Utils.logFormat(clientId, "Failed to parse xml message, exception: " + e));
		}
	}
	
	/**
	 * The length comes from the encoded bytes rather than the string, so it matches the payload
	 * even when a character takes several bytes; desktopId goes in as the client argument of
	 * invokeMsg.
	 */
	public static void sendLockScreenRequest(long desktopId) {
		String xmlString = DesktopControllerIPCRequestFactory.LockScreenRequest(desktopId);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	public static void sendUnlockScreenRequestRequest(long desktopId) {
		String xmlString = DesktopControllerIPCRequestFactory.UnlockScreenRequest(desktopId);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	/**
	 * This form writes no force attribute; the overload below writes force as "true" or "false".
	 */
	public static void sendLogoutRequest(long desktopId) {
		String xmlString = DesktopControllerIPCRequestFactory.LogoutDesktopRequest(desktopId);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	public static void sendLogoutRequest(long desktopId, boolean force) {
		String xmlString = DesktopControllerIPCRequestFactory.LogoutDesktopRequest(desktopId, force);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	/**
	 * Short form: the factory fills in monitor false, connectionId -1, no token and isApp false.
	 */
	public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> params) {
		String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, params);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	/**
	 * The empty token means no StdinStr element is written.
	 */
	public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> params, boolean monitor, long connectionId) {
		String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, params, monitor, connectionId, "", false); // here the isApp parameter is set to false, which is used to distinguish app item or not
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	/**
	 * A non-empty ipcToken adds a StdinStr element to the request; null or empty omits it.
	 */
	public static void sendStartProcessRequest(long desktopId, String name, String path, List<String> params, boolean monitor, long connectionId, String ipcToken) {
		String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, params, monitor, connectionId, ipcToken, false); // here the isApp parameter is set to false, which is used to distinguish app item or not
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	/**
	 * The only send method that sets isApp to true.
	 */
	public static void sendStartAppProcessRequest(long desktopId, String name, String path, List<String> params, boolean monitor, long connectionId) {
		String xmlString = DesktopControllerIPCRequestFactory.StartProcessRequest(desktopId, name, path, params, monitor, connectionId, "", true); // here the isApp parameter is set to true, which is used to distinguish app item or not
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	/**
	 * ConnectionId is always sent here, unlike start requests, which send it only when monitoring.
	 */
	public static void sendStopProcessRequest(long desktopId, String name, String path, long connectionId) {
		String xmlString = DesktopControllerIPCRequestFactory.StopProcessRequest(desktopId, name, path, connectionId);
		IpcChannelUtils.invokeMsg(xmlString.getBytes(), xmlString.getBytes().length, desktopId, DESKTOP_CONTROLLER);
	}
	
	@Override
	public void onDisconnect(long clientId) {
		log.debug(Utils.logFormat(clientId, "Desktop controller has disconnected"));
		
		if (manager != null) {			
			// Uses the type-only constructor, so the manager gets eventType
			// "DesktopControllerLost" with the lost client id and no user data.
			DesktopEventTask event = new DesktopControllerIPCEvent("DesktopControllerLost", clientId);
			manager.handleIPCEvent(event);
		}
	}
	@Override
	public void onConnect(long clientId) {
		log.debug(Utils.logFormat(clientId, "Desktop controller has connected"));
	}
	@Override
	public void onTimeout(long clientId) {
		// A timeout is only logged; unlike a disconnect, it raises no event for the manager.
		log.error(Utils.logFormat(clientId, "Desktop controller timeout"));
	}
}
