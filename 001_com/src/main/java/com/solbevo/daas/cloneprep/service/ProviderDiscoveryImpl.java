/*
 * Discovers provider inventory over a single provider connection: resource containers, hosts,
 * networks, storage, images, VMs and GPU profiles. initialize must run first. It validates the
 * spec, requires CommonProvisioningServiceImpl to be initialized, and stores the connection from
 * ProviderConnectionFactory in providerConnection. Each query then checks that field through
 * checkInit and delegates to the connection. Any exception, including the not-initialized
 * CPException, is converted through FaultUtil.toCPFault.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.FaultUtil;
import com.solbevo.daas.cloneprep.common.util.ValidationUtil;
import com.solbevo.daas.cloneprep.lib.ProviderDiscovery;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Hosts;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Images;
import com.solbevo.daas.cloneprep.model.cpe.discovery.Networks;
import com.solbevo.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.solbevo.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.solbevo.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;

import java.util.List;

public class ProviderDiscoveryImpl implements ProviderDiscovery {

   private static final CPLogger logger = new CPLogger(ProviderDiscoveryImpl.class);
   /**
    * This is the only state the class holds; non-null means initialize has succeeded at least
    * once. A later initialize replaces it, and a failed one leaves the previous value in place,
    * because the assignment happens only after createProviderConnection returns.
    */
   IProviderConnection providerConnection;

   @Override
   public void initialize(DiscoveryServiceInitSpec initSpec)
         throws ClonePrepInvalidParamFault, InitializationFault {
      // The spec is validated before the dependency check, so a bad spec is reported even when
      // CommonProvisioningService is not ready.
      ProviderInputValidator.validate(initSpec);
      if (!CommonProvisioningServiceImpl.isInitialized()) {
         logger.debug("Cannot initialize provider discovery: CommonProvisioningService is not initialized");
         throw new InitializationFault("CommonProvisioningService must be initialized before initializing" +
               " Provider Discovery Service");
      }

      // validate connection
      ProviderConfig.ProviderConnectionSpec connSpec = initSpec.providerConnSpec;
      try {
         // Creating the connection serves as the validation step. Any exception from the factory
         // becomes an InitializationFault with the cause attached, after the endpoint URL is
         // logged.
         providerConnection = ProviderConnectionFactory.getInstance().createProviderConnection(connSpec);
         logger.debug("Validated connection to {} server {}.", connSpec.providerType,
               connSpec.providerConnId.urlEndPoint);
      } catch (Exception e) {
         logger.error("Failed to connect with the provider: {}.", connSpec.providerConnId.urlEndPoint, e);
         throw FaultUtil.toInitializationFault("Failed to initialize Provider Discovery Service", e);
      }
   }

   /**
    * Guards every query method. It throws a plain CPException, which each caller's catch converts
    * through FaultUtil.
    */
   private void checkInit() throws CPException {
      if (providerConnection == null) {
         throw new CPException("Provider Discovery Service is not initialized yet.");
      }
   }

   @Override
   public ResourceContainers listResourceContainers() throws ClonePrepFault {
      try {
         // checkInit and listResourceContainers
         checkInit();
         return providerConnection.listResourceContainers();
      } catch (Exception e) {
         logger.error("Failed to get resource containers", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public Hosts getHosts() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getHosts();
      } catch (Exception e) {
         logger.error("Failed to get hosts", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public Networks getNetworks() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getNetworks();
      } catch (Exception e) {
         logger.error("Failed to get networks", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public StorageContainers getStorageContainers() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getStorageContainers();
      } catch (Exception e) {
         logger.error("Failed to get storage containers", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public Images getImages() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getImages();
      } catch (Exception e) {
         logger.error("Failed to get images", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // The TemplateSpec is validated only after the init check, so an uninitialized service
         // fails first even when the spec is also bad. Validation errors pass through
         // FaultUtil.toCPFault like any other.
         ProviderInputValidator.validate(templateSpec);
         return providerConnection.getVirtualMachines(templateSpec);
      } catch (Exception e) {
         logger.error("Failed to get virtual machines", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId)
         throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // A blank clusterId is rejected before any provider call; getPhysicalGpuProfiles applies
         // the same check.
         ValidationUtil.validateNotBlank(clusterId, "clusterId");
         return providerConnection.getVirtualGpuProfiles(clusterId);
      } catch (Exception e) {
         logger.error("Failed to get vGPU profiles", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   @Override
   public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault,
         ClonePrepFault {
      try {
         checkInit();
         ValidationUtil.validateNotBlank(clusterId, "clusterId");
         return providerConnection.getPhysicalGpuProfiles(clusterId);
      } catch (Exception e) {
         logger.error("Failed to get physical GPU profiles", e);
         throw FaultUtil.toCPFault(e);
      }
   }
}
