/*
 * Receives XML messages from the blast server over the IPC channel registered under one handler
 * name, turns them into event objects, and forwards them and connection changes to a single agent
 * callback. Incoming bytes are decoded as UTF-8, and the root element name picks the event class:
 * Response builds a BlastIPCResponseEvent, Notify builds a BlastIPCEvent, and any other name is
 * logged and dropped. Requests go the other way through static helpers. Each helper builds an XML
 * string with BlastIPCRequestFactory and passes the string's bytes, their length, 0 and the
 * handler name to IpcChannelUtils.invokeMsg.
 */
package com.solbevo.vdi.agent.standalone.blastServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.ipc.IpcChannelUtils;
import com.solbevo.vdi.agent.standalone.ipc.IpcMsgHandler;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Element;

public class BlastIPCHandler extends IpcMsgHandler{
	private static Logger log = Logger.getLogger(BlastIPCHandler.class);
	/**
	 * The same name is passed to the IpcMsgHandler constructor and to every outgoing invokeMsg
	 * call, so incoming and outgoing traffic both use it.
	 */
	private static final String HANDLER_NAME = "BlastServer";
	/**
	 * May be null. Every callback checks it, so with no agent, messages are still parsed and
	 * logged but nothing is forwarded.
	 */
	protected BlastIPCHandlerAgent agent;	
	
	public BlastIPCHandler(BlastIPCHandlerAgent agent) {
		super(HANDLER_NAME);
        this.agent = agent;
    }
	
	@Override
	public void onConnect(long pid) {
		log.info("Blast server have connected.");
		if(this.agent != null) {
			this.agent.handleBlastServerConnected();
		}
	}
	
	@Override
	public void onInvokeMsg(byte[] msg, int msgLen, long pid) {
		log.info("BlastIPCHandler get IPC message");
		String xmlIPCMsg = new String(msg, 0, msgLen, StandardCharsets.UTF_8);		
		try {
			Element xmlMsg = XmlUtils.getRootElementFromXmlString(xmlIPCMsg);
			String xmlMsgType = XmlUtils.getElementName(xmlMsg);
			
			DesktopEventTask event = null;
			if(xmlMsgType.equalsIgnoreCase("Response")) {
				event = new BlastIPCResponseEvent(xmlMsg);
			} else if (xmlMsgType.equalsIgnoreCase("Notify")) {					
				event = new BlastIPCEvent(xmlMsg);
			} else {						
				log.error("Unknow the blast message type " + xmlMsgType);
				return;
			}
			
			// The Notify constructor logs its own attribute errors, so a partly filled event can
			// still reach the agent; a malformed Response is rejected and never reaches it.
			if(event != null && this.agent != null) {
				this.agent.handleIPCEvent(event);
			}			
		} catch (XmlUtils.XmlUtilsException e) {
            log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e));
        }		
	}
	
	@Override
	public void onDisconnect(long pid) {
		log.info("Blast server have lost.");
		if(this.agent != null) {
			this.agent.handleBlastServerLost();
		}
	}
	
	@Override
	public void onTimeout(long pid) {
		// A timeout is only logged. The agent is not told, unlike on connect and disconnect.
		log.error("Blast server of desktop " + pid + " timeout.");		
	}
	
	/**
	 * The address argument becomes the worker ProcessPath text in the request. Topology may be
	 * empty, in which case the attribute is left out.
	 */
	public static void sendStartSessionRequest(long reqId, long desktopId, String vAuth, String address, String topology, List<String> workerParams) {
		String sendMsgStr = BlastIPCRequestFactory.BlastStartSessionRequest(reqId, desktopId, vAuth, address, topology, workerParams);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}
	
	public static void sendStartShadowSessionRequest(long reqId, long desktopId, String vAuth, String address, List<String> workerParams) {
		String sendMsgStr = BlastIPCRequestFactory.BlastStartShadowSessionRequest(reqId, desktopId, vAuth, address, workerParams);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}
	
	public static void sendStartRecorderSessionRequest(long reqId, long desktopId, String vAuth, String address, List<String> workerParams) {
		String sendMsgStr = BlastIPCRequestFactory.BlastStartRecorderSessionRequest(reqId, desktopId, vAuth, address, workerParams);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);			
	}
	
	/**
	 * The full request text is logged only when debug logging is on.
	 */
	public static void sendTerminatetSessionRequest(long reqId, long desktopId, long connectionId, BlastIPCRequestFactory.VDPConnectionResult reason) {
		String sendMsgStr = BlastIPCRequestFactory.BlastTerminateSessionRequest(reqId, desktopId, connectionId, reason);
		if (log.isDebugEnabled()) {
			log.debug("Sending Blast terminate session IPC: " + sendMsgStr);
		}
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}
	
	public static void sendDestroySessionRequest(long reqId, long desktopId) {
		// The force flag is always sent as false from here.
		String sendMsgStr = BlastIPCRequestFactory.BlastDestroySessionRequest(reqId, desktopId, false);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}
	
	public static void sendExitServerRequest(long reqId) {
		String sendMsgStr = BlastIPCRequestFactory.BlastExitServerRequest(reqId);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}
	
	public static void sendAllowInputRequest(long reqId, long desktopId, String vauth, boolean allowInput) {
		String sendMsgStr = BlastIPCRequestFactory.BlastAllowInputRequest(reqId, desktopId, vauth, allowInput);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}	
	
	public static void sendRevokeVAuthRequest(long reqId, long desktopId, String vauth) {
		String sendMsgStr = BlastIPCRequestFactory.BlastRevokeVAuthRequest(reqId, desktopId, vauth);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}	
	
	public static void sendSetLogLevelRequest(long reqId, String logLevelName) {
		String sendMsgStr = BlastIPCRequestFactory.SetLogLevelRequest(reqId, logLevelName);
		IpcChannelUtils.invokeMsg(sendMsgStr.getBytes(), sendMsgStr.getBytes().length, 0, HANDLER_NAME);	
	}

	/**
	 * Callback interface that receives the blast server events and connection state changes
	 * reported by a BlastIPCHandler.
	 */
	public interface BlastIPCHandlerAgent {
	    /**
	     * Receives either a BlastIPCResponseEvent or a BlastIPCEvent. Implementations tell them
	     * apart by runtime type.
	     */
	    void handleIPCEvent(DesktopEventTask event);
	    void handleBlastServerLost();
	    void handleBlastServerConnected();
	}
}
