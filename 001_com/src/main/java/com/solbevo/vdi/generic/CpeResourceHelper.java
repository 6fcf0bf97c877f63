package com.solbevo.vdi.generic;

import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.exception.ResourceListFailedException;
import com.solbevo.vdi.generic.cdf.util.DiscoveryServiceHelper;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

/**
 * Lists networks, images and compute containers of a capacity provider looked up by object GUID.
 */
public class CpeResourceHelper {

  private static final Logger LOGGER = Logger.getLogger(CpeResourceHelper.class);

  private CpeResourceHelper() {
  }

  /**
   * Throws ADAMObjectNotFoundException instead of returning null, so the listing methods never
   * reach discovery without a provider.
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
    // No session id is passed for any of these listings.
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
}
