/*
 * Empty hook methods for pending-operation stages; subclasses override only the ones they need.
 */
package com.solbevo.vdi.desktopcontroller;

public class PendingOpCallback {
	protected PendingOpCallback() {
		
	}
	
	public void onRunning(PendingOperation op) {}
	public void onFinished(PendingOperation op, boolean success) {}
	public void onCommitFailure(PendingOperation op) {}
}
