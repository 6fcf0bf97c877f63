/*
 * Looks up a capacity provider by its object GUID in the default context, then asks
 * DiscoveryServiceHelper to list that provider's networks, images or compute containers, always
 * passing a null session id. The get methods pass listing failures on as
 * ResourceListFailedException. The fetch methods rethrow those failures as ClonePrepFault and
 * leave ADAMServerException untouched. Every public method resolves the provider first, so an
 * unknown id fails before any listing is tried.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.vdi.exception.ResourceListFailedException;
import com.solbevo.vdi.generic.cdf.util.DiscoveryServiceHelper;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.ResourceContainerDetails;
import com.solbevo.vdi.logger.Logger;

import java.util.List;
import java.util.stream.Collectors;

public class CpeResourceHelper {

  private static final Logger LOGGER = Logger.getLogger(CpeResourceHelper.class);

  private CpeResourceHelper() {
  }

  /**
   * Never returns null: when the manager finds no provider for the id, the miss is logged and
   * ADAMObjectNotFoundException is thrown instead.
   */
  private static CapacityProvider getCapacityProvider(String providerId) throws ADAMServerException {
    AdamCapacityProviderManager mgr = AdamCapacityProviderManager.getInstance();
    CapacityProvider provider = mgr.getByObjectGuid(VDIContext.getDefaultContext(), providerId);
    if (provider == null) {
      LOGGER.debug("Failed to find capacity provider with id: {}", providerId);
      throw new ADAMObjectNotFoundException(CapacityProvider.class, providerId);
    }
    return provider;
  }

  public static List<NetworkDetails> getNetworks(String providerId) throws ResourceListFailedException,
      ADAMServerException {
    CapacityProvider provider = getCapacityProvider(providerId);
    // The provider passed here has already been checked to be non-null by getCapacityProvider.
    return DiscoveryServiceHelper.listNetworks(provider, /*sessionId*/ null);
  }

  public static List<ImageDetails> getImages(String providerId) throws ResourceListFailedException,
      ADAMServerException {
    CapacityProvider provider = getCapacityProvider(providerId);
    return DiscoveryServiceHelper.listImages(provider, /*sessionId*/ null);
  }

  public static List<ComputeContainerDetails> getResourceContainers(String providerId)
      throws ResourceListFailedException, ADAMServerException {
    CapacityProvider provider = getCapacityProvider(providerId);
    return DiscoveryServiceHelper.listComputeContainers(provider, /*sessionId*/ null);
  }

  /**
   * Lists the provider's images for the capacity provider cache; a failed listing is reported as a
   * ClonePrepFault.
   */
  public static List<ImageDetails> fetchImagesFromProvider(String providerId) throws ADAMServerException,
      ClonePrepFault {
    try {
      return getImages(providerId);
    } catch (ResourceListFailedException e) {
      // The listing failure's message is reused, and the exception itself is kept as the cause so
      // its stack trace is not lost.
      throw new ClonePrepFault(e.getMessage(), e);
    }
  }

  /**
   * Lists the provider's networks for the capacity provider cache; a failed listing is reported as
   * a ClonePrepFault.
   */
  public static List<NetworkDetails> fetchNetworksFromProvider(String providerId) throws ADAMServerException,
      ClonePrepFault {
    try {
      return getNetworks(providerId);
    } catch (ResourceListFailedException e) {
      throw new ClonePrepFault(e.getMessage(), e);
    }
  }

  /**
   * Lists the provider's compute containers as resource containers for the capacity provider cache;
   * a failed listing is reported as a ClonePrepFault.
   */
  public static List<ResourceContainerDetails> fetchResourceContainersFromProvider(String providerId)
      throws ADAMServerException, ClonePrepFault {
    List<ComputeContainerDetails> containers;
    try {
      // The listing is done outside the mapping step, so only a listing failure is turned into
      // ClonePrepFault; a failure while copying fields is not.
      containers = getResourceContainers(providerId);
    } catch (ResourceListFailedException e) {
      throw new ClonePrepFault(e.getMessage(), e);
    }
    // Builds one new ResourceContainerDetails per compute container, in the order of the input
    // list. Only id, name, description, additional data and extended info are carried over. An
    // empty list gives an empty result.
    return containers.stream().map(c -> {
      ResourceContainerDetails d = new ResourceContainerDetails();
      d.setId(c.getId());
      d.setName(c.getName());
      d.setDescription(c.getDescription());
      d.setAdditionalData(c.getAdditionalData());
      d.setExtendedInfo(c.getExtendedInfo());
      return d;
    }).collect(Collectors.toList());
  }
}
