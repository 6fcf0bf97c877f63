package com.solbevo.horizon.sg.xpe.lib.service.uag;

import com.solbevo.horizon.sg.xpe.model.UAGTask;
import com.solbevo.horizon.sg.xpe.model.uag.UagVmNutanix;

/**
 * Interface for Nutanix Universal Access Gateway (UAG) service operations.
 */
public interface NutanixUAGService {

    /**
     * Deploys a UAG virtual machine with the specified configuration.
     * Creates the image if needed, the VM with its disk and network interfaces,
     * powers it on and creates its category.
     *
     * @param uagVmNutanix the UAG VM configuration for Nutanix
     * @return the UAG task representing the deployment operation
     */
    UAGTask deploy(UagVmNutanix uagVmNutanix);

    /**
     * Deletes a UAG VM and its associated categories by key.
     *
     * @param vmExtId the external ID of the UAG VM to delete
     * @param categoryKey the category key for identifying associated categories
     * @return the UAG task representing the deletion operation
     */
    UAGTask delete(String vmExtId, String categoryKey);
}
