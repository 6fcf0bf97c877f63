/*
 * Fills in missing machine, pool and desktop attributes on an event from the in-memory desktop
 * tracker and from directory lookups. The three steps in process run in a fixed order. Machine
 * info may add a pool id, pool resolution may then add a desktop id, and the display lookup then
 * uses that id, so reordering the steps would lose the derived values. Each directory lookup opens
 * its own default context and releases it in a finally block, and directory failures are rethrown
 * as EventProcessorException. Values already on the event are kept, except the machine name, which
 * is overwritten.
 */
package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.sessionclientapi.SessionType;

import org.apache.commons.lang3.StringUtils;

public class DesktopCompletionProcessor implements EventProcessor {

	/**
	 * One tracker instance held in a static field and shared by every instance of this processor.
	 */
	private static final DesktopTracker desktopTracker = DesktopTracker.getInstance();
	
	@Override
	public void process(Event event) throws EventProcessorException {
		if (event == null) {
			return;
		}
		// The value is cast to String, so each of these attributes is expected to hold a string.
		if (event.containsKey(EventAttribute.PROP_MACHINE_ID)) {
			String machineId = (String) event.get(EventAttribute.PROP_MACHINE_ID);
			addMachineInfo(event, machineId);
		}
		if (event.containsKey(EventAttribute.PROP_POOL_ID)) {
			String poolName = (String) event.get(EventAttribute.PROP_POOL_ID);
			resolveDesktopByPool(event, poolName);
		}
		if (event.containsKey(EventAttribute.PROP_DESKTOP_ID)) {
			String desktopId = (String) event.get(EventAttribute.PROP_DESKTOP_ID);
			resolveDesktopDisplayName(event, desktopId);
		}
	}
	
	private void addMachineInfo(Event event, String machineId) {
		// The machine id is looked up as a common name; an unknown machine leaves the event
		// unchanged.
		MachineInformation mi = desktopTracker.getMachineInfoByCn(machineId);
		if (mi == null) {
			return;
		}
		// The machine name replaces any existing value, while the DNS name is only written when
		// missing; null values are never written.
		putAttribute(event, EventAttribute.PROP_MACHINE_NAME, mi.getName(), true);
		putAttribute(event, EventAttribute.PROP_MACHINE_DNS_NAME, mi.getIpHostNumber(), false);
		// A pool id sent with the event wins; a pool derived here is then picked up by the pool
		// check in process.
		if (!event.containsKey(EventAttribute.PROP_POOL_ID)) {
			PoolInformation pi = mi.getPoolInformation();
			if (pi != null) {
				event.put(EventAttribute.PROP_POOL_ID, pi.getName());
			}
		}
	}
	
	private void resolveDesktopByPool(Event event, String poolId) throws EventProcessorException {
		// A desktop or application id already on the event makes a pool lookup pointless.
		if (event.containsKey(EventAttribute.PROP_DESKTOP_ID) || event.containsKey(EventAttribute.PROP_APPLICATION_ID)) {
			// skip resolution nothing to look up
			return;
		}
		
		if (StringUtils.isEmpty(poolId)) {
			return;
		}
		
		// The session type is compared in its string form; a missing type does not match, so the
		// lookup goes ahead.
		Object type = event.get(EventAttribute.PROP_AGENT_SESSION_TYPE);
		if (SessionType.APPLICATION.toString().equals(type)) {
			// we don't need Desktop here
			return;
		}
		
		VDIContext vdiCtx = null;
		try {
			vdiCtx = VDIContextFactory.defaultVDIContext();
			Desktop desktop = AdamDesktopManager.getInstance().getByPool(vdiCtx, poolId);
			// When no desktop matches the pool, the event is left without a desktop id and the
			// display step is skipped.
			if (desktop != null) {
				event.put(EventAttribute.PROP_DESKTOP_ID, desktop.getId());
			}
		} catch (ADAMConnectionFailedException e) {
			throw new EventProcessorException(e);
		} catch (ADAMServerException e) {
			throw new EventProcessorException(e);
		} finally {
			// Reached on every path, including when the factory call failed and vdiCtx is still
			// null.
			VDIContext.release(vdiCtx);
		}
	}
	
	private void resolveDesktopDisplayName(Event event, String desktopId) throws EventProcessorException {
		if (StringUtils.isEmpty(desktopId)) {
			return;
		}
		// An existing display name is kept and no directory call is made.
		if (event.containsKey(EventAttribute.PROP_DESKTOP_DISPLAY)) {
			// skip resolution, has already been set
			return;
		}
		VDIContext vdiCtx = null;
		try {
			vdiCtx = VDIContextFactory.defaultVDIContext();
			Desktop desktop = AdamDesktopManager.getInstance().getById(vdiCtx, desktopId);
			if (desktop != null) {
				String displayName = desktop.getDisplayName();
				// A desktop without a display name is shown by its id; if the desktop is not
				// found, no display attribute is set.
				if (displayName == null) {
					displayName = desktopId;
				}
				event.put(EventAttribute.PROP_DESKTOP_DISPLAY, displayName);
			}
		} catch (ADAMConnectionFailedException e) {
			throw new EventProcessorException(e);
		} catch (ADAMServerException e) {
			throw new EventProcessorException(e);
		} finally {
			VDIContext.release(vdiCtx);
		}
	}

	/**
	 * Example: with overwrite false and the attribute present, nothing changes; with a null value,
	 * nothing is written in either mode.
	 */
	private void putAttribute(Event event, EventAttribute attribute, Object value, boolean overwrite) {
		if (value == null) {
			return;
		}
		if (!overwrite && event.containsKey(attribute)) {
			return;
		}
		event.put(attribute, value);
	}

}
