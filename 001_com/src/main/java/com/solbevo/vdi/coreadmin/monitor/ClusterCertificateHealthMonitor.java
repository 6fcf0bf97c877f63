/*
 * Exposes certificate health for one cluster, read from the shared "ClusterCertificateHealth"
 * tracker, where each tracker object is keyed by a cluster monitor id and holds one attribute per
 * enum constant. Each public getter passes an enum constant to one of three private helpers. The
 * helper looks up the tracker object for this instance's id on every call and converts a missing
 * object or value into a fixed fallback. toPropertyBag calls the getters in turn, so building one
 * bag performs one tracker lookup per exported field.
 */
package com.solbevo.vdi.coreadmin.monitor;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;

import java.util.Collections;
import java.util.List;

/**
 * Utility Class for Cluster Certificate health monitoring information.
 */
public class ClusterCertificateHealthMonitor implements Monitor {
  /**
   * Registry name used at class load to obtain the tracker instance, so it must match the name
   * under which the certificate health data is stored.
   */
  public static final String CLUSTER_CERT_HEALTH_TRACKER_NAME = "ClusterCertificateHealth";
  private static final TrackerManager trackerManager = TrackerManager.getInstance();
  /**
   * One tracker instance is resolved once and shared by every monitor object and by the static
   * identity lookup. Instances differ only in which tracker object id they read.
   */
  public static final TrackerInstance clusterCertificateHealthTracker =
      trackerManager.getTrackerInstance(CLUSTER_CERT_HEALTH_TRACKER_NAME);
  private static final Logger log = Logger.getLogger(ClusterCertificateHealthMonitor.class);
  /**
   * Shared by the string and list helpers; the integer helper logs the same text inline.
   */
  private static final String TRACKER_OBJECT_NOT_FOUND_MSG =
      "Could not get cluster certificate health information for pod id {}";
  /**
   * Key of the tracker object this monitor reads. It is not validated here, so an unknown id
   * simply yields the fallback values.
   */
  private final String clusterMonitorId;

  /**
   * Attribute keys are the constant names themselves (default enum toString), e.g.
   * ATTR_SIGNING_CERT_VALID is stored under "ATTR_SIGNING_CERT_VALID". Renaming a constant
   * therefore changes the key looked up in the tracker. Each certificate kind uses the same seven
   * suffixes: EXISTS, VALID, START, END, INVALID_REASON, PEM, ABOUT_TO_EXPIRE.
   */
  public static enum TrackerAttributes {

    ATTR_POD_ID,
    ATTR_DELETED_CERTIFICATES_LIST,
    /** Pod Certificate */
    ATTR_SIGNING_CERT_EXISTS,
    ATTR_SIGNING_CERT_VALID,
    ATTR_SIGNING_CERT_START,
    ATTR_SIGNING_CERT_END,
    ATTR_SIGNING_CERT_INVALID_REASON,
    ATTR_SIGNING_CERT_PEM,
    ATTR_SIGNING_CERT_ABOUT_TO_EXPIRE,
    ATTR_ENCRYPTION_CERT_EXISTS,
    ATTR_ENCRYPTION_CERT_VALID,
    ATTR_ENCRYPTION_CERT_START,
    ATTR_ENCRYPTION_CERT_END,
    ATTR_ENCRYPTION_CERT_INVALID_REASON,
    ATTR_ENCRYPTION_CERT_PEM,
    ATTR_ENCRYPTION_CERT_ABOUT_TO_EXPIRE,
    /** SAML Certificate */
    ATTR_SAML_SIGNING_CERT_EXISTS,
    ATTR_SAML_SIGNING_CERT_VALID,
    ATTR_SAML_SIGNING_CERT_START,
    ATTR_SAML_SIGNING_CERT_END,
    ATTR_SAML_SIGNING_CERT_INVALID_REASON,
    ATTR_SAML_SIGNING_CERT_PEM,
    ATTR_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE,
    ATTR_SAML_ENCRYPTION_CERT_EXISTS,
    ATTR_SAML_ENCRYPTION_CERT_VALID,
    ATTR_SAML_ENCRYPTION_CERT_START,
    ATTR_SAML_ENCRYPTION_CERT_END,
    ATTR_SAML_ENCRYPTION_CERT_INVALID_REASON,
    ATTR_SAML_ENCRYPTION_CERT_PEM,
    ATTR_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE,
    /** Admin SAML Certificate */
    ATTR_ADMIN_SAML_SIGNING_CERT_EXISTS,
    ATTR_ADMIN_SAML_SIGNING_CERT_VALID,
    ATTR_ADMIN_SAML_SIGNING_CERT_START,
    ATTR_ADMIN_SAML_SIGNING_CERT_END,
    ATTR_ADMIN_SAML_SIGNING_CERT_INVALID_REASON,
    ATTR_ADMIN_SAML_SIGNING_CERT_PEM,
    ATTR_ADMIN_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_EXISTS,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_VALID,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_START,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_END,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_INVALID_REASON,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_PEM,
    ATTR_ADMIN_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE
  }

  public ClusterCertificateHealthMonitor(String clusterId) {
    this.clusterMonitorId = clusterId;
  }

  /**
   * Returns the ids of all tracker objects in the shared tracker, one per monitorable cluster. A
   * null from the tracker becomes an immutable empty list, so callers can iterate without a null
   * check.
   */
  public static List<String> getAllClusterMonitorIdentities() {
    List<String> trackerIds = clusterCertificateHealthTracker.getTrackerObjectIds();
    if (null == trackerIds) {
      return Collections.emptyList();
    }
    return trackerIds;
  }

  /**
   * Never null: returns an empty list when the object or attribute is missing or empty.
   */
  public List<String> getDeletedCertificatesList() {
    return getStringListFromTracker(TrackerAttributes.ATTR_DELETED_CERTIFICATES_LIST);
  }

  /** methods to access pod certficates information */
  public int getSigningCertExists() {
    // Declared int while the helper returns Integer. The unboxing cannot fail because the helper
    // substitutes -1 for every null case, so -1 means "unknown" rather than a real flag value.
    return getIntegerFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_EXISTS);
  }

  /**
   * Boxed return type, yet never null for the same reason; callers should test for -1, not null.
   */
  public Integer getSigningCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_VALID);
  }

  public String getSigningCertStart() {
    // Returns "" only when the whole tracker object is missing; a missing attribute is passed
    // through as whatever getString returns.
    return getStringFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_START);
  }

  public String getSigningCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_END);
  }

  public String getSigningCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_INVALID_REASON);
  }

  public Integer getSigningCertAboutToExpire() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SIGNING_CERT_ABOUT_TO_EXPIRE);
  }

  public Integer getEncryptionCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_VALID);
  }

  public int getEncryptionCertExists() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_EXISTS);
  }

  public String getEncryptionCertStart() {
    return getStringFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_START);
  }

  public String getEncryptionCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_END);
  }

  public String getEncryptionCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_INVALID_REASON);
  }

  public Integer getEncryptionCertAboutToExpire() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ENCRYPTION_CERT_ABOUT_TO_EXPIRE);
  }

  /** method to access saml certificates information */
  public int getSAMLSigningCertExists() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_EXISTS);
  }

  public int getSAMLSigningCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_VALID);
  }

  public String getSAMLSigningCertStart() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_START);
  }

  public String getSAMLSigningCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_END);
  }

  public int getSAMLSigningCertAboutToExpire() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE);
  }

  public String getSAMLSigningCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_SIGNING_CERT_INVALID_REASON);
  }

  public int getSAMLEncryptionCertExists() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_EXISTS);
  }

  public int getSAMLEncryptionCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_VALID);
  }

  public String getSAMLEncryptionCertStart() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_START);
  }

  public String getSAMLEncryptionCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_END);
  }

  public int getSAMLEncryptionCertAboutToExpire() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE);
  }

  public String getSAMLEncryptionCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_SAML_ENCRYPTION_CERT_INVALID_REASON);
  }

  /** method to access Admin saml certificates information */
  public int getAdminSAMLSigningCertExists() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_EXISTS);
  }

  public int getAdminSAMLSigningCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_VALID);
  }

  public String getAdminSAMLSigningCertStart() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_START);
  }

  public String getAdminSAMLSigningCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_END);
  }

  public int getAdminSAMLSigningCertAboutToExpire() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_ABOUT_TO_EXPIRE);
  }

  public String getAdminSAMLSigningCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_SIGNING_CERT_INVALID_REASON);
  }

  public int getAdminSAMLEncryptionCertExists() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_EXISTS);
  }

  public int getAdminSAMLEncryptionCertValid() {
    return getIntegerFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_VALID);
  }

  public String getAdminSAMLEncryptionCertStart() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_START);
  }

  public String getAdminSAMLEncryptionCertEnd() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_END);
  }

  public int getAdminSAMLEncryptionCertAboutToExpire() {
    return getIntegerFromTracker(
        TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_ABOUT_TO_EXPIRE);
  }

  public String getAdminSAMLEncryptionCertInvalidReason() {
    return getStringFromTracker(TrackerAttributes.ATTR_ADMIN_SAML_ENCRYPTION_CERT_INVALID_REASON);
  }

  /** Helper methods to get different types of attributes from the trackerobject. */
  private String getStringFromTracker(TrackerAttributes attr) {
    // Fetched fresh on each call rather than cached, so each getter reflects the tracker's current
    // state for this id.
    TrackerObject tObject = clusterCertificateHealthTracker.getTrackerObject(clusterMonitorId);
    if (tObject == null) {
      log.debug(TRACKER_OBJECT_NOT_FOUND_MSG, clusterMonitorId);
      // Empty string is the fallback for a missing object, which lets toPropertyBag add it without
      // special handling.
      return "";
    }

    return tObject.getString(attr.toString());
  }

  private Integer getIntegerFromTracker(TrackerAttributes attr) {
    // Same per-call lookup as the string helper.
    TrackerObject tObject = clusterCertificateHealthTracker.getTrackerObject(clusterMonitorId);

    if (tObject == null) {
      log.debug("Could not get cluster certificate health information for pod id {}", clusterMonitorId);
      // -1 is the sentinel for both a missing object here and a missing attribute below, so
      // callers cannot tell the two apart.
      return -1;
    }
    Integer value = tObject.getInteger(attr.toString());
    if (value == null) {
      // Logged at trace rather than debug, since an absent single attribute is expected to be more
      // common than a missing object.
      log.trace("Value is null for {}, {}", attr, clusterMonitorId);
      return -1;
    }

    return value;
  }

  private List<String> getStringListFromTracker(TrackerAttributes attr) {
    TrackerObject tObject = clusterCertificateHealthTracker.getTrackerObject(clusterMonitorId);
    if (tObject == null) {
      log.debug(TRACKER_OBJECT_NOT_FOUND_MSG, clusterMonitorId);
      // Immutable empty list, so callers must not try to add to the result.
      return Collections.emptyList();
    }

    List<String> value = tObject.getStringList(attr.toString());
    // An empty stored list is treated like a missing one and also returns the shared empty list.
    if (value == null || value.isEmpty()) {
      log.trace("Value is null/empty for {}, {}", attr, clusterMonitorId);
      return Collections.emptyList();
    }
    // Returns an unmodifiable copy, so callers cannot alter the list held by the tracker object.
    // List.copyOf throws NullPointerException if any element is null.
    return List.copyOf(value);
  }

  @Override
  public PropertyBag toPropertyBag() {
    // Builds a flat snapshot of all certificate fields. Integer fields go through addInt with -1
    // for unknown; string fields go through add.
    PropertyBag result = new PropertyBag();
    // The list is flattened with ";" as separator, e.g. ["a","b"] becomes "a;b" and an empty list
    // becomes "". Entries containing ";" cannot be split back unambiguously.
    result.add("deletedCertificatesList", String.join(";", this.getDeletedCertificatesList()));
    // Keys for the pod certificates use the "cluster" prefix, while the SAML and admin SAML groups
    // use "saml" and "adminSaml". The PEM attributes are not exported here.
    result.addInt("clusterSigningCertExists", this.getSigningCertExists());
    result.addInt("clusterSigningCertValid", this.getSigningCertValid());
    result.add("clusterSigningCertStart", this.getSigningCertStart());
    result.add("clusterSigningCertEnd", this.getSigningCertEnd());
    result.add("clusterSigningCertInvalidReason", this.getSigningCertInvalidReason());
    result.addInt("clusterSigningCertAboutToExpire", this.getSigningCertAboutToExpire());
    result.addInt("clusterEncryptionCertExists", this.getEncryptionCertExists());
    result.addInt("clusterEncryptionCertValid", this.getEncryptionCertValid());
    result.add("clusterEncryptionCertStart", this.getEncryptionCertStart());
    result.add("clusterEncryptionCertEnd", this.getEncryptionCertEnd());
    result.add("clusterEncryptionCertInvalidReason", this.getEncryptionCertInvalidReason());
    result.addInt("clusterEncryptionCertAboutToExpire", this.getEncryptionCertAboutToExpire());
    result.addInt("samlSigningCertExists", this.getSAMLSigningCertExists());
    result.addInt("samlSigningCertValid", this.getSAMLSigningCertValid());
    result.add("samlSigningCertStart", this.getSAMLSigningCertStart());
    result.add("samlSigningCertEnd", this.getSAMLSigningCertEnd());
    result.add("samlSigningCertInvalidReason", this.getSAMLSigningCertInvalidReason());
    result.addInt("samlSigningCertAboutToExpire", this.getSAMLSigningCertAboutToExpire());
    result.addInt("samlEncryptionCertExists", this.getSAMLEncryptionCertExists());
    result.addInt("samlEncryptionCertValid", this.getSAMLEncryptionCertValid());
    result.add("samlEncryptionCertStart", this.getSAMLEncryptionCertStart());
    result.add("samlEncryptionCertEnd", this.getSAMLEncryptionCertEnd());
    result.add("samlEncryptionCertInvalidReason", this.getSAMLEncryptionCertInvalidReason());
    result.addInt("samlEncryptionCertAboutToExpire", this.getSAMLEncryptionCertAboutToExpire());
    result.addInt("adminSamlSigningCertExists", this.getAdminSAMLSigningCertExists());
    result.addInt("adminSamlSigningCertValid", this.getAdminSAMLSigningCertValid());
    result.add("adminSamlSigningCertStart", this.getAdminSAMLSigningCertStart());
    result.add("adminSamlSigningCertEnd", this.getAdminSAMLSigningCertEnd());
    result.add("adminSamlSigningCertInvalidReason", this.getAdminSAMLSigningCertInvalidReason());
    result.addInt("adminSamlSigningCertAboutToExpire", this.getAdminSAMLSigningCertAboutToExpire());
    result.addInt("adminSamlEncryptionCertExists", this.getAdminSAMLEncryptionCertExists());
    result.addInt("adminSamlEncryptionCertValid", this.getAdminSAMLEncryptionCertValid());
    result.add("adminSamlEncryptionCertStart", this.getAdminSAMLEncryptionCertStart());
    result.add("adminSamlEncryptionCertEnd", this.getAdminSAMLEncryptionCertEnd());
    result.add("adminSamlEncryptionCertInvalidReason", this.getAdminSAMLEncryptionCertInvalidReason());
    result.addInt("adminSamlEncryptionCertAboutToExpire", this.getAdminSAMLEncryptionCertAboutToExpire());

    // The bag always carries every key listed above, even when no tracker object exists, because
    // the getters supply fallbacks.
    return result;
  }

}
