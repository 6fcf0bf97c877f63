package com.solbevo.rpc.epmap;

import com.solbevo.rpc.dcom.ComVersion;
import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.ndr.TowerId;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * The activation request sent to the remote activator, as an OBJREF_CUSTOM whose object data is
 * an activation properties blob: a CustomHeader and the property structures, each encoded with
 * type serialization version 1 (8-byte common header, 8-byte private header, NDR data padded to
 * 8 bytes).
 */
public class ActivationPropertiesIn implements Marshallable {

    static final int OBJREF_SIGNATURE = 0x574f454d;
    static final int OBJREF_CUSTOM = 0x4;
    static final Uuid IID_IACTIVATION_PROPERTIES_IN = Uuid.fromString("000001a2-0000-0000-c000-000000000046");
    static final Uuid CLSID_ACTIVATION_PROPERTIES_IN = Uuid.fromString("00000338-0000-0000-c000-000000000046");
    static final Uuid CLSID_INSTANTIATION_INFO = Uuid.fromString("000001ab-0000-0000-c000-000000000046");
    static final Uuid CLSID_ACTIVATION_CONTEXT_INFO = Uuid.fromString("000001a5-0000-0000-c000-000000000046");
    static final Uuid CLSID_SECURITY_INFO = Uuid.fromString("000001a6-0000-0000-c000-000000000046");
    static final Uuid CLSID_SERVER_LOCATION_INFO = Uuid.fromString("000001a4-0000-0000-c000-000000000046");
    static final Uuid CLSID_SCM_REQUEST_INFO = Uuid.fromString("000001aa-0000-0000-c000-000000000046");

    /** The class object is wanted from a server on another machine. */
    static final int CLSCTX_REMOTE_SERVER = 0x10;
    static final int MSHCTX_DIFFERENTMACHINE = 0x2;
    static final int RPC_C_IMP_LEVEL_IDENTIFY = 2;

    private final Uuid clsid;
    private final Uuid iid;

    public ActivationPropertiesIn(Uuid clsid, Uuid iid) {
        this.clsid = clsid;
        this.iid = iid;
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        List<Uuid> propClsids = new ArrayList<>();
        List<byte[]> props = new ArrayList<>();
        propClsids.add(CLSID_INSTANTIATION_INFO);
        props.add(serialize(this::writeInstantiationInfo));
        propClsids.add(CLSID_ACTIVATION_CONTEXT_INFO);
        props.add(serialize(out -> {
            // clientOK, bReserved1, dwReserved1, dwReserved2, no client or prototype context.
            out.getBodyBuf().writeIntLE(0).writeIntLE(0).writeIntLE(0).writeIntLE(0);
            out.writeReferentId(null);
            out.writeReferentId(null);
        }));
        propClsids.add(CLSID_SECURITY_INFO);
        props.add(serialize(out -> {
            // dwAuthnFlags, no server info, no reserved pointer.
            out.getBodyBuf().writeIntLE(0);
            out.writeReferentId(null);
            out.writeReferentId(null);
        }));
        propClsids.add(CLSID_SERVER_LOCATION_INFO);
        props.add(serialize(out -> {
            // No machine name; process, apartment and context IDs 0.
            out.writeReferentId(null);
            out.getBodyBuf().writeIntLE(0).writeIntLE(0).writeIntLE(0);
        }));
        propClsids.add(CLSID_SCM_REQUEST_INFO);
        props.add(serialize(this::writeScmRequestInfo));

        int propsSize = props.stream().mapToInt(p -> p.length).sum();
        // The header's size does not depend on the sizes it carries, so it is measured first.
        int headerSize = serialize(out -> writeCustomHeader(out, 0, 0, propClsids, props)).length;
        int totalSize = headerSize + propsSize;
        byte[] header = serialize(out -> writeCustomHeader(out, totalSize, headerSize, propClsids, props));

        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE(OBJREF_SIGNATURE);
        bb.writeIntLE(OBJREF_CUSTOM);
        bb.writeBytes(IID_IACTIVATION_PROPERTIES_IN.getUuidBytesLE());
        bb.writeBytes(CLSID_ACTIVATION_PROPERTIES_IN.getUuidBytesLE());
        bb.writeIntLE(0);
        bb.writeIntLE(totalSize + 8);
        // ActivationPropertiesBlob: dwSize, dwReserved, header, properties.
        bb.writeIntLE(totalSize);
        bb.writeIntLE(0);
        bb.writeBytes(header);
        for (byte[] prop : props) {
            bb.writeBytes(prop);
        }
    }

    private void writeCustomHeader(PduOutput out, int totalSize, int headerSize, List<Uuid> propClsids,
            List<byte[]> props) {
        ByteBuf bb = out.getBodyBuf();
        bb.writeIntLE(totalSize).writeIntLE(headerSize).writeIntLE(0);
        bb.writeIntLE(MSHCTX_DIFFERENTMACHINE);
        bb.writeIntLE(propClsids.size());
        bb.writeZero(16);
        out.writeReferentId(propClsids);
        out.writeReferentId(props);
        out.writeReferentId(null);
        bb.writeIntLE(propClsids.size());
        propClsids.forEach(c -> bb.writeBytes(c.getUuidBytesLE()));
        bb.writeIntLE(props.size());
        props.forEach(p -> bb.writeIntLE(p.length));
    }

    private void writeInstantiationInfo(PduOutput out) throws Exception {
        ByteBuf bb = out.getBodyBuf();
        bb.writeBytes(clsid.getUuidBytesLE());
        bb.writeIntLE(CLSCTX_REMOTE_SERVER);
        bb.writeIntLE(0); // actvflags
        bb.writeIntLE(0); // fIsSurrogate
        bb.writeIntLE(1); // cIID
        bb.writeIntLE(0); // instFlag
        out.writeReferentId(iid);
        int thisSizeIndex = bb.writerIndex();
        bb.writeIntLE(0);
        new ComVersion(ComVersion.CLIENT_MAJOR, ComVersion.CLIENT_MINOR).marshal(out);
        bb.writeIntLE(1);
        bb.writeBytes(iid.getUuidBytesLE());
        // thisSize is the structure's padded size.
        bb.setIntLE(thisSizeIndex, (bb.writerIndex() + 7) & ~7);
    }

    private void writeScmRequestInfo(PduOutput out) {
        ByteBuf bb = out.getBodyBuf();
        out.writeReferentId(null);
        out.writeReferentId(this);
        // customREMOTE_REQUEST_SCM_INFO: impersonation level, one protocol sequence (TCP).
        bb.writeIntLE(RPC_C_IMP_LEVEL_IDENTIFY);
        bb.writeShortLE(1);
        out.writeReferentId(this);
        bb.writeIntLE(1);
        bb.writeShortLE(TowerId.EPM_PROTOCOL_TCP.getTowerId());
    }

    interface Writer {
        void write(PduOutput out) throws Exception;
    }

    /**
     * Type serialization version 1 of one top-level structure: common header (version 1,
     * little-endian, length 8, filler), private header (data length, filler), then the data
     * padded to 8 bytes.
     */
    static byte[] serialize(Writer writer) throws Exception {
        PduOutput data = new PduOutput();
        writer.write(data);
        data.pad8();
        byte[] bytes = data.toByteArray();
        PduOutput out = new PduOutput();
        ByteBuf bb = out.getBodyBuf();
        bb.writeByte(1).writeByte(0x10).writeShortLE(8).writeIntLE(0xcccccccc);
        bb.writeIntLE(bytes.length).writeIntLE(0);
        bb.writeBytes(bytes);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "ActivationPropertiesIn [clsid=" + clsid + ", iid=" + iid + "]";
    }
}
