/*
 * Builds the ConfigureSession command: the base class turns the public fields into XML, and an NDC
 * context block then goes after the root tag.
 */
package com.solbevo.vdi.agent.vadc.request;

/**
 * The bean class of ConfigureSession xml api JMS request
 *
 */
public class ConfigureSessionRequest extends XmlApiJmsRequest {
	
	/**
	 * Private, so the reflective field walk skips it.
	 */
	private String ndc_context = "";
	public String userdn = "";
	public String sessionid = "";
	public String prelaunch = "";
	
	public ConfigureSessionRequest() {
		id = "ConfigureSession";
		command = "ConfigureSession";
	}
	
	public void setNdcContext(String context) { ndc_context = context; }
	
	@Override
	public String getXmlString() {
		return appendNdcContext(super.getXmlString(), ndc_context);
	}
	
}
