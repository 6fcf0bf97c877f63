package com.solbevo.vdi.vlsi.rest;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vim.binding.vmodl.data;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The entity types the query service answers by URL (/queryService/&lt;type&gt;): the data types of
 * the binding's query package other than the filters. URLs arrive lower-cased, so each type is
 * kept under its lower-cased simple name.
 */
public class HandleObjectsRetriever {

   private static final Logger log = Logger.getLogger(HandleObjectsRetriever.class);
   private static final String QUERY_PACKAGE = "com.solbevo.vdi.vlsi.binding.vdi.query";

   private static final Map<String, String> QUERY_OBJECTS = scan();

   private static Map<String, String> scan() {
      Map<String, String> names = new HashMap<>();
      ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false) {
         @Override
         protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition bd) {
            return true;
         }
      };
      provider.addIncludeFilter(new AnnotationTypeFilter(data.class));
      for (BeanDefinition bd : provider.findCandidateComponents(QUERY_PACKAGE.replace('.', '/'))) {
         try {
            Class<?> type = Class.forName(bd.getBeanClassName());
            if (!QueryFilter.class.isAssignableFrom(type)) {
               names.put(type.getSimpleName().toLowerCase(), type.getSimpleName());
            }
         } catch (ClassNotFoundException e) {
            log.debug("Query type not loadable: " + bd.getBeanClassName());
         }
      }
      return names;
   }

   public static boolean containObject(String name) {
      return name != null && QUERY_OBJECTS.containsKey(name.toLowerCase());
   }

   /**
    * The type's own spelling for a lower-cased name, or null for an unknown one.
    */
   public static String queryObjectNormalName(String name) {
      return name == null ? null : QUERY_OBJECTS.get(name.toLowerCase());
   }
}
