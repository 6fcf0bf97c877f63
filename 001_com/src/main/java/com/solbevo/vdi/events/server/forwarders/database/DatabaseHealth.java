/*
 * Publishes a database's connection settings and live connection state as attributes of one named
 * object in the shared "DBHealth" tracker instance. Both configSet overloads and both stateChanged
 * overloads build a key-to-value map and hand it to updateTracker. updateTracker looks up the
 * object by the name given at construction, or builds a new one if none exists. It then pushes the
 * map with bounded retries and registers a newly built object afterwards. The tracker manager and
 * tracker instance are static, so every DatabaseHealth writes into the same tracker.
 */
package com.solbevo.vdi.events.server.forwarders.database;

import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_CONNECTED;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_CONNECTED_NODE;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_DATABASE_AUTH_MODE;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_DBNAME;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_ERROR;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_PORT;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_SERVER;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_SERVERTYPE;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_STATE;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_TABLE_PREFIX;
import static com.solbevo.vdi.coreadmin.monitor.DBMonitor.TrackerAttributes.ATTR_USERNAME;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.DBConnection;
import com.solbevo.vdi.dbwrapper.DBConnectionStateListener;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.TrackerException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHealth implements DBConnectionStateListener {
	protected static final Logger log = Logger.getLogger(DatabaseHealth.class);

	private static final TrackerManager trackerManager = TrackerManager.getInstance();
    /**
     * Fetched once when the class loads and shared by every instance, so objects with different
     * names all live in this one tracker.
     */
    private static final TrackerInstance healthTracker = trackerManager.getTrackerInstance("DBHealth");

    /**
     * Key of this instance's object inside healthTracker; only the constructor sets it.
     */
    String trackerObjectName = null;

    public DatabaseHealth(String trackerObjectName) {
        this.trackerObjectName = trackerObjectName;
    }

    /**
     * Server type and auth mode are turned into strings here, and getters that return null are
     * later dropped by updateTracker.
     */
    public void configSet(EventsDatabase db) {
		final Map<String, Object> attributeMap = new HashMap<>();

		attributeMap.put(ATTR_DBNAME.toString(), db.getDatabaseName());
		attributeMap.put(ATTR_PORT.toString(), db.getPort());
		attributeMap.put(ATTR_SERVER.toString(), db.getHostname());
		attributeMap.put(ATTR_SERVERTYPE.toString(), db.getServerType().toString());
		attributeMap.put(ATTR_TABLE_PREFIX.toString(), db.getTablePrefix());
		attributeMap.put(ATTR_USERNAME.toString(), db.getUsername());
		attributeMap.put(ATTR_DATABASE_AUTH_MODE.toString(), db.getDatabaseAuthMode().name());

		updateTracker(attributeMap);
	}

	/**
	 * Null values are skipped, so their keys are left as they were in the tracker. String, Integer
	 * and Long keep their type, and anything else is stored through toString.
	 */
	private void updateTracker(Map<String, Object> attributeMap) {
		boolean needToCreate = false;
		TrackerObject trackerObject = healthTracker.getTrackerObject(trackerObjectName);

		// A missing object is built locally and only added to the tracker after the push loop, so
		// it is added already carrying the values from this call.
		if (trackerObject == null) {
			trackerObject = new TrackerObject(trackerObjectName);
			needToCreate = true;
			if (log.isDebugEnabled()) {
				log.debug("Creating updater for tracker object  " + trackerObjectName);
			}
		}

		// Retry up to 10 times unless the failure is permanent
		TrackerException err = null;
		for (int numTries = 0; numTries < 10; numTries++) {
			// A fresh updater on each attempt means every retry resends the whole map.
			TrackerObject.Updater updater = trackerObject.getUpdater();

			for (String key : attributeMap.keySet()) {
				Object value = attributeMap.get(key);

				if (value == null) {
					continue;
				}

				if (String.class.isInstance(value)) {
					updater.setString(key, (String) value);
				} else if (Integer.class.isInstance(value)) {
					updater.setInteger(key, (Integer) value);
				} else if (Long.class.isInstance(value)) {
					updater.setLong(key, (Long) value);
				} else {
					updater.setString(key, value.toString());
				}

			}
			try {
				trackerObject.pushUpdates(updater);
				err = null;
				break;
			} catch (TrackerException e) {
				log.debug("Failed to update tracker for " + trackerObjectName + ", attempt number=" + numTries);
				err = e;
				// A permanent failure ends the retries at once, while other failures fall through
				// to the pause below.
				if (err.isPermanent()) {
					break;
				}
			}
			try {
				// The pause grows linearly: 0 ms after the first failed attempt, 10 ms after the
				// second, up to 90 ms after the tenth, at most 450 ms in all.
				Thread.sleep(numTries * 10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops retrying; err keeps the last failure, so
				// it is still logged below.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// err is non-null after ten failed attempts, a permanent failure or an interrupt. The
		// exception detail goes to debug and a one-line summary goes to error.
		if (err != null) {

			log.debug(
					"Failed to perform update on tracker DBHealth for "
							+ trackerObjectName,
					err);
			log.error("Failed to perform update on health tracker for connection broker entry " + trackerObjectName);
		}

		// The new object is added whether or not the push above succeeded.
		if (needToCreate) {

			try {
				if (log.isDebugEnabled()) {
					log.debug("Adding tracker object  " + trackerObjectName);
				}
				healthTracker.addTrackerObject(trackerObject, true);
			} catch (AddException e) {
				log.error("Information for domain " + trackerObjectName + " could not be globally created", e);

			}
		}
	}

	public void stateChanged(DBConnection.ConnectionState state) {
		stateChanged(state, null);

	}

	public void stateChanged(DBConnection.ConnectionState state, String message) {
		final Map<String, Object> attributeMap = new HashMap<>();

		// Concatenation turns the boolean into the string "true" or "false".
		attributeMap.put(ATTR_CONNECTED.toString(), "" + state.equals(DBConnection.ConnectionState.CONNECTED));

		attributeMap.put(ATTR_STATE.toString(), state.toString());
		attributeMap.put(ATTR_CONNECTED_NODE.toString(), Util.determineServerRdn());
		// A message is always stored as the error. Without one, only CONNECTED clears the error to
		// an empty string, and other states leave the earlier error in place.
		if (message != null) {
			attributeMap.put(ATTR_ERROR.toString(), message);
		} else {
			if (state.equals(DBConnection.ConnectionState.CONNECTED)) {
				attributeMap.put(ATTR_ERROR.toString(), "");
			}
		}
		updateTracker(attributeMap);
	}

    /**
     * Same attributes as the EventsDatabase overload, but the auth mode goes in unconverted, so
     * updateTracker stores it according to its runtime type.
     */
    public void configSet(DatabaseConfig db) {
		final Map<String, Object> attributeMap = new HashMap<>();

		attributeMap.put(ATTR_DBNAME.toString(), db.getDatabaseName());
		attributeMap.put(ATTR_PORT.toString(), db.getPort());
		attributeMap.put(ATTR_SERVER.toString(), db.getHostname());
		attributeMap.put(ATTR_SERVERTYPE.toString(), db.getServerType().toString());
		attributeMap.put(ATTR_TABLE_PREFIX.toString(), db.getTablePrefix());
		attributeMap.put(ATTR_USERNAME.toString(), db.getUsername());
		attributeMap.put(ATTR_DATABASE_AUTH_MODE.toString(), db.getDatabaseAuthMode());

		updateTracker(attributeMap);
	}
}
