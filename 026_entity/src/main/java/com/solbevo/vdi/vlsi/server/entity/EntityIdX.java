/*
 * Base for entity ids whose whole value is one id string of the form
 * type/[clusterId/]hierarchy.../internalId. Every part after the type is Base64URL-encoded, so a
 * "/" inside a value is never taken for a separator. Subclasses supply the type name, can opt into
 * a cluster id part, and parse their own hierarchy items. One constructor builds the string from
 * these parts; another splits an existing id and reports a malformed one as entity-not-found. Once
 * built, the string cannot be changed through setId, and hashing and ordering use it directly.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.commonutils.Base64URL;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.impl.vdi.EntityIdImpl;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.server.util.FaultUtilBase;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Common entity id implementation.
 * 
 */
public abstract class EntityIdX extends EntityIdImpl implements EntityId,
      Comparable<EntityIdX> {

   private static final Logger log = Logger.getLogger(EntityIdX.class);
   /**
    * Puts nulls first, then orders by id string. Sets built with it treat two ids with the same
    * string as one element, even when their classes differ.
    */
   private static final EntityIdComparator COMPARATOR = new EntityIdComparator();

   private static class EntityIdComparator implements Comparator<EntityId> {
      public int compare(EntityId entityId1, EntityId entityId2) {
         if (entityId1 == entityId2) {
            return 0;
         } else if (entityId1 == null) {
            return -1;
         } else if (entityId2 == null) {
            return 1;
         }
         String id1 = entityId1.getId();
         String id2 = entityId2.getId();
         if (id1 == id2) {
            return 0;
         } else if (id1 == null) {
            return -1;
         } else if (id2 == null) {
            return 1;
         } else {
            return id1.compareTo(id2);
         }
      }

   }

   private static final long serialVersionUID = 1L;
   private static final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();

   protected static final String ENTITY_SEP = "/";
   protected static final String ENTITY_SEP_PATTERN = "[/]";

   private static final List<String> EMPTY_LIST = Collections.emptyList();

   private static String serialize(String part) {
      return Base64URL.encode(part);
   }

   private static String deserialize(String part) {
      return Base64URL.decode(part);
   }

   /**
    * The first part is the entity type and is kept raw; every later part is decoded. At least one
    * separator is needed, and an empty middle part, as in "a//b", is rejected. String.split drops
    * trailing empty parts, so "Desktop/" yields one part and also fails.
    */
   protected static List<String> split(String strToSplit) {
      String[] parts = strToSplit.split(ENTITY_SEP_PATTERN);
      if (parts.length < 2) {
         throw new IllegalArgumentException("Malformed entity id: " + strToSplit);
      }
      List<String> result = new ArrayList<String>();
      result.add(parts[0]);
      for (int i = 1; i < parts.length; i++) {
         String part = parts[i];
         if (StringUtils.isEmpty(part)) {
            throw new IllegalArgumentException("Malformed entity id: " + strToSplit);
         }
         result.add(deserialize(part));
      }
      return result;
   }

   /* Instance variables and methods */

   private String internalId;

   /**
    * Without an internal id, a random UUID string is used, so each id built this way is new.
    */
   protected EntityIdX() {
      this(EMPTY_LIST, UUID.randomUUID().toString());
   }

   protected EntityIdX(List<String> typeHierarchy) {
      this(typeHierarchy, UUID.randomUUID().toString());
   }

   protected EntityIdX(String internalId) {
      this(EMPTY_LIST, internalId);
   }

   /**
    * For type "Datastore", hierarchy [vc] and internal id p, this builds "Datastore/" + enc(vc) +
    * "/" + enc(p). When hasClusterId is true, enc(clusterId) + "/" is inserted after the type.
    * These hooks run before subclass fields are initialized.
    */
   protected EntityIdX(List<String> typeHierarchy, String internalId) {
      this.internalId = internalId;

      StringBuilder id = new StringBuilder();
      // append entity type
      id.append(getEntityType()).append(ENTITY_SEP);

      if (hasClusterId()) {
         // append clusterId
         id.append(serialize(getClusterId())).append(ENTITY_SEP);
      }

      // append type hierarchy
      for (String hierarchyItem : typeHierarchy) {
         id.append(serialize(hierarchyItem)).append(ENTITY_SEP);
      }

      // append internalId
      id.append(serialize(internalId));

      // Calls super.setId because this class's own setId always throws.
      super.setId(id.toString());
   }

   /**
    * Checks the type part, takes the last part as the internal id, checks and skips the cluster
    * part when one is expected, and passes the middle parts to parseEntityTypeHierarchy. Any
    * IllegalArgumentException along the way, including one from a subclass hook, becomes an
    * entity-not-found fault.
    */
   protected EntityIdX(EntityId entityId) {
      String id = entityId.getId();
      super.setId(id);
      try {
         List<String> parts = split(id);
         if (!StringUtils.equals(getEntityType(), parts.get(0))) {
            throw new IllegalArgumentException("Expected entity type: " + getEntityType());
         }
         int lastIndex = parts.size() - 1;
         internalId = parts.get(lastIndex);
         int firstIndex = 1;
         if (hasClusterId()) {
            firstIndex++;
            // An id made under a different cluster id is refused, so a federated id resolves only
            // where the current cluster id matches the one encoded in it.
            if (!StringUtils.equals(parts.get(1), getClusterId())) {
               throw new IllegalArgumentException(
                     "Entity ID refers to entity on a different cluster.");
            }
         }
         parseEntityTypeHierarchy(parts.subList(firstIndex, lastIndex));
      } catch (IllegalArgumentException e) {
         if (log.isDebugEnabled()) {
            log.debug("Error while parsing id '" + id + "': " + e);
         }
         throw FaultUtilBase.createEntityNotFound(entityId, "Unable to find entity");
      }
   }

   public String getInternalId() {
      return internalId;
   }

   // id is immutable; setting it directly is not allowed
   public void setId(String id) {
      throw new UnsupportedOperationException();
   }

   /**
    * Ignores iteration order and compares id strings only, not classes, because the copies use
    * COMPARATOR. Two null sets are equal; one null set is not.
    */
   public static <T extends EntityId> boolean setEquals(Set<T> idSet1, Set<T> idSet2) {

      if (idSet1 == idSet2) {
         return true;
      }
      if (idSet1 == null || idSet2 == null) {
         return false;
      }
      TreeSet<T> set1 = new TreeSet<T>(COMPARATOR);
      set1.addAll(idSet1);

      TreeSet<T> set2 = new TreeSet<T>(COMPARATOR);
      set2.addAll(idSet2);

      return set1.equals(set2);
   }

   /**
    * Compares element by element in order using the static equals, so each pair must match in both
    * type and id string.
    */
   public static <T extends EntityId> boolean arrayEquals(T[] idArray1, T[] idArray2) {
      if (idArray1 == idArray2) {
         return true;
      }
      if (idArray1 == null || idArray2 == null) {
         return false;
      }
      if (idArray1.length != idArray2.length) {
         return false;
      }

      for (int i = 0; i < idArray1.length; i++) {
         if (!equals(idArray1[i], idArray2[i])) {
            return false;
         }
      }
      return true;
   }

   public static <T extends EntityId> boolean listEquals(List<T> idList1, List<T> idList2) {
      if (idList1 == idList2) {
         return true;
      }
      if (idList1 == null || idList2 == null) {
         return false;
      }
      if (idList1.size() != idList2.size()) {
         return false;
      }

      for (int i = 0; i < idList1.size(); i++) {
         if (!equals(idList1.get(i), idList2.get(i))) {
            return false;
         }
      }
      return true;
   }

   public static boolean equals(EntityId id1, EntityId id2) {
      if (id1 == id2) {
         return true;
      }
      if (id1 == null || id2 == null) {
         return false;
      }
      // Ids with equal strings but different dynamic VMODL types are not equal.
      if (!ObjectUtils.equals(typeMap.getDynamicVmodlType(id1),
            typeMap.getDynamicVmodlType(id2))) {
         return false;
      }
      return StringUtils.equals(id1.getId(), id2.getId());
   }

   @Override
   public int hashCode() {
      return getId().hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof EntityId)) {
         return false;
      }
      return equals(this, (EntityId) obj);
   }

   /**
    * Natural order by id string; unlike COMPARATOR, it fails on a null argument.
    */
   public int compareTo(EntityIdX that) {
      return this.getId().compareTo(that.getId());
   }

   /**
    * Default for ids with no hierarchy: any item between the type (or cluster id) and the internal
    * id makes the id malformed. Subclasses override this to accept their items and set their
    * fields.
    */
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      if (typeHierarchy.size() != 0) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: "
               + typeHierarchy);
      }
   }

   protected boolean hasClusterId() {
      return false;
   }

   protected String getClusterId() {
      return null;
   }

   protected abstract String getEntityType();

   public static <T extends EntityId> SortedSet<T> createSet() {
      return new TreeSet<T>(COMPARATOR);
   }
}
