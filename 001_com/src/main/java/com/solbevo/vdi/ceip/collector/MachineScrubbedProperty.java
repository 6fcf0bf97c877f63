/*
 * Turns a MachineInformation into a map of CEIP properties: the status text after its leading
 * parenthesised part, the dirty-for-new-sessions flag, the combined agent version and build, the
 * virtual profile flag and, for unmanaged machines, the server-in-desktop-mode flag. Each value
 * goes through ScrubUtil.addProp with the null scrubber.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;

import java.util.HashMap;
import java.util.Map;

public class MachineScrubbedProperty implements IScrubbedProperty<MachineInformation> {

	private void addAgentVersion(Map<String, Object> map, MachineInformation object) {
		// The version is added only when both parts are known, joined as version-build, so "7.2"
		// and "1234" give "7.2-1234".
		String version = object.getAgentVersion("AGENTVERSION");
		String buildnum = object.getAgentBuild("AGENTBUILDNUM");
		if (version != null && buildnum != null) {
			StringBuilder agntBldNum = new StringBuilder();
			agntBldNum.append(version);
			agntBldNum.append("-");
			agntBldNum.append(buildnum);
			ScrubUtil.addProp(map, agntBldNum.toString(), "agentVersion", ScrubUtil.getNullScrubber());
		}
	}

	private void addStatusText(Map<String, Object> map, MachineInformation object) {
		String text = object.getStatusText();
		if (text == null) {
			return;
		}
		// Skips past the first ")" and the character after it: in "(VM1) Available" the ")" is at
		// index 4, so the text from index 6, "Available", is kept. When nothing follows, as in
		// "(VM1)", no property is added.
		int startIdx = text.indexOf(")") + 2;
		if (startIdx < 0 || startIdx >= text.length()) {
			return;
		}

		text = text.substring(startIdx);
		ScrubUtil.addProp(map, text, "statusText", ScrubUtil.getNullScrubber());
	}

	@Override
	public Map<String, Object> getProps(MachineInformation object) {
		// A null machine gives null rather than an empty map.
		if (object == null) {
			return null;
		}

		Map<String, Object> props = new HashMap<>();
		addStatusText(props, object);
		ScrubUtil.addProp(props, object.isDirtyForNewSessions(), "isDirtyForNewSessions", ScrubUtil.getNullScrubber());
		addAgentVersion(props, object);
		ScrubUtil.addProp(props, object.getVpEnabled(), "virtualProfileEnabled", ScrubUtil.getNullScrubber());

		if (object instanceof UnManagedMachineInformation) {
			UnManagedMachineInformation umm = (UnManagedMachineInformation) object;
			ScrubUtil.addProp(props, umm.isServerInDesktopMode(), "enableServerInDesktopMode", ScrubUtil.getNullScrubber());
		}
		return props;
	}
}
