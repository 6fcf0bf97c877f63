/*
 * Holds a refresh policy as a type plus optional day and usage counts, and converts it to and from
 * an ADAM attribute string of name-value pairs. The string constructor parses the text with the
 * inherited parseAttributeValue and sends each present key through the setters.
 * getADAMStringRepresentation rebuilds the text with appendNVP.
 */
package com.solbevo.vdi.adamwrapper.objects;

import java.util.Arrays;
import java.util.HashMap;

public class SVIRefreshPolicy extends NameValuePairAttribute {
	
	public static final String REFRESH_ALWAYS = "Always";
	public static final String REFRESH_NEVER = "Never";
	public static final String REFRESH_CONDITIONAL = "Conditional";
	public static final String TYPE = "type";
	public static final String DAYS = "days";
	public static final String USAGE = "usage";
	
	private final String[] VALID_TYPES = new String[] {REFRESH_ALWAYS, REFRESH_NEVER, REFRESH_CONDITIONAL};
	private String refreshPolicyType;
	private Integer refreshPolicyDays;
	private Integer refreshPolicyUsage;
	

	public SVIRefreshPolicy() {

	}

	/**
	 * A non-numeric days or usage value makes Integer.parseInt throw NumberFormatException. A type
	 * outside VALID_TYPES makes the setter throw IllegalArgumentException. Absent keys leave their
	 * fields null.
	 */
	public SVIRefreshPolicy(String adamString) {
		HashMap<String, String> nameValueMap = parseAttributeValue(adamString);
		if(nameValueMap.get(TYPE) != null) {
			setRefreshPolicyType(nameValueMap.get(TYPE));
		}
		if(nameValueMap.get(DAYS) != null) {
			setRefreshPolicyDays(Integer.parseInt(nameValueMap.get(DAYS)));
		}
		if(nameValueMap.get(USAGE) != null) {
			setRefreshPolicyUsage(Integer.parseInt(nameValueMap.get(USAGE)));
		}
	}

	/**
	 * Pairs are written in the order type, days, usage, and null fields are left out, so a policy
	 * with no fields set gives an empty string.
	 */
	public String getADAMStringRepresentation() {
		StringBuilder sb = new StringBuilder();
		if(getRefreshPolicyType() != null) {
			appendNVP(sb, TYPE, getRefreshPolicyType());
		}
		if(getRefreshPolicyDays() != null) {
			appendNVP(sb, DAYS, getRefreshPolicyDays());
		}
		if(getRefreshPolicyUsage() != null) {
			appendNVP(sb, USAGE, getRefreshPolicyUsage());
		}
		return sb.toString();
	}

	public String getRefreshPolicyType() {
		return refreshPolicyType;
	}

	/**
	 * The check is an exact, case-sensitive match, so "always" or null is rejected.
	 */
	public void setRefreshPolicyType(String refreshPolicyType) throws IllegalArgumentException {
		if(!Arrays.asList(VALID_TYPES).contains(refreshPolicyType)) {
			throw new IllegalArgumentException("Invalid type:" + refreshPolicyType);
		}
		this.refreshPolicyType = refreshPolicyType;
	}

	public Integer getRefreshPolicyDays() {
		return refreshPolicyDays;
	}

	public void setRefreshPolicyDays(Integer refreshPolicyDays) {
		this.refreshPolicyDays = refreshPolicyDays;
	}

	public Integer getRefreshPolicyUsage() {
		return refreshPolicyUsage;
	}

	public void setRefreshPolicyUsage(Integer refreshPolicyUsage) {
		this.refreshPolicyUsage = refreshPolicyUsage;
	}

}
