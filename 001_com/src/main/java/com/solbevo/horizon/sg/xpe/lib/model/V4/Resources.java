/*
 * Holds the override values for one deployed VM. V4TemplateVM stores it in its map under the VM's
 * index. It can be made with the builder, the all-args constructor or the setters.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Per-VM overrides of a v4 template deploy.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resources {
    private String name;
    private Integer numSockets;
    private Integer numCoresPerSocket;
    private Integer numThreadsPerCore;
    /**
     * Held in bytes as a Long: 4 GiB is 4294967296, which is above the int range.
     */
    private Long memorySizeBytes;
    private List<NicConfig> nics;
    private V4Customization guestCustomization;
}
