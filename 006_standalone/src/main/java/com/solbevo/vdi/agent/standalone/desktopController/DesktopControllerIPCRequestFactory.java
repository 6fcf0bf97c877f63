/*
 * Builds the XML request strings sent to the desktop controller. Each method creates a "Request"
 * root whose name attribute matches the name of its single child body element. It then fills that
 * body and serializes the tree with XmlUtils.toString. For example, LockScreenRequest gives a
 * Request named "LockScreen" with an empty LockScreen child.
 */
package com.solbevo.vdi.agent.standalone.desktopController;

import com.solbevo.vdi.agent.common.XmlUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DesktopControllerIPCRequestFactory {

	/**
	 * The request carries no other data; the name attribute and the empty child alone identify it.
	 */
	public static String LockScreenRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "LockScreen");
       
        root.addElement("LockScreen");

        return XmlUtils.toString(root);
	}
	
	public static String UnlockScreenRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "UnlockScreen");
       
        root.addElement("UnlockScreen");

        return XmlUtils.toString(root);
	}
	
	public static String LogoutDesktopRequest(long desktopId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "LogoutDesktop");
       
        root.addElement("LogoutDesktop");

        return XmlUtils.toString(root);
	}
	
	/**
	 * force is written as a "true" or "false" attribute on the body, not as a child element.
	 */
	public static String LogoutDesktopRequest(long desktopId, boolean force) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "LogoutDesktop");
       
        Element body = root.addElement("LogoutDesktop");
        body.addAttribute("force", String.valueOf(force));

        return XmlUtils.toString(root);
	}
	
	public static String StartProcessRequest(long desktopId, String name, String path, List<String> params) {
		// Defaults: no monitoring, connectionId -1, empty token and isApp false, so this form
		// writes neither ConnectionId nor StdinStr.
		return StartProcessRequest(desktopId, name, path, params, false, -1L, "", false);
	}
	
	public static String StartProcessRequest(long desktopId, String name, String path, List<String> params, boolean monitor, long connectionId, String ipcToken, boolean isApp) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "StartProcess");
       
        Element body = root.addElement("StartProcess");
        
        body.addAttribute("isApp", String.valueOf(isApp)); // marks whether the request is for an app item
        body.addElement("ProcessName").setText(name);
        body.addElement("ProcessPath").setText(path);

        // A null list omits ProcessParams entirely, while an empty list writes an empty
        // ProcessParams element; each entry becomes one param child, in list order.
        if (params != null) {
            Element entry = DocumentHelper.createElement("ProcessParams");
            for (String param: params) {
            	entry.addElement("param").setText(param);
            }
            body.add(entry);
        }
		
        // Monitor is always written, but ConnectionId only when monitor is true, so the -1 default
        // never appears in the XML.
        body.addElement("Monitor").setText(Boolean.toString(monitor));
        if (monitor) {
        	body.addElement("ConnectionId").setText(String.valueOf(connectionId));
        }
        
		// StringUtils.isEmpty treats null and "" alike, so both leave out the StdinStr element.
		if (!StringUtils.isEmpty(ipcToken)) { // pass the IPC token to the started process via stdin
			body.addElement("StdinStr").setText(ipcToken);
		}
        
        return XmlUtils.toString(root);
	}
	
	public static String StopProcessRequest(long desktopId, String name, String path, long connectionId) {
        Element root = DocumentHelper.createElement("Request");
        root.addAttribute("name", "StopProcess");
       
        Element body = root.addElement("StopProcess");
        body.addElement("ProcessName").setText(name);
        body.addElement("ProcessPath").setText(path);
       	// Written unconditionally, with whatever value is passed, including -1.
       	body.addElement("ConnectionId").setText(String.valueOf(connectionId));
        return XmlUtils.toString(root);
	}
}
