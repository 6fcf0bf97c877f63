package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;

import java.util.HashMap;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * A utility class maps entity type to sub entity id.
 */
public class EntityIdTypeMap {

   private static final String SEP = "/";
   /**
    * Wrapper classes for fields
    */
   private static final String EntityIdPackageName = "com.solbevo.vdi.vlsi.binding.vdi.entity";
   /**
    * implementation classes for wrapper fields
    */
   private static final String EntityIdImplPackageName = "com.solbevo.vdi.vlsi.binding.impl.vdi.entity";
   private static final String EntityIdClassName = EntityId.class.getName();
   private static final String EntityIdSuffix = "Id";
   private static boolean initialized = false;
   /**
    * Map entity type name to the given wrapper class name
    */
   private static HashMap<String, String> typeToEntityIdMap = new HashMap<>();


   /**
    * Return the sub entity id for a given entity id. The sub entity id is dynamic, decide by the sub entity.
    * 
    * @param id
    *           entity id
    * @return sub entity id.
    */
   public static String getSubEntityIdName(String id) {
      String typeStr = getEntityIdTypeName(id);
      // Returns null for a type with no registered id class, including before init has run.
      return typeToEntityIdMap.get(typeStr);

   }


   private static String getEntityIdTypeName(String id) {
      // split drops trailing empty parts, so "Desktop/" yields one part and is rejected;
      // "Desktop/abc" yields type "Desktop".
      String[] parts = id.split(SEP);
      if (parts.length < 2) {
         throw new IllegalArgumentException("Malformed entity id: " + id);
      }
      return parts[0];
   }


   /**
    * Find all classes which ends with Id and also extend EntityId
    */
   public static synchronized void init() {
      if (initialized) {
         return;
      }
      // Set before scanning, so a scan that throws is never retried.
      initialized = true;

      // Default filters plus the EntityId filter; the provider's override still keeps abstract
      // types and interfaces.
      ClassPathScanningCandidateComponentProvider provider = new ClassComponentProvider(true);
      provider.addIncludeFilter(new AssignableTypeFilter(EntityId.class));

      // The package name is scanned in path form, with dots turned into slashes.
      Set<BeanDefinition> components = provider.findCandidateComponents(EntityIdPackageName.replaceAll("\\.", "/"));
      for (BeanDefinition component : components) {
         Class<?> claxx;
         try {
            claxx = Class.forName(component.getBeanClassName());
            String type = claxx.getSimpleName();

            if (!type.endsWith(EntityIdSuffix)) {
               continue;
            }
            // Drops the last two characters, which must match the length of EntityIdSuffix:
            // "DesktopId" gives key "Desktop" mapped to the class's full name.
            typeToEntityIdMap.put(type.substring(0, type.length() - 2), claxx.getName());
         } catch (ClassNotFoundException e) {
            // do nothing;
         }

      }

   }

}
