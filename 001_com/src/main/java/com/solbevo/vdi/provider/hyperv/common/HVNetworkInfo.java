/*
 * Holds a network's name, id and optional MAC address as immutable fields with Lombok-generated
 * getters, and converts a list of NetworkSpec values into such holders.
 */
package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.provider.api.model.spec.NetworkSpec;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Simple data class to hold network information.
 */
@Getter
public class HVNetworkInfo {
    private final String pid;
    private final String macAddress;
    private final String networkName;

    /**
     * Leaves macAddress null; a null networkId is rejected, while a null networkName is kept.
     */
    public HVNetworkInfo(String networkName, String networkId) {
        if (networkId == null) {
            throw new IllegalArgumentException("networkId cannot be null");
        }
        this.pid = networkId;
        this.macAddress = null;
        this.networkName = networkName;
    }
    public HVNetworkInfo(String networkName, String networkId, String macId) {
        if (networkId == null) {
            throw new IllegalArgumentException("networkId cannot be null");
        }
        this.pid = networkId;
        this.macAddress = macId;
        this.networkName = networkName;
    }
 
    /**
     * A null list yields null rather than an empty list, and a spec whose pid is null makes the
     * constructor throw, which aborts the whole conversion.
     */
    public static List<HVNetworkInfo> getHVNetworkInfo(List<NetworkSpec> networkSpecs) {
        if (networkSpecs == null) {
            return null;
        }
        return networkSpecs.stream()
                .map(spec -> new HVNetworkInfo(spec.getName(), spec.getPid(), spec.getMacAddress()))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // The pid field is printed under the label networkId.
        return "HVNetworkInfo{networkName='" + networkName + "', networkId='" + pid + "', macAddress='" + macAddress
                + "'}";
    }
}
