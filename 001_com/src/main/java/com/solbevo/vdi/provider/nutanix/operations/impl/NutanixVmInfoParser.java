/*
 * Converts a Nutanix VirtualMachine, given directly or taken from a TaskInfo's data, into the
 * provider-level VmInfo. Metadata supplies the id and status supplies the name. The status
 * resources are read either as a raw map keyed by API field names or as a typed VmResources
 * object, and each form fills a different set of fields. Helper parsers turn power state, NIC
 * list, disk list, host reference and guest tools into provider types, returning null or UNKNOWN
 * when input is absent or of an unexpected type.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.Status;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VmDisk;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VmResources;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.OperatingSystemType;
import com.solbevo.vdi.provider.api.enums.VmPowerState;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NutanixVmInfoParser {

    private static final Logger log = Logger.getLogger(NutanixVmInfoParser.class);

    /**
     * Returns null when the task is null or its data is not a VirtualMachine, logging the actual
     * data class name or "null".
     */
    public static VmInfo getVmInfo(TaskInfo taskInfo, List<GetVmRequest.VmInfoType> vmInfoType) {
        if (taskInfo == null) {
            log.error("TaskInfo is null. Cannot extract VM info.");
            return null;
        }
        Object dataObj = taskInfo.getData();
        if (dataObj instanceof VirtualMachine vmData) {
            return getVmInfo(vmData);
        } else {
            log.error("Unexpected data type in TaskInfo. Expected VirtualMachine, but got: {}",
                    dataObj != null ? dataObj.getClass().getName() : "null");
            return null;
        }
    }

    public static VmInfo getVmInfo(VirtualMachine vmData) {
        if (vmData == null) {
            log.error("VirtualMachine is null. Cannot extract VM info.");
            return null;
        }

        // Fields whose source is missing are left unset, so a partly filled VmInfo comes back
        // instead of null.
        VmInfo vmInfo = new VmInfo();

        Metadata metadata = vmData.getMetadata();
        if (metadata != null) {
            vmInfo.setId(metadata.getUuid());
        } else {
            log.error("Metadata is null for VM. Cannot extract UUID.");
        }

        Status<?> status = vmData.getStatus();
        if (status != null) {
            vmInfo.setName(status.getName());

            Object resourcesObj = status.getResources();
            // The map form yields power state, networks and OS type, but no disks or host. The
            // typed form yields power state, networks, disks and host, but no OS type. A resources
            // value matching neither form leaves all of these unset.
            if (resourcesObj instanceof Map<?, ?> resourcesMap) {
                vmInfo.setPowerState(parsePowerState(resourcesMap.get("power_state")));
                vmInfo.setNetworks(parseNetworks(resourcesMap.get("nic_list")));
                vmInfo.setOsType(parseOSType(resourcesMap.get("guest_tools")));
            }
            if (resourcesObj instanceof VmResources vmResources) {
                vmInfo.setPowerState(parsePowerState(vmResources.getPower_state()));
                vmInfo.setNetworks(parseNetworks(vmResources.getNic_list()));
                vmInfo.setDisks(parseDisks(vmResources.getDisk_list()));
                vmInfo.setHost(parseHosts(vmResources.getHost_reference()));
            }

        } else {
            log.error("Status is null for VM. Cannot extract additional VM info.");
        }

        return vmInfo;
    }

    /**
     * A null host reference leaves the VM's host unset.
     */
    private static VmInfo.Host parseHosts(VmResources.HostReference hostRef) {
        if (hostRef == null) {
            return null;
        }
        VmInfo.Host host = new VmInfo.Host();
        host.setId(hostRef.getUuid());
        host.setName(hostRef.getName());
        return host;
    }

    private static VmPowerState parsePowerState(Object powerStateObj) {
        VmPowerState state;
        // Non-string input, including null, maps to UNKNOWN. Matching ignores case: "on" becomes
        // RUNNING, "Off" becomes STOPPED, and any other text such as "PAUSED" becomes UNKNOWN.
        if (!(powerStateObj instanceof String powerStateStr)) {
            state = VmPowerState.UNKNOWN;
        } else {
            state = switch (powerStateStr.toUpperCase()) {
                case "ON" -> VmPowerState.RUNNING;
                case "OFF" -> VmPowerState.STOPPED;
                case "SUSPENDED" -> VmPowerState.SUSPENDED;
                default -> VmPowerState.UNKNOWN;
            };
        }
        return state;
    }

    private static List<VmInfo.Disk> parseDisks(List<VmDisk> diskList) {
        // A null or empty list gives null rather than an empty list, while a list whose entries
        // are all skipped gives an empty list.
        if (diskList == null || diskList.isEmpty()) {
            return null;
        }

        List<VmInfo.Disk> disks = new ArrayList<>(diskList.size());
        for (VmDisk vmDisk : diskList) {
            // Only entries whose device type equals "DISK", ignoring case, are kept. A "CDROM"
            // entry, or one without device properties, is skipped.
            if (vmDisk == null || vmDisk.getDevice_properties() == null
                    || vmDisk.getDevice_properties().getDevice_type() == null
                    || !vmDisk.getDevice_properties().getDevice_type().equalsIgnoreCase("DISK")) {
                continue;
            }

            VmInfo.Disk disk = new VmInfo.Disk();
            disk.setId(vmDisk.getUuid());
            // The storage container is attached only when both the storage config and its
            // container reference are present; otherwise the disk keeps just its id.
            if (vmDisk.getStorage_config() != null) {
                StorageConfig.StorageContainerReference storageRef = vmDisk.getStorage_config().getStorage_container_reference();
                if (storageRef != null) {
                    StorageContainerInfo storageContainer = new StorageContainerInfo();
                    storageContainer.setId(storageRef.getUuid());
                    storageContainer.setName(storageRef.getName());
                    disk.setStorageContainer(storageContainer);
                }
            }

            disks.add(disk);
        }
        return disks;
    }

    private static List<VmInfo.Network> parseNetworks(Object nicList) {
        // Only an ArrayList is read; any other list type or null gives null. Entries that are not
        // HashMaps are skipped.
        if (!(nicList instanceof ArrayList<?> nicListArr)) {
            return null;
        }

        List<VmInfo.Network> networks = new ArrayList<>(nicListArr.size());
        for (Object nic : nicListArr) {
            if (nic instanceof HashMap<?, ?> nicMap) {
                VmInfo.Network network = new VmInfo.Network();

                Object subnetObj = nicMap.get("subnet_reference");
                // The network id comes from the subnet reference's uuid and is set only when that
                // reference is a map. The MAC address is read for every HashMap entry.
                if (subnetObj instanceof Map<?, ?> subnetReference) {
                    network.setId(subnetReference.get("uuid").toString());
                }
                network.setMac(nicMap.get("mac_address").toString());

                networks.add(network);
            }
        }

        return networks;
    }

    private static OperatingSystemType parseOSType(Object guestToolsObj) {
        // The version is looked up under guest_tools, then nutanix_guest_tools, then
        // guest_os_version. A missing, non-map or blank level leaves UNKNOWN.
        OperatingSystemType osType = OperatingSystemType.UNKNOWN;
        if (guestToolsObj instanceof Map<?, ?> guestToolsMap) {
            Object nutanixGuestToolsObj = guestToolsMap.get("nutanix_guest_tools");
            if (nutanixGuestToolsObj instanceof Map<?, ?> nutanixGuestToolsMap) {
                Object guestOSverObj = nutanixGuestToolsMap.get("guest_os_version");
                if (guestOSverObj != null) {
                    String osVerStr = guestOSverObj.toString();
                    if (osVerStr != null && !osVerStr.isBlank()) {
                        String osVerStrInLowerCase = osVerStr.toLowerCase();
                        // Substring checks on the lowercased text run in the order windows, linux,
                        // mac. Text mentioning both "Windows" and "Linux" gives WINDOWS, and text
                        // matching none stays UNKNOWN.
                        if (osVerStrInLowerCase.contains("windows")) {
                            osType = OperatingSystemType.WINDOWS;
                        } else if (osVerStrInLowerCase.contains("linux")) {
                            osType = OperatingSystemType.LINUX;
                        } else if (osVerStrInLowerCase.contains("mac")) {
                            osType = OperatingSystemType.MACOS;
                        }
                    }
                }
            }
        }
        return osType;
    }

}
