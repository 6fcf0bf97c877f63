/*
 * Every ten minutes, looks up the driver of its VC and, when that driver has a service connection,
 * writes the VC's CBRC setting as the CBRC.Enable advanced option on each cached host. The
 * configured map records the value last written to each host, so a host is written again only when
 * it is new or the setting has changed. Hosts that fail or expose no option manager are not
 * recorded and are tried again on the next pass. Factory starts one task per VC; createTaskImpl
 * makes a fresh task for the same VC whose map starts empty.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.common.taskframework.TaskImpl;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.OptionValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the content based read cache setting ("CBRC.Enable") of every host of a virtual center in
 * line with the VC's setting in the broker, and sets it again on hosts that join later.
 */
public class ConfigureHostsForCbrcFederatedTask extends SimpleLooperFederatedTask {

   private static final Logger log = Logger.getLogger(ConfigureHostsForCbrcFederatedTask.class);

   /**
    * 10 * 60 * 1000 = 600000 ms between passes, including passes that did nothing.
    */
   private static final int INTERVAL_MS = 10 * 60 * 1000;

   /**
    * Starts the task of a virtual center.
    */
   public static class Factory {

      private Factory() {
      }

      public static void startTask(String vcDn) {
         registerAndStart(new ConfigureHostsForCbrcFederatedTask(vcDn));
      }
   }

   private final String vcDn;
   /**
    * Maps each host moid to the value last written successfully. The map lives only in this
    * instance, so a task made by createTaskImpl writes every host once again.
    */
   private final Map<String, Boolean> configured = new HashMap<>();

   public ConfigureHostsForCbrcFederatedTask() {
      this(null);
   }

   public ConfigureHostsForCbrcFederatedTask(String vcDn) {
      this.vcDn = vcDn;
   }

   @Override
   protected String getTaskName() {
      // For example, "ConfigureHostsForCbrcFederatedTask-" followed by the name part of the VC DN,
      // which gives each VC's task its own name.
      return getClass().getSimpleName() + "-" + Util.nameFromDn(vcDn);
   }

   @Override
   public TaskImpl createTaskImpl(String factoryName, String taskName) {
      return new ConfigureHostsForCbrcFederatedTask(vcDn);
   }

   @Override
   protected void looperStartup() {
   }

   @Override
   protected void looperContents() {
      // The driver is looked up on every pass, so a missing driver or connection only skips that
      // pass.
      VirtualCenterDriver vcd = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
      if (vcd != null && vcd.getServiceConnection25() != null) {
         configureHosts(vcd.getName(), vcd.getServiceConnection25(), vcd.isCbrcEnabled());
      }
      looperWait(INTERVAL_MS);
   }

   @Override
   protected void looperTeardown() {
   }

   private void configureHosts(String vcGuid, ServiceConnection25 conn, boolean enable) {
      List<String> hosts;
      try {
         // If the VC's hosts are not cached yet, the whole pass is skipped and retried after the
         // next wait.
         hosts = CachedHostSystem.getMoids(vcGuid);
      } catch (NotInCacheException e) {
         return;
      }
      for (String host : hosts) {
         // For a host not yet in the map, equals(null) is false, so the option is written. A host
         // recorded as true while enable is now false is written again.
         if (Boolean.valueOf(enable).equals(configured.get(host))) {
            continue;
         }
         try {
            // If the property is not a managed object reference, the host is skipped without being
            // recorded, so it is tried again next pass.
            Object optionManager = conn.getProperty(mor("HostSystem", host), "configManager.advancedOption");
            if (optionManager instanceof ManagedObjectReference) {
               OptionValue option = new OptionValue();
               option.setKey("CBRC.Enable");
               option.setValue(Boolean.toString(enable));
               conn.getVimPort().updateOptions((ManagedObjectReference) optionManager,
                     Collections.singletonList(option));
               // Recorded only after updateOptions returns, so a failed write is retried.
               configured.put(host, enable);
               log.debug("CBRC.Enable=" + enable + " set on host " + host);
            }
         } catch (Exception e) {
            // The catch is per host, so one failing host does not stop the remaining ones.
            log.warn("Unable to configure CBRC on host " + host + ": " + e.getMessage());
         }
      }
   }

   private static ManagedObjectReference mor(String type, String value) {
      ManagedObjectReference ref = new ManagedObjectReference();
      ref.setType(type);
      ref.setValue(value);
      return ref;
   }
}
