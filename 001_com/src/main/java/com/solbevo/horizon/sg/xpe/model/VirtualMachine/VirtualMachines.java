/*
 * Maps one page of a VM list answer: the VM entities plus paging data giving the total number of
 * matches and the slice (offset, length) this page covers. Unknown JSON properties are ignored at
 * both levels.
 */
package com.solbevo.horizon.sg.xpe.model.VirtualMachine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.Metadata;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of the v3 VM list (POST /vms/list).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachines {
    private List<VirtualMachine> entities;
    private PageMetadata metadata;
    private String api_version;

    /**
     * Paging of a v3 list answer.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageMetadata {
        private String kind;
        /**
         * The paging counts are boxed, so a field absent from the JSON stays null, not 0.
         */
        private Integer total_matches;
        private Integer length;
        private Integer offset;
        private String filter;
    }
}
