/*
 * Carries the answer to a getUserInfo exchange in one UserInfo object: a user's desktop and
 * application sessions, per-type and global settings, assignments, host names, machine aliases,
 * maintenance flags, pod load figures, settings blobs, and the pod and pool for a requested
 * machine. packVipaBody flattens that object into a key/value body, and unpackVipaBody rebuilds
 * it, reading the fields only when the reply status is OK. processMessage folds each reply
 * returned by extractReplies into this instance through the add methods, so their merge rules
 * decide how results from several replies combine. Afterwards it records session counts as
 * breadcrumbs when breadcrumbs are enabled.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.google.gson.internal.LazilyParsedNumber;
import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.linkedmode.vipa.messages.SetUserSettingsVipaRequest.Setting;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetUserInfoVipaReply extends VipaReply {
	private static final Logger logger = Logger.getLogger(GetUserInfoVipaReply.class);
	public static final String MESSAGE_TYPE = "getUserInfoReply";

	/**
	 * These wire keys are used by both packVipaBody and unpackVipaBody, so renaming one changes
	 * the body format in both directions at once.
	 */
	private final String sessionsKey = "sessions";
	private final String appSessionsKey = "appSessions";
	private final String userSettingsKey = "userSettings";
	private final String globalSettingsKey = "globalSettings";
	private final String assignmentsKey = "assignments";
	private final String assignedHostNamesKey = "assignedHostNames";
	private final String machineAliasesKey = "machineAliases";
	private final String maintenanceModeKey = "maintenanceMode";
	private final String podsLoadKey = "podsLoad";
	private final String podIdKey = "podId";
	private final String siteIdKey = "siteId";
	private final String loadIndexKey = "loadIndex";
	private final String userSettingsBlobKey = "userSettingsBlob";
	private final String podIdForRequestedMachineKey = "podIdForRequestedMachine";
	private final String poolDnForRequestedMachineKey = "poolDnForRequestedMachine";

	/**
	 * Plain holder whose public fields are read and replaced directly by the enclosing reply; a
	 * null field means the value was never supplied, and packVipaBody omits it from the body for
	 * most fields.
	 */
	public static final class UserInfo {
		public List<Map<String, Object>> desktopSessions;
		public List<Map<String, Object>> appSessions;
		public Map<String, List<Setting>> userSettings;
		public List<Setting> globalSettings;
		public Map<String, List<String>> assignments;
		public Map<String, List<String>> assignedHostNames;
		public Map<String, List<String>> machineAliases;
		public Map<String, Map<String, Boolean>> maintenanceMode;
		public List<PodLoadInformation> podLoadInformationList;
		public Map<String, String> userSettingsBlob;
		public String podIdForRequestedMachine;
		public String poolDnForRequestedMachine;

		/**
		 * Session lists, assignments, pod load list and settings blob start empty, so callers can
		 * append to them without a null check; settings, host names, aliases, maintenance flags
		 * and the requested-machine fields start null until something supplies them.
		 */
		public UserInfo() {
			super();
			desktopSessions = new ArrayList<Map<String, Object>>();
			appSessions = new ArrayList<Map<String, Object>>();
			userSettings = null;
			globalSettings = null;
			assignments = new HashMap<String, List<String>>();
			assignedHostNames = null;
			machineAliases = null;
			maintenanceMode = null;
			podLoadInformationList = new ArrayList<>();
			userSettingsBlob = new HashMap<String, String>();
			podIdForRequestedMachine = null;
			poolDnForRequestedMachine = null;
		}

	}

	/**
	 * The reference stays fixed for the reply's lifetime, but unpackVipaBody and the add methods
	 * replace its fields freely.
	 */
	private final UserInfo userInfo = new UserInfo();

	public GetUserInfoVipaReply(boolean breadcrumbTrail) {
		super(MESSAGE_TYPE, breadcrumbTrail);
	}

	public GetUserInfoVipaReply() throws VipaException {
		super(MESSAGE_TYPE);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public List<Map<String, Object>> getDesktopSessions() {
		return userInfo.desktopSessions;
	}

	/**
	 * When the list is null, the caller's list is adopted as is, so later additions also change
	 * the caller's list; otherwise the entries are appended and duplicates are kept.
	 */
	public void addDesktopSessions(List<Map<String, Object>> sessions) {
		if (userInfo.desktopSessions == null) {
			userInfo.desktopSessions = sessions;
		} else {
			userInfo.desktopSessions.addAll(sessions);
		}
	}

	public void addDesktopSession(Map<String, Object> map) {
		if (userInfo.desktopSessions == null) {
			userInfo.desktopSessions = new ArrayList<Map<String, Object>>();
		}
		userInfo.desktopSessions.add(map);
	}

	public List<Map<String, Object>> getAppSessions() {
		return userInfo.appSessions;
	}

	/**
	 * Replaces the list outright, null included; packVipaBody then leaves out the appSessions key.
	 */
	public void setAppSessions(List<Map<String, Object>> sessions) {
		userInfo.appSessions = sessions;
	}

	public void addAppSessions(List<Map<String, Object>> sessions) {
		if (userInfo.appSessions == null) {
			userInfo.appSessions = sessions;
		} else {
			userInfo.appSessions.addAll(sessions);
		}
	}

	public void addAppSession(Map<String, Object> map) {
		if (userInfo.appSessions == null) {
			userInfo.appSessions = new ArrayList<Map<String, Object>>();
		}
		userInfo.appSessions.add(map);
	}

	public Map<String, List<Setting>> getUserSettings() {
		return userInfo.userSettings;
	}

	public Map<String, String> getUserSettingsBlob() {
		return userInfo.userSettingsBlob;
	}

	public void setUserSettings(Map<String, List<Setting>> settings) {
		userInfo.userSettings = settings;
	}

	/**
	 * Keys already present are overwritten by the incoming map, because putAll replaces rather
	 * than merges the per-type setting lists.
	 */
	public void addUserSettings(Map<String, List<Setting>> settings) {
		if (userInfo.userSettings == null) {
			userInfo.userSettings = settings;
		} else {
			userInfo.userSettings.putAll(settings);
		}
	}

	/**
	 * A null or empty list is ignored, so an existing entry for the type is never cleared; a
	 * non-empty list replaces whatever was stored for that type.
	 */
	public void addUserSettings(String settingsType, List<Setting> settings) {
		if (settings == null || settings.isEmpty()) {
			return;
		}
		if (userInfo.userSettings == null) {
			userInfo.userSettings = new HashMap<String, List<Setting>>();
		}

		userInfo.userSettings.put(settingsType, settings);
	}

	public List<Setting> getGlobalSettings() {
		return userInfo.globalSettings;
	}

	/**
	 * An empty or null list leaves any earlier global settings in place instead of wiping them.
	 */
	public void setGlobalSettings(List<Setting> globalSettings) {
		if (globalSettings == null || globalSettings.isEmpty()) {
			return;
		}
		userInfo.globalSettings = globalSettings;
	}

	/**
	 * Builds a two-level map of resource type to resource id to flag. Calling ("pool","p1",true)
	 * and then ("pool","p2",false) yields {"pool":{"p1":true,"p2":false}}, and repeating an id
	 * overwrites its flag.
	 */
	public void addMaintenanceMode(String resourceType, String resourceId, boolean active) {
		if (userInfo.maintenanceMode == null) {
			userInfo.maintenanceMode = new HashMap<>();
		}
		Map<String, Boolean> resourceMap = userInfo.maintenanceMode.get(resourceType);
		if (resourceMap == null) {
			resourceMap = new HashMap<>();
		}
		resourceMap.put(resourceId, active);
		userInfo.maintenanceMode.put(resourceType, resourceMap);
	}

	/**
	 * With no existing map, the incoming one is adopted whole. Otherwise each type's inner map is
	 * merged so that incoming flags win for the same id, and ids present only here are kept.
	 */
	public void addMaintenanceMode(Map<String, Map<String, Boolean>> maintenanceModeList) {
		if (userInfo.maintenanceMode == null) {
			userInfo.maintenanceMode = maintenanceModeList;
		} else {
			for (String kindOfResource : maintenanceModeList.keySet()) {
				Map<String, Boolean> map = userInfo.maintenanceMode.get(kindOfResource);
				if (map == null) {
					map = new HashMap<>();
				}
				map.putAll(maintenanceModeList.get(kindOfResource));
				userInfo.maintenanceMode.put(kindOfResource, map);
			}
		}
	}

	public Map<String, Map<String, Boolean>> getMaintenanceMode() {
		return userInfo.maintenanceMode;
	}

	public Map<String, List<String>> getAssignments() {
		return userInfo.assignments;
	}

	public void addAssignments(Map<String, List<String>> assignments) {
		if (assignments == null || assignments.isEmpty()) {
			return;
		}
		if (userInfo.assignments == null) {
			userInfo.assignments = new HashMap<String, List<String>>();
		}
		// Merge any existing assignments
		for (Map.Entry<String, List<String>> e : assignments.entrySet()) {
			String resourceType = e.getKey();
			List<String> resourceMap = e.getValue();
			List<String> ourResourceMap = userInfo.assignments.get(resourceType);
			if (ourResourceMap == null) {
				// have not seen this before
				userInfo.assignments.put(resourceType, resourceMap);
				continue;
			}
			// Only resources not already listed are appended, so merging [a,b] with [b,c] gives
			// [a,b,c]. When a type was new, the incoming list was stored itself, so later merges
			// for that type grow that same list object.
			for (String resource : resourceMap) {
				if (ourResourceMap.contains(resource)) {
					continue;
				}
				ourResourceMap.add(resource);
			}
		}
	}

	public List<PodLoadInformation> getPodList() {
		return userInfo.podLoadInformationList;
	}

	/**
	 * Null items are dropped. Once the list has been set to null, every later addition is ignored,
	 * which is how processMessage keeps pod load data switched off after one reply lacked it.
	 */
	public void addPodLoad(PodLoadInformation it) {
		if (it == null || userInfo.podLoadInformationList == null) {
			return;
		}
		userInfo.podLoadInformationList.add(it);
	}

	public Map<String, List<String>> getAssignedHostNames() {
		return userInfo.assignedHostNames;
	}

	/**
	 * Types whose list is null or empty are skipped. Unlike addAssignments there is no duplicate
	 * check, so merging [h1] into [h1] gives [h1,h1].
	 */
	public void addAssignedHostNames(Map<String, List<String>> assignedHostNames) {
		if (assignedHostNames == null || assignedHostNames.isEmpty()) {
			return;
		}
		if (userInfo.assignedHostNames == null) {
			userInfo.assignedHostNames = new HashMap<String, List<String>>();
		}
		for (Map.Entry<String, List<String>> e : assignedHostNames.entrySet()) {
			String resourceType = e.getKey();
			List<String> resourceMap = e.getValue();
			if (resourceMap == null || resourceMap.isEmpty()) {
				continue;
			}
			List<String> ourMap = userInfo.assignedHostNames.get(resourceType);
			if (ourMap == null) {
				// have not seen this before
				userInfo.assignedHostNames.put(resourceType, resourceMap);
				continue;
			}
			ourMap.addAll(resourceMap);
		}
	}

	/**
	 * Follows the same merge rule as addAssignedHostNames: empty lists are skipped, a new type
	 * adopts the incoming list, and an existing type appends without removing duplicates.
	 */
	public void addMachineAliases(Map<String, List<String>> machineAliases) {
		if (machineAliases == null || machineAliases.isEmpty()) {
			return;
		}
		if (userInfo.machineAliases == null) {
			userInfo.machineAliases = new HashMap<String, List<String>>();
		}
		for (Map.Entry<String, List<String>> e : machineAliases.entrySet()) {
			String resourceType = e.getKey();
			List<String> resourceMap = e.getValue();
			if (resourceMap == null || resourceMap.isEmpty()) {
				continue;
			}
			List<String> ourMap = userInfo.machineAliases.get(resourceType);
			if (ourMap == null) {
				// have not seen this before
				userInfo.machineAliases.put(resourceType, resourceMap);
				continue;
			}
			ourMap.addAll(resourceMap);
		}
	}

	/**
	 * Incoming keys overwrite stored ones; with no stored map, the caller's map is adopted.
	 */
	public void addUserSettingsBlob(Map<String, String> userSettingsBlob) {
		if (userInfo.userSettingsBlob == null) {
			userInfo.userSettingsBlob = userSettingsBlob;
		} else {
			userInfo.userSettingsBlob.putAll(userSettingsBlob);
		}
	}

	/**
	 * A null or empty blob is not stored, so an existing blob for that key survives.
	 */
	public void addUserSettingsBlob(String key, String blob) {
		if (blob == null || blob.isEmpty()) {
			return;
		}
		if (userInfo.userSettingsBlob == null) {
			userInfo.userSettingsBlob = new HashMap<String, String>();
		}

		userInfo.userSettingsBlob.put(key, blob);
	}

	public Map<String, List<String>> getMachineAliases() {
		return userInfo.machineAliases;
	}

	public String getPodIdForRequestedMachine() {
		return userInfo.podIdForRequestedMachine;
	}

	public String getPoolDnForRequestedMachine() {
		return userInfo.poolDnForRequestedMachine;
	}

	public void setPodIdForRequestedMachine(String podId) {
		userInfo.podIdForRequestedMachine = podId;
	}

	public void setPoolDnForRequestedMachine(String poolDn) {
		userInfo.poolDnForRequestedMachine = poolDn;
	}

	@Override
	protected Map<String, Object> packVipaBody() {
		Map<String, Object> map = super.packVipaBody();
		// Sessions, assignments, the settings blob and both requested-machine fields are always
		// written, even when null; most other fields are written only when non-null.
		map.put(sessionsKey, this.userInfo.desktopSessions);
		if (null != this.userInfo.appSessions) {
			map.put(appSessionsKey, this.userInfo.appSessions);
		}
		if (null != this.userInfo.userSettings) {
			map.put(userSettingsKey, this.userInfo.userSettings);
		}
		if (null != this.userInfo.globalSettings) {
			map.put(globalSettingsKey, this.userInfo.globalSettings);
		}
		map.put(assignmentsKey, this.userInfo.assignments);
		if (null != this.userInfo.maintenanceMode) {
			map.put(maintenanceModeKey, this.userInfo.maintenanceMode);
		}
		if (null != this.userInfo.assignedHostNames) {
			map.put(assignedHostNamesKey, this.userInfo.assignedHostNames);
		}
		if (null != this.userInfo.machineAliases) {
			map.put(machineAliasesKey, this.userInfo.machineAliases);
		}
		// Each pod is flattened into a map of podId, siteId and loadIndex, and unpackVipaBody
		// reads the same three keys back.
		if (null != this.userInfo.podLoadInformationList) {
			List<Map<String, Object>> podList = new ArrayList<Map<String, Object>>();
			for (PodLoadInformation it : userInfo.podLoadInformationList) {
				Map<String, Object> innerMap = new HashMap<String, Object>();
				innerMap.put(podIdKey, it.getPodId());
				innerMap.put(siteIdKey, it.getSiteId());
				innerMap.put(loadIndexKey, it.getLoadIndex());
				podList.add(innerMap);
			}
			map.put(podsLoadKey, podList);
		}
		map.put(userSettingsBlobKey, this.userInfo.userSettingsBlob);
		map.put(poolDnForRequestedMachineKey, this.userInfo.poolDnForRequestedMachine);
		map.put(podIdForRequestedMachineKey, this.userInfo.podIdForRequestedMachine);
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void unpackVipaBody(Map<String, Object> body) {
		super.unpackVipaBody(body);
		// The superclass unpack runs first. The body is then read only when replyStatus equals OK
		// ignoring case; any other status leaves every field but desktopSessions untouched.
		if ("OK".equalsIgnoreCase(replyStatus)) {
			if (body.containsKey(sessionsKey)) {
				this.userInfo.desktopSessions = (List<Map<String, Object>>) body.get(sessionsKey);
			} else {
				logger.error("LMV: " + MESSAGE_TYPE + " doesn't contain any session information");
				// if there are no sessions entry we create an array for good order
				this.userInfo.desktopSessions = new ArrayList<Map<String, Object>>();
			}
			if (body.containsKey(appSessionsKey)) {
				this.userInfo.appSessions = (List<Map<String, Object>>) body.get(appSessionsKey);
			} else {
				this.userInfo.appSessions = new ArrayList<Map<String, Object>>();
			}
			if (body.containsKey(userSettingsKey)) {
				// Each settings type maps to a list of raw JSON objects, which
				// Setting.jsonToSettings turns into Setting instances one type at a time.
				Map<String, List<LinkedHashMap<String, String>>> uMap = (Map<String, List<LinkedHashMap<String, String>>>) body
						.get(userSettingsKey);
				this.userInfo.userSettings = new HashMap<String, List<Setting>>();
				for (String p : uMap.keySet()) {
					List<LinkedHashMap<String, String>> seMap = uMap.get(p);
					this.userInfo.userSettings.put(p, Setting.jsonToSettings(seMap));
				}
			} else {
				this.userInfo.userSettings = null;
			}
			if (body.containsKey(globalSettingsKey)) {
				List<LinkedHashMap<String, String>> gsMap = (List<LinkedHashMap<String, String>>) body
						.get(globalSettingsKey);
				this.userInfo.globalSettings = Setting.jsonToSettings(gsMap);
			} else {
				this.userInfo.globalSettings = null;
			}
			if (body.containsKey(assignmentsKey)) {
				this.userInfo.assignments = (Map<String, List<String>>) body.get(assignmentsKey);
			} else {
				this.userInfo.assignments = new HashMap<String, List<String>>();
			}
			if (body.containsKey(maintenanceModeKey)) {
				this.userInfo.maintenanceMode = (Map<String, Map<String, Boolean>>) body.get(maintenanceModeKey);
			} else {
				this.userInfo.maintenanceMode = new HashMap<String, Map<String, Boolean>>();
			}
			if (body.containsKey(assignedHostNamesKey)) {
				this.userInfo.assignedHostNames = (Map<String, List<String>>) body.get(assignedHostNamesKey);
			} else {
				this.userInfo.assignedHostNames = null;
			}
			if (body.containsKey(machineAliasesKey)) {
				this.userInfo.machineAliases = (Map<String, List<String>>) body.get(machineAliasesKey);
			} else {
				this.userInfo.machineAliases = null;
			}
			// A missing podsLoad key sets the list to null rather than empty, and processMessage
			// treats that null as the signal to disable pod load data for the merged result.
			if (body.containsKey(podsLoadKey)) {
				List<Map<String, Object>> podsLoadList = (List<Map<String, Object>>) body.get(podsLoadKey);
				List<PodLoadInformation> podsLoad = new ArrayList<>();
				for (Map<String, Object> obj : podsLoadList) {
					PodLoadInformation podInfo = new PodLoadInformation();
					podInfo.setPodId((String) obj.get(podIdKey));
					podInfo.setSiteId((String) obj.get(siteIdKey));
					// The load index is set only when the parsed number is Gson's lazily parsed
					// type; any other form leaves the PodLoadInformation default in place.
					if (obj.get(loadIndexKey) instanceof LazilyParsedNumber) {
						podInfo.setLoadIndex(((LazilyParsedNumber) obj.get(loadIndexKey)).doubleValue());
					}
					podsLoad.add(podInfo);
				}
				this.userInfo.podLoadInformationList = podsLoad;
			} else {
				this.userInfo.podLoadInformationList = null;
			}
			if (body.containsKey(userSettingsBlobKey)) {
				Map<String, String> settingsBlob = (Map<String, String>) body.get(userSettingsBlobKey);
				this.userInfo.userSettingsBlob = new HashMap<String, String>();
				for (String key : settingsBlob.keySet()) {
					String blob = settingsBlob.get(key);
					this.userInfo.userSettingsBlob.put(key, blob);
				}
			} else {
				this.userInfo.userSettingsBlob = null;
			}
			// When the key is missing, the previous value, null for a freshly built reply, is
			// kept.
			if (body.containsKey(podIdForRequestedMachineKey)) {
				this.userInfo.podIdForRequestedMachine = (String) body.get(podIdForRequestedMachineKey);
			} else {
				logger.debug(
						"LMV: if session launch is for requested machine, replying poddoesnt support the machine selection.");
			}
			// Unlike the pod id, the pool DN is always assigned, so a missing key sets it to null.
			this.userInfo.poolDnForRequestedMachine = (String) body.get(poolDnForRequestedMachineKey);
			body.put(poolDnForRequestedMachineKey, this.userInfo.poolDnForRequestedMachine);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("LMV: getUserInfo message request failed: " + statusMessage);
			}
			// A failed reply still gets an empty session list, so processMessage and the
			// breadcrumb counts never see a null desktop list from this path.
			this.userInfo.desktopSessions = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public VipaReply processMessage() {
		// Replies are merged in the order extractReplies returns them, which matters for the
		// first-wins fields below.
		for (VipaReply m : extractReplies()) {
			if (m instanceof GetUserInfoVipaReply) {
				GetUserInfoVipaReply sm = (GetUserInfoVipaReply) m;
				if (null != sm.getDesktopSessions()) {
					this.userInfo.desktopSessions.addAll(sm.getDesktopSessions());
				}
				if (null != sm.getAppSessions()) {
					this.userInfo.appSessions.addAll(sm.getAppSessions());
				}
				if (null != sm.getUserSettings()) {
					addUserSettings(sm.getUserSettings());
				}
				if (null != sm.getUserSettingsBlob()) {
					addUserSettingsBlob(sm.getUserSettingsBlob());
				}
				// Global settings come from the first reply that carries them; later ones are
				// ignored.
				if (null != sm.getGlobalSettings() && null == this.userInfo.globalSettings) {
					this.userInfo.globalSettings = sm.getGlobalSettings();
				}
				if (null != sm.getAssignments()) {
					addAssignments(sm.getAssignments());
				}
				if (null != sm.getAssignedHostNames()) {
					addAssignedHostNames(sm.getAssignedHostNames());
				}
				if (null != sm.getMachineAliases()) {
					addMachineAliases(sm.getMachineAliases());
				}
				if (null != sm.getMaintenanceMode()) {
					addMaintenanceMode(sm.getMaintenanceMode());
				}
				// A single reply without pod load data turns load data off for the whole merged
				// result, because addPodLoad ignores additions once the list is null.
				if (null == sm.getPodList()) {
					this.userInfo.podLoadInformationList = null;
					logger.trace("Disabling CPA load balancing as Pod Load information is null for pod: {}",
							sm.getCrumbs());
				} else {
					sm.getPodList().forEach((pod) -> addPodLoad(pod));
				}
				// The first reply naming a pod for the requested machine wins, and its pool DN is
				// copied with it so the two values always come from the same reply.
				if (null != sm.getPodIdForRequestedMachine() && null == this.userInfo.podIdForRequestedMachine) {
					this.userInfo.podIdForRequestedMachine = sm.getPodIdForRequestedMachine();
					this.userInfo.poolDnForRequestedMachine = sm.getPoolDnForRequestedMachine();
				}
			} else if (m instanceof GeneralErrorVipaReply) {
				GeneralErrorVipaReply sm = (GeneralErrorVipaReply) m;
				logger.error("LMV: Error response for request: " + sm.getFaultMessage());
				// continue with any other replies
			} else {
				logger.error("LMV: Invalid reply type:" + m.getMessageType());
			}
		}
		if (this.crumbs.isEnabled()) {
			// With 2 desktop and 0 application sessions the sum is 2, so both "Found" crumbs are
			// added, including "Found 0 application sessions"; only a total of zero produces "No
			// sessions found".
			if (this.userInfo.desktopSessions.size() + this.userInfo.appSessions.size() > 0) {
				this.crumbs.add("Found " + this.userInfo.desktopSessions.size() + " desktop sessions");
				this.crumbs.add("Found " + this.userInfo.appSessions.size() + " application sessions");
			} else {
				this.crumbs.add("No sessions found");
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return "GetUserInfoReplyVipaMessage [status=" + this.replyStatus + ", statusMsg=" + this.statusMessage + "]";
	}
}
