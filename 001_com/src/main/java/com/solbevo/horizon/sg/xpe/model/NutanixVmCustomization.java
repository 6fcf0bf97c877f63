package com.solbevo.horizon.sg.xpe.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.GuestCustomization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a VM clone or deploy adds to its template: the VM id (also its name), the request id
 * that makes a repeated create idempotent, and the cloud-init user data.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NutanixVmCustomization {
    private String vmId;
    private String requestId;
    private GuestCustomization.CloudInit cloudInit;
}
