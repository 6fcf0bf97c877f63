/*
 * Holds details of a KMS key in public fields, with an enum that says whether AWS or the customer
 * manages the key.
 */
package com.solbevo.vdi.aws.sdk.model;

import java.util.List;

public class AwsKmsKeyInfo {
	public String keyId;
	public String keyArn;
	public String description;
	public String keyState;
	public boolean multiRegion;
	public String creationDate;

	public enum KeyManager {
		AWS_MANAGED,
		CUSTOMER_MANAGED,
		UNKNOWN
	}

	/**
	 * Stays UNKNOWN until a caller assigns another value.
	 */
	public AwsKmsKeyInfo.KeyManager keyManager = KeyManager.UNKNOWN;
	public List<String> aliases;

	@Override
	public String toString() {
		// Prints only the id, ARN, manager and state, and leaves out the description, aliases and
		// creation date.
		StringBuilder sb = new StringBuilder("AwsKmsKey{");
		sb.append("keyId='").append(keyId).append('\'');
		sb.append(", keyArn='").append(keyArn).append('\'');
		sb.append(", keyManager=").append(keyManager);
		sb.append(", keyState='").append(keyState).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
