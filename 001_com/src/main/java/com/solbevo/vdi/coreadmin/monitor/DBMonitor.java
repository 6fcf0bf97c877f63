/*
 * Reports the health of a database connection by reading one object from the shared "DBHealth"
 * tracker, keyed by the id given to the constructor. Attribute keys are the friendly names held by
 * the TrackerAttributes constants. Each getter resolves the tracker object through getMyObject and
 * returns null, false or -1 when it is absent. toPropertyBag exports only the attributes that are
 * actually present, and the static identity list comes from the TrackerObjects enum rather than
 * from the tracker.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.LinkedList;
import java.util.List;

public class DBMonitor implements Monitor {

  protected static final Logger log = Logger.getLogger(DBMonitor.class);

  public static final String DB_HEALTH_TRACKER = "DBHealth";

  /**
   * Names of the tracker objects this monitor supports; the constant name is both the object id
   * and the value reported by getAllDBMonitorIdentities.
   */
  public static enum TrackerObjects {
    /** There must be one tracker object per database. */
    EVENTS_DATABASE
  }

  /**
   * toString is overridden to return the friendly name, so the stored key for ATTR_PORT is "Port",
   * not the constant name.
   */
  public static enum TrackerAttributes {
    ATTR_ERROR("Error"),

    ATTR_CONNECTED("Connected"),
    ATTR_SERVERTYPE("ServerType"),
    ATTR_SERVER("Server"),
    ATTR_PORT("Port"),
    ATTR_DBNAME("DbName"),
    ATTR_USERNAME("Username"),
    ATTR_TABLE_PREFIX("TablePrefix"),
    ATTR_STATE("State"),
    ATTR_CONNECTED_NODE("ConnectedNode"),
    ATTR_DATABASE_AUTH_MODE("DatabaseAuthMode");

    String friendlyName;

    TrackerAttributes(String friendlyName) {
      this.friendlyName = friendlyName;
    }

    @Override
    public String toString() {
      return friendlyName;
    }
  }

  private static final TrackerManager trackerManager = TrackerManager.getInstance();
  private static final TrackerInstance dbTracker =
      DBMonitor.trackerManager.getTrackerInstance(DB_HEALTH_TRACKER);

  private String dbObject;

  /**
   * Returns the tracker object for the database, or null if it is not found.
   */
  private TrackerObject getMyObject() {
    final TrackerObject tObject = dbTracker.getTrackerObject(dbObject);
    // The isDebugEnabled check avoids building the concatenated message when debug logging is off.
    if (tObject == null && log.isDebugEnabled()) log.debug("Could not get database information for " + dbObject);
    return tObject;
  }

  public boolean isConnected() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return false;
    // Case-insensitive match, so "TRUE" or "True" count as connected. A null or any other value
    // gives false.
    return "true".equalsIgnoreCase(tObject.getString(TrackerAttributes.ATTR_CONNECTED.toString()));
  }

  public String getConnectionState() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_STATE.toString());
  }

  public String getDatabaseServerType() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_SERVERTYPE.toString());
  }

  public String getDatabaseServer() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_SERVER.toString());
  }

  public int getDatabaseServerPort() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return -1;
    final Integer port = tObject.getInteger(TrackerAttributes.ATTR_PORT.toString());
    // -1 stands for both a missing object and a missing port, matching the missing-object return
    // above.
    return port != null ? port : -1;
  }

  public String getDatabaseName() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_DBNAME.toString());
  }

  public String getDatabaseUserName() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_USERNAME.toString());
  }

  public String getDatabaseTablePrefix() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_TABLE_PREFIX.toString());
  }

  public String getError() {
    final TrackerObject tObject = getMyObject();
    if (tObject == null) return null;
    return tObject.getString(TrackerAttributes.ATTR_ERROR.toString());
  }

  @Override
  public PropertyBag toPropertyBag() {
    // With no tracker object, an empty bag is returned rather than null.
    final TrackerObject tObject = this.getMyObject();
    final PropertyBag out = new PropertyBag();

    if (tObject != null) {
      this.populatePropertyBag(tObject, out);
    }

    return out;
  }

  /**
   * Only place that reads DatabaseAuthMode and ConnectedNode, since neither has a getter. Port is
   * the single integer attribute.
   */
  private void populatePropertyBag(final TrackerObject tObject, final PropertyBag out) {
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_CONNECTED);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_SERVERTYPE);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_SERVER);
    this.addIntegerAttribute(tObject, out, TrackerAttributes.ATTR_PORT);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_DBNAME);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_USERNAME);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_DATABASE_AUTH_MODE);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_TABLE_PREFIX);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_STATE);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_ERROR);
    this.addStringAttribute(tObject, out, TrackerAttributes.ATTR_CONNECTED_NODE);
  }

  private void addStringAttribute(
      final TrackerObject tObject,
      final PropertyBag out,
      final TrackerAttributes attribute) {
    final String value = tObject.getString(attribute.toString());
    // Absent attributes are skipped, so the set of keys in the bag varies with what the tracker
    // holds.
    if (value != null) {
      out.add(attribute.toString(), value);
    }
  }

  private void addIntegerAttribute(
      final TrackerObject tObject,
      final PropertyBag out,
      final TrackerAttributes attribute) {
    final Integer value = tObject.getInteger(attribute.toString());
    if (value != null) {
      out.addInt(attribute.toString(), value);
    }
  }

  /**
   * Builds a new mutable list from the enum each time, e.g. ["EVENTS_DATABASE"], independent of
   * which objects the tracker actually contains.
   */
  public static List<String> getAllDBMonitorIdentities() {
    final List<String> ids = new LinkedList<>();
    for (final TrackerObjects obj : TrackerObjects.values()) {
      ids.add(obj.toString());
    }
    return ids;
  }

  /**
   * The id is not checked. An id with no tracker object makes every getter return its fallback.
   */
  public DBMonitor(String dbObject) {
    this.dbObject = dbObject;
  }
}
