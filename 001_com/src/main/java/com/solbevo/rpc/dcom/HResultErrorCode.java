package com.solbevo.rpc.dcom;

import java.util.HashMap;
import java.util.Map;

/**
 * Named HRESULT values, for messages. Win32 RPC status codes appear in their HRESULT form
 * (facility 7).
 */
public enum HResultErrorCode {
    S_OK(0x00000000),
    E_FAIL(0x80004005),
    E_ACCESSDENIED(0x80070005),
    RPC_S_CALL_FAILED(0x800706BE),
    RPC_S_PROTOCOL_ERROR(0x800706C0),
    RPC_S_INTERNAL_ERROR(0x800706E6),
    RPC_S_SERVER_UNAVAILABLE(0x800706BA),
    RPC_S_UNKNOWN_IF(0x800706B5),
    RPC_S_PROCNUM_OUT_OF_RANGE(0x800706D1),
    RPC_S_ACCESS_DENIED(0x80070005);

    private static final Map<Integer, HResultErrorCode> valueToEnumMap = new HashMap<>();
    static {
        for (HResultErrorCode code : values()) {
            valueToEnumMap.putIfAbsent(code.value, code);
        }
    }

    private final int value;

    private HResultErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value with no name here.
     */
    public static HResultErrorCode fromValue(int value) {
        return valueToEnumMap.get(value);
    }
}
