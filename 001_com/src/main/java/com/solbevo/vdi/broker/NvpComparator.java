/*
 * Orders NameValuePair objects by name alone, through one shared stateless instance; other types
 * fail the casts, and null names fail compareTo.
 */
package com.solbevo.vdi.broker;

import java.util.Comparator;

public class NvpComparator implements Comparator {

	private static final NvpComparator instance = new NvpComparator();
	
	public static Comparator getInstance() {
		return instance;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		NameValuePair p1 = (NameValuePair)o1;
		NameValuePair p2 = (NameValuePair)o2;
		return p1.getName().compareTo(p2.getName());
	}

}
