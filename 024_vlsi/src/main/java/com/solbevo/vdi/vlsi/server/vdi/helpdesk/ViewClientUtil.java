/*
 * Adapts two data object types, ViewClientInfo and its nested DisplayTopology entries, to the
 * ServerUtil contract by mapping each public field to a string member name. Each util builds its
 * member names once from an optional dotted prefix. Every name-based operation (setMember,
 * checkForQuery, getClass, write) matches against those names with a chain of equals tests.
 * Reading from a DALPartialObject runs through setMember and the typed setters, which check each
 * value's type and raise FaultUtil faults on a mismatch; writing goes the other way, field by
 * field, for each attribute the entity definition knows. During validation, ViewClientInfoUtil
 * hands each topology element to a DisplayTopologyUtil built with an indexed prefix.
 */
package com.solbevo.vdi.vlsi.server.vdi.helpdesk;

import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.solbevo.vdi.vlsi.server.ChangeDescription;
import com.solbevo.vdi.vlsi.server.DiffUtil;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves only as a namespace for the two static nested util classes; it declares no methods of its
 * own.
 */
public interface ViewClientUtil {

   ////////// Utility class for ViewClientInfo data object class.
   public static class ViewClientInfoUtil implements ServerUtil<ViewClient.ViewClientInfo> {
      //------ Member name prefix and prefixed member names -------
      private final String prefix;
      /**
       * Full member names, each made of the prefix followed by one field name. They are computed
       * once in the constructor so that every lookup compares against the same strings; with
       * prefix "client", this one holds "client.displayTopologies".
       */
      private final String cNameDisplayTopologies;
      private final String cNameVersion;
      private final String cNameBrokerDnsName;
      private final String cNameType;
      private final String cNameMachineName;
      private final String cNameDomainName;
      private final String cNameMacAddress;
      private final String cNameLoggedOnUserName;
      private final String cNameLoggedOnDomainName;
      private final String cNameIpAddress;
      private final String cNameRemoteIpAddress;

      ////////// Constructors.
      public ViewClientInfoUtil() {
         // A null prefix yields unprefixed names such as "ipAddress", for use on a top-level
         // record.
         this(null);
      }
      public ViewClientInfoUtil(String prefix) {
         // The separator dot is added here, so callers pass the prefix without a trailing dot;
         // passing "a." would give "a..ipAddress". An empty string prefix gives ".ipAddress", not
         // the unprefixed form that null gives.
         if ( prefix == null ) {
            this.prefix = "";
         } else {
            this.prefix = prefix + ".";
         }

         //------ Pre-compute names of member attributes -------
         cNameRemoteIpAddress = this.prefix + "remoteIpAddress";
         cNameIpAddress = this.prefix + "ipAddress";
         cNameLoggedOnDomainName = this.prefix + "loggedOnDomainName";
         cNameLoggedOnUserName = this.prefix + "loggedOnUserName";
         cNameMacAddress = this.prefix + "macAddress";
         cNameDomainName = this.prefix + "domainName";
         cNameMachineName = this.prefix + "machineName";
         cNameType = this.prefix + "type";
         cNameBrokerDnsName = this.prefix + "brokerDnsName";
         cNameVersion = this.prefix + "version";
         cNameDisplayTopologies = this.prefix + "displayTopologies";
      }

      /**
       * Returns the stored prefix including its trailing dot, or the empty string when built
       * without one; for prefix "client" it returns "client.".
       */
      public String getPrefix() {
         return prefix;
      }

      ////////// Methods for getting field values
      public List<ViewClient.DisplayTopology> getDisplayTopologies(ViewClient.ViewClientInfo rec) {
         // Returns a fresh list holding the array's elements in order, so adding to or removing
         // from the result leaves the record's array unchanged; the elements themselves are the
         // same objects.
         List<ViewClient.DisplayTopology> result = new ArrayList<ViewClient.DisplayTopology>();
         // A null array reads as an empty list, so callers never get null here; write relies on
         // this and always stores a list for this member.
         if ( rec.displayTopologies == null ) {
            return result;
         }
         for ( ViewClient.DisplayTopology ele: rec.displayTopologies ) {
            result.add(ele);
         }
         return result;
      }

      ////////// Methods for setting field values
      public void setRemoteIpAddress(ViewClient.ViewClientInfo rec, Object val) {
         // Every setter follows the same pattern: null clears the field, a value of the declared
         // type is stored, and anything else raises an invalid-type fault naming the prefixed
         // member. For example, an Integer passed here with prefix "client" fails with the name
         // "client.remoteIpAddress".
         if ( val == null ) {
            rec.remoteIpAddress = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameRemoteIpAddress, String.class, "Invalid argument type for this member.");
         }
         rec.remoteIpAddress = (String)val;
      }
      public void setIpAddress(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.ipAddress = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameIpAddress, String.class, "Invalid argument type for this member.");
         }
         rec.ipAddress = (String)val;
      }
      public void setLoggedOnDomainName(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.loggedOnDomainName = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameLoggedOnDomainName, String.class, "Invalid argument type for this member.");
         }
         rec.loggedOnDomainName = (String)val;
      }
      public void setLoggedOnUserName(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.loggedOnUserName = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameLoggedOnUserName, String.class, "Invalid argument type for this member.");
         }
         rec.loggedOnUserName = (String)val;
      }
      public void setMacAddress(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.macAddress = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameMacAddress, String.class, "Invalid argument type for this member.");
         }
         rec.macAddress = (String)val;
      }
      public void setDomainName(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.domainName = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameDomainName, String.class, "Invalid argument type for this member.");
         }
         rec.domainName = (String)val;
      }
      public void setMachineName(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.machineName = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameMachineName, String.class, "Invalid argument type for this member.");
         }
         rec.machineName = (String)val;
      }
      public void setType(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.type = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameType, String.class, "Invalid argument type for this member.");
         }
         rec.type = (String)val;
      }
      public void setBrokerDnsName(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.brokerDnsName = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameBrokerDnsName, String.class, "Invalid argument type for this member.");
         }
         rec.brokerDnsName = (String)val;
      }
      public void setVersion(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.version = null;
            return;
         }
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameVersion, String.class, "Invalid argument type for this member.");
         }
         rec.version = (String)val;
      }
      /**
       * Accepts three shapes: null, a List, or a DisplayTopology array. Any other value is an
       * invalid-type fault reported against the array class.
       */
      public void setDisplayTopologies(ViewClient.ViewClientInfo rec, Object val) {
         if ( val == null ) {
            rec.displayTopologies = null;
            return;
         }
         // The cast picks the List overload at compile time. The cast is unchecked, so the list's
         // element types are not verified here; a wrong element type surfaces as a
         // ClassCastException in that overload's loop rather than as an invalid-type fault.
         if ( val instanceof List ) {
            setDisplayTopologies(rec, (List<ViewClient.DisplayTopology>)val);
            return;
         }
         if ( !(val instanceof ViewClient.DisplayTopology[]) ) {
            throw FaultUtil.createInvalidType(cNameDisplayTopologies, ViewClient.DisplayTopology[].class, "Invalid argument type for this member.");
         }
         // The array reference itself is stored, so later changes to the caller's array show up in
         // the record.
         rec.displayTopologies = (ViewClient.DisplayTopology[])val;
      }
      /**
       * Copies the list into a new array of the same size, preserving order, so later changes to
       * the list do not affect the record.
       */
      public void setDisplayTopologies(ViewClient.ViewClientInfo rec, List<ViewClient.DisplayTopology> lval) {
         // An empty list is stored as null, not as a zero-length array. An empty list and null
         // therefore end up identical on the record, and getDisplayTopologies returns an empty
         // list for both.
         if ( lval == null || lval.isEmpty() ) {
            rec.displayTopologies = null;
            return;
         }
         // The array is sized from the list up front and i tracks the next free slot, so a list of
         // three elements fills indices 0 to 2.
         rec.displayTopologies = new ViewClient.DisplayTopology[lval.size()];
         int i = 0;
         for (ViewClient.DisplayTopology d: lval) {
            rec.displayTopologies[i++] = d;
         }
      }

      /**
       * Dispatches one named value to the matching setter. The readOnly flag decides two things:
       * for a known member, true refuses the write with a fault; for an unknown name, true raises
       * an invalid-name fault while false ignores the name silently. Names must match exactly,
       * prefix included.
       */
      public void setMember(ViewClient.ViewClientInfo rec, String memberName, Object val, boolean readOnly) {
         // Checked first because every branch below calls equals on memberName, which would throw
         // NullPointerException on null.
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         // The prefixed names are all distinct, so the order of these branches does not change
         // which setter runs.
         if ( memberName.equals(cNameRemoteIpAddress) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setRemoteIpAddress(rec, val);
            return;
         }
         if ( memberName.equals(cNameIpAddress) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setIpAddress(rec, val);
            return;
         }
         if ( memberName.equals(cNameLoggedOnDomainName) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setLoggedOnDomainName(rec, val);
            return;
         }
         if ( memberName.equals(cNameLoggedOnUserName) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setLoggedOnUserName(rec, val);
            return;
         }
         if ( memberName.equals(cNameMacAddress) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setMacAddress(rec, val);
            return;
         }
         if ( memberName.equals(cNameDomainName) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setDomainName(rec, val);
            return;
         }
         if ( memberName.equals(cNameMachineName) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setMachineName(rec, val);
            return;
         }
         if ( memberName.equals(cNameType) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setType(rec, val);
            return;
         }
         if ( memberName.equals(cNameBrokerDnsName) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setBrokerDnsName(rec, val);
            return;
         }
         if ( memberName.equals(cNameVersion) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setVersion(rec, val);
            return;
         }
         if ( memberName.equals(cNameDisplayTopologies) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setDisplayTopologies(rec, val);
            return;
         }
         // Reached only for names that match no member. With readOnly false, as read passes it,
         // the value is dropped without error, so stored attributes with no field here do not stop
         // loading.
         if ( readOnly ) {
            throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
         }
      }
      /**
       * Applies each map entry through setMember with readOnly true, so the read-only refusal and
       * the invalid-name check both apply to every key. Validate runs only once every entry has
       * passed, and an empty map goes straight to validate.
       */
      public void update(ViewClient.ViewClientInfo rec, Map<String,Object> updates) {
         for ( Map.Entry<String,Object> e: updates.entrySet() ) {
            setMember(rec, e.getKey(), e.getValue(), true);
         }
         // Validation comes after all updates so that it sees the final combined state of the
         // record.
         validate(rec);
      }

      ////////// ServerUtil<ViewClientInfo> methods.
      
      public Class<ViewClient.ViewClientInfo> getDataObjectClass() {
         // Lets generic ServerUtil callers learn which data class this util handles.
         return ViewClient.ViewClientInfo.class;
      }
      /**
       * Returns a new record built by the no-argument constructor; read or the setters fill it
       * afterwards.
       */
      public ViewClient.ViewClientInfo create() {
         return new ViewClient.ViewClientInfo();
      }
      /**
       * Copies every attribute of the partial object onto obj through setMember with readOnly
       * false. Unknown attribute names are skipped, while a known name with a value of the wrong
       * type still raises an invalid-type fault.
       */
      public void read(ViewClient.ViewClientInfo obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pr) {
         // entrySet is used through a cast via the raw Set to the typed form. The keys are
         // expected to be member names that carry this util's prefix.
         for ( Map.Entry<String,Object> e: (Set<Map.Entry<String,Object>>)(Set)ed.entrySet(pr) ) {
            setMember(obj, e.getKey(), e.getValue(), false);
         }
      }
      /**
       * Mirrors read: each field is copied into pw under its prefixed name, but only when the
       * entity definition has an attribute of that name, so a definition lacking macAddress simply
       * leaves it out. Null field values are passed on as null.
       */
      public void write(ViewClient.ViewClientInfo obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pw) {
         if ( ed.getAttrDefn(cNameRemoteIpAddress) != null ) {
            ed.setInPartialObject(pw, cNameRemoteIpAddress, obj.remoteIpAddress);
         }
         if ( ed.getAttrDefn(cNameIpAddress) != null ) {
            ed.setInPartialObject(pw, cNameIpAddress, obj.ipAddress);
         }
         if ( ed.getAttrDefn(cNameLoggedOnDomainName) != null ) {
            ed.setInPartialObject(pw, cNameLoggedOnDomainName, obj.loggedOnDomainName);
         }
         if ( ed.getAttrDefn(cNameLoggedOnUserName) != null ) {
            ed.setInPartialObject(pw, cNameLoggedOnUserName, obj.loggedOnUserName);
         }
         if ( ed.getAttrDefn(cNameMacAddress) != null ) {
            ed.setInPartialObject(pw, cNameMacAddress, obj.macAddress);
         }
         if ( ed.getAttrDefn(cNameDomainName) != null ) {
            ed.setInPartialObject(pw, cNameDomainName, obj.domainName);
         }
         if ( ed.getAttrDefn(cNameMachineName) != null ) {
            ed.setInPartialObject(pw, cNameMachineName, obj.machineName);
         }
         if ( ed.getAttrDefn(cNameType) != null ) {
            ed.setInPartialObject(pw, cNameType, obj.type);
         }
         if ( ed.getAttrDefn(cNameBrokerDnsName) != null ) {
            ed.setInPartialObject(pw, cNameBrokerDnsName, obj.brokerDnsName);
         }
         if ( ed.getAttrDefn(cNameVersion) != null ) {
            ed.setInPartialObject(pw, cNameVersion, obj.version);
         }
         if ( ed.getAttrDefn(cNameDisplayTopologies) != null ) {
            // Written as a List rather than as the array, via getDisplayTopologies, so a null
            // array is stored as an empty list.
            ed.setInPartialObject(pw, cNameDisplayTopologies, getDisplayTopologies(obj));
         }
      }

      /**
       * Converts a query value for one member into the form that write stores: Strings pass
       * through, and the topology array becomes a List. Unlike setMember with readOnly false, an
       * unknown name is always a fault here.
       */
      public Object checkForQuery(String memberName, Object childValue) {
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         // Casting null succeeds in Java, so a null value for a String member is returned as null.
         // Only a non-String value reaches the catch and the invalid-type fault.
         if ( memberName.equals(cNameRemoteIpAddress) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameIpAddress) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameLoggedOnDomainName) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameLoggedOnUserName) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameMacAddress) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameDomainName) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameMachineName) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameType) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameBrokerDnsName) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameVersion) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         // Matches write's representation: a DisplayTopology array is turned into a fresh list in
         // the same order.
         if ( memberName.equals(cNameDisplayTopologies) ) {
            List<ViewClient.DisplayTopology> listVal = new ArrayList<ViewClient.DisplayTopology>();
            // Null becomes an empty list, the same value write stores when the field is null.
            if ( childValue == null ) {
               return listVal;
            }
            try {
               // A List passed here fails the array cast and is reported as an invalid type, even
               // though setDisplayTopologies accepts a List.
               for ( ViewClient.DisplayTopology ele: (ViewClient.DisplayTopology[])childValue ) {
                  listVal.add(ele);
               }
               return listVal;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, ViewClient.DisplayTopology[].class, "Invalid argument type for this member.");
            }
         }
         // Names that match no member fall through to an invalid-argument fault.
         throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
      }

      /**
       * Reports the declared Java type of a member by its prefixed name; an unknown or null name
       * is a fault.
       */
      public Class<?> getClass(String memberName) {
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         if ( memberName.equals(cNameRemoteIpAddress) ) {
            return String.class;
         }
         if ( memberName.equals(cNameIpAddress) ) {
            return String.class;
         }
         if ( memberName.equals(cNameLoggedOnDomainName) ) {
            return String.class;
         }
         if ( memberName.equals(cNameLoggedOnUserName) ) {
            return String.class;
         }
         if ( memberName.equals(cNameMacAddress) ) {
            return String.class;
         }
         if ( memberName.equals(cNameDomainName) ) {
            return String.class;
         }
         if ( memberName.equals(cNameMachineName) ) {
            return String.class;
         }
         if ( memberName.equals(cNameType) ) {
            return String.class;
         }
         if ( memberName.equals(cNameBrokerDnsName) ) {
            return String.class;
         }
         if ( memberName.equals(cNameVersion) ) {
            return String.class;
         }
         // Reports the array class, matching the field and the setter's fault, while write and
         // checkForQuery deal in Lists for this member.
         if ( memberName.equals(cNameDisplayTopologies) ) {
            return ViewClient.DisplayTopology[].class;
         }
         throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
      }

      /**
       * Checks each topology element with a DisplayTopologyUtil whose prefix carries the element's
       * index, so any fault it raises names the exact element. A null array has nothing to check.
       */
      public void validate(ViewClient.ViewClientInfo obj) {
         if ( obj.displayTopologies != null ) {
            for ( int i=0; i<obj.displayTopologies.length; ++i ) {
               // A new util is built per element because the prefix is fixed at construction. With
               // this util's prefix "client", element 2 gets names like
               // "client.displayTopologies[2].width". DisplayTopologyUtil.validate contains no
               // checks, so every element passes, null or not.
               DisplayTopologyUtil elemUtil = new DisplayTopologyUtil(cNameDisplayTopologies + "[" + i + "]");
               elemUtil.validate(obj.displayTopologies[i]);
            }
         }
      }

      /**
       * Compares two records field by field and returns one MODIFY entry per differing field, in
       * declaration order, carrying the old and new values as strings. A null record counts as one
       * whose fields are all null. Only the ten String members are compared, so records that
       * differ just in displayTopologies give an empty list.
       */
      public List<ChangeDescription> diff(ViewClient.ViewClientInfo firstObj, ViewClient.ViewClientInfo secondObj) {
         List<ChangeDescription> list = new ArrayList<ChangeDescription>();
         
         // diff for remoteIpAddress
         String remoteIpAddress1 = firstObj == null ? null : firstObj.remoteIpAddress;
         // For example, if firstObj is null and secondObj has remoteIpAddress set, the pair is
         // (null, value). If DiffUtil.equals reports them different, one entry named by
         // cNameRemoteIpAddress is added.
         String remoteIpAddress2 = secondObj == null ? null : secondObj.remoteIpAddress;
         if ( !DiffUtil.equals(remoteIpAddress1, remoteIpAddress2) ) {
            list.add(new ChangeDescription(cNameRemoteIpAddress, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(remoteIpAddress1), DiffUtil.objectToString(remoteIpAddress2)));
         }
         // diff for ipAddress
         String ipAddress1 = firstObj == null ? null : firstObj.ipAddress;
         String ipAddress2 = secondObj == null ? null : secondObj.ipAddress;
         if ( !DiffUtil.equals(ipAddress1, ipAddress2) ) {
            list.add(new ChangeDescription(cNameIpAddress, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(ipAddress1), DiffUtil.objectToString(ipAddress2)));
         }
         // diff for loggedOnDomainName
         String loggedOnDomainName1 = firstObj == null ? null : firstObj.loggedOnDomainName;
         String loggedOnDomainName2 = secondObj == null ? null : secondObj.loggedOnDomainName;
         if ( !DiffUtil.equals(loggedOnDomainName1, loggedOnDomainName2) ) {
            list.add(new ChangeDescription(cNameLoggedOnDomainName, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(loggedOnDomainName1), DiffUtil.objectToString(loggedOnDomainName2)));
         }
         // diff for loggedOnUserName
         String loggedOnUserName1 = firstObj == null ? null : firstObj.loggedOnUserName;
         String loggedOnUserName2 = secondObj == null ? null : secondObj.loggedOnUserName;
         if ( !DiffUtil.equals(loggedOnUserName1, loggedOnUserName2) ) {
            list.add(new ChangeDescription(cNameLoggedOnUserName, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(loggedOnUserName1), DiffUtil.objectToString(loggedOnUserName2)));
         }
         // diff for macAddress
         String macAddress1 = firstObj == null ? null : firstObj.macAddress;
         String macAddress2 = secondObj == null ? null : secondObj.macAddress;
         if ( !DiffUtil.equals(macAddress1, macAddress2) ) {
            list.add(new ChangeDescription(cNameMacAddress, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(macAddress1), DiffUtil.objectToString(macAddress2)));
         }
         // diff for domainName
         String domainName1 = firstObj == null ? null : firstObj.domainName;
         String domainName2 = secondObj == null ? null : secondObj.domainName;
         if ( !DiffUtil.equals(domainName1, domainName2) ) {
            list.add(new ChangeDescription(cNameDomainName, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(domainName1), DiffUtil.objectToString(domainName2)));
         }
         // diff for machineName
         String machineName1 = firstObj == null ? null : firstObj.machineName;
         String machineName2 = secondObj == null ? null : secondObj.machineName;
         if ( !DiffUtil.equals(machineName1, machineName2) ) {
            list.add(new ChangeDescription(cNameMachineName, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(machineName1), DiffUtil.objectToString(machineName2)));
         }
         // diff for type
         String type1 = firstObj == null ? null : firstObj.type;
         String type2 = secondObj == null ? null : secondObj.type;
         if ( !DiffUtil.equals(type1, type2) ) {
            list.add(new ChangeDescription(cNameType, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(type1), DiffUtil.objectToString(type2)));
         }
         // diff for brokerDnsName
         String brokerDnsName1 = firstObj == null ? null : firstObj.brokerDnsName;
         String brokerDnsName2 = secondObj == null ? null : secondObj.brokerDnsName;
         if ( !DiffUtil.equals(brokerDnsName1, brokerDnsName2) ) {
            list.add(new ChangeDescription(cNameBrokerDnsName, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(brokerDnsName1), DiffUtil.objectToString(brokerDnsName2)));
         }
         // diff for version
         String version1 = firstObj == null ? null : firstObj.version;
         String version2 = secondObj == null ? null : secondObj.version;
         if ( !DiffUtil.equals(version1, version2) ) {
            list.add(new ChangeDescription(cNameVersion, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(version1), DiffUtil.objectToString(version2)));
         }
         // An empty list means none of the compared fields differ; a new list is built on each
         // call.
         return list;
      }

   }

   ////////// Utility class for DisplayTopology data object class.
   public static class DisplayTopologyUtil implements ServerUtil<ViewClient.DisplayTopology> {
      //------ Member name prefix and prefixed member names -------
      private final String prefix;
      /**
       * Prefixed member names for the topology fields, filled in by the constructor. When
       * ViewClientInfoUtil.validate builds this util, cNameWidth becomes a name like
       * "displayTopologies[0].width".
       */
      private final String cNameRefreshRate;
      private final String cNameDpiValue;
      private final String cNameHdrValue;
      private final String cNameWidth;
      private final String cNameHeight;
      private final String cNameYCoordinate;
      private final String cNameXCoordinate;

      ////////// Constructors.
      public DisplayTopologyUtil() {
         // A null prefix gives bare member names such as "width".
         this(null);
      }
      /**
       * The prefix is taken as given and joined with a dot, so the indexed prefix from
       * ViewClientInfoUtil yields names like "displayTopologies[1].height".
       */
      public DisplayTopologyUtil(String prefix) {
         if ( prefix == null ) {
            this.prefix = "";
         } else {
            this.prefix = prefix + ".";
         }

         //------ Pre-compute names of member attributes -------
         cNameXCoordinate = this.prefix + "xCoordinate";
         cNameYCoordinate = this.prefix + "yCoordinate";
         cNameHeight = this.prefix + "height";
         cNameWidth = this.prefix + "width";
         cNameHdrValue = this.prefix + "hdrValue";
         cNameDpiValue = this.prefix + "dpiValue";
         cNameRefreshRate = this.prefix + "refreshRate";
      }

      public String getPrefix() {
         return prefix;
      }

      ////////// Methods for setting field values
      public void setXCoordinate(ViewClient.DisplayTopology rec, Object val) {
         // Same pattern as ViewClientInfoUtil's setters: null clears, a value of the declared type
         // is stored, and anything else is an invalid-type fault. Six of these fields expect
         // Integer; because the test is instanceof Integer, a Long or Short is rejected rather
         // than converted.
         if ( val == null ) {
            rec.xCoordinate = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameXCoordinate, Integer.class, "Invalid argument type for this member.");
         }
         rec.xCoordinate = (Integer)val;
      }
      public void setYCoordinate(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.yCoordinate = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameYCoordinate, Integer.class, "Invalid argument type for this member.");
         }
         rec.yCoordinate = (Integer)val;
      }
      public void setHeight(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.height = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameHeight, Integer.class, "Invalid argument type for this member.");
         }
         rec.height = (Integer)val;
      }
      public void setWidth(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.width = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameWidth, Integer.class, "Invalid argument type for this member.");
         }
         rec.width = (Integer)val;
      }
      public void setHdrValue(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.hdrValue = null;
            return;
         }
         // hdrValue is the one String field in this type, so an Integer here is refused.
         if ( !(val instanceof String) ) {
            throw FaultUtil.createInvalidType(cNameHdrValue, String.class, "Invalid argument type for this member.");
         }
         rec.hdrValue = (String)val;
      }
      public void setDpiValue(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.dpiValue = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameDpiValue, Integer.class, "Invalid argument type for this member.");
         }
         rec.dpiValue = (Integer)val;
      }
      public void setRefreshRate(ViewClient.DisplayTopology rec, Object val) {
         if ( val == null ) {
            rec.refreshRate = null;
            return;
         }
         if ( !(val instanceof Integer) ) {
            throw FaultUtil.createInvalidType(cNameRefreshRate, Integer.class, "Invalid argument type for this member.");
         }
         rec.refreshRate = (Integer)val;
      }

      /**
       * Same dispatch rules as ViewClientInfoUtil.setMember: readOnly true refuses every known
       * member and faults on unknown names, while readOnly false sets known members and silently
       * drops unknown ones.
       */
      public void setMember(ViewClient.DisplayTopology rec, String memberName, Object val, boolean readOnly) {
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         if ( memberName.equals(cNameXCoordinate) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setXCoordinate(rec, val);
            return;
         }
         if ( memberName.equals(cNameYCoordinate) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setYCoordinate(rec, val);
            return;
         }
         if ( memberName.equals(cNameHeight) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setHeight(rec, val);
            return;
         }
         if ( memberName.equals(cNameWidth) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setWidth(rec, val);
            return;
         }
         if ( memberName.equals(cNameHdrValue) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setHdrValue(rec, val);
            return;
         }
         if ( memberName.equals(cNameDpiValue) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setDpiValue(rec, val);
            return;
         }
         if ( memberName.equals(cNameRefreshRate) ) {
            if ( readOnly ) {
               throw FaultUtil.createInvalidArgument(memberName, "Cannot update read-only member.");
            }
            setRefreshRate(rec, val);
            return;
         }
         // For an unknown name, a fault is raised only when readOnly is true, as update passes it;
         // read passes false, so the name is skipped.
         if ( readOnly ) {
            throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
         }
      }
      /**
       * Routes every entry through setMember with readOnly true, then calls validate, which
       * performs no checks for this type.
       */
      public void update(ViewClient.DisplayTopology rec, Map<String,Object> updates) {
         for ( Map.Entry<String,Object> e: updates.entrySet() ) {
            setMember(rec, e.getKey(), e.getValue(), true);
         }
         validate(rec);
      }

      ////////// ServerUtil<DisplayTopology> methods.
      
      public Class<ViewClient.DisplayTopology> getDataObjectClass() {
         return ViewClient.DisplayTopology.class;
      }
      public ViewClient.DisplayTopology create() {
         return new ViewClient.DisplayTopology();
      }
      /**
       * Loads attributes through setMember with readOnly false. A known attribute whose value is
       * not an Integer (or not a String for hdrValue) raises an invalid-type fault, while unknown
       * names are skipped.
       */
      public void read(ViewClient.DisplayTopology obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pr) {
         for ( Map.Entry<String,Object> e: (Set<Map.Entry<String,Object>>)(Set)ed.entrySet(pr) ) {
            setMember(obj, e.getKey(), e.getValue(), false);
         }
      }
      /**
       * Copies each field under its prefixed name when the entity definition has that attribute.
       * Integer fields are passed as boxed values, and null stays null.
       */
      public void write(ViewClient.DisplayTopology obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pw) {
         if ( ed.getAttrDefn(cNameXCoordinate) != null ) {
            ed.setInPartialObject(pw, cNameXCoordinate, obj.xCoordinate);
         }
         if ( ed.getAttrDefn(cNameYCoordinate) != null ) {
            ed.setInPartialObject(pw, cNameYCoordinate, obj.yCoordinate);
         }
         if ( ed.getAttrDefn(cNameHeight) != null ) {
            ed.setInPartialObject(pw, cNameHeight, obj.height);
         }
         if ( ed.getAttrDefn(cNameWidth) != null ) {
            ed.setInPartialObject(pw, cNameWidth, obj.width);
         }
         if ( ed.getAttrDefn(cNameHdrValue) != null ) {
            ed.setInPartialObject(pw, cNameHdrValue, obj.hdrValue);
         }
         if ( ed.getAttrDefn(cNameDpiValue) != null ) {
            ed.setInPartialObject(pw, cNameDpiValue, obj.dpiValue);
         }
         if ( ed.getAttrDefn(cNameRefreshRate) != null ) {
            ed.setInPartialObject(pw, cNameRefreshRate, obj.refreshRate);
         }
      }

      /**
       * Checks a query value against the member's declared type and returns it unchanged. Null
       * passes for every member because casting null succeeds.
       */
      public Object checkForQuery(String memberName, Object childValue) {
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         if ( memberName.equals(cNameXCoordinate) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameYCoordinate) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameHeight) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameWidth) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameHdrValue) ) {
            try {
               return (String)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, String.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameDpiValue) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         if ( memberName.equals(cNameRefreshRate) ) {
            try {
               return (Integer)childValue;
            } catch ( ClassCastException ex ){
               throw FaultUtil.createInvalidType(memberName, Integer.class, "Invalid argument type for this member.");
            }
         }
         // An unrecognized name, including one that carries a different prefix, is an
         // invalid-argument fault.
         throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
      }

      /**
       * Returns Integer for the six numeric members and String for hdrValue, looked up by prefixed
       * name.
       */
      public Class<?> getClass(String memberName) {
         if ( memberName == null ) {
            throw FaultUtil.createInvalidArgument("null", "Invalid member name.");
         }
         if ( memberName.equals(cNameXCoordinate) ) {
            return Integer.class;
         }
         if ( memberName.equals(cNameYCoordinate) ) {
            return Integer.class;
         }
         if ( memberName.equals(cNameHeight) ) {
            return Integer.class;
         }
         if ( memberName.equals(cNameWidth) ) {
            return Integer.class;
         }
         if ( memberName.equals(cNameHdrValue) ) {
            return String.class;
         }
         if ( memberName.equals(cNameDpiValue) ) {
            return Integer.class;
         }
         if ( memberName.equals(cNameRefreshRate) ) {
            return Integer.class;
         }
         throw FaultUtil.createInvalidArgument(memberName, "Invalid member name.");
      }

      /**
       * Performs no checks, so any topology passes, including one with all fields null;
       * ViewClientInfoUtil.validate calls this for each element.
       */
      public void validate(ViewClient.DisplayTopology obj) {
      }

      /**
       * Same scheme as ViewClientInfoUtil.diff, applied to all seven fields, with a null record
       * treated as one whose fields are null. For example, widths 1920 and 2560 with everything
       * else equal give one entry named by cNameWidth, with the two values in string form, when
       * DiffUtil.equals finds them different.
       */
      public List<ChangeDescription> diff(ViewClient.DisplayTopology firstObj, ViewClient.DisplayTopology secondObj) {
         List<ChangeDescription> list = new ArrayList<ChangeDescription>();
         
         // diff for xCoordinate
         Integer xCoordinate1 = firstObj == null ? null : firstObj.xCoordinate;
         Integer xCoordinate2 = secondObj == null ? null : secondObj.xCoordinate;
         if ( !DiffUtil.equals(xCoordinate1, xCoordinate2) ) {
            list.add(new ChangeDescription(cNameXCoordinate, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(xCoordinate1), DiffUtil.objectToString(xCoordinate2)));
         }
         // diff for yCoordinate
         Integer yCoordinate1 = firstObj == null ? null : firstObj.yCoordinate;
         Integer yCoordinate2 = secondObj == null ? null : secondObj.yCoordinate;
         if ( !DiffUtil.equals(yCoordinate1, yCoordinate2) ) {
            list.add(new ChangeDescription(cNameYCoordinate, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(yCoordinate1), DiffUtil.objectToString(yCoordinate2)));
         }
         // diff for height
         Integer height1 = firstObj == null ? null : firstObj.height;
         Integer height2 = secondObj == null ? null : secondObj.height;
         if ( !DiffUtil.equals(height1, height2) ) {
            list.add(new ChangeDescription(cNameHeight, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(height1), DiffUtil.objectToString(height2)));
         }
         // diff for width
         Integer width1 = firstObj == null ? null : firstObj.width;
         Integer width2 = secondObj == null ? null : secondObj.width;
         if ( !DiffUtil.equals(width1, width2) ) {
            list.add(new ChangeDescription(cNameWidth, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(width1), DiffUtil.objectToString(width2)));
         }
         // diff for hdrValue
         String hdrValue1 = firstObj == null ? null : firstObj.hdrValue;
         String hdrValue2 = secondObj == null ? null : secondObj.hdrValue;
         if ( !DiffUtil.equals(hdrValue1, hdrValue2) ) {
            list.add(new ChangeDescription(cNameHdrValue, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(hdrValue1), DiffUtil.objectToString(hdrValue2)));
         }
         // diff for dpiValue
         Integer dpiValue1 = firstObj == null ? null : firstObj.dpiValue;
         Integer dpiValue2 = secondObj == null ? null : secondObj.dpiValue;
         if ( !DiffUtil.equals(dpiValue1, dpiValue2) ) {
            list.add(new ChangeDescription(cNameDpiValue, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(dpiValue1), DiffUtil.objectToString(dpiValue2)));
         }
         // diff for refreshRate
         Integer refreshRate1 = firstObj == null ? null : firstObj.refreshRate;
         Integer refreshRate2 = secondObj == null ? null : secondObj.refreshRate;
         if ( !DiffUtil.equals(refreshRate1, refreshRate2) ) {
            list.add(new ChangeDescription(cNameRefreshRate, ChangeDescription.ChangeType.MODIFY, DiffUtil.objectToString(refreshRate1), DiffUtil.objectToString(refreshRate2)));
         }
         // Entries follow field order: xCoordinate, yCoordinate, height, width, hdrValue,
         // dpiValue, refreshRate.
         return list;
      }

   }

}
