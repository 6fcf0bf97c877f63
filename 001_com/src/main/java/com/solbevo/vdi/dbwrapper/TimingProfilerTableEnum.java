/*
 * Describes the columns of a timing profiler table. Each constant carries a column name, a data
 * type, an indexed flag and a primary flag, read through the accessors below.
 */
package com.solbevo.vdi.dbwrapper;

import com.solbevo.vdi.dbwrapper.structure.Column.DataType;

public enum TimingProfilerTableEnum {

	/**
	 * The four-argument form marks EventID as the primary column but not an indexed one.
	 */
	EVENT_ID("EventID", true, false, DataType.INTEGER), 
	TIME("Time", true, DataType.DATE), 
	EVENT_TYPE("EventType", false, DataType.TEXT),
	USER_SID("UserSID", true, DataType.TEXT), 
	SESSION_ID("SessionId", true, DataType.TEXT), 
	PROPTERIES("Properties", false, DataType.TEXT_BLOB),
	TIMING_PROFILER_TREE("TimingProfilerTree", false, DataType.TEXT_BLOB);

	private final String value;
	private boolean isIndexedColumn;
	private DataType type;
	private boolean isPrimaryColumn = false;

	/**
	 * Constants built with three arguments keep isPrimaryColumn at its default of false.
	 */
	TimingProfilerTableEnum(String columnName, boolean isIndexedCol, DataType type) {
		this.value = columnName;
		this.isIndexedColumn = isIndexedCol;
		this.type = type;
	}

	TimingProfilerTableEnum(String columnName, boolean isPrimaryColumn, boolean isIndexedCol, DataType type) {
		this.value = columnName;
		this.isIndexedColumn = isIndexedCol;
		this.type = type;
		this.isPrimaryColumn = isPrimaryColumn;
	}

	public boolean isPrimaryColumn() {
		return isPrimaryColumn;
	}

	public String value() {
		return this.value;
	}

	public boolean isIndexedColumn() {
		return this.isIndexedColumn;
	}

	public DataType getType() {
		return this.type;
	}
}
