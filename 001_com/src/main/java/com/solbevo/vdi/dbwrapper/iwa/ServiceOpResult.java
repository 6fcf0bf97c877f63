package com.solbevo.vdi.dbwrapper.iwa;

/**
 * Keeps the raw status string alongside its parsed enum. A null, blank or unrecognized status
 * parses to UNKNOWN, so the typed accessors never see null.
 */
public final class ServiceOpResult {

	private static final String TO_STRING_FMT = "ServiceOpResult{status=%s, account=%s, restarted=%s}";

	private final String status; // raw status as passed in
	private final ServiceStatus statusEnum;
	private final String accountApplied;
	private final boolean restarted;

	public ServiceOpResult(String status, String accountApplied, boolean restarted) {
		this.status = status;
		this.statusEnum = ServiceStatus.fromWire(status);
		this.accountApplied = accountApplied;
		this.restarted = restarted;
	}

	/** Typed view of the status. Never null. */
	public ServiceStatus getStatusEnum() {
		return statusEnum;
	}

	/**
	 * Normalized lowercase wire value ("running", "stopped", ...), never null.
	 * Derived from {@link #getStatusEnum()}, so even constructed-from-string
	 * instances return a canonical well-known value. For the raw string passed
	 * in, see {@link #getRawStatus()}.
	 */
	public String getStatus() {
		return statusEnum.wireValue();
	}

	/** Raw status exactly as it was passed in (may differ in case / whitespace). */
	public String getRawStatus() {
		return status;
	}

	public String getAccountApplied() {
		return accountApplied;
	}

	public boolean isRestarted() {
		return restarted;
	}

	public boolean isRunning() {
		return statusEnum == ServiceStatus.RUNNING;
	}

	@Override
	public String toString() {
		// Prints the normalized wire value, not the raw status.
		return String.format(TO_STRING_FMT, getStatus(), accountApplied, restarted);
	}
}
