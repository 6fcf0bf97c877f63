/*
 * Describes one virtual machine as a mutable bean with Lombok-generated accessors and toString.
 * Its nested types reuse ProviderResourceInfo for networks, disks, host and container, while
 * VmAttributes holds plain flags and tags.
 */
package com.solbevo.vdi.provider.api.model.response;

import com.solbevo.vdi.provider.api.enums.OperatingSystemType;
import com.solbevo.vdi.provider.api.enums.VmPowerState;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** VM information models for use by Orchestration Connector. */
@Getter
@Setter
@ToString
public class VmInfo extends ProviderResourceInfo {

  String computerName;

  VmPowerState powerState;

  List<Network> networks;

  List<Disk> disks;

  Host host;

  OperatingSystemType osType;

  VmContainer vmContainer;

  VmAttributes vmAttributes;

  @Getter
  @Setter
  @ToString
  public static class Network extends ProviderResourceInfo {

    String mac;
  }

  @Getter
  @Setter
  @ToString
  public static class VmContainer extends ProviderResourceInfo {

    String path;
  }

  @Getter
  @Setter
  @ToString
  public static class Disk extends ProviderResourceInfo {

    /**
     * Each disk carries its storage container's description and additional data, not only its base
     * resource fields.
     */
    StorageContainerInfo storageContainer;
  }

  /**
   * Adds no fields, and without callSuper its generated toString leaves out the inherited fields.
   */
  @ToString
  public static class Host extends ProviderResourceInfo {}

  @Getter
  @Setter
  @ToString
  public static class VmAttributes {

    boolean vTpmEnabled;

    List<String> tags;
  }
}
