/*
 * Stores events in relational tables through the reader and writer that DBConnection supplies, and
 * keeps those tables' layout up to date. Each event gets one row in a meta table, which holds the
 * fixed columns of eventTableContents, plus one name/value row per extra attribute in a data
 * table, with a current copy and a historical copy of each. Timing-profiler and agent-upgrade
 * event types go to their own tables instead. A props table records the schema and
 * write-compatibility versions, which createTables checks under a lock shared by all instances
 * before creating or altering tables and report views. With Windows authentication, each insert
 * prepares and closes its own statement; otherwise statements are prepared once in
 * prepareStatementsAndCreateTables and reused until closeStatements.
 */
package com.solbevo.vdi.events.server.forwarders.database.connectors;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.DBConnection;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.structure.AbstractRenderer;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.structure.Column.DataType;
import com.solbevo.vdi.dbwrapper.structure.IndexType;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.EventStringBlobValue;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.server.forwarders.database.DataTypeRefs;
import com.solbevo.vdi.events.server.forwarders.database.EventReport;
import com.solbevo.vdi.events.server.forwarders.database.connectors.AgentUpgradeTable.AgentUpgradeTableColumn;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.DBVersionException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventDBException;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * A connection that owns its prepared statements. Callers run init, which connects, prepares the
 * statements and makes the tables, before insertEvent, getReport or the truncate methods.
 */
public class EventDBConnection extends DBConnection {
    /**
     * Helper that deletes aged timing-profiler rows. It is rebuilt on every reconfigure, and
     * truncateTimingProfiler gives it the current writer before each use.
     */
    private TimingProfilerDBUtility timingProfiler;
    /**
     * When true, insertEvent writes only the current meta and data rows and skips the historical
     * pair.
     */
    private boolean historyDisabled;
    
    /**
     * Decides the statement strategy for the whole class: with Windows authentication no insert
     * statement is kept in a field, and each insert method prepares its statement and closes it
     * afterwards.
     */
    private boolean usesWindowsAuth() {
        return DatabaseAuthMode.isWindowsAuth(config.getDatabaseAuthMode());
    }

    /**
     * Builds the DatabaseConfig from the EventsDatabase settings. The server type enum is mapped
     * to DatabaseConfig.DatabaseType by its name, so valueOf throws IllegalArgumentException if
     * the two enums use different names. The statements are not prepared here; init does that.
     */
    public EventDBConnection(EventsDatabase database, boolean allowIncompatibleWrites) throws DBConnectionException{
        
        super(new DatabaseConfig(database.getHostname(), database.getPort(), 
                      DatabaseConfig.DatabaseType.valueOf(database.getServerType().toString()),
                      database.getDatabaseName(), database.getUsername(), 
                      database.getPassword(), database.getTablePrefix(), database.getQueryTimeOut(), 
                      database.getDatabaseAuthMode()));
        this.event_longevity = database.getEventLongevity();
        
        this.dbProperties = new HashMap<String, String>();
        
        // When true, createTables accepts a props table whose write-compatibility level is above
        // this class's level instead of throwing DBVersionException.
        this.allowIncompatibleWrites = allowIncompatibleWrites;
        
        this.timingProfiler = new TimingProfilerDBUtility(database.getTimingProfilerDataLongevity(),
                database.getNoOfRecordsPerBatchDeletion());
        this.historyDisabled = database.getDisableHistoryEvents();
        
    }

    /**
     * Same set-up as the other constructor, but it always refuses to write to a schema with a
     * higher write-compatibility level.
     */
    public EventDBConnection(EventsDatabase database) throws DBConnectionException{
        
        super(new DatabaseConfig(database.getHostname(), database.getPort(), 
                DatabaseConfig.DatabaseType.valueOf(database.getServerType().toString()),
                database.getDatabaseName(), database.getUsername(), 
                database.getPassword(), database.getTablePrefix(), database.getQueryTimeOut(), 
                database.getDatabaseAuthMode()));

        this.event_longevity = database.getEventLongevity();
        
        this.dbProperties = new HashMap<String, String>();
        
        this.allowIncompatibleWrites = false;
        
        this.timingProfiler = new TimingProfilerDBUtility(database.getTimingProfilerDataLongevity(),
                database.getNoOfRecordsPerBatchDeletion());
        this.historyDisabled = database.getDisableHistoryEvents();
        
    }
    
    /**
     * Passes a new config to the superclass and replaces the longevity, timing-profiler helper and
     * history flag. dbProperties, allowIncompatibleWrites and the prepared statements are not
     * touched here.
     */
    public void reconfigure(EventsDatabase database) throws DBConnectionException{
        super.reconfigure(new DatabaseConfig(database.getHostname(), database.getPort(), 
                DatabaseConfig.DatabaseType.valueOf(database.getServerType().toString()),
                database.getDatabaseName(), database.getUsername(), 
                database.getPassword(), database.getTablePrefix(), database.getQueryTimeOut(), 
                database.getDatabaseAuthMode()));
        
        this.event_longevity = database.getEventLongevity();
        
        this.timingProfiler = new TimingProfilerDBUtility(database.getTimingProfilerDataLongevity(),
                database.getNoOfRecordsPerBatchDeletion());
        this.historyDisabled = database.getDisableHistoryEvents();
    }

    /**
     * The order of this array fixes the column order of the meta tables, of the meta insert
     * statements and of the value array in processAndInsertEventMetaData. All three walk it with
     * the same filter (mandatory, or current table), so reordering or adding entries changes every
     * one of them together.
     */
    protected static final EventAttribute[] eventTableContents = new EventAttribute[] {
        EventAttribute.PROP_MODULE,
        EventAttribute.PROP_TYPE,
        EventAttribute.PROP_EVENT_TEXT,
        EventAttribute.PROP_TIME,
        EventAttribute.PROP_SOURCE,
        EventAttribute.PROP_SEVERITY,
        EventAttribute.PROP_NODE,
        EventAttribute.PROP_ACK,
        EventAttribute.PROP_USER_SID,
        EventAttribute.PROP_DESKTOP_ID,
        EventAttribute.PROP_MACHINE_ID,
        EventAttribute.PROP_FOLDER_PATH,
        EventAttribute.PROP_LUN_ID,
        EventAttribute.PROP_THINAPP_ID,
        EventAttribute.PROP_ENDPOINT_ID,
        EventAttribute.PROP_USERDISKPATH_ID, 
        EventAttribute.PROP_GROUP_ID,
        EventAttribute.PROP_APPLICATION_ID,
        EventAttribute.PROP_SESSION_ID
    };
    
    /**
     * Returns the static array itself, not a copy, so a change made through the result changes the
     * column order for every instance.
     */
    public static EventAttribute[] getEventMetaTableColumnArray() {
        return eventTableContents;
    }
    
    /**
     * Attributes whose column, when it gets an index in createMetaTable, gets IndexType.Function
     * instead of the default index type.
     */
    protected static final HashSet<EventAttribute> eventTableUpperCaseIndexSet = new HashSet<EventAttribute>(Arrays.asList(new EventAttribute[]  {
        EventAttribute.PROP_USER_SID,
        EventAttribute.PROP_DESKTOP_ID,
        EventAttribute.PROP_MACHINE_ID,
        EventAttribute.PROP_APPLICATION_ID,
    }));
    
    protected static final Logger log = Logger.getLogger(EventDBConnection.class);

    /**
     * Retention window. Its start date is both the cut-off for truncateCurrentEvents and the point
     * before which getReport switches to the historical views.
     */
    protected EventsDatabase.EventLongevity event_longevity;

    /**
     * Insert statements reused across events when Windows authentication is off.
     * ensureStatementsPrepared re-prepares all of them if any of them is null.
     */
    PreparedStatement metaInsertStatement; //current meta
    PreparedStatement dataInsertStatement; //current data
    PreparedStatement historicalMetaInsertStatement; //history meta
    PreparedStatement historicalDataInsertStatement; //history data
    PreparedStatement propsInsertStatement; //props
    PreparedStatement propsUpdateStatement;
    PreparedStatement timingProfilerInsertStatement;
    PreparedStatement agentUpgradeInsertStatement;

    /**
     * Cache of the props table, keyed by property name. getDbProperties replaces it, and
     * insertProperty and updateProperty update it only after their statement has run.
     */
    Map<String, String> dbProperties;

    /**
     * Delete statements built by prepareCleanupStatements. Each takes one timestamp parameter, and
     * truncateCurrentEvents returns early if either is null.
     */
    PreparedStatement cleanupEventDataStatement;
    PreparedStatement cleanupEventStatement;

    /**
     * Static, so createTables runs one at a time across all instances in the JVM, even when they
     * point at different databases.
     */
    private final static Object tableLock = new Object();

    boolean allowIncompatibleWrites = false;

    //Event core table names
    public static final String EVENT_META_TABLE = "event";
    public static final String EVENT_DATA_TABLE = "event_data";
    public static final String EVENT_META_HISTORICAL_TABLE = "event_historical";
    public static final String EVENT_DATA_HISTORICAL_TABLE = "event_data_historical";
    public static final String PROPERTIES_TABLE = "props";
    public static final String HIST_REPORT_SUFFIX = "_hist";
    public static final String TIMING_PROFILER_TABLE = "timing_profiler";
    public static final String AGENT_UPGRADE_TABLE = "agent_upgrade";
    
    //Properties Names
    public static final String PROPERTIES_COL_NAME = "Name";
    public static final String PROPERTIES_COL_VALUE = "Value";
    public static final String DB_PROP_WRITE_COMP = "write_compatibility";
    public static final String DB_PROP_WRITE_COMP_INIT = "4.5";
    public static final String DB_PROP_SCHEMA_VER = "schema_version";
    public static final String DB_PROP_SCHEMA_VER_INIT = "4.8";

    //Event ID constant
    public static final String EVENTID = "EventID";    

    /**
     * Names of the mandatory attributes, built lazily by buildMetaAttribs.
     * processAndInsertEventAttributes skips these names so that they are not stored twice.
     */
    protected Vector<String> metaAttributes; //attributes that go into the event meta table
    
    /**
     * getEnumConstants returns the constants in declaration order, so the timing-profiler table
     * columns, the insert column list and the value list all follow the same order.
     */
    private final TimingProfilerTableEnum[] timingProfilerTableEnums = TimingProfilerTableEnum.class.getEnumConstants();

    /**
     * Needs a live connection, because requireWriter must return a writer. With Windows
     * authentication only the cleanup statements are prepared, since the insert methods prepare
     * their own. Statements are prepared before createTables because createTables may call
     * insertProperty and updateProperty, which use the props statements.
     */
    public void prepareStatementsAndCreateTables() throws DBConnectionException, EventForwarderException{
        writer = requireWriter();
        if (usesWindowsAuth()) {
            prepareCleanupStatements();
            createTables();
            return;
        }
        //Event tables
        this.metaInsertStatement = prepareMetaInsert(EVENT_META_TABLE, true);
        this.historicalMetaInsertStatement = prepareMetaInsert(EVENT_META_HISTORICAL_TABLE, false);
        this.dataInsertStatement = prepareDataInsert(EVENT_DATA_TABLE);
        this.historicalDataInsertStatement = prepareDataInsert(EVENT_DATA_HISTORICAL_TABLE);
        this.timingProfilerInsertStatement = prepareTimingProfilerInsert(TIMING_PROFILER_TABLE);
        
        //Properties
        this.propsInsertStatement = preparePropsInsert(PROPERTIES_TABLE);
        this.propsUpdateStatement = preparePropsUpdate(PROPERTIES_TABLE);
        
        // agent Upgrade
        this.agentUpgradeInsertStatement = prepareAgentUpgradeInsert(AGENT_UPGRADE_TABLE);
        
        //Current event cleanup statement
        prepareCleanupStatements();
        //Make tables
        createTables();
    }
    
    /**
     * Lists every timing-profiler column except EVENT_ID, in enum order. insertTimingProfilerEvent
     * fills its values with the same filter and order, so positions match.
     */
    private PreparedStatement prepareTimingProfilerInsert(String tableName) throws DBConnectionException {
        return writer.prepareInsertStatement(tableName,
                Arrays.stream(timingProfilerTableEnums).filter(tpte -> !TimingProfilerTableEnum.EVENT_ID.equals(tpte)).map(tpte -> tpte.value()).toArray(String[]::new));
    }

    /**
     * Marks the state CONNECTING, closes statements left from an earlier connection, connects,
     * prepares statements and makes tables, then marks it CONNECTED. Either failure sets the ERROR
     * state with its message before being thrown again.
     */
    public void init() throws DBConnectionException, EventForwarderException{
        try{
            changeState(ConnectionState.CONNECTING);
            // Statements from a previous connection must be closed before doConnect replaces the
            // connection, or they would be left open.
            closeStaleStatements();
            doConnect();
            prepareStatementsAndCreateTables();
            changeState(ConnectionState.CONNECTED);
        } catch( DBConnectionException e) {
            changeState(ConnectionState.ERROR, e.getMessage());
            // A new exception carrying only the message of the original is thrown, not the
            // original itself.
            throw new DBConnectionException(e.getMessage());
        } catch( EventForwarderException e) {
            changeState(ConnectionState.ERROR, e.getMessage());
            throw e;
        }
    }

    /**
     * Failures are logged at debug level only, so a broken old statement cannot stop a reconnect.
     */
    private void closeStaleStatements() {
        try {
            closeStatements();
        } catch (DBConnectionException e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to close old prepared statements during re-init: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Only the mandatory attributes are collected, so a non-mandatory meta column such as a
     * current-table-only attribute is still written to the data table as well.
     */
    protected void buildMetaAttribs() {
        metaAttributes = new Vector<String>();
        for(EventAttribute att:eventTableContents) {
            if(att.mandatory) {
                metaAttributes.add(att.name);
            }
        }
    }


    protected void createMetaTable(String tableName) throws DBConnectionException{
        createMetaTable(tableName, true);
    }

    /**
     * Every meta table has an integer EventID primary key, followed by the attribute columns in
     * eventTableContents order.
     */
    protected void createMetaTable(String tableName, boolean isCurrent) throws DBConnectionException {
        ArrayList<Column> columnList = new ArrayList<Column>();
        Column eventid = new Column(EVENTID, DataType.INTEGER);
        eventid.setPrimaryKey(true);
        columnList.add(eventid);

        for(int i = 0; i < eventTableContents.length; i++) {
            EventAttribute currentAttribute = eventTableContents[i];
            //if this is current: include all columns, otherwise include mandatory columns only
            if(isCurrent || currentAttribute.mandatory) {
                // The column type comes from the attribute's Java class. In a historical table
                // every column is mandatory and TIME is not indexed there, so none of its columns
                // are indexed apart from the primary key.
                DataType dtr = DataType.valueFromClass(currentAttribute.dataType);
                Column currentcol = new Column(currentAttribute.name,dtr);
                //index non-mandatory columns, and the Time for current events
                if (!currentAttribute.mandatory || (currentAttribute.equals(EventAttribute.PROP_TIME) && isCurrent)) {
                    currentcol.setIndexed(true);
                    if (eventTableUpperCaseIndexSet.contains(currentAttribute)) {
                        currentcol.setIndexType(IndexType.Function);
                    }
                }

                columnList.add(currentcol);
            }
        }

        Column[] cols = columnList.toArray(new Column[columnList.size()]);
        writer.createTable(tableName, cols);
    }

    /**
     * Name and Value are both text columns with no key, so nothing in the table stops the same
     * name from appearing twice.
     */
    protected void createPropsTable(String tableName) throws DBConnectionException{
        Column[] columns = new Column[2]; 
        columns[0] = new Column(PROPERTIES_COL_NAME, DataType.TEXT);
        columns[1] = new Column(PROPERTIES_COL_VALUE, DataType.TEXT);
        writer.createTable(tableName, columns);
    }

    /**
     * The eight columns are EventID, then name, type id, int, string, time, boolean and blob
     * value. This is the same order as prepareDataInsert's column list and the slots of the data
     * array in processAndInsertEventAttributes.
     */
    protected void createDataTable(String tableName, boolean isCurrent) throws DBConnectionException{
        Column[] cols = new Column[8];
        
        Column eventidCol = new Column(EVENTID, DataType.INTEGER);
        // Report views join the data table on EventID; only the current one gets an index on it.
        if (isCurrent) {
                   eventidCol.setIndexed(true); // only index current, not historical
        }
        
        cols[0] = eventidCol;
        cols[1] = new Column(EventDataTableEnum.NAME.value(), DataType.TEXT);
        cols[2] = new Column(EventDataTableEnum.TYPE.value(), DataType.INTEGER);
        cols[3] = new Column(EventDataTableEnum.INT_VALUE.value(),DataType.INTEGER);
        cols[4] = new Column(EventDataTableEnum.STR_VALUE.value(),DataType.TEXT);
        cols[5] = new Column(EventDataTableEnum.TIME_VALUE.value(),DataType.DATE);
        cols[6] = new Column(EventDataTableEnum.BOOLEAN_VALUE.value(),DataType.INTEGER);
        cols[7] = new Column(EventDataTableEnum.STR_BLOB_VALUE.value(),DataType.TEXT_BLOB);
        writer.createTable(tableName, cols);
    }

    /**
     * One column per enum constant, EVENT_ID included, with the type and the primary-key and index
     * flags taken from the constant.
     */
    protected void createTimingProfilerTable(String tableName) throws DBConnectionException {
        writer.createTable(tableName,
                Arrays.stream(timingProfilerTableEnums).map(tpte -> timingProfilerColumn(tpte)).toArray(Column[]::new));
    }
    
    private static Column timingProfilerColumn(TimingProfilerTableEnum tpte) {
        return new Column(tpte.value(), tpte.getType(), tpte.isPrimaryColumn(), tpte.isIndexedColumn());
    }

    /**
     * Columns follow AgentUpgradeTableColumn.values() order, which prepareAgentUpgradeInsert and
     * insertAgentUpgradeEvent also use, so positions line up.
     */
    protected void createAgentUpgradeTable(String tableName) throws DBConnectionException {
        Column[] columns = Stream.of(AgentUpgradeTableColumn.values())
                .map(AgentUpgradeTableColumn -> new Column(AgentUpgradeTableColumn.getColumnName(),
                        AgentUpgradeTableColumn.getDataType(),
                        AgentUpgradeTableColumn.isPrimaryKey(),
                        AgentUpgradeTableColumn.isIndexed()))
                .toArray(Column[]::new);
        writer.createTable(tableName, columns);
    }
    
    /**
     * Called on each insertEvent. It fetches the reader and writer, and, with Windows
     * authentication off, re-runs the whole prepare-and-create step if any cached statement is
     * null. Connection and forwarder failures are wrapped in EventDBException.
     */
    private void ensureStatementsPrepared() throws EventDBException {
        try {
            reader = requireReader();
            writer = requireWriter();
            // With Windows authentication, statements are prepared per call, so there is nothing
            // cached to check.
            if (usesWindowsAuth()) {
                return;
            }
            
            // Closing everything first means a partly prepared set, where some statements are
            // non-null, is not left open when the fields are overwritten.
            if (metaInsertStatement == null || dataInsertStatement == null 
                    || historicalMetaInsertStatement == null || historicalDataInsertStatement == null
                    || propsInsertStatement == null || propsUpdateStatement == null || timingProfilerInsertStatement == null || agentUpgradeInsertStatement == null) {
                this.closeStatements();
                this.prepareStatementsAndCreateTables();
            }
        } catch (DBConnectionException | EventForwarderException ex) {
            throw new EventDBException(ex);
        }
    }
    
    /**
     * Brings the schema up to date. It reads or recreates props, checks the stored versions,
     * creates or alters the event tables, creates the timing-profiler and agent-upgrade tables if
     * missing, rebuilds the report views, then records the new schema version. Any failure other
     * than EventForwarderException rolls back and becomes a DBConnectionException. The writer is
     * committed only if something changed.
     */
    public void createTables() throws DBConnectionException, EventForwarderException
    {
        boolean modified = false;
        StringBuilder createdMessage = new StringBuilder("Created Events Tables: ");
        // Held for the whole check so two instances cannot both see a table as missing and both
        // try to create it.
        synchronized (tableLock) {
            log.trace("Entered table lock");
            try {
                String dbSchemaVer = null;
                boolean dbPropsValid = false;

                //create "props" table if needed
                if (reader.tableExists(PROPERTIES_TABLE)) {
                    try {
                        //try to read properties
                        this.getDbProperties();
                        dbPropsValid = true;
                    } catch (DBConnectionException | SQLException e) {
                        log.info("Properties table reported as existing but is not accessible, will recreate: " + e.getMessage());
                    }
                }
                
                // In this branch dbSchemaVer stays null, so every table is checked and the version
                // update at the end is skipped; the inserted initial schema version is already the
                // current one.
                if (!dbPropsValid) {
                    modified = true;
        
                    //table does not exist, or could not read properties: create/recreate.
                    createPropsTable(PROPERTIES_TABLE);
                    
                    // insert initial values
                    this.dbProperties = new HashMap<String, String>();
                    // insertProperty also seeds the freshly reset dbProperties map with both
                    // values.
                    this.insertProperty(DB_PROP_WRITE_COMP, DB_PROP_WRITE_COMP_INIT);
                    this.insertProperty(DB_PROP_SCHEMA_VER, DB_PROP_SCHEMA_VER_INIT);
                    
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(PROPERTIES_TABLE);
                    }
                }
                else {
                    //validation
                    dbSchemaVer = this.dbProperties.get(DB_PROP_SCHEMA_VER);
                    String dbWriteComp = this.dbProperties.get(DB_PROP_WRITE_COMP);
                    log.info("Events database schema is version " + dbSchemaVer + ". Write compatibility is version " + dbWriteComp + ".");
                    // String.compareTo compares the texts character by character. For a stored
                    // "4.6", "4.5".compareTo("4.6") is negative, so writing is refused unless
                    // allowIncompatibleWrites is set.
                    if (!this.allowIncompatibleWrites && DB_PROP_WRITE_COMP_INIT.compareTo(dbWriteComp) < 0) {
                        throw new DBVersionException("Cannot write to existing database schema, schema has write compatibility level " + dbWriteComp + " whereas this broker is at level " + DB_PROP_WRITE_COMP_INIT);
                    }
                    // For a stored "4.8" the result is 0 and the method returns without touching
                    // any table or view. For "4.7" it is positive, so the checks below run and the
                    // version is raised at the end.
                    if (DB_PROP_SCHEMA_VER_INIT.compareTo(dbSchemaVer) <= 0) {
                        //database schema is compatible and no updates needed, no point checking other tables
                        return;
                    }
                }

                //create "event" table if needed
                if (!reader.tableExists(EVENT_META_TABLE)) {
                    modified = true;
                    createMetaTable(EVENT_META_TABLE);
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(EVENT_META_TABLE);
                    }
                }
                else
                {
                    // Columns are added with alterTableAddColumn so that an existing table keeps
                    // its data.
                    if(!reader.tableColumnExists(EVENT_META_TABLE, new Column( EventAttribute.PROP_SESSION_ID.name, DataType.TEXT)) ){
                        modified = true;
                        writer.alterTableAddColumn(EVENT_META_TABLE, new Column( EventAttribute.PROP_SESSION_ID.name, DataType.TEXT));
                    }
                    if(!reader.tableColumnExists(EVENT_META_TABLE, new Column( EventAttribute.PROP_APPLICATION_ID.name, DataType.TEXT))){
                        modified = true;
                        writer.alterTableAddColumn(EVENT_META_TABLE, new Column( EventAttribute.PROP_APPLICATION_ID.name, DataType.TEXT));
                    }
                }
                
                //create "event_data" table if needed
                if (!reader.tableExists(EVENT_DATA_TABLE))
                {
                    modified = true;
                    createDataTable(EVENT_DATA_TABLE, true);
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(EVENT_DATA_TABLE);
                    }
                }else {
                    // Same add-if-missing rule for the blob column of the current data table.
                    if(!reader.tableColumnExists(EVENT_DATA_TABLE, new Column("StrBlobValue", DataType.TEXT_BLOB))) {
                        modified = true;
                        writer.alterTableAddColumn(EVENT_DATA_TABLE, new Column("StrBlobValue", DataType.TEXT_BLOB));
                    }
                }
                      //check the historical tables
                if (!reader.tableExists(EVENT_META_HISTORICAL_TABLE)) 
                {
                    //create the meta table
                    modified = true;
                    // The historical meta table is only created, never altered here.
                    this.createMetaTable(EVENT_META_HISTORICAL_TABLE, false); //do not create "current" table
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(EVENT_META_HISTORICAL_TABLE);
                    }
                }
                
                if (!reader.tableExists(EVENT_DATA_HISTORICAL_TABLE)) 
                {
                    //create it
                    modified = true;
                    this.createDataTable(EVENT_DATA_HISTORICAL_TABLE, false);//do not create "current" table
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(EVENT_DATA_HISTORICAL_TABLE);
                    }
                }else {
                    // Same add-if-missing rule for the blob column of the historical data table.
                    if(!reader.tableColumnExists(EVENT_DATA_HISTORICAL_TABLE, new Column("StrBlobValue", DataType.TEXT_BLOB))) {
                        modified = true;
                        writer.alterTableAddColumn(EVENT_DATA_HISTORICAL_TABLE, new Column("StrBlobValue", DataType.TEXT_BLOB));
                    }
                }
                
                // The timing-profiler and agent-upgrade tables are created when missing and never
                // altered.
                if (!reader.tableExists(TIMING_PROFILER_TABLE)) {
                    modified = true;
                    this.createTimingProfilerTable(TIMING_PROFILER_TABLE);
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(TIMING_PROFILER_TABLE);
                    }
                }
                
                if (!reader.tableExists(AGENT_UPGRADE_TABLE)) {
                    modified = true;
                    this.createAgentUpgradeTable(AGENT_UPGRADE_TABLE);
                    if(log.isDebugEnabled()) {
                        createdMessage.append(' ').append(AGENT_UPGRADE_TABLE);
                    }
                }

                //create report views
                for(EventReport a : EventReport.values()) {
                    String view = a.getViewName();
                    // Creating a missing view is not guarded, so its failure goes to the catch
                    // below and rolls back the whole run.
                    if(!reader.viewExists(view)) {
                        writer.getGeneralStatement().execute(this.viewCreateQuery(a, false));
                        modified = true;
                        if(log.isDebugEnabled()) {
                            createdMessage.append(' ').append(view);
                        }
                    }
                    else {
                        //drop and recreate
                        try {
                            // An existing view is dropped and rebuilt so that it picks up the
                            // current query. A failure here is only logged and the old view may
                            // stay in place.
                            writer.dropView(view);
                            writer.getGeneralStatement().execute(this.viewCreateQuery(a, false));
                            modified = true;
                            if(log.isDebugEnabled()) {
                                createdMessage.append(" (UPDATED)").append(view);
                            }
                        }
                        catch(Exception e) {
                            log.info("Could not replace view " + view + ": " + e.getMessage());
                        }
                    }
                    
                    // The suffix is the literal "_hist", the same text as HIST_REPORT_SUFFIX.
                    String histTable = view + "_hist";
                    if(!reader.viewExists(histTable)) {
                        writer.getGeneralStatement().execute(this.viewCreateQuery(a, true));
                        modified = true;
                        if(log.isDebugEnabled()) {
                            createdMessage.append(' ').append(histTable);
                        }
                    }
                    else {
                        //drop and recreate
                        try {
                            writer.dropView(histTable);
                            writer.getGeneralStatement().execute(this.viewCreateQuery(a, true));
                            modified = true;
                            if(log.isDebugEnabled()) {
                                createdMessage.append(" (UPDATED)").append(histTable);
                            }
                        }
                        catch(Exception e) {
                            log.info("Could not replace view " + histTable + ": " + e.getMessage());
                        }
                    }
                }
                // Only reached with a readable props table whose schema version is below "4.8"; it
                // is then raised to "4.8".
                if (dbSchemaVer != null && DB_PROP_SCHEMA_VER_INIT.compareTo(dbSchemaVer) > 0) {
                    this.updateProperty(DB_PROP_SCHEMA_VER, DB_PROP_SCHEMA_VER_INIT);
                    modified = true;
                }
                
                // Nothing is committed when every table and view already existed and no column was
                // added.
                if (modified) {
                    writer.commit();
                    if (log.isDebugEnabled()) {
                        log.debug(createdMessage.toString());
                    }
                }
            }
            catch(EventForwarderException ex) {
                changeState(ConnectionState.ERROR, ex.getMessage());
                throw ex;
            }
            catch(Exception e) {
                try {
                    writer.rollback();
                } catch (DBConnectionException ex) {
                    log.warn("Could not roll back Event table creation:", ex);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Could not create events table: " + e + ", progress: " + createdMessage.toString(), e);
                }
                throw new DBConnectionException("Unable to create events tables: " + e.getMessage(), e);
            }
            log.trace("Exiting table lock");
        }
    }

    /**
     * Builds the CREATE VIEW statement of a report over the current or the
     * historical event tables, left-joining one data column per report attribute.
     */
    public String viewCreateQuery(EventReport report, boolean isHistorical) {
        String currentEventTable;
        String currentEventDataTable;
        
        // Table names come from getFullTableName, so any configured table prefix is applied to the
        // base, data and view names.
        AbstractRenderer renderer = writer.getRenderer();
        if (isHistorical) {
            currentEventTable = writer.getFullTableName(EVENT_META_HISTORICAL_TABLE);
            currentEventDataTable = writer.getFullTableName(EVENT_DATA_HISTORICAL_TABLE);
        } else {
            currentEventTable = writer.getFullTableName(EVENT_META_TABLE);
            currentEventDataTable = writer.getFullTableName(EVENT_DATA_TABLE); 
        }
        
        // For a report "r" with one attribute A and types T1, T2, built over the current tables,
        // the result has the form CREATE VIEW r AS (SELECT
        // event.EventID,...,event.EventText,A.StrValue AS A FROM event LEFT OUTER JOIN (SELECT
        // EventID, StrValue FROM event_data WHERE name = 'A') A ON event.EventID = A.EventID WHERE
        // (event.Type = 'T1' OR event.Type = 'T2') ), with prefixes and the renderer's alias
        // keyword applied.
        StringBuilder createQuery = new StringBuilder("CREATE VIEW ");
        String viewName = report.getViewName() + (isHistorical ? "_hist": "");
        createQuery.append(writer.getFullTableName(viewName));
        //this will create unique views per HasAttribute, with names for
        //every column according to its related Attribute name
        createQuery.append(" AS (");
        createQuery.append("SELECT ");
        createQuery.append(currentEventTable);
        createQuery.append(".");
        createQuery.append(EVENTID);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_MODULE.name);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_TYPE.name);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_TIME.name);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_SOURCE.name);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_SEVERITY.name);
        createQuery.append(",");
        createQuery.append(currentEventTable);
        createQuery.append(".").append(EventAttribute.PROP_EVENT_TEXT.name);
        
        // prepare the optional join tables parts
        StringBuilder selects = new StringBuilder();
        StringBuilder joinTables = new StringBuilder(" FROM ");
        joinTables.append(currentEventTable);
        

        StringBuilder whereCondition = new StringBuilder();
        // A report with a null or empty type list gets no WHERE clause and covers every event
        // type.
        if (report.getTypes() != null && report.getTypes().length > 0) {  
            whereCondition.append(" WHERE ");
            whereCondition.append("(");
            boolean orStatement = false;
            for (EventType currentAtt: report.getTypes()) {
                // orStatement is false only for the first type, so " OR " goes between entries and
                // never before the first.
                if (orStatement) {
                    whereCondition.append(" OR ");
                } else {
                    orStatement = true;
                }
                whereCondition.append(currentEventTable);
                whereCondition.append(".");
                whereCondition.append(EventAttribute.PROP_TYPE);
                whereCondition.append(" = '");
                whereCondition.append(currentAtt);
                whereCondition.append("'");
            }
            whereCondition.append(") ");
            
        }
        
        // build the optional join parts
        if (report.getAttributes() != null) {
            // Each attribute adds one column holding the StrValue of the data row with that name.
            // A left outer join keeps events that lack the attribute, with a null in that column.
            for (EventAttribute currentAtt: report.getAttributes()) {
                selects.append(",");
                selects.append(currentAtt.name);
                selects.append(".StrValue AS ");
                selects.append(currentAtt.name);
                
                joinTables.append(" LEFT OUTER JOIN ");
                joinTables.append("(SELECT EventID, StrValue FROM "); 
                joinTables.append(currentEventDataTable);
                joinTables.append(" WHERE ");
                joinTables.append("name = '");
                joinTables.append(currentAtt.name);
                joinTables.append("'");
                joinTables.append(")");
                // The renderer supplies the alias keyword, which may differ between database
                // types.
                joinTables.append(renderer.tableAliasKeyword());
                joinTables.append(" ");
                joinTables.append(currentAtt.name);
                joinTables.append(" ON ");
                joinTables.append(currentEventTable);
                joinTables.append(".");
                joinTables.append(EVENTID);
                joinTables.append(" = ");
                joinTables.append(currentAtt.name);
                joinTables.append(".");
                joinTables.append(EVENTID);
            }
        }
        
        // add joins to create query
        createQuery.append(selects);
        createQuery.append(joinTables);
        createQuery.append(whereCondition);
        createQuery.append(")");
        // Whether the statement ends with a semicolon depends on the database type's renderer.
        if (renderer.useSemicolon())
        {
            createQuery.append(";");
        }

        return createQuery.toString();
    }

    /**
     * Uses the same filter as createMetaTable, so the historical statement covers only the
     * mandatory columns. EventID is not listed, since executeAndGetIndex reads it back as the
     * generated key.
     */
    protected PreparedStatement prepareMetaInsert(String tableName, boolean isCurrent) throws DBConnectionException{

        ArrayList<String> columnList = new ArrayList<String>();
        for(int i = 0; i < eventTableContents.length; i++) {
            if(eventTableContents[i].mandatory || isCurrent) {
                columnList.add(eventTableContents[i].name);
            }
        }
        
        String[] columns = columnList.toArray(new String[columnList.size()]);
        return writer.prepareInsertStatement(tableName, columns);
    }

    /**
     * The column names must match those createDataTable gets from EventDataTableEnum, and their
     * order must match the eight slots filled in processAndInsertEventAttributes.
     */
    protected PreparedStatement prepareDataInsert(String tableName) throws DBConnectionException{
        return writer.prepareInsertStatement(tableName, new String[] 
                               { EventDBConnection.EVENTID, "Name", "Type",
                                  "IntValue", "StrValue", "TimeValue",
                                  "BooleanValue", "StrBlobValue"});
    }

    protected PreparedStatement preparePropsInsert(String tableName) throws DBConnectionException {
        return writer.prepareInsertStatement(tableName, new String[] {PROPERTIES_COL_NAME, PROPERTIES_COL_VALUE});
    }
    
    /**
     * processAndInsertEventAttributes is not involved here; updateProperty binds the value first
     * and the name second.
     */
    protected PreparedStatement preparePropsUpdate(String tableName) throws DBConnectionException {
        return writer.prepareUpdateStatement(tableName, PROPERTIES_COL_NAME, PROPERTIES_COL_VALUE);
    }
    
    /**
     * Lists every AgentUpgradeTableColumn in values() order.
     */
    protected PreparedStatement prepareAgentUpgradeInsert(String tableName) throws DBConnectionException {
        return writer.prepareInsertStatement(tableName, Stream.of(AgentUpgradeTableColumn.values())
                .map(AgentUpgradeTableColumn::getColumnName).toArray(String[]::new));
    }

    /**
     * Builds two deletes that share one timestamp parameter: data rows whose EventID belongs to a
     * meta row older than the cut-off, and the old meta rows themselves. Only the current tables
     * are covered, not the historical ones.
     */
    protected void prepareCleanupStatements() {
        StringBuilder dataSB = new StringBuilder();
        dataSB.append("DELETE FROM ");
        dataSB.append(writer.getFullTableName(EVENT_DATA_TABLE));
        // The EXISTS subquery ties each data row to its meta row, so this delete only works while
        // the meta rows are still there; truncateCurrentEvents runs it first for that reason.
        dataSB.append(" WHERE EXISTS (");
        dataSB.append(" SELECT ");
        dataSB.append(EVENTID);
        dataSB.append(" FROM ");
        dataSB.append(writer.getFullTableName(EVENT_META_TABLE));
        dataSB.append(" WHERE Time < ? ");
        dataSB.append(" AND ");
        dataSB.append(writer.getFullTableName(EVENT_META_TABLE)).append(".");
        dataSB.append(EVENTID);
        dataSB.append(" = ");
        dataSB.append(writer.getFullTableName(EVENT_DATA_TABLE)).append(".");
        dataSB.append(EVENTID);
        dataSB.append(")");
        StringBuilder metaSB = new StringBuilder("DELETE FROM ");
        metaSB.append(writer.getFullTableName(EVENT_META_TABLE));
        metaSB.append(" WHERE Time < ? ");
        try{
            this.cleanupEventDataStatement = writer.prepareGeneralStatement(dataSB.toString());
            this.cleanupEventStatement = writer.prepareGeneralStatement(metaSB.toString());
        } catch (DBConnectionException e){
            log.error("Unable to prepare clean up statements for Events database: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }
    }

    /**
     * Writes one meta row and returns the EventID the database generated for it. A cached
     * statement is used normally; with Windows authentication a new statement is prepared for the
     * chosen table and closed in the finally block.
     */
    public int processAndInsertEventMetaData(Event event, boolean historical) throws DBConnectionException{
        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            // The second argument is !historical because prepareMetaInsert takes an isCurrent
            // flag.
            if (usesWindowsAuth()) {
                statementToUse = prepareMetaInsert(historical ? EVENT_META_HISTORICAL_TABLE : EVENT_META_TABLE, !historical);
                ephemeral = true;
            } else if(historical) { 
                statementToUse = this.historicalMetaInsertStatement;
            } else {
                statementToUse = this.metaInsertStatement;
            }

            ArrayList<Object> dataList = new ArrayList<Object>();
            // Values are added in the same order and with the same filter as the statement's
            // columns. A missing attribute adds null rather than being skipped, so later values
            // keep their positions.
            for(EventAttribute currentAttribute : eventTableContents) {
                //include all columns for current, otherwise include mandatory columns only
                if(currentAttribute.mandatory || !historical) {
                    if(event.hasAttribute(currentAttribute)) {
                       dataList.add(event.get(currentAttribute));
                    }
                    else {
                        dataList.add(null);
                    }
                }
            }
            Object[] data = dataList.toArray(new Object[dataList.size()]);
            writer.populatePreparedStatement(statementToUse, data, 512);
            // The table name and key column tell executeAndGetIndex which generated key to read.
            // doInsert treats -1 as no key returned.
            return writer.executeAndGetIndex(statementToUse, historical ? EVENT_META_HISTORICAL_TABLE : EVENT_META_TABLE, EVENTID);
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    //read db properties in a Map
    public void getDbProperties() throws DBConnectionException, SQLException
    {
        // Replaces dbProperties with a fresh map built from every row of the props table. If a
        // name appears twice, the row read last wins. A failure before the select returns leaves
        // the old map in place.
        ResultSet rs = null;
        try {
            rs = reader.select(PROPERTIES_TABLE, new String[]{PROPERTIES_COL_NAME, PROPERTIES_COL_VALUE});
            this.dbProperties = new HashMap<String, String>();
            while (rs.next()) {
                String name = rs.getString(PROPERTIES_COL_NAME);
                String value = rs.getString(PROPERTIES_COL_VALUE);
                if(log.isDebugEnabled()) {
                    log.debug("Read database property: " + name + " = " + value);
                }
                // The result set is closed in the finally block; a failure to close it is ignored.
                this.dbProperties.put(name, value);
            }
        } finally {
            if (rs != null){
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /**
     * Adds a new row rather than updating one, so calling it for an existing name leaves two rows.
     * The cached statement is prepared here when null, and the map is updated only after execute
     * returns.
     */
    public void insertProperty(String name, String value) throws DBConnectionException
    {
        if(log.isDebugEnabled()) {
            log.debug("Inserting database property: " + name + " = " + value);
        }
        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            if (usesWindowsAuth()) {
                statementToUse = preparePropsInsert(PROPERTIES_TABLE);
                ephemeral = true;
            } else {
                // propsInsertStatement may still be null here, because createTables can run before
                // or without the normal preparation.
                if (this.propsInsertStatement == null) {
                    this.propsInsertStatement = preparePropsInsert(PROPERTIES_TABLE);
                }
                statementToUse = this.propsInsertStatement;
            }

            writer.populatePreparedStatement(statementToUse, new String[] {name, value}, 512);
            writer.execute(statementToUse);
            this.dbProperties.put(name, value);
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Changes the Value of the row with this name and then the cached map. It follows the same
     * statement rules as insertProperty.
     */
    public void updateProperty(String name, String value) throws DBConnectionException
    {
        log.debug("Updating database property: {} = {}", new Object[] {name, value});
        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            if (usesWindowsAuth()) {
                statementToUse = preparePropsUpdate(PROPERTIES_TABLE);
                ephemeral = true;
            } else {
                if (this.propsUpdateStatement == null) {
                    this.propsUpdateStatement = preparePropsUpdate(PROPERTIES_TABLE);
                }
                statementToUse = this.propsUpdateStatement;
            }

            // Value comes before name in the bound parameters, the reverse of insertProperty.
            writer.populatePreparedStatement(statementToUse, new String[] {value, name}, 512);
            writer.execute(statementToUse);
            this.dbProperties.put(name, value);
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    //Process and insert the attributes of an event that are not stored in the meta table.
    public void processAndInsertEventAttributes(Event event, int eventID, boolean isHistorical) throws DBConnectionException {
        // Writes one data-table row for each event attribute that is not mandatory, all keyed by
        // eventID from the meta insert. The statement choice and closing follow
        // processAndInsertEventMetaData.
        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            if (usesWindowsAuth()) {
                statementToUse = prepareDataInsert(isHistorical ? EVENT_DATA_HISTORICAL_TABLE : EVENT_DATA_TABLE);
                ephemeral = true;
            } else if(isHistorical) { 
                statementToUse = this.historicalDataInsertStatement;
            } else {
                statementToUse = this.dataInsertStatement;
            }

            // Built on first use; it depends only on the static attribute array, so building it
            // once per instance is enough.
            if(metaAttributes == null) {
                this.buildMetaAttribs();
            }

            // The unchecked cast assumes every key in the event is a String; any other key type
            // fails with ClassCastException during the loop.
            Set<String> keySet = (Set<String>) (Set) event.keySet();
            for(String attrName:keySet) {
                if(metaAttributes.contains(attrName)) {
                    //skip attributes which are already in the Meta table to avoid double entry
                    continue;
                }
                //go through these lines if value is not mandatory/meta

                Object data[] = new Object[8];
                data[0] = eventID;
                String name = attrName;
                // A name longer than 512 characters is cut to its first 511: a 600-character name
                // is stored as 511 characters, while a name of exactly 512 is kept whole.
                if(name.length() > 512) {
                    name = name.substring(0, 511);
                }
                data[1] = name;
                DataTypeRefs type = DataTypeRefs.STRING;
                Object currentValue = event.get(attrName);
                data[2] = null;
                data[3] = null;
                data[4] = null;
                data[5] = null;
                data[6] = null;
                data[7] = null;
                // Each value fills its typed slot plus, unless it is a blob, the string slot. 42L
                // gives [eventID, name, INT id, 42, "42", null, null, null]. A Date fills slot 5
                // and its toString in slot 4. A null value stays STRING type with every value slot
                // null. Any other class is treated as STRING.
                if(currentValue instanceof Long || currentValue instanceof Integer) {
                    type = DataTypeRefs.INT;
                    data[3] = currentValue;
                }
                else if(currentValue instanceof Date) {
                    type = DataTypeRefs.TIMESTAMP;
                    data[5] = currentValue;
                }
                else if(currentValue instanceof Boolean) {
                    type = DataTypeRefs.BOOLEAN;
                    data[6] = currentValue;
                }
                else if(currentValue instanceof EventStringBlobValue) {
                    type = DataTypeRefs.STRING_BLOB;
                    data[7] = currentValue.toString();
                }
                
                // Blob values are stored only in slot 7 and never cut; every other value's text is
                // cut to 511 characters when longer than 512, as with names.
                if(!(currentValue instanceof EventStringBlobValue)) {
                    String currentValueAsStr = currentValue == null ? null : currentValue.toString();
                    //we're taking only the first 511 characters
                    if (currentValueAsStr != null && (currentValueAsStr.length() > 512))
                    {
                        currentValueAsStr = currentValueAsStr.substring(0, 511);
                    }

                    data[4] = currentValueAsStr;
                }

                // The type id is set last so that the STRING default stands for any value class
                // the checks above did not match.
                data[2] = type.id;

                writer.populatePreparedStatement(statementToUse, data, 1024000);
                writer.execute(statementToUse);
            }
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Closes the old statements, lets the superclass reconnect, then prepares statements and
     * checks tables again. A false result from the superclass becomes an exception, so this method
     * returns only true or throws.
     */
    @Override
    public boolean recoverConnection() throws Exception {
        closeStaleStatements();
        boolean result = super.recoverConnection();
        if (result == false) {
            throw new DBConnectionException("Failed to recover events db connection");
        }
        
        try {
            // If preparation fails after a successful reconnect, the connection is closed and left
            // in the ERROR state before the error is thrown again.
            this.prepareStatementsAndCreateTables();
        } catch (DBConnectionException | EventForwarderException ex) {
            log.error("Could not reconnect to Events database: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Could not reconnect to Events database: " + ex.getMessage(), ex);
            }

            closeAfterRecoveryFailure();
            throw ex;
        }
        return true;
    }

    /**
     * Errors from close are logged, not thrown, so the caller sees the original recovery error.
     */
    private void closeAfterRecoveryFailure() {
        try {
            this.close();
        } catch (DBConnectionException closeEx) {
            log.error("Could not close event database connection after recovery failure: " + closeEx.getMessage());
        } finally {
            // close sets the shutting-down flag; it is cleared here even when close fails, and the
            // state is then forced to ERROR.
            this.setIsShuttingDown(false);
            this.changeState(ConnectionState.ERROR);
        }
    }

    /**
     * Commits everything written since the last commit, including inserts made with doCommit set
     * to false.
     */
    public void commitWrites() throws EventDBException.CommitFailed {
        try{
            writer.commit();
        } catch(DBConnectionException e) {
            throw new EventDBException.CommitFailed(e);
        }
    }

    /**
     * Synchronized per instance, so events on one connection are written one at a time. The
     * connection is checked and, if needed, recovered, and the statements prepared before any
     * write. Failures from those two steps happen outside the try below and cause no rollback or
     * close.
     */
    public synchronized void insertEvent(Event event, boolean doCommit) throws EventDBException {
        validateConnection();
        ensureStatementsPrepared();

        try {
            // The event type picks the path: timing-profiler types, then agent-upgrade types;
            // anything else becomes a current row and, unless history is disabled, a historical
            // row as well.
            if (TimingProfilerDBUtility.TIMING_PROFILER_EVENTS.contains(event.get(EventAttribute.PROP_TYPE))) {
                insertTimingProfilerEvent(event);
            } else if (AgentUpgradeTable.AGENT_UPGRADE_EVENTS.contains(event.get(EventAttribute.PROP_TYPE))) {
                insertAgentUpgradeEvent(event);
            } else {
                // Current events
                doInsert(event, false);
                // History events
                if (!this.historyDisabled) {
                    doInsert(event, true);
                }
            }
            // With doCommit false the rows stay uncommitted until commitWrites or a later
            // committing insert.
            if (doCommit == true) {
                this.commitWrites();
            }
        } catch (EventDBException ex) {
            log.error("failed to insert event: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("failed to insert event: " + ex.getMessage(), ex);
            }
            
            // After a failed insert the transaction is rolled back and the connection closed, so
            // the next insertEvent will find it invalid and try to recover. A rollback failure is
            // thrown as RollbackFailed in place of the original error, but the close in the
            // finally block still runs.
            try {
                if (writer != null) {
                    writer.rollback();
                }
            }
            catch(DBConnectionException e) {
                throw new EventDBException.RollbackFailed(ex, e);
            }
            finally {
                try {
                    this.close();
                } catch (DBConnectionException e1) {
                    log.trace("Closing database connection error"+e1.getMessage());
                }
            }
            throw ex;
        }
    }
    
    /**
     * Builds one value per column in values() order, with null for any column the event has no
     * attribute for, then inserts them as one row.
     */
    private void insertAgentUpgradeEvent(Event event) throws EventDBException.AgentUpgradeHistoryInsertFailed{
        Object[] values = Stream.of(AgentUpgradeTableColumn.values())
                .map(column -> event.hasAttribute(column.getColumnName()) ? event.get(column.getColumnName()) : null)
                .toArray(Object[]::new);

        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            if (usesWindowsAuth()) {
                statementToUse = prepareAgentUpgradeInsert(AGENT_UPGRADE_TABLE);
                ephemeral = true;
            } else {
                statementToUse = this.agentUpgradeInsertStatement;
            }

            writer.populatePreparedStatement(statementToUse, values, 512);
            writer.execute(statementToUse);
        } catch (DBConnectionException ex) {
            throw new EventDBException.AgentUpgradeHistoryInsertFailed(ex);
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
    
    /**
     * Stores the event in the timing-profiler table. Attributes that match a column go in their
     * own columns, and all other attributes go as one JSON object in the properties column.
     */
    private void insertTimingProfilerEvent(Event event) throws EventDBException {
        JSONObject otherData = new JSONObject();
        // This list includes EVENT_ID, so its indexes are one more than the positions in the value
        // list, which leaves EVENT_ID out.
        List<String> timingProfilerNames = Arrays.stream(timingProfilerTableEnums).map(TimingProfilerTableEnum::value)
                .collect(Collectors.toList());
        // attributes without a column of their own go into the properties JSON
        event.attributes.forEach((name, value) -> {
            if (!timingProfilerNames.contains(name)) {
                otherData.put(name, value);
            }
        });
        PreparedStatement statementToUse = null;
        boolean ephemeral = false;
        try {
            if (usesWindowsAuth()) {
                statementToUse = prepareTimingProfilerInsert(TIMING_PROFILER_TABLE);
                ephemeral = true;
            } else {
                statementToUse = this.timingProfilerInsertStatement;
            }

            ArrayList<Object> timingProfilerValues = new ArrayList<>();

            // String values longer than 512 characters are cut to 511, blob values become their
            // string form, other values pass unchanged, and a missing attribute adds null to keep
            // later positions.
            Consumer<? super TimingProfilerTableEnum> timingProfilerValuesConsumer = (tpte) -> {
                if (event.hasAttribute(tpte.value())) {
                    Object value = event.get(tpte.value());
                    if (value instanceof String) {
                        String str = (String) value;
                        timingProfilerValues.add(str.length() > 512
                                ? str.substring(0, 511) : str);
                    } else {
                        if (value instanceof EventStringBlobValue) {
                            value = value.toString();
                        }
                        timingProfilerValues.add(value);
                    }
                } else {
                    timingProfilerValues.add(null);
                }
            };

            // The same EVENT_ID filter as prepareTimingProfilerInsert keeps the values in step
            // with the statement's columns.
            Arrays.stream(timingProfilerTableEnums).filter(tpte -> !tpte.equals(TimingProfilerTableEnum.EVENT_ID))
                    .forEach(timingProfilerValuesConsumer);
            // The value list lacks EVENT_ID, so subtracting one lines up the index only if
            // EVENT_ID comes before PROPTERIES in the enum. An index of 0 or -1 (not found) leaves
            // the list unchanged.
            int indexOfProperties = timingProfilerNames.indexOf(TimingProfilerTableEnum.PROPTERIES.value());
            if (indexOfProperties > 0) {
                timingProfilerValues.set(indexOfProperties - 1, otherData.toString());
            }

            Object data[] = timingProfilerValues.toArray(new Object[0]);

            writer.populatePreparedStatement(statementToUse, data, 1024000);
            // executeAndGetIndex is used as for meta rows, but the returned key is not used.
            writer.executeAndGetIndex(statementToUse, TIMING_PROFILER_TABLE, "EventID");
        } catch (DBConnectionException ex) {
            throw new EventDBException.TimingProfilerInsertFailed(ex);
        } finally {
            if (ephemeral && statementToUse != null) {
                try {
                    statementToUse.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The meta row must be written first, because its generated EventID is the key for every data
     * row. Each failure is wrapped in a meta or attribute insert exception that records whether it
     * was the historical pass.
     */
    protected void doInsert(Event event, boolean isHistorical) throws EventDBException {
        int index = -1;
        try {
            index = this.processAndInsertEventMetaData(event, isHistorical);
        } catch (DBConnectionException e) {
            throw new EventDBException.MetaInsertFailed(e, isHistorical);
        }
        // -1 means no key came back for the meta row, so the attribute rows are not written and
        // the failure is reported instead.
        if(index != -1) {
            try{
                this.processAndInsertEventAttributes(event, index, isHistorical);
            } catch(DBConnectionException e) {
                throw new EventDBException.AttributeInsertFailed(e, isHistorical);
            }
        }
        else {
            throw new EventDBException.AttributeInsertFailed("No index returned for metadata row", isHistorical);
        }
    }

    /**
     * Returns one PropertyBag per row of the report view, keyed by the row's EventID, each holding
     * every column label with its value as a string. Errors are logged and whatever rows were read
     * before the failure are returned.
     */
    public PropertyBag getReport(EventReport report, Date startDate, Date endDate) {
        PropertyBag pbag = new PropertyBag();
        Date past = this.event_longevity.getStartDate();
        String view = report.getViewName();
        //use historical table if range covers current aged out events
        if(startDate != null && past.after(startDate)) {
            // For example, with a seven-day longevity and a start date ten days back, the
            // historical view is read. A null start date always reads the current view.
            view += "_hist";
        }
        PreparedStatement selectStatement = null;
        ResultSet set = null;
        try{
            // The range filter is applied to the Time column of the chosen view.
            selectStatement = reader.selectAllByDateRange(view, EventAttribute.PROP_TIME.toString(), startDate, endDate);
            set = selectStatement.executeQuery();
            ResultSetMetaData metaData = set.getMetaData();
            int numColumns = metaData.getColumnCount();
            while(set.next()) {
                PropertyBag currentEvent = new PropertyBag();
                for(int i = 1; i < numColumns + 1; i++){
                    String columnName = metaData.getColumnLabel(i);
                    String data = set.getString(i);
                    currentEvent.add(columnName, data);
                }
                // Rows with the same EventID share one key in the bag.
                pbag.addBag(set.getString(EVENTID), currentEvent);
            }
        } catch (SQLException | DBConnectionException e){
            log.error("Could not generate PropertyBag for view: " + view + " " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        } finally {
            if (selectStatement != null) {
                try {
                    selectStatement.close();
                } catch (SQLException e1) {
                    log.error("Could not close prepared select statement: " + e1.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Could not close prepared select statement: " + e1.getMessage(), e1);
                    }
                }
            }
            if (set != null) {
                try {
                    set.close();
                } catch (SQLException e1) {
                    log.error("Could not close select result set: " + e1.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Could not close select result set: " + e1.getMessage(), e1);
                    }
                }
            }
        }    

        return pbag;
    }
    
    /**
     * Deletes current events older than the longevity start date, data rows first and then meta
     * rows, and commits. A failure is thrown as EventDBException after the connection is closed so
     * that the next use recovers it.
     */
    public void truncateCurrentEvents() throws EventDBException {
        boolean withoutRecovery = false;
        this.validateConnection();

        // The cleanup statements can be null when their preparation failed; the method then
        // returns with only a warning.
        if(cleanupEventDataStatement == null || cleanupEventStatement == null) {
            log.warn("No Event truncation statement found");
            return;
        }

        try {
            log.debug("Truncating current events table");
            Date expirationDate = this.event_longevity.getStartDate();
            Timestamp ts = new Timestamp(expirationDate.getTime());
            if(log.isDebugEnabled()) {
                log.debug("Will delete events before: " + DateFormat.getDateInstance().format(expirationDate));
            }
            // Both statements get the same cut-off, so the data delete finds exactly the meta rows
            // the second delete removes.
            cleanupEventDataStatement.setTimestamp(1, ts);
            cleanupEventStatement.setTimestamp(1, ts);
            // Running the meta delete first would leave no meta rows for the EXISTS test, and the
            // old data rows would stay behind.
            cleanupEventDataStatement.execute();
            cleanupEventStatement.execute();
            writer.commit();
        } catch( SQLException | DBConnectionException e){
            // Setting this flag makes the finally block close the connection.
            withoutRecovery = true;
            log.error("Events database cleanup failed: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
            throw new EventDBException(e);
        }
        finally
        {
            if (withoutRecovery) {
                try {
                    this.close();
                } catch (DBConnectionException e) {
                    log.trace("Closing database error"+e.getMessage());
                }
            }
        }
    }
    
    /**
     * Same failure handling as truncateCurrentEvents, but the deletion itself is done by the
     * timing-profiler helper.
     */
    public void truncateTimingProfiler() throws EventDBException {
        boolean withoutRecovery = false;
        // The writer is handed over before each run, since it can change when the connection is
        // recovered or reconfigured.
        timingProfiler.setWriter(writer);
        this.validateConnection();
        try {

            timingProfiler.truncateTimingProfiler();

        } catch (SQLException | DBConnectionException e) {
            withoutRecovery = true;
            log.error("Events database cleanup failed: {}", new Object[] {e.getMessage(), e});
            throw new EventDBException(e);
        } finally {
            if (withoutRecovery) {
                try {
                    this.close();
                } catch (DBConnectionException ex) {
                    log.trace("Closing database error {}", new Object[] {ex.getMessage()});
                }
            }
        }
    }
    
    /**
     * Closes the connection when the object is finalized; a close failure is only logged.
     */
    @Override
    protected void finalize() {
        try{
            close();
        } catch (DBConnectionException e){
            log.warn("Could not close database connection: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could not close database connection: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Closes every statement field that is not null. Each insert and props statement is closed in
     * its own try, so one failing close does not stop the others. The fields keep their closed
     * objects and are not set to null.
     */
    protected void closeStatements() throws DBConnectionException {
        try {
            if(metaInsertStatement != null) {
                metaInsertStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared metadata insert SQL statement for Events: " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }

        try {
            if(dataInsertStatement != null) {
                dataInsertStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared attribute insert SQL statement for Events: " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }

        try {
            if(historicalMetaInsertStatement != null) {
                historicalMetaInsertStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared historical metadata SQL statement for Events: " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }

        try {
            if(historicalDataInsertStatement != null) {
                historicalDataInsertStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared historical attribute SQL statement for Events: " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }

        try{
            if(propsInsertStatement != null) {
                propsInsertStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared insert SQL statement for props: ", e);
        }

        try{
            if(propsUpdateStatement != null) {
                propsUpdateStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close prepared update SQL statement for props: ", e);
        }

        try{
            if(timingProfilerInsertStatement != null) {
                timingProfilerInsertStatement.close();
            }
        } catch (SQLException e) {
            log.warn("Unable to close prepared insert SQL statement for timing profiler: ", e);
        }

        try{
            if(agentUpgradeInsertStatement != null) {
                agentUpgradeInsertStatement.close();
            }
        } catch (SQLException e) {
            log.warn("Unable to close prepared insert SQL statement for agent upgrade: ", e);
        }

        try{
            if(cleanupEventDataStatement != null) {
                cleanupEventDataStatement.close();
            }
            if(cleanupEventStatement != null) {
                cleanupEventStatement.close();
            }
        }
        catch(SQLException e) {
            log.warn("Unable to close current Event cleanup SQL statement: " + e);
            if(log.isDebugEnabled()) {
                log.debug(e);
            }
        }
    }
    
    /**
     * The shutting-down flag is set around the statement and connection close and cleared
     * afterwards.
     */
    @Override
    public void close() throws DBConnectionException {
        this.setIsShuttingDown(true);
        closeStatements();
        super.close();
        this.setIsShuttingDown(false);
    }
    
    /**
     * Drops the four event tables and both views of every report. Each drop is tried on its own,
     * so a missing table only logs a warning, and a single commit follows at the end.
     */
    public void dropAllTables() {
        try {
            writer.dropTable(EVENT_META_TABLE);
        }
        catch(DBConnectionException e) {
            log.warn("Could not drop event metadata table: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could not drop event metadata table: " + e.getMessage(), e);
            }
        }
        
        try {
            writer.dropTable(EVENT_META_HISTORICAL_TABLE);
        }
        catch(DBConnectionException e) {
            log.warn("Could not drop historical event metadata table: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could not drop historical event metadata table: " + e.getMessage(), e);
            }
        }

        try {
            writer.dropTable(EVENT_DATA_TABLE);
        }
        catch(DBConnectionException e) {
            log.warn("Could not drop event data table: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could not drop event data table: " + e.getMessage(), e);
            }
        }
        
        try {
            writer.dropTable(EVENT_DATA_HISTORICAL_TABLE);
        }
        catch(DBConnectionException e) {
            log.warn("Could not drop historical event data table: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could not drop historical event data table: " + e.getMessage(), e);
            }
        }

        // Both the plain view and the HIST_REPORT_SUFFIX view are dropped for each report.
        for (EventReport report : EventReport.values()) {
            try {
                writer.dropView(report.getViewName());
            }
            catch(DBConnectionException e) {
                log.warn("Could not drop view (" + report.getViewName() + "): " + e.getMessage());
                if(log.isDebugEnabled()) {
                    log.debug("Could not drop view (" + report.getViewName() + "): " + e.getMessage(), e);
                }
            }
            try {
                writer.dropView(report.getViewName() + HIST_REPORT_SUFFIX);
            }
            catch(DBConnectionException e) {
                log.warn("Could not drop view (" + report.getViewName() + HIST_REPORT_SUFFIX + "): " + e.getMessage());
                if(log.isDebugEnabled()) {
                    log.debug("Could not drop view (" + report.getViewName() + HIST_REPORT_SUFFIX + "): " + e.getMessage(), e);
                }
            }
        }
        
        // A commit failure is logged, not thrown, so the caller is not told if the drops were not
        // committed.
        try {
            writer.commit();
        }
        catch(DBConnectionException e) {
            log.warn("Could commit dropping tables: " + e.getMessage());
            if(log.isDebugEnabled()) {
                log.debug("Could commit dropping tables: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Does nothing while checkConnection reports the connection as fine. Otherwise it runs
     * recoverConnection, which reconnects and prepares statements again, and wraps any failure,
     * including a false result turned into an exception, in RecoverFailed.
     */
    public void validateConnection() throws EventDBException {
        if(this.checkConnection() == false) {
            try {
                this.recoverConnection();
            } catch (Exception ex) {
                log.error("Unexpected exception while recovering connection. " + ex.getMessage());
                throw new EventDBException.RecoverFailed(ex);
            }
            log.debug("Database connection recovered");
        }
    }
}
