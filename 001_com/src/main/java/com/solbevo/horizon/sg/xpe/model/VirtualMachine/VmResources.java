/*
 * Maps the resources block of a VM from JSON: power state, CPU shape, memory, NICs, disks, host,
 * guest tools, boot settings and vTPM settings. Unknown JSON properties are ignored.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of a v3 VM: size, power state, NICs, disks, host and guest tools.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmResources {
    private String power_state;
    /**
     * The sockets, vCPUs per socket and threads per core are stored separately and never combined
     * here. All three are boxed, so a missing one is null.
     */
    private Integer num_sockets;
    private Integer num_vcpus_per_socket;
    private Integer num_threads_per_core;
    private Long memory_size_mib;
    private List<Nic> nic_list;
    private List<VmDisk> disk_list;
    private HostReference host_reference;
    private GuestTools guest_tools;
    private BootConfig boot_config;
    private VtpmConfig vtpm_config;

    /**
     * Only kind, UUID and name of the host are kept; any other host fields in the JSON are
     * ignored.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostReference {
        private String kind;
        private String uuid;
        private String name;
    }
}
