/*
 * Writes and reads a COM version as two little-endian 16-bit values in the PDU body; toString
 * prints them as major.minor, for example 5.7.
 */
package com.solbevo.rpc.dcom;

import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

/**
 * COMVERSION: major and minor version, two unsigned shorts.
 */
public class ComVersion implements Marshallable {

    /** The version this client speaks, 5.7. */
    public static final int CLIENT_MAJOR = 5;
    public static final int CLIENT_MINOR = 7;

    private int majorVersion;
    private int minorVersion;

    public ComVersion() {
    }

    public ComVersion(int majorVersion, int minorVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        // No padding is written first, so the caller must leave the body at the right offset.
        // writeShortLE keeps only the low 16 bits.
        pduOutput.getBodyBuf().writeShortLE(majorVersion).writeShortLE(minorVersion);
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        // Read unsigned, so 0xFFFF comes back as 65535 rather than -1.
        majorVersion = pduInput.getBodyBuf().readUnsignedShortLE();
        minorVersion = pduInput.getBodyBuf().readUnsignedShortLE();
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion;
    }
}
