/*
 * Base for XML commands sent over JMS: subclasses declare public String fields, and getXmlTree
 * reflects over them to build a TERMINALCOMMAND tree that getXmlString serializes. A field name
 * sets its layout: a plain name becomes an uppercase element, prefix__key becomes a VALUE entry
 * with a NAME attribute, and prefix_$_key becomes a child element named key.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.lang.reflect.Field;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The base class of xml API requests sent through JMS
 *
 */
public class XmlApiJmsRequest {
    
    private static Logger log = Logger.getLogger(XmlApiJmsRequest.class);
	
	// variables required in all requests
	public String id = "";
	/**
	 * Public, so the field walk emits these too, as <ID> and <COMMAND>.
	 */
	public String command = "";
	
	private static String SEPERATOR_DOUBLE_UNDERSCORE = "__";
	private static String SEPERATOR_UNDERSCORE_DOLLAR_UNDERSCORE = "_$_";
	
	/**
	 * Sets a public field by name, for example setAttr("clientinfo__TZID", v); unknown names and
	 * non-String fields are logged as warnings and otherwise ignored.
	 */
	public void setAttr(String name, String value) {
		try {
			Field field = this.getClass().getField(name);
			field.set(this, value);
		}catch (java.lang.NoSuchFieldException e1) {
			log.warn("setAttr " + "NoSuchFieldException" + " " + e1.getMessage());
		}catch (Exception e2) {
			log.warn("setAttr " + "Exception" + " " + e2.getMessage());				
		}
	}

	/*
	 * insert an NDC context element right after the opening TERMINALCOMMAND tag
	 */
	protected String appendNdcContext(String message, String context) {
		Element ndc = DocumentHelper.createElement("_NDC_");
		ndc.addElement("CONTEXT").addText(context);
		context = ndc.asXML();
		// quoteReplacement keeps $ or \ in the context text from being read as group references;
		// only the first root tag is matched, and a message without one is returned unchanged.
		return message.replaceFirst("<TERMINALCOMMAND>", Matcher.quoteReplacement("<TERMINALCOMMAND>" + context));
	}
	
	/*
	 * construct xml tree structure in message according to the class variables
	 */
	protected Element getXmlTree() {
	    
		Element node = null;
		Element child = null;
		Element root = DocumentHelper.createElement("TERMINALCOMMAND");
		
		String NAME_STR = "NAME";
		String VALUE_STR = "VALUE";
		try {
			// getFields sees only public fields, including the inherited id and command, in an
			// order Java does not specify, and that order sets the element order.
			for(Field f : this.getClass().getFields()) {
				
				String name = f.getName();
				// A public field holding null throws here; the exception is caught below and makes
				// the whole tree null.
				String value = f.get(this).toString();
				
	            boolean isExistingNode = false;
	            
				if(!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value)) {
					if(name.contains(SEPERATOR_DOUBLE_UNDERSCORE)) {
						String[] array = name.split(SEPERATOR_DOUBLE_UNDERSCORE);
						// Reuses a root child that XmlUtils.getChildElement finds for the raw
						// prefix; otherwise a new uppercase element is made, and only that new one
						// is attached below.
						node = XmlUtils.getChildElement(root, array[0]);
						if(node != null) isExistingNode = true;
						else node = DocumentHelper.createElement(array[0].toUpperCase());
						
						// For example, policies__allowUSB gives <VALUE
						// NAME="allowUSB">True</VALUE>.
						child = node.addElement(VALUE_STR).addText(value).addAttribute(NAME_STR, ""+array[1]);
					}
					else if(name.contains(SEPERATOR_UNDERSCORE_DOLLAR_UNDERSCORE)) {
						String[] array = name.split("_\\$_");
						node = XmlUtils.getChildElement(root, array[0]);
						if(node != null) isExistingNode = true;
						else node = DocumentHelper.createElement(array[0].toUpperCase());
                        
						child = node.addElement(array[1]).addText(value);
						            
					}
					else {
						node = DocumentHelper.createElement(name.toUpperCase());
						node.addText(value);
					}
					
					if(!isExistingNode) root.add(node);
				}
			}
		}catch (java.lang.IllegalArgumentException e1) {
			log.error("getXmlTree " + "IllegalArgumentException" + " " + Utils.printExceptionStack(e1));
			return null;
		}catch (java.lang.IllegalAccessException e2) {
			log.error("getXmlTree " + "IllegalAccessException" + " " + Utils.printExceptionStack(e2));
			return null;
		}catch (Exception e3) {
			log.error("getXmlTree " + "Exception" + " " + Utils.printExceptionStack(e3));
			return null;
		}
		
		return root;
		
	}
	

	public String getXmlString() {
        	    
        Element root = getXmlTree();
        if(root == null) {
            log.warn("Failed to get xml tree for this request");
            return null;
        }	    
		
        String message = XmlUtils.toString(root);		
		return message;
	}
	
	
}
