/*
 * Holds one parsed piece of a VM name template: its kind (literal text, number placeholder, or not
 * yet known) and its string key-value arguments.
 */
package com.solbevo.vdi.commonutils.vmnameparser;

import java.util.HashMap;
import java.util.Map;

public class ExpansionObject {
	public enum ExpansionType {
		String,
		Number,
		Unknown
	}
	
	private ExpansionType expansionType = ExpansionType.Unknown;
	/**
	 * For text pieces the parser stores the literal text as both key and value.
	 */
	private Map<String,String> arguments = new HashMap<String,String>();
	
	public void setExpansionType(ExpansionType expansionType) {
		this.expansionType = expansionType;
	}
	
	public ExpansionType getExpansionType() {
		return this.expansionType;
	}
	
	public void setArguments(Map<String,String> arguments) {
		this.arguments = arguments;
	}
	
	public Map<String,String> getArguments() {
		return this.arguments;
	}
}
