/*
 * Mutable per-login state the broker keeps in SamlCache during a SAML hand-off: client details
 * given at construction, relay state, unlock-flow data, the IdP result and a poll state. Plain
 * fields are read and written without synchronization. Poll state sits in an AtomicReference and
 * the two IdP result fields are volatile, so a write from one thread is seen by another reading
 * the same session. tryClaim lets exactly one caller take the session.
 */
package com.solbevo.vdi.broker.util;

import java.util.concurrent.atomic.AtomicReference;

public class SamlSession {
	private String clientLocation;
	private String macAddress;
	private String bindingIdentifier;
	private boolean webClient;
	private String relayState;
	private boolean unlockFlow;
	private String unlockSessionId;
	private String unlockTicketCipherStr;
	/**
	 * Raw AtomicReference; getPollState casts its content to PollState and returns null until
	 * setPollState is called.
	 */
	private final AtomicReference pollState = new AtomicReference();
	private volatile boolean idpAuthenticated;
	private volatile String idpAuthenticatedUserSid;
	/**
	 * Written only inside the synchronized tryClaim; once true it is never reset.
	 */
	private boolean consumed;

	public SamlSession(String clientLocation, String macAddress, String bindingIdentifier, boolean webClient) {
		this.clientLocation = clientLocation;
		this.macAddress = macAddress;
		this.bindingIdentifier = bindingIdentifier;
		this.webClient = webClient;
	}

	public String getClientLocation() {
		return this.clientLocation;
	}

	public void setClientLocation(String clientLocation) {
		this.clientLocation = clientLocation;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getBindingIdentifier() {
		return this.bindingIdentifier;
	}

	public boolean isWebClient() {
		return this.webClient;
	}

	public void setWebClient(boolean webClient) {
		this.webClient = webClient;
	}

	public void setBindingIdentifier(String bindingIdentifier) {
		this.bindingIdentifier = bindingIdentifier;
	}

	public String getRelayState() {
		return this.relayState;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public boolean isUnlockFlow() {
		return this.unlockFlow;
	}

	public void setUnlockFlow(boolean unlockFlow) {
		this.unlockFlow = unlockFlow;
	}

	public String getUnlockSessionId() {
		return this.unlockSessionId;
	}

	public void setUnlockSessionId(String unlockSessionId) {
		this.unlockSessionId = unlockSessionId;
	}

	public String getUnlockTicketCipherStr() {
		return this.unlockTicketCipherStr;
	}

	public void setUnlockTicketCipherStr(String unlockTicketCipherStr) {
		this.unlockTicketCipherStr = unlockTicketCipherStr;
	}

	public PollState getPollState() {
		return (PollState) this.pollState.get();
	}

	public void setPollState(PollState state) {
		this.pollState.set(state);
	}

	public boolean isIdpAuthenticated() {
		return this.idpAuthenticated;
	}

	public void setIdpAuthenticated(boolean idpAuthenticated) {
		this.idpAuthenticated = idpAuthenticated;
	}

	public String getIdpAuthenticatedUserSid() {
		return this.idpAuthenticatedUserSid;
	}

	public void setIdpAuthenticatedUserSid(String idpAuthenticatedUserSid) {
		this.idpAuthenticatedUserSid = idpAuthenticatedUserSid;
	}

	/**
	 * The first call on a session returns true and marks it consumed; every later call returns
	 * false. Because the check and set run under the object's lock, two threads racing get exactly
	 * one true.
	 */
	public final synchronized boolean tryClaim() {
		if (this.consumed) {
			return false;
		} else {
			this.consumed = true;
			return true;
		}
	}
}
