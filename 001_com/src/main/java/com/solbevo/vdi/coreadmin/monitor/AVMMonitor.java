package com.solbevo.vdi.coreadmin.monitor;

public class AVMMonitor {

	public enum AVMHealthState {
		OK,
		ERROR
	}
	
	public static final String TRACKER_NAME = "AVMHealth";
	

	/**
	 * Keys of the attributes stored for each entry of the AVMHealth tracker.
	 */
	public enum TrackerAttribute { 
		STATE,  // current state AVMHealthState
		DESCRIPTION, // error message 
		VERSION,  // broker version AB-xx.xx.xx
		CERT_VALID, // true/false
		THUMBPRINT_MATCHED, // true/false
		CERT_STARTS, // cert start date
		CERT_EXPIRES // cert expire date
	};
	
}
