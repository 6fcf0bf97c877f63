package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.PM;
import com.solbevo.vdi.adamwrapper.objects.VM;

import java.util.List;

/**
 * An interface for retrieving VM and pool data from ADAM.
 */
public interface IAdminData {
    /**
     * Retrieve the list of all VM objects.
     * 
     * @param ctx VDI context for this operation
     * @return List of all vm
     * @throws ADAMServerException if there are ADAM errors
     */
    List<VM> getAllVms(final VDIContext ctx) throws ADAMServerException;

    /**
     * Retrieve list of all VMs from the specified pool.
     * 
     * @param ctx VDI context for this operation
     * @param poolId Target pool ID
     * @return List of vms for pool ID
     * @throws ADAMServerException if there are ADAM errors
     */
    List<VM> getVmsByPoolId(final VDIContext ctx, final String poolId) throws ADAMServerException;

    /**
     * Retrieve a VM based on its ID info.
     * 
     * @param ctx VDI context for this operation
     * @param vmId Target vm ID
     * @return VM object with the specified id
     * @throws ADAMServerException if there are ADAM errors
     */
    VM getVMById(final VDIContext ctx, final String vmId) throws ADAMServerException;

    /**
     * Retrieve all PM objects.
     * 
     * @param ctx VDI context for this operation
     * @return List of all PMs
     * @throws ADAMServerException if there are ADAM errors
     */
    List<PM> getAllPms(final VDIContext ctx) throws ADAMServerException;

    /**
     * Retrieve all PMs in the specified pool.
     * 
     * @param ctx VDI context for this operation
     * @param poolId Target pool ID
     * @return List of PMs for pool ID
     * @throws ADAMServerException if there are ADAM errors
     */
    List<PM> getPmsByPoolId(final VDIContext ctx, final String poolId) throws ADAMServerException;

    /**
     * Retrieve a PM based on the search by its ID info.
     * 
     * @param ctx VDI context for this operation
     * @param host Target PM ID
     * @return PM object for the specified id
     * @throws ADAMServerException if there are ADAM errors
     */
    PM getPMById(final VDIContext ctx, final String host) throws ADAMServerException;

    /**
     * Gets the Pool object based on the search by its ID info.
     * 
     * @param ctx VDI context for this operation
     * @param poolId Target pool ID
     * @return The matching Pool object
     * @throws ADAMServerException If there are ADAM errors
     */
    DesktopPool getPoolById(final VDIContext ctx, final String poolId) throws ADAMServerException;

    /**
     * Gets the Pool object based on the search by its DN info.
     * 
     * @param ctx VDI context for this operation
     * @param poolDn Target pool DN
     * @return The matching Pool object
     * @throws ADAMServerException If there are ADAM errors
     */
    DesktopPool getPoolByDN(final VDIContext ctx, final String poolDn) throws ADAMServerException;

    /**
     * Gets all Pool objects.
     * 
     * @param ctx VDI context for this operation
     * @return All pool objects
     * @throws ADAMServerException If there are ADAM errors
     */
    List<DesktopPool> getAllPools(final VDIContext ctx) throws ADAMServerException;
}
