package com.solbevo.rpc.dcom;

import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

/**
 * A 32-bit HRESULT; the top bit marks failure.
 */
public class HResult implements Marshallable {

    private static final int FACILITY_WIN32 = 7;

    private int value;

    public HResult() {
    }

    public HResult(int value) {
        this.value = value;
    }

    public HResult(HResultErrorCode code) {
        this.value = code.getValue();
    }

    /**
     * Converts a Win32 error code (an error_status_t) to its HRESULT; 0 stays S_OK, and a value
     * that is already an HRESULT (zero or negative) is kept.
     */
    public static HResult fromWin32ErrorCode(int code) {
        if (code <= 0) {
            return new HResult(code);
        }
        return new HResult((code & 0xFFFF) | (FACILITY_WIN32 << 16) | 0x80000000);
    }

    public int getValue() {
        return value;
    }

    public boolean failed() {
        return value < 0;
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        pduInput.align4();
        value = pduInput.getBodyBuf().readIntLE();
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        pduOutput.pad4();
        pduOutput.getBodyBuf().writeIntLE(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HResult && ((HResult) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        HResultErrorCode code = HResultErrorCode.fromValue(value);
        return code == null ? String.format("0x%08x", value) : String.format("0x%08x(%s)", value, code);
    }
}
