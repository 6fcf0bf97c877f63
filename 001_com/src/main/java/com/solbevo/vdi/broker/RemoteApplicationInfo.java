/*
 * Mutable data holder for one remote application: its ID, process ID, name, status and
 * description, set and read with no validation.
 */
package com.solbevo.vdi.broker;

public class RemoteApplicationInfo {
	private String remoteApplicationId;
	/**
	 * Stays 0 until setProcessId is called, because it is a primitive long.
	 */
	private long processId;
	private String name;
	private String status;
	private String description;

	public String getRemoteApplicationId() {
		return this.remoteApplicationId;
	}

	public void setRemoteApplicationId(String remoteApplicationId) {
		this.remoteApplicationId = remoteApplicationId;
	}

	public long getProcessId() {
		return this.processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
