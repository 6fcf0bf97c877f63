/*
 * Lists what a v3 clone may override: name, CPU layout, memory, NICs, guest customization and boot
 * settings; the fields use the snake_case v3 key names.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.BootConfig;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Nic;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the clone changes from its parent VM.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloneRequestParams {
    private String name;
    private Integer num_sockets;
    private Integer num_vcpus_per_socket;
    private Integer num_threads_per_core;
    /**
     * Memory in MiB, per the field name, unlike memorySizeBytes in the v4 VmSpec.
     */
    private Long memory_size_mib;
    private List<Nic> nic_list;
    private GuestCustomization guest_customization;
    private BootConfig boot_config;
}
