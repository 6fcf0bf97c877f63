/*
 * Maps each tracker kind to the entity it describes and to a map of CEIP properties taken from its
 * TrackerObject. Each constant gives its own entity type, its own rule for deriving an entity id,
 * and a builder that copies selected tracker attributes into a fresh HashMap through
 * ScrubUtil.addProp, each with a chosen scrubber. getProps casts its argument to TrackerObject and
 * hands it to that builder. getTrackerType turns a stored name back into a constant, giving null
 * rather than throwing for unknown names.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.coreadmin.monitor.PodMonitor;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.HashMap;
import java.util.Map;

/*
 * Tracker types whose tracker objects are turned into scrubbed CEIP
 * properties. Each type names its entity type and how the entity id
 * is derived from the tracker object.
 */
public enum TrackerType implements IScrubbedProperty<Object> {

	BrokerHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.CONNECTION_BROKER;
		}

		// Upper-cases the id before hashing, so ids that differ only in letter case map to the
		// same scrubbed entity id; a null id would throw at toUpperCase.
		@Override
		public String getEntityId(TrackerObject st) {
			String id = st.getId();
			id = id.toUpperCase();
			return ScrubUtil.getHashScrubber().scrub(id).toString();
		}

		// A non-TrackerObject argument throws ClassCastException at the cast, while null passes
		// the cast and the builder returns null.
		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildBrokerHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildBrokerHealthProps(
				TrackerObject tracker) {
			// Null yields null rather than an empty map, so callers can tell a missing tracker
			// from one with no attributes.
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			ScrubUtil.addProp(props, tracker.getString("ATTR_BROKER_BUILD"),
					"build", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_BROKER_NUM_SESSIONS"),
					"ATTR_BROKER_NUM_SESSIONS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_BROKER_NUM_SESSION_HIGH"),
					"ATTR_BROKER_NUM_SESSION_HIGH", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_BROKER_NUM_SVI_SESSIONS"),
					"ATTR_BROKER_NUM_SVI_SESSIONS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_BROKER_NUM_SVI_SESSIONS_HIGH"),
					"ATTR_BROKER_NUM_SVI_SESSIONS_HIGH",
					ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_BROKER_VERSION"),
					"ATTR_BROKER_VERSION", ScrubUtil.getNullScrubber());
			return props;
		}
	},
	DomainHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.GLOBAL;
		}

		// Domain health is reported against the cluster as a whole, so the id ignores the tracker
		// and always comes from CEIP.getClusterGuid.
		@Override
		public String getEntityId(TrackerObject st) {
			return CEIP.getClusterGuid();
		}

		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildDomainHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildDomainHealthProps(
				TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_DOMAIN_CONTACTABLE"),
					"ATTR_DOMAIN_CONTACTABLE", ScrubUtil.getNullScrubber());
			// Boolean.valueOf is true only for "true" in any letter case, so null or any other
			// text gives false. The property therefore always holds a Boolean: "TRUE" gives true,
			// null gives false.
			ScrubUtil.addProp(props,
					Boolean.valueOf(tracker.getString("ATTR_DOMAIN_ISNT4")),
					"ATTR_DOMAIN_ISNT4", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_DOMAIN_STATE"),
					"ATTR_DOMAIN_STATE", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_DOMAIN_TRUSTTYPE"),
					"ATTR_DOMAIN_TRUSTTYPE", ScrubUtil.getNullScrubber());
			return props;
		}
	},
	ImageRepositoryTracker() {

		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.GLOBAL;
		}

		@Override
		public String getEntityId(final TrackerObject st) {
			return CEIP.getClusterGuid();
		}

		@Override
		public Map<String, Object> getProps(final Object rec) {
			return buildImageRepositoryProps((TrackerObject) rec);
		}

		public Map<String, Object> buildImageRepositoryProps(
				final TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();

			// The repository attributes sit in a nested map; its three keys are read only when
			// that map exists, while the mount-point map is passed whole to the path scrubber
			// either way.
			Map<String, Object> imageRepoMap = tracker.getMap("ImageRepoMap");
			if (null != imageRepoMap) {
				ScrubUtil.addProp(props,
						imageRepoMap.get("imageRepoRelPublishedDir"),
						"RepoRelPublishedDir", ScrubUtil.getPathScrubber());
				ScrubUtil.addProp(props, imageRepoMap.get("imageRepoUsedSpace"),
						"usedSpace", ScrubUtil.getNullScrubber());
				ScrubUtil.addProp(props, imageRepoMap.get("imageRepoFreeSpace"),
						"freeSpace", ScrubUtil.getNullScrubber());
			}
			ScrubUtil.addProp(props, tracker.getMap("TsIrMountPointMap"),
					"TsIrMountPointMap", ScrubUtil.getPathScrubber());
			return props;
		}
	},
	LmvHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.POD;
		}

		// Ids containing a slash give a null entity id, for example "pod/1" gives null; any other
		// id is returned as is, without hashing.
		@Override
		public String getEntityId(TrackerObject st) {
			String id = st.getId();
			if (id.contains("/")) {
				return null;
			}
			return id;
		}

		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildLmvHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildLmvHealthProps(TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			// The attribute keys come from PodMonitor's enum names via toString, so renaming those
			// constants changes which tracker attributes are read.
			ScrubUtil.addProp(props, tracker.getLong(
					PodMonitor.TrackerAttributes.ATTR_POD_ROUND_TRIP_TIME
							.toString()), "roundTripTime",
					ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getLong(
					PodMonitor.TrackerAttributes.ATTR_POD_TIME_DIFF.toString()),
					"timeDifference", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString(
					PodMonitor.TrackerAttributes.ATTR_POD_OUT_OF_SYNC
							.toString()),
					"outOfSync", ScrubUtil.getNullScrubber());
			return props;
		}
	},
	SGHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.SECURITY_SERVER;
		}

		// Same id rule as BrokerHealth: upper-case, then hash.
		@Override
		public String getEntityId(TrackerObject st) {
			String id = st.getId();
			id = id.toUpperCase();
			return ScrubUtil.getHashScrubber().scrub(id).toString();
		}

		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildSgHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildSgHealthProps(TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_PSG_NUM_SESSIONS"),
					"ATTR_PSG_NUM_SESSIONS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_SG_ALL_SESSIONS"),
					"ATTR_SG_ALL_SESSIONS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_SG_BUILD"),
					"build", ScrubUtil.getNullScrubber());
			// parseBoolean treats null and anything but "true" in any case as false, so
			// ATTR_SG_ISDOWN is always a Boolean.
			ScrubUtil.addProp(props,
					Boolean.parseBoolean(tracker.getString("ATTR_SG_ISDOWN")),
					"ATTR_SG_ISDOWN", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getInteger("ATTR_SG_NUM_SESSIONS"),
					"ATTR_SG_NUM_SESSIONS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_SG_VERSION"),
					"ATTR_SG_VERSION", ScrubUtil.getNullScrubber());
			return props;
		}

	},
	TSHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.TRANSFER_SERVER;
		}

		// The id comes from the ATTR_NAME attribute, not getId, and a missing name throws at
		// toUpperCase.
		@Override
		public String getEntityId(TrackerObject st) {
			String id = st.getString("ATTR_NAME");
			id = id.toUpperCase();
			return ScrubUtil.getHashScrubber().scrub(id).toString();
		}

		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildTsHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildTsHealthProps(TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			// The same name is also stored as a property, hashed as stored without upper-casing,
			// so it need not match the entity id unless the name is already upper case.
			ScrubUtil.addProp(props, tracker.getString("ATTR_NAME"),
					"ATTR_NAME", ScrubUtil.getHashScrubber());
			ScrubUtil.addProp(props, tracker.getInteger("ATTR_NUM_TRANSFERS"),
					"ATTR_NUM_TRANSFERS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_REPO_MOUNT_POINT"),
					"ATTR_REPO_MOUNT_POINT", ScrubUtil.getPathScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_STATUS"),
					"ATTR_STATUS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getLong("ATTR_STORAGE_SPACE"),
					"ATTR_STORAGE_SPACE", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getLong("ATTR_USED_SPACE"),
					"ATTR_USED_SPACE", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_VERSION"),
					"version", ScrubUtil.getNullScrubber());
			return props;
		}
	},
	VcCacheTrackedVCs() {

		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.VIRTUAL_CENTER;
		}

		// The tracker id is used unhashed as the entity id.
		@Override
		public String getEntityId(final TrackerObject st) {
			return st.getId();
		}

		@Override
		public Map<String, Object> getProps(final Object rec) {
			return buildVcCacheProps((TrackerObject) rec);
		}

		public Map<String, Object> buildVcCacheProps(
				final TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			ScrubUtil.addProp(props, tracker.getLong("lastSeen"), "lastSeen",
					ScrubUtil.getNullScrubber());

			ScrubUtil.addProp(props, tracker.getString("apiVersion"),
					"apiVersion", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("build"), "build",
					ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("version"), "version",
					ScrubUtil.getNullScrubber());

			return props;

		}
	},
	VcHealth() {
		@Override
		public IRecord.EntityType getEntityType() {
			return IRecord.EntityType.VIRTUAL_CENTER;
		}

		// Keeps the text after the first "|": "abc|vc1" gives "vc1". With no "|", indexOf returns
		// -1, so substring(0) returns the whole id.
		@Override
		public String getEntityId(TrackerObject st) {
			String id = st.getId();
			return id.substring(id.indexOf("|") + 1);
		}

		@Override
		public Map<String, Object> getProps(Object rec) {
			return buildVcHealthProps((TrackerObject) rec);
		}

		public Map<String, Object> buildVcHealthProps(TrackerObject tracker) {
			if (tracker == null) {
				return null;
			}
			Map<String, Object> props = new HashMap<>();
			ScrubUtil.addProp(props, tracker.getString("ATTR_VC_STATUS"),
					"ATTR_VC_STATUS", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_VC_STATUS_DESCRIPTION"),
					"ATTR_VC_STATUS_DESCRIPTION", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props, tracker.getString("ATTR_VC_CERTVALID"),
					"ATTR_VC_CERTVALID", ScrubUtil.getNullScrubber());
			ScrubUtil.addProp(props,
					tracker.getString("ATTR_VC_CERTINVALID_REASON"),
					"ATTR_VC_CERTINVALID_REASON", ScrubUtil.getNullScrubber());
			return props;
		}
	};

	public abstract IRecord.EntityType getEntityType();

	public abstract String getEntityId(TrackerObject st);

	/**
	 * Looks up a constant by its exact, case-sensitive name; null, "sghealth" or any unknown name
	 * all return null instead of throwing.
	 */
	public static TrackerType getTrackerType(final String name) {
		if (null == name) {
			return null;
		}
		try {
			return TrackerType.valueOf(name);
		} catch (final IllegalArgumentException e1) {
			return null;
		}
	}
}
