package com.solbevo.rpc.ndr;

import java.util.HashMap;
import java.util.Map;

public enum TowerId {
    EPM_PROTOCOL_TCP(0x07),
    EPM_PROTOCOL_UDP(0x08),
    EPM_PROTOCOL_IP(0x09),
    EPM_PROTOCOL_SMB(0x0f)
    ;

    private int towerId;

    /**
     * Keyed by the byte written on the wire.
     */
    private static Map<Byte, TowerId> valueToEnumMap = new HashMap<>();

    static {
        for (TowerId entry : TowerId.values()) {
            valueToEnumMap.put(entry.getTowerId(), entry);
        }
    }

    private TowerId(int towerId) {
        this.towerId = towerId;
    }

    public byte getTowerId() {
        return (byte) towerId;
    }

    /**
     * Returns null for a byte with no matching entry.
     */
    public static TowerId fromValue(byte value) {
        return valueToEnumMap.get(value);
    }
}
