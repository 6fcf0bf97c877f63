/*
 * Deletes timing_profiler rows older than a retention window through a DBWriter, which must be set
 * before truncateTimingProfiler is called. It first counts the matching rows with a query built on
 * the same time condition. It then runs a batch-limited delete enough times to cover that count,
 * committing after each pass. The class also exposes the names of all event types that start with
 * TIMING_PROFILER.
 */
package com.solbevo.vdi.events.server.forwarders.database.connectors;

import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class TimingProfilerDBUtility {

	protected static final Logger log = Logger.getLogger(TimingProfilerDBUtility.class);

	/**
	 * The constructor overwrites both of these defaults.
	 */
	private int batchSize = 10000;
	private int retentionDays = 7;
	private DBWriter writer = null;

	public DBWriter getWriter() {
		return writer;
	}

	public void setWriter(DBWriter writer) {
		this.writer = writer;
	}

    /**
     * Built once at class load from every EventType constant whose name starts with the prefix.
     */
    public static final Set<String> TIMING_PROFILER_EVENTS =
            Arrays.stream(EventType.class.getEnumConstants())
                    .filter(eventType -> eventType.name().startsWith("TIMING_PROFILER"))
                    .map(Enum::name)
                    .collect(Collectors.toSet());

	public TimingProfilerDBUtility(int retentionDays, int batchSize) {
		this.retentionDays = retentionDays;
		this.batchSize = batchSize;
	}

	public void truncateTimingProfiler() throws SQLException, DBConnectionException {
		log.trace("Truncating Timing Profiler table");

		// The cutoff is now minus retentionDays calendar days, keeping the time of day. Only rows
		// strictly earlier than it are counted and deleted.
		Calendar cal = new GregorianCalendar(Locale.US);
		cal.add(Calendar.DATE, -retentionDays);
		Timestamp ts = new Timestamp(cal.getTimeInMillis());
		log.debug("Will delete timing profiler data before: {}", DateFormat.getDateInstance().format(cal.getTime()));

		int numRows = 0;

		try (PreparedStatement countStatement = writer.prepareGeneralStatement(buildCountQuery());) {
			countStatement.setTimestamp(1, ts);
			try (ResultSet rs = countStatement.executeQuery()) {
				// With no result row, numRows stays 0 and no delete is run.
				if (rs != null && rs.next()) {
					numRows = rs.getInt("count");
				}
			}
		}

		// batchSize must be positive, or this division throws. For 25000 rows and batchSize 10000,
		// cycles is 2 and the loop runs three passes of 10000, 10000 and 5000 rows. For exactly
		// 20000 rows, the third pass deletes nothing.
		int cycles = numRows / batchSize;

		if (numRows > 0) {

			try (PreparedStatement deleteStatement = writer.prepareDeleteStatementInBatches("timing_profiler",
					buildTimeCondition(), batchSize);) {
				deleteStatement.setTimestamp(1, ts);

				// One extra pass removes the remainder left after full batches
				for (int i = 0; i <= cycles; i++) {
					deleteStatement.execute();
					// Committing after each pass keeps each batch durable even if a later pass
					// fails.
					writer.commit();
				}
			}
		}
	}

    /**
     * Produces "<time column> < ?" with a single placeholder, which both statements bind as
     * parameter 1 to the same cutoff.
     */
    private String buildTimeCondition() {
		StringBuilder condition = new StringBuilder();
		condition.append(TimingProfilerTableEnum.TIME.value()).append(" ").append("<").append(" ").append("?");
		return condition.toString();
	}

	/**
	 * Produces "SELECT COUNT(1) AS count FROM <full table name> WHERE <time condition>"; the alias
	 * is the column name read back by rs.getInt("count").
	 */
	private String buildCountQuery() {
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT").append(" ").append("COUNT").append("(").append(1).append(")").append(" ")
				.append("AS").append(" ").append("count").append(" ").append("FROM").append(" ")
				.append(writer.getFullTableName("timing_profiler")).append(" ").append("WHERE").append(" ")
				.append(buildTimeCondition());

		return statement.toString();
	}

}
