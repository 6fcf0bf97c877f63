/*
 * Plain holder that pairs a pool DN with its load index. The DN starts null and the index 0.0
 * until the setters run, and toString prints both.
 */
package com.solbevo.vdi.broker;

public class PoolLoadStatistics {
	private String poolDn;
	private double loadIndex;
	
	public String getPoolDn() {
		return poolDn;
	}
	
	public void setPoolDn(String dn) {
		this.poolDn = dn;
	}
	
	public double getLoadIndex() {
		return loadIndex;
	}
	
	public void setLoadIndex(double loadIndex) {
		this.loadIndex = loadIndex;
	}

	public String toString() {
		return "PoolLoadStatistics [poolDn=" + poolDn + ", loadIndex=" + loadIndex + "]";
	}
}
