/*
 * Holds the full shared key-pair record for a cluster: the two ids inherited from KeyPairMetaData,
 * which id is active, both key pairs' bytes and update times, and the lifetime and grace settings.
 * The ordinal accessors send ORDINAL_KP1 to slot one and any other int to slot two. isSet decides
 * whether the record is complete enough to use.
 */
package com.solbevo.vdi.sharedkeypairman;

import java.util.Date;

public class KeyPairData extends KeyPairMetaData {
	private String activeId;
	private byte[] keyPair1;
	private byte[] keyPair2;
	private Date kp1Updated;
	private Date kp2Updated;
	/**
	 * Neither this nor kpReplicationGraceSecs has a setter, so both stay 0 unless given to the
	 * ten-argument constructor.
	 */
	private int kpLifetimeMins;
	private int kpReplicationGraceSecs;
	
	/**
	 * Leaves every field but clusterGuid null or zero, so isSet returns false until ids, active
	 * id, keys and dates are all filled in.
	 */
	public KeyPairData(String clusterGuid) {
		super(clusterGuid);
	}
	
	public KeyPairData(String clusterGuid, String id1, String id2, String activeId, byte[] keyPair1,
			byte[] keyPair2, Date kp1Updated, Date kp2Updated, int kpLifetimeMins, int kpReplicationGraceSecs) {
		super(clusterGuid, id1, id2);
		this.activeId = activeId;
		this.keyPair1 = keyPair1;
		this.keyPair2 = keyPair2;
		this.kp1Updated = kp1Updated;
		this.kp2Updated = kp2Updated;
		this.kpLifetimeMins = kpLifetimeMins;
		this.kpReplicationGraceSecs = kpReplicationGraceSecs;
	}
	
	public String getActiveId() {
		return activeId;
	}
	
	public void setActiveId(String activeId) {
		this.activeId = activeId;
	}
	
	public byte[] getKeyPair1() {
		return keyPair1;
	}
	
	public void setKeyPair1(byte[] keyPair1) {
		this.keyPair1 = keyPair1;
	}
	
	public byte[] getKeyPair2() {
		return keyPair2;
	}
	
	public void setKeyPair2(byte[] keyPair2) {
		this.keyPair2 = keyPair2;
	}
	
	/**
	 * Any ordinal other than ORDINAL_KP1, such as 0 or 3, selects key pair two rather than
	 * failing.
	 */
	public byte[] getKeyPair(int ordinal) {
		if (ordinal == ORDINAL_KP1) {
			return getKeyPair1();
		} else {
			return getKeyPair2();
		}
	}
	
	public void setKeyPair(int ordinal, byte[] keyPair) {
		if (ordinal == ORDINAL_KP1) {
			setKeyPair1(keyPair);
		} else {
			setKeyPair2(keyPair);
		}
	}
	
	public Date getKp1Updated() {
		return kp1Updated;
	}
	
	public void setKp1Updated(Date kp1Updated) {
		this.kp1Updated = kp1Updated;
	}
	
	public Date getKp2Updated() {
		return kp2Updated;
	}
	
	public void setKp2Updated(Date kp2Updated) {
		this.kp2Updated = kp2Updated;
	}
	
	public Date getKpUpdated(int ordinal) {
		if (ordinal == ORDINAL_KP1) {
			return getKp1Updated();
		} else {
			return getKp2Updated();
		}
	}
	
	public void setKpUpdated(int ordinal, Date updated) {
		if (ordinal == ORDINAL_KP1) {
			setKp1Updated(updated);
		} else {
			setKp2Updated(updated);
		}
	}
	
	public int getKpLifetimeMins() {
		return kpLifetimeMins;
	}
	
	public int getKpReplicationGraceSecs() {
		return kpReplicationGraceSecs;
	}
	
	@Override
	public boolean isSet() {
		// super.isSet() runs first and proves id1 and id2 are not blank, so id1.equals cannot
		// throw; activeId must match one of them, both byte arrays must be non-empty and both
		// dates non-null.
		return super.isSet() && (id1.equals(activeId) || id2.equals(activeId)) &&
				keyPair1 != null && keyPair1.length > 0 &&
				keyPair2 != null && keyPair2.length > 0 &&
				kp1Updated != null && kp2Updated != null;
	}
	
	@Override
	public String toString() {
		// The key pair bytes are never printed, and lifetime and grace appear only when non-zero,
		// so a record from the one-argument constructor prints just ids and dates.
		StringBuilder builder = new StringBuilder();
		builder.append("KeyPairData [activeId=");
		builder.append(activeId);
		builder.append(", id1=");
		builder.append(id1);
		builder.append(", id2=");
		builder.append(id2);
		builder.append(", kp1Updated=");
		builder.append(kp1Updated);
		builder.append(", kp2Updated=");
		builder.append(kp2Updated);
		if (kpLifetimeMins != 0) {
			builder.append(", kpLifetimeMins=");
			builder.append(kpLifetimeMins);
		}
		if (kpReplicationGraceSecs != 0) {
			builder.append(", kpReplicationGraceSecs=");
			builder.append(kpReplicationGraceSecs);
		}
		builder.append("]");
		return builder.toString();
	}
}
