package com.solbevo.vdi.desktopcontroller;

/**
 * Interface representing a controller of the set of pending operations in the pool
 */

public interface IPendingOpsController {

	public String getControllerId();

	public PendingOperationSet getPendingOperationSet();
	
	public void addRequiredOperation(PendingOperation op);

	public void resubmitRequiredOperations();

	public boolean hasCapacity(String holdType);
	
	public long getOperationTimeout();
	
	/**
	 * The argument carries the request payload and collects the reply through SetResponse and
	 * Respond.
	 */
	public void OnHaRequest(HAResourceResponse resource);

	public void requestPendingOperations();

	public void runGarbageCollection();

}
