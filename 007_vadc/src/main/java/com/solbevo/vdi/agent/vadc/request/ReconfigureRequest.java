/*
 * Produces Reconfigure command XML: each non-empty public field becomes an uppercase element such
 * as <MAXSESSIONS>, then the NDC context block follows the root tag.
 */
package com.solbevo.vdi.agent.vadc.request;

/**
 * The bean class of Reconfigure xml api JMS request
 *
 */
public class ReconfigureRequest extends XmlApiJmsRequest {
	
	/**
	 * Private, so it stays out of the reflective element walk.
	 */
	private String ndc_context = "";
	/**
	 * Every field below defaults to empty, so any that are not set are left out of the message.
	 */
	public String pooldn = "";
	public String dedicatedpoll = "";
	public String emptysessionidlogoff = "";
	public String brokerpublickey = "";
	public String prelaunchsessiontimeout = "";
	public String asyncsessionseconds = "";
	public String disconnecttimeout = "";
	public String msmode = "";
	public String maxsessions = "";
	public String emptysessiontimeout = "";
	public String vocpsserverurl = "";
	public String mirageserverurl = "";
	public String brokers = "";
	
	public ReconfigureRequest() {
		id = "Reconfigure";
		command = "Reconfigure";
	}
	
	public void setNdcContext(String context) { ndc_context = context; }
	
	@Override
	public String getXmlString() {
		return appendNdcContext(super.getXmlString(), ndc_context);
	}
	
}
