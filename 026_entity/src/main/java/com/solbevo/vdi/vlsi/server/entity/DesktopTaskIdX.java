/*
 * Identifies a task that belongs to a desktop pool. The pool name is stored as the single
 * hierarchy item, and a DesktopIdX for that pool is kept alongside it.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopTaskId;

import java.util.Arrays;
import java.util.List;

/**
 * Desktop Task Id construction and parsing.
 */
public class DesktopTaskIdX extends LocalEntityIdX implements DesktopTaskId {

	private static final long serialVersionUID = 1L;
	private DesktopIdX desktopId;

	@Override
	protected String getEntityType() {
		return "DesktopTask";
	}

	public DesktopTaskIdX(String poolCn, String internalId) {
		super(Arrays.asList(poolCn), internalId);
		// The hierarchy holds the name exactly as given, while DesktopIdX lower-cases it. For
		// "Pool1" the id string encodes "Pool1", but getDesktopId has internal id "pool1".
		this.desktopId = new DesktopIdX(poolCn);
	}

	public DesktopTaskIdX(DesktopTaskId id) {
		super(id);
	}

	@Override
	protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
		if (typeHierarchy.size() != 1) {
			throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
		}
		this.desktopId = new DesktopIdX(typeHierarchy.get(0));
	}

	public DesktopIdX getDesktopId() {
		return desktopId;
	}

}
