/*
 * Process-wide count of unrecognized XML API requests in the last hour. recordRequest appends a
 * start timestamp, and get drops entries at least one hour old from the head before returning how
 * many remain. Both methods synchronize on the class, so the shared list never sees concurrent
 * changes.
 */
package com.solbevo.vdi.broker;

import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.commonutils.TimeUtil.Units;
import com.solbevo.vdi.logger.Logger;

import java.util.LinkedList;
import java.util.List;

public class UnrecognizedXMLApiRequestCounter {
	public UnrecognizedXMLApiRequestCounter() {}

	private static final Logger logger = Logger.getLogger(UnrecognizedXMLApiRequestCounter.class);
	
	private static List timestamps = new LinkedList();

	public static synchronized void recordRequest() {
		timestamps.add(TimeUtil.getPrecisionDurationStart());
	}
	
	public static synchronized int get() {
		int count = timestamps.size();
		
		try {
			// Entries are appended in time order, so the loop stops at the first one younger than
			// an hour. For example, entries aged 2 h, 70 min and 10 min lose the first two, and
			// get returns 1. On an exception the remaining entries stay and their size is still
			// returned.
			while (count > 0 && TimeUtil.getPrecisionDuration((Long)timestamps.get(0), Units.HOURS) >= 1L) {
				timestamps.remove(0);
				count--;
			}
		} catch (Exception e) {
			logger.error("Failed to cleanup stale UnrecognizedXMLApi data {}", e);
		}
		
		return timestamps.size();
	}
}
