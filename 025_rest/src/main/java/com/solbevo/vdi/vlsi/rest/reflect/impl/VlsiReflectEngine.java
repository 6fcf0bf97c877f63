/*
 * Fills the inherited services map from the Spring context. Each bean that is a ManagedObject is
 * registered under its lowercased reference value, which matches the lowercased lookup in
 * ReflectEngine.getService. Beans with no reference or an empty value are logged and skipped. A
 * duplicate value only logs a warning, and the later bean replaces the earlier one.
 */
package com.solbevo.vdi.vlsi.rest.reflect.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.rest.reflect.ReflectEngine;
import com.solbevo.vdi.vlsi.rest.service.impl.VlsiServiceWrapper;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.springframework.context.ApplicationContext;

/**
 * The VLSI implementation of ReflectEngine.
 */
public class VlsiReflectEngine extends ReflectEngine {

   private static final Logger log = Logger.getLogger(VlsiReflectEngine.class);

   /**
    * The Spring application context which provides the service beans.
    */
   private ApplicationContext ctx;


   public VlsiReflectEngine(ApplicationContext ctx) {
      super();
      this.ctx = ctx;

   }


   @Override
   protected void buildServices() {
      // Runs the entity id scan first; init returns at once on later calls.
      EntityIdTypeMap.init();

      String[] beanDefinitionNames = ctx.getBeanDefinitionNames();

      for (String beanName : beanDefinitionNames) {
         // getBean instantiates every bean in the context, including lazy ones, so that its type
         // can be tested.
         Object bean = ctx.getBean(beanName);
         if (bean instanceof ManagedObject) {
            ManagedObjectReference ref = ((ManagedObject) bean)._getRef();

            if (ref == null) {
               log.error("The vlsi bean " + beanName + " has no ManagedObjectReference.");
               continue;
            }
            String mobId = ref.getValue();
            if (mobId == null || mobId.isEmpty()) {
               log.error("The vlsi bean " + beanName + " has no mob id.");
               continue;
            }

            mobId = mobId.toLowerCase();
            if (servicesMap.containsKey(mobId)) {
               log.warn("Duplicate name in servicesMap" + mobId.toLowerCase());
            }

            VlsiServiceWrapper serviceWrapper = new VlsiServiceWrapper(beanName, ctx);
            servicesMap.put(mobId, serviceWrapper);
            log.info("Add service map " + mobId + "->" + beanName);
         }
      }
   }

}
