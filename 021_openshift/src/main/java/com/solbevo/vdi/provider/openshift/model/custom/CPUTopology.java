package com.solbevo.vdi.provider.openshift.model.custom;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CPU layout of a VM domain (cores, sockets, threads), the value of a cpu patch.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CPUTopology {
  private int cores;
  private int sockets;
  private int threads;
}
