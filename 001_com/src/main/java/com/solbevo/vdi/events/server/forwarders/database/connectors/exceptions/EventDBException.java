/*
 * Exception types for failures in the event database connector, all checked and extending
 * DBConnectionException so callers can catch the whole family at once or one step at a time. Each
 * nested subclass stands for one failing step: metadata or attribute insertion, commit, rollback,
 * recovery, timing profiler or agent upgrade history insertion. Most build their message from a
 * fixed prefix plus the cause's message and keep the cause for chaining.
 */
package com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions;

import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

/**
 * Exceptions for Event DB Connector class and subclasses.
 */
public class EventDBException extends DBConnectionException {

	public EventDBException(Exception cause) {
		super(cause);
	}

	public EventDBException(String message, Exception cause) {
		super(message, cause);
	}

	public EventDBException(String message) {
		super(message);
	}

	/**
	 * default constructor.
	 */
	public EventDBException() {
		super();
	}

	/**
	 * Exception for failed event metadata insertion.
	 */
	public static class MetaInsertFailed extends EventDBException {

		public MetaInsertFailed(Exception cause, boolean historical) {
			// The flag only picks the table word in the message; with historical true and a cause
			// whose message is "x", the message becomes "Could not insert event metadata into
			// historical table: x". The cause's message is read here, so the cause must not be
			// null.
			super("Could not insert event metadata into " + ((historical) ? ("historical") : ("current")) + " table: "
					+ cause.getMessage(), cause);
		}
	}

	/**
	 * Exception for failed event attribute insertion.
	 */
	public static class AttributeInsertFailed extends EventDBException {

		public AttributeInsertFailed(Exception cause, boolean historical) {
			super("Could not insert event attributes into " + ((historical) ? ("historical") : ("current")) + " table: "
					+ cause.getMessage(), cause);
		}

		/**
		 * This form takes a plain message and passes no cause, for failures detected without a
		 * thrown exception.
		 */
		public AttributeInsertFailed(String message, boolean historical) {
			super("Could not insert event attributes into " + ((historical) ? ("historical") : ("current")) + " table: "
					+ message);
		}
	}

	/**
	 * Exception for event connection recovery.
	 */
	public static class ConnectionRecovered extends EventDBException {

		public ConnectionRecovered(Exception cause) {
			super(cause);
		}

		/**
		 * The no-argument form signals recovery with a fixed message and no cause.
		 */
		public ConnectionRecovered() {
			super("Database connection recovered from error state");
		}
	}

	/**
	 * Exception for event commit failure.
	 */
	public static class CommitFailed extends EventDBException {

		public CommitFailed(Exception cause) {
			super("Could not commit event data: " + cause.getMessage(), cause);
		}
	}

	/**
	 * Exception for recovery failure.
	 */
	public static class RecoverFailed extends EventDBException {

		public RecoverFailed(Exception cause) {
			super(cause);
		}

		public RecoverFailed() {
			super();
		}
	}

	/**
	 * Exception for rollback failure.
	 */
	public static class RollbackFailed extends EventDBException {

		/**
		 * Holds the exception that made the rollback necessary, while the chained cause is the
		 * rollback's own failure, so both errors stay reachable.
		 */
		Exception original;

		public RollbackFailed(Exception original, Exception cause) {
			// Both messages are read, so neither argument may be null; for an original "a" and a
			// cause "b" the message is "Could not rollback changes after exception (a): b".
			super("Could not rollback changes after exception (" + original.getMessage() + "): " + cause.getMessage(),
					cause);
			this.original = original;
		}
	}

	/**
	 * Exception for timing profiler insertion failure.
	 */
	public static class TimingProfilerInsertFailed extends EventDBException {

		public TimingProfilerInsertFailed(Exception cause) {
			super("Could not insert timing profiler data into  table: " + cause.getMessage(), cause);
		}
	}

	/**
	 * Exception for agent upgrade history insertion failure.
	 */
	public static class AgentUpgradeHistoryInsertFailed extends EventDBException {

		public AgentUpgradeHistoryInsertFailed(Exception cause) {
			super("Could not insert agent upgrade history data into table: " + cause.getMessage(), cause);
		}
	}

}
