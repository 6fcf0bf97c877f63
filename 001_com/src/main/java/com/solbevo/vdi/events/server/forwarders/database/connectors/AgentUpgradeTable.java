/*
 * Holds the column layout of the agent upgrade table and the names of the event types that go into
 * it. The class cannot be instantiated.
 */
package com.solbevo.vdi.events.server.forwarders.database.connectors;

import com.solbevo.vdi.dbwrapper.structure.Column.DataType;
import com.solbevo.vdi.events.enums.EventType;

import java.util.Set;

public final class AgentUpgradeTable {

    // hide constructor for utility class
    private AgentUpgradeTable() {
        // Throwing rather than just hiding the constructor makes even reflective construction
        // fail.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Set.of gives an unmodifiable set holding one enum name string, so callers match events by
     * their exact name.
     */
    public static final Set<String> AGENT_UPGRADE_EVENTS = Set.of(
            EventType.AGENT_AUTO_UPGRADE_COMPLETED.name()
    );

    /**
     * Each column gives its name, data type, primary-key flag and index flag. No column is marked
     * primary key, and TASK_ID and TIME are indexed.
     */
    public enum AgentUpgradeTableColumn {
        TASK_ID("AAUTaskId", DataType.TEXT, false, true),
        TIME("Time", DataType.DATE, false, true),
        STATS("AAUStats", DataType.TEXT, false, false),
        ;

        private final String columnName;
        private final DataType dataType;
        private final boolean isPrimaryKey;
        private final boolean isIndexed;

        private AgentUpgradeTableColumn(final String columnName, final DataType dataType,
                                       final boolean isPrimaryKey, final boolean isIndexed) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.isPrimaryKey = isPrimaryKey;
            this.isIndexed = isIndexed;
        }

        public String getColumnName() {
            return columnName;
        }

        public DataType getDataType() {
            return dataType;
        }

        public boolean isPrimaryKey() {
            return isPrimaryKey;
        }

        public boolean isIndexed() {
            return isIndexed;
        }
    }
}
