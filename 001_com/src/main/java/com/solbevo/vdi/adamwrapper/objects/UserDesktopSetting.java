/*
 * Holds one user-to-desktop setting record, identified by its own DN and linking a user DN to a
 * desktop DN with a thin-client flag. The SID and the extra name-value pairs are not constructor
 * arguments and stay null until their setters are called.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Map;

/**
 * Represents user desktop settings.
 * 
 */
public class UserDesktopSetting {

	private String dn;
	private String userDN;
	private String desktopDN;
	private boolean userForThinClient;
	private String userSid;

	public UserDesktopSetting(String dn, String userDN, String desktopDN, boolean userForThinClient) {
		this.dn = dn;
		this.userDN = userDN;
		this.desktopDN = desktopDN;
		this.userForThinClient = userForThinClient;
	}

	public String getDn() {
		return dn;
	}

	public String getUserDN() {
		return userDN;
	}

	public String getDesktopDN() {
		return desktopDN;
	}

	public boolean isUserForThinClient() {
		return userForThinClient;
	}

	public String getUserSid() {
		return userSid;
	}
	
	public void setUserSid(String userSid) {
		this.userSid = userSid;
	}

	/**
	 * Returned as the same map reference that was passed to the setter.
	 */
	private Map<String, String> nameValuePairs;

	public Map<String, String> getNameValuePairs() {
		return nameValuePairs;
	}

	public void setNameValuePairs(Map<String, String> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}
}
