package com.solbevo.rpc.pdu;

import com.solbevo.rpc.ndr.Uuid;

import io.netty.buffer.ByteBuf;

/**
 * An interface or transfer syntax: UUID plus major and minor version, 20 bytes on the wire.
 */
public class PduSyntaxId {

    /** IRemoteSCMActivator, the activation interface of the endpoint mapper port. */
    public static final PduSyntaxId SYSTEM_ACTIVATOR = new PduSyntaxId("000001a0-0000-0000-c000-000000000046", 0, 0);

    /** NDR 32-bit transfer syntax, version 2. */
    public static final PduSyntaxId NDR_32BIT_V2 = new PduSyntaxId("8a885d04-1ceb-11c9-9fe8-08002b104860", 2, 0);

    private final Uuid uuid;
    private final int majorVersion;
    private final int minorVersion;

    public PduSyntaxId(String uuid, int majorVersion, int minorVersion) {
        this.uuid = Uuid.fromString(uuid);
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public Uuid getUuid() {
        return uuid;
    }

    public void write(ByteBuf bb) {
        bb.writeBytes(uuid.getUuidBytesLE());
        bb.writeShortLE(majorVersion);
        bb.writeShortLE(minorVersion);
    }

    @Override
    public String toString() {
        return uuid + " v" + majorVersion + "." + minorVersion;
    }
}
