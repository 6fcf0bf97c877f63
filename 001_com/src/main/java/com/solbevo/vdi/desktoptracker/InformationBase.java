package com.solbevo.vdi.desktoptracker;

import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.timingprofiler.TimingProfiler;

import javax.naming.directory.Attributes;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Common base of the tracker's records of LDAP entries (pools and machines): the entry's DN, the
 * tracker that holds the record, the settings every such entry carries, and helpers to read
 * attributes and to describe the record as XML.
 */
public abstract class InformationBase {

   private static final Logger log = Logger.getLogger(InformationBase.class);

   private final String itemDn;
   private final String normalizedItemDn;
   private volatile DesktopTracker desktopTracker;

   // Settings common to pools and machines; a machine falls back to its pool for them.
   private String mirageServerURL = null;
   private boolean mirageOverrideURL = false;
   private String vcopsServerURL = null;

   protected InformationBase(DesktopTracker desktopTracker, String itemDn) {
      this.desktopTracker = desktopTracker;
      this.itemDn = itemDn;
      this.normalizedItemDn = Util.normaliseDN(itemDn);
   }

   /**
    * @return the DN as the record was created with
    */
   public String getItemDn() {
      return itemDn;
   }

   /**
    * @return the DN lower-cased and without blanks, as used for map keys and comparisons
    */
   public String getNormalizedItemDn() {
      return normalizedItemDn;
   }

   /**
    * @return the value of the entry's first RDN, e.g. "Pool1" for "cn=Pool1,ou=..."
    */
   public String getCn() {
      return Util.nameFromDn(itemDn);
   }

   /**
    * @return a short text naming the record in log lines
    */
   public String getStringID() {
      return getClass().getSimpleName() + "[" + itemDn + "]";
   }

   public DesktopTracker getDesktopTracker() {
      return desktopTracker;
   }

   /**
    * Set to null once the record has left the tracker.
    */
   protected void setDesktopTracker(DesktopTracker desktopTracker) {
      this.desktopTracker = desktopTracker;
   }

   public String getMirageServerURL() {
      return mirageServerURL;
   }

   public boolean getMirageOverrideURL() {
      return mirageOverrideURL;
   }

   public String getVCOpsServerURL() {
      return vcopsServerURL;
   }

   /**
    * Reads the settings every pool and machine entry carries.
    */
   protected void processCommonLdapUpdate(Attributes attrs) {
      mirageServerURL = Util.processStringAttr(attrs, itemDn, "pae-MirageServerURL", false);
      mirageOverrideURL = Util.parseBooleanAttr(attrs, itemDn, "pae-MirageOverrideURL", false);
      vcopsServerURL = Util.processStringAttr(attrs, itemDn, "pae-VCOpsServerURL", false);
   }

   /**
    * @return the attribute's value, or defaultValue when the entry lacks it
    */
   protected String parseStringAttr(Attributes attrs, String attr, String defaultValue, String currentValue) {
      String value = Util.processStringAttr(attrs, itemDn, attr, false);
      return logChange(attr, value == null ? defaultValue : value, currentValue);
   }

   /**
    * @return the attribute's value, or defaultValue when the entry lacks it or it is no boolean
    */
   protected boolean parseBooleanAttr(Attributes attrs, String attr, boolean defaultValue, boolean currentValue) {
      return logChange(attr, Util.parseBooleanAttr(attrs, itemDn, attr, defaultValue), currentValue);
   }

   /**
    * @return the attribute's value, or defaultValue when the entry lacks it or it is no number
    */
   protected int parseIntAttr(Attributes attrs, String attr, int defaultValue, int currentValue) {
      return logChange(attr, Util.parseIntAttr(attrs, attr, defaultValue), currentValue);
   }

   /**
    * @return the attribute's value, or defaultValue when the entry lacks it or it is no number
    */
   protected long parseLongAttr(Attributes attrs, String attr, long defaultValue, long currentValue) {
      return logChange(attr, Util.parseLongAttr(attrs, attr, defaultValue), currentValue);
   }

   private <T> T logChange(String attr, T value, T currentValue) {
      if (log.isDebugEnabled() && (value == null ? currentValue != null : !value.equals(currentValue))) {
         log.debug(getStringID() + ": " + attr + " changed from " + currentValue + " to " + value);
      }
      return value;
   }

   /**
    * Marks, within a desktop launch's timings, when the power-on of the machine was asked for.
    */
   protected static void addStartVMTimingsToLaunchTimings(String machineCn, TimingProfiler launchTimings) {
      if (launchTimings != null) {
         launchTimings.addBreakdown("powerOn-" + machineCn).setStart();
      }
   }

   /**
    * Adds a child element holding the value's text; a null value gives an empty element.
    */
   protected static void addTextElement(Element parent, String name, Object value) {
      parent.addElement(name).setText(value == null ? "" : String.valueOf(value));
   }

   /**
    * @return an element named after the record's class, with its DN; subclasses add their state
    */
   public Element getStateXml() {
      Element root = DocumentHelper.createElement(getClass().getSimpleName());
      root.addAttribute("dn", itemDn);
      return root;
   }

   @Override
   public String toString() {
      return getStringID();
   }
}
