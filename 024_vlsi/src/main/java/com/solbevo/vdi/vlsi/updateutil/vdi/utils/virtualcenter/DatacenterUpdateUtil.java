/*
 * Builds a map of datacenter field changes keyed by dotted paths. The info helper writes its own
 * fields and hands out a base helper that shares the same map, with its prefix extended by
 * "base.", so nested edits land in one place.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;

import java.util.HashMap;
import java.util.Map;

public class DatacenterUpdateUtil {

	public static class DatacenterBaseUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatacenterBaseUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}

		public void setName(String value) {
			updates.put(prefix+"name", value);
		}

		public void setPath(String value) {
			updates.put(prefix+"path", value);
		}
	}

	public static class DatacenterInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;
		private DatacenterBaseUpdateUtil baseUpdateUtil = null;

		public DatacenterInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}

		public void setId(DatacenterId value) {
			updates.put(prefix+"id", value);
		}

		// Created lazily; writes nested fields under the "base." prefix
		public DatacenterBaseUpdateUtil getBaseUpdateUtil() {
			if(baseUpdateUtil == null) {
				// For example, info prefix "dc." gives keys such as "dc.base.name"; the prefix
				// field is never reassigned, so the cached helper stays consistent.
				baseUpdateUtil = new DatacenterBaseUpdateUtil(prefix+"base.", updates);
			}
			return baseUpdateUtil;
		}

		/**
		 * The whole object goes under prefix+"base", a key separate from the "base."-prefixed keys
		 * the nested helper writes, so both can sit in the map together.
		 */
		public void setBase(Datacenter.DatacenterBase value) {
			updates.put(prefix+"base", value);
		}
	}
}
