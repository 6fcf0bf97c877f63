/*
 * Joins the lifecycle, power and snapshot VM interfaces into one type and adds no members of its
 * own.
 */
package com.solbevo.vdi.provider.api.operations;

public interface VmOperations extends VmLifecycleOperations, VmPowerOperations, VmSnapshotOperations {
  
}
