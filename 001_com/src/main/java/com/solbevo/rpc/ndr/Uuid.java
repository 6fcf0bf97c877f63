package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.UUID;

/**
 * Holds both the java UUID and its 16-byte wire form, whose first three fields are little-endian.
 */
public class Uuid implements Marshallable {
    private UUID uuid;

    private byte[] uuidBytes;

    /**
     * Leaves both fields null; toString gives "" and hashCode 0 until unmarshalled.
     */
    public Uuid() {
    }

    private Uuid(UUID uuid, byte[] uuidBytes) {
        this.uuid = uuid;
        this.uuidBytes = uuidBytes;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getUuidBytesLE() {
        return uuidBytes;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Uuid)) {
            return false;
        }
        Uuid that = (Uuid) obj;
        return this.uuid.equals(that.getUuid());
    }

    @Override
    public int hashCode() {
        if (uuid == null) {
            return 0;
        }
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        if (uuid == null) {
            return "";
        }
        return uuid.toString();
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf bb = pduOutput.getBodyBuf();
        // Writes the stored wire bytes unchanged.
        bb.writeBytes(uuidBytes);
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf bb = pduInput.getBodyBuf();
        uuidBytes = new byte[16];
        bb.readBytes(uuidBytes);

        // The first three fields are little-endian on the wire; UUID expects big-endian
        long msb = uuidBytes[3] & 0xff;
        msb = msb << 8 | uuidBytes[2] & 0xff;
        msb = msb << 8 | uuidBytes[1] & 0xff;
        msb = msb << 8 | uuidBytes[0] & 0xff;
        msb = msb << 8 | uuidBytes[5] & 0xff;
        msb = msb << 8 | uuidBytes[4] & 0xff;
        msb = msb << 8 | uuidBytes[7] & 0xff;
        msb = msb << 8 | uuidBytes[6] & 0xff;
        // No mask is needed here: the sign-extended upper bits are shifted out by the seven 8-bit
        // shifts below. Bytes 8 to 15 keep their wire order.
        long lsb = uuidBytes[8];
        lsb = lsb << 8 | uuidBytes[9] & 0xff;
        lsb = lsb << 8 | uuidBytes[10] & 0xff;
        lsb = lsb << 8 | uuidBytes[11] & 0xff;
        lsb = lsb << 8 | uuidBytes[12] & 0xff;
        lsb = lsb << 8 | uuidBytes[13] & 0xff;
        lsb = lsb << 8 | uuidBytes[14] & 0xff;
        lsb = lsb << 8 | uuidBytes[15] & 0xff;
        uuid = new UUID(msb, lsb);
    }

    public static Uuid randomUUID() {
        UUID uuid = UUID.randomUUID();
        return fromUUID(uuid);
    }

    /**
     * Example: 00112233-4455-6677-8899-aabbccddeeff becomes wire bytes 33 22 11 00 55 44 77 66 88
     * 99 aa bb cc dd ee ff.
     */
    private static Uuid fromUUID(UUID uuid) {
        ByteBuf bb = Unpooled.buffer();
        bb.writeLong(uuid.getMostSignificantBits());
        bb.writeLong(uuid.getLeastSignificantBits());

        // Reorder the first three fields to little-endian wire format
        ByteBuf bb2 = Unpooled.buffer();
        bb2.writeIntLE(bb.readInt());
        bb2.writeShortLE(bb.readShort());
        bb2.writeShortLE(bb.readShort());
        // The remaining eight bytes keep their order.
        bb2.writeBytes(bb);
        byte[] leBytes = new byte[16];
        bb2.readBytes(leBytes);

        return new Uuid(uuid, leBytes);
    }

    public static Uuid fromString(String uuidStr) {
        UUID uuid = UUID.fromString(uuidStr);
        return fromUUID(uuid);
    }
}
