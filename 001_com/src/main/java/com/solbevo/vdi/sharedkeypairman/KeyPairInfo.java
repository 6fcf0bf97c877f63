/*
 * Immutable holder for one key pair's ordinal, id, name, key vault KeyName and public key, built
 * by KeyPairInfoCache when it first sees an id. toString prints only ordinal, id and name, leaving
 * out the KeyName and public key.
 */
package com.solbevo.vdi.sharedkeypairman;

import com.solbevo.vdi.orchestratorj.keyvault.KeyName;

import java.security.PublicKey;

public class KeyPairInfo {
	private int ordinal;
	private String id;
	private String name;
	private KeyName keyName;
	private PublicKey publicKey;
	
	public KeyPairInfo(int ordinal, String id, String name, KeyName keyName, PublicKey publicKey) {
		this.ordinal = ordinal;
		this.id = id;
		this.name = name;
		this.keyName = keyName;
		this.publicKey = publicKey;
	}
	
	public int getOrdinal() {
		return ordinal;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public KeyName getKeyName() {
		return keyName;
	}
	
	public PublicKey getPublicKey() {
		return publicKey;
	}

    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("KeyPairInfo [ordinal=");
		builder.append(ordinal);
		builder.append(", id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append("]");
		return builder.toString();
	}
}
