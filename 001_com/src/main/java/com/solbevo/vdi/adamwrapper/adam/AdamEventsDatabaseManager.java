/*
 * Converts events-database settings between directory entries of object class pae-EventDatabase
 * and EventsDatabase objects for the AdamEntityManager base class, through one eagerly created
 * instance. The base class gets the list of attributes to fetch, the deserialize and serialize
 * mappings, an id that comes from the entry's CN, and the context's database base DN as the parent
 * of these entries. Two StateConverter fields translate stored strings for server type and event
 * longevity in both directions. Longevity is changed on its own through updateEventLongevity,
 * which hands replace only that one attribute.
 */
package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase.DatabaseType;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase.EventLongevity;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * ADAM EventsDatabase Management APIs
 *
 */
public class AdamEventsDatabaseManager extends AdamEntityManager<EventsDatabase> {

    private static final String ATTR_HOSTNAME = "pae-DatabaseHostName";
    private static final String ATTR_PORT = "pae-DatabasePortNumber";
    private static final String ATTR_SERVER_TYPE = "pae-DatabaseServerType";
    private static final String ATTR_DATABASE_NAME = "pae-DatabaseName";
    private static final String ATTR_TABLE_PREFIX = "pae-DatabaseTablePrefix";
    private static final String ATTR_USERNAME = "pae-DatabaseUsername";
    private static final String ATTR_PASSWORD = "pae-DatabasePassword";
    private static final String ATTR_DATABASE_AUTH_MODE = "pae-DatabaseAuthenticationMode";
    private static final String ATTR_QUERY_TIMEOUT = "pae-DatabaseQueryTimeoutInSecs";

    private static final String ATTR_LONGEVITY = "pae-EventDatabaseEventLongevity";
    private static final String ATTR_TIMING_PROFILER_DATA_LONGEVITY = "pae-TimingProfilerDataLongevity";
    private static final String ATTR_DB_PURGE_BATCH_SIZE = "pae-DBPurgeBatchSize";
    private static final String ATTR_DB_DISABLE_HISTORY_EVENTS = "pae-DisableHistoryEvents";
    /**
     * The directory stores event longevity as these digit codes, ordered from one week to six
     * months, and longevityConverter is built from them in that order.
     */
    private static final String LONGEVITY_ONE_WEEK = "0";
    private static final String LONGEVITY_TWO_WEEKS = "1";
    private static final String LONGEVITY_THREE_WEEKS = "2";
    private static final String LONGEVITY_ONE_MONTH = "3";
    private static final String LONGEVITY_TWO_MONTHS = "4";
    private static final String LONGEVITY_THREE_MONTHS = "5";
    private static final String LONGEVITY_SIX_MONTHS = "6";

    /**
     * Created during class initialization; with the private constructor, getInstance hands every
     * caller this same object.
     */
    private static AdamEventsDatabaseManager instance = new AdamEventsDatabaseManager();

    /**
     * One converter serves both deserialize and serialize for pae-DatabaseServerType, so reading
     * and writing share a single mapping; SQLSERVER is passed as its last argument.
     */
    private StateConverter<DatabaseType> dbTypeConverter = new StateConverter<>(DatabaseType.values(),
            DatabaseType.SQLSERVER);

    /**
     * THREE_MONTHS is passed as the last argument, and the seven codes follow the order of the
     * constants above, starting at one week.
     */
    private StateConverter<EventLongevity> longevityConverter = new StateConverter<>(EventLongevity.values(),
            new String[] {
                    LONGEVITY_ONE_WEEK,
                    LONGEVITY_TWO_WEEKS,
                    LONGEVITY_THREE_WEEKS,
                    LONGEVITY_ONE_MONTH,
                    LONGEVITY_TWO_MONTHS,
                    LONGEVITY_THREE_MONTHS,
                    LONGEVITY_SIX_MONTHS
            },
            EventLongevity.THREE_MONTHS);

    /* (non-Javadoc)
     * @see com.solbevo.vdi.adamwrapper.adam.AdamEntityManager#getObjectClass()
     */
    @Override
    protected List<String> getObjectClass() {
        return Utility.makeStringList("pae-EventDatabase");
    }

    private AdamEventsDatabaseManager() {
    }

    public static AdamEventsDatabaseManager getInstance() {
        return instance;
    }

    @Override
    protected EventsDatabase deserialize(Attributes attributes) throws ADAMServerException {

        // The CN becomes the entity id, which getEntityId later hands back to the base manager.
        String id  = getAttribute(attributes, "CN");
        String displayName = getAttribute(attributes, "pae-DisplayName");
        String description = getAttribute(attributes, "Description");
        String hostname = getAttribute(attributes, ATTR_HOSTNAME);
        Integer port = getIntAttr(attributes, ATTR_PORT);
        DatabaseType type = getStateAttr(attributes, dbTypeConverter, ATTR_SERVER_TYPE);
        String dbName = getAttribute(attributes, ATTR_DATABASE_NAME);

        String username = getAttribute(attributes, ATTR_USERNAME);

        // When pae-DatabaseAuthenticationMode is absent, the name of SQL_USER_AUTH is passed to
        // DatabaseAuthMode.parse as the fallback string.
        DatabaseAuthMode databaseAuthMode = DatabaseAuthMode.parse(
                                                getAttribute(attributes, ATTR_DATABASE_AUTH_MODE, DatabaseAuthMode.SQL_USER_AUTH.name()));

        // The directory holds the password only as a cipher string. A missing value becomes
        // DestroyableString.empty() instead of null before it reaches the EventsDatabase
        // constructor.
        String passwordStr = getAttribute(attributes, ATTR_PASSWORD);
        DestroyableString password = passwordStr == null ?
                                         DestroyableString.empty() :
                                         DestroyableString.fromCipherString(passwordStr, true);


        String tablePrefix = getAttribute(attributes, ATTR_TABLE_PREFIX);

        EventLongevity longevity = getStateAttr(attributes, longevityConverter, ATTR_LONGEVITY);
        Integer dbQueryTimeOut = getIntAttr(attributes, ATTR_QUERY_TIMEOUT);

        // The values 7, 10000 and false are passed as defaults for these three attributes. The
        // batch size and the history flag are set through setters afterwards because the
        // constructor takes neither of them.
        Integer timingProfilerDataLongevity = getIntAttr(attributes, ATTR_TIMING_PROFILER_DATA_LONGEVITY, 7);
        Integer noOfRecordsPerBatchDeletion = getIntAttr(attributes, ATTR_DB_PURGE_BATCH_SIZE, 10000);
        Boolean disableHistoryEvents = getBoolAttr(attributes, ATTR_DB_DISABLE_HISTORY_EVENTS, false);

        EventsDatabase eventsDatabase = new EventsDatabase(id, displayName, description, hostname, port, type, dbName, username, password, tablePrefix, longevity, dbQueryTimeOut, timingProfilerDataLongevity, databaseAuthMode);
        eventsDatabase.setNoOfRecordsPerBatchDeletion(noOfRecordsPerBatchDeletion);
        eventsDatabase.setDisableHistoryEvents(disableHistoryEvents);

        return eventsDatabase;
    }

    @Override
    protected String[] getEntityAttributes() {
        // Every attribute that deserialize reads appears in this list, sixteen in all, so an
        // attribute added to one place needs adding to the other.
        return new String[] {"CN", "pae-DisplayName", "Description", ATTR_HOSTNAME, ATTR_PORT, ATTR_SERVER_TYPE, ATTR_DATABASE_NAME, ATTR_USERNAME,
                             ATTR_PASSWORD, ATTR_TABLE_PREFIX, ATTR_LONGEVITY, ATTR_QUERY_TIMEOUT, ATTR_TIMING_PROFILER_DATA_LONGEVITY, ATTR_DB_PURGE_BATCH_SIZE,
                             ATTR_DB_DISABLE_HISTORY_EVENTS, ATTR_DATABASE_AUTH_MODE
                            };
    }

    @Override
    protected String getEntityId(EventsDatabase db) {
        return db.getId();
    }

    @Override
    protected String getRootDir(VDIContext ctx) {
        return ctx.getDatabaseBaseDN();
    }

    @Override
    protected Attributes serialize(EventsDatabase entity) {
        // BasicAttributes(true) makes attribute IDs case-insensitive, so "Description" and
        // "description" name the same attribute in this set.
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, "Description", entity.getDescription());
        addAttribute(attributes, "pae-DisplayName", entity.getDisplayName());
        addAttribute(attributes, "Description", entity.getDescription());
        addAttribute(attributes, ATTR_HOSTNAME, entity.getHostname());
        addAttribute(attributes, ATTR_PORT, entity.getPort());
        addAttribute(attributes, dbTypeConverter, ATTR_SERVER_TYPE, entity.getServerType());
        addAttribute(attributes, ATTR_DATABASE_NAME, entity.getDatabaseName());
        addAttribute(attributes, ATTR_USERNAME, entity.getUsername());
        DestroyableString password = entity.getPassword();
        // The password is written back in the same cipher-string form that deserialize reads with
        // fromCipherString; a null password passes null to addAttribute.
        addAttribute(attributes, ATTR_PASSWORD, password != null ? password.getCipherString() : null);
        addAttribute(attributes, ATTR_TABLE_PREFIX, entity.getTablePrefix());
        addAttribute(attributes, ATTR_QUERY_TIMEOUT, entity.getQueryTimeOut());
        return attributes;
    }

    public void updateEventLongevity(VDIContext ctx, String id, EventLongevity longevity) throws ADAMServerException {
        // Converts the enum to its stored code through longevityConverter, then replace writes
        // only this attribute on the entry with the given id.
        String longevitytext = longevityConverter.getString(longevity);
        replace(ctx, id, ATTR_LONGEVITY, longevitytext);
    }
}
