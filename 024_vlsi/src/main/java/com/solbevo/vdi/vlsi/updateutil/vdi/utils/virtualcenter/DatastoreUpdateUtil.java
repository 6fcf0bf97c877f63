/*
 * Collects changes to datastore-related records as entries in a map, each key formed from the
 * helper's prefix and a field name. Only two nested helpers, the requirement spec and the spec,
 * carry setters; the others just keep their prefix and map. Helpers built over the same map with
 * different prefixes fill one update set between them.
 */
package com.solbevo.vdi.vlsi.updateutil.vdi.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VmTemplateId;

import java.util.HashMap;
import java.util.Map;

public class DatastoreUpdateUtil {

	public static class DatastoreDataUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreDataUpdateUtil(String prefix, Map<String, Object> updates) {
			// The same rule holds in each helper of this file: a null prefix becomes an empty
			// string and a null map becomes a new HashMap private to that helper.
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	/**
	 * Records each requirement field as its own key; nothing ties vmId, snapshotId and
	 * vmTemplateId together, so setting one leaves any others already in the map as they were.
	 */
	public static class DatastoreRequirementSpecUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreRequirementSpecUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}

		/**
		 * Map.put replaces any earlier value for the same key, so only the last call per field
		 * survives; with a HashMap, a null id is stored as a null value.
		 */
		public void setDesktopId(DesktopId value) {
			updates.put(prefix+"desktopId", value);
		}

		public void setFarmId(FarmId value) {
			updates.put(prefix+"farmId", value);
		}

		/**
		 * Primitive arguments are autoboxed, so the map receives a Boolean and never null for this
		 * key.
		 */
		public void setIsFarm(boolean value) {
			updates.put(prefix+"isFarm", value);
		}

		public void setSource(String value) {
			updates.put(prefix+"source", value);
		}

		public void setVmId(BaseImageVmId value) {
			updates.put(prefix+"vmId", value);
		}

		public void setSnapshotId(BaseImageSnapshotId value) {
			updates.put(prefix+"snapshotId", value);
		}

		public void setVmTemplateId(VmTemplateId value) {
			updates.put(prefix+"vmTemplateId", value);
		}

		/**
		 * Stored as an Integer under prefix+"poolSize", e.g. prefix "req." and 10 give
		 * "req.poolSize" mapped to 10; no range check is made, so zero or negative sizes pass
		 * through unchanged.
		 */
		public void setPoolSize(int value) {
			updates.put(prefix+"poolSize", value);
		}

		public void setIsPersistent(boolean value) {
			updates.put(prefix+"isPersistent", value);
		}

		/**
		 * Takes a boxed Double, unlike the int pool size, so a null disk size can be recorded
		 * here.
		 */
		public void setUserDiskSize(Double value) {
			updates.put(prefix+"userDiskSize", value);
		}

		public void setUseVsan(boolean value) {
			updates.put(prefix+"useVsan", value);
		}

		public void setUseSeparateReplicaAndOSDisk(boolean value) {
			updates.put(prefix+"useSeparateReplicaAndOSDisk", value);
		}

		public void setUseSeparatePersistentAndOSDisk(boolean value) {
			updates.put(prefix+"useSeparatePersistentAndOSDisk", value);
		}
	}

	public static class DatastoreClusterInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreClusterInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class DatastoreClusterDataUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreClusterDataUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class DatastoreInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class DesktopOrFarmDatastoreUsageInfoUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DesktopOrFarmDatastoreUsageInfoUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class DatastoreSpaceRequirementUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreSpaceRequirementUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}

	public static class DatastoreSpecUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreSpecUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}

		/**
		 * Keys come only from this helper's prefix, so a spec and a requirement spec sharing both
		 * map and prefix would overwrite each other's desktopId and farmId entries.
		 */
		public void setHostOrClusterId(HostOrClusterId value) {
			updates.put(prefix+"hostOrClusterId", value);
		}

		public void setDesktopId(DesktopId value) {
			updates.put(prefix+"desktopId", value);
		}

		public void setFarmId(FarmId value) {
			updates.put(prefix+"farmId", value);
		}
	}

	public static class DatastoreIncompatibleReasonsUpdateUtil {
		private String prefix;
		private Map<String, Object> updates;

		public DatastoreIncompatibleReasonsUpdateUtil(String prefix, Map<String, Object> updates) {
			this.prefix = prefix == null ? "" : prefix;
			this.updates = updates == null ? new HashMap<String, Object>() : updates;
		}
	}
}
