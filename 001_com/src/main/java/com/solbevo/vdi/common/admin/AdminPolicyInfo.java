/*
 * Holds the domain, user and desktop that a policy lookup was made for, plus an ordered list of
 * AdminPolicy entries. Each entry is a state string with its own name-value pairs.
 */
package com.solbevo.vdi.common.admin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AdminPolicyInfo {
	
	private String domainName;
	private String userName;
	private String desktopDisplayName;
	private String desktopDN;

	public static class AdminPolicy {
		private HashMap<String, String> policyValues = new HashMap<String, String>();
		private String state;

		public HashMap<String, String> getPolicyValues() {
			// Returns a shallow copy, so callers cannot change the stored map. addPolicyValue is
			// the only way to add values, and a repeated name overwrites the earlier value.
			return (HashMap)policyValues.clone();
		}

		public String getState() {
			return state;
		}

		public void addPolicyValue(String name, String value) {
			policyValues.put(name, value);
		}

		public AdminPolicy(String state) {
			this.state = state;
		}
	}

	private LinkedList<AdminPolicy> policies = new LinkedList<AdminPolicy>();
	public String getDomainName() {
		return domainName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getDesktopDisplayName() {
		return desktopDisplayName;
	}

	public String getDesktopDN() {
		return desktopDN;
	}

	protected void addPolicy(AdminPolicy values) {
		policies.add(values);
	}
	
	/**
	 * Returns the live list, not a copy. Entries keep the order in which addPolicy added them.
	 */
	public List<AdminPolicy> getPolicies() {
		return policies;
	}
	
	public AdminPolicyInfo(String domainName, String userName,
            String desktopDisplayName, String desktopDN) {
		this.domainName = domainName;
		this.userName = userName;
		this.desktopDisplayName = desktopDisplayName;
		this.desktopDN = desktopDN;
	}
	

}
