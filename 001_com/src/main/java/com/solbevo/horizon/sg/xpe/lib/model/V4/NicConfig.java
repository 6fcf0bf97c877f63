/*
 * Describes one network interface as a plain data tree: the top-level record holds an id plus
 * backing and network details, and the network part nests a subnet reference and two IPv4 views.
 * Lombok generates getters, setters, equals, hashCode, toString, both constructors and a builder
 * for each class, so instances are mutable and can be built piecewise.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NicConfig {
    private String extId;
    private BackingInfo backingInfo;
    private NetworkInfo networkInfo;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class BackingInfo {
        public String model;

        /**
         * Lombok drops the is prefix for a primitive boolean, so the accessors are isConnected()
         * and setConnected().
         */
        public boolean isConnected;
        public String macAddress;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class NetworkInfo {
        public String nicType;
        public Subnet subnet;
        public String vlanMode;
        /**
         * Holds a list of learned addresses, whereas ipv4Config below holds a single assigned
         * address.
         */
        public Ipv4Config ipv4Info;
        public Ipv4AssignedConfig ipv4Config;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Subnet {
        public String extId;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Ipv4Config {
        public List<Ipv4Address> learnedIpAddresses ;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Ipv4AssignedConfig {
        public Ipv4Address ipAddress;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Ipv4Address {
        public String value;
        public Integer prefixLength;
    }
}
