/*
 * Loads, once per JVM, a properties resource mapping time zone ids to Windows names and keeps it
 * as two maps, one for each direction; callers share the instance returned by the synchronized
 * getInstance.
 */
package com.solbevo.vdi.broker.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class TimeZoneConverter {

	private static TimeZoneConverter instance = null;
	public Map tzidToWindows = new HashMap();
	public Map windowsToTzid = new HashMap();

	public static synchronized TimeZoneConverter getInstance() throws IOException {
		if(instance==null){
			instance = new TimeZoneConverter("tzidToWindows.properties");
		}
		return instance;
	}
	
	private TimeZoneConverter(String propsName) throws IOException {
		InputStream is = null;
		// HashMap is a bootstrap class, so this loader is normally null and the system class
		// loader is searched; the context loader is the last fallback.
		ClassLoader loader = this.tzidToWindows.getClass().getClassLoader();
		if (loader == null) {
			is = ClassLoader.getSystemResourceAsStream(propsName);
		} else {
			is = loader.getResourceAsStream(propsName);
		}
		if (null == is) {
			is = Thread.currentThread().getContextClassLoader().getResourceAsStream(propsName);
		}
		
        try (InputStream in = is;) {
            Properties props = new Properties();
	        props.load(in);
	
	        for ( Object tzIdObject : props.keySet() ) {
	            String tzId = (String)tzIdObject;
	            String Key =props.getProperty(tzId);
	            tzidToWindows.put(tzId,Key);
	            // When two ids share a Windows name, the reverse map keeps whichever the
	            // hash-ordered key set visits last.
	            windowsToTzid.put(Key,tzId);
	        }
        }

	}

}
