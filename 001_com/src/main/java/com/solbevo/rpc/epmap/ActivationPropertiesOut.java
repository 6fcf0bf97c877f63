/*
 * Parses the activation reply. It checks for a custom OBJREF, skips to the properties blob, and
 * reads the blob's header for each property's class ID and size. It then walks the properties by
 * offset. Only two classes are parsed: the SCM reply info fills the OXID, bindings, IRemUnknown
 * IPID, hint and server version; the props-out info appends one HResult and one IPID per
 * interface. All other properties are skipped by their size.
 */
package com.solbevo.rpc.epmap;

import com.solbevo.rpc.dcom.ComVersion;
import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.dcom.HResultErrorCode;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Marshallable;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduInput;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * The activator's answer: an OBJREF_CUSTOM holding an activation properties blob. Of its
 * properties, the reply info (object exporter ID, its bindings, IRemUnknown IPID) and the
 * interface results (HRESULT and IPID for each interface asked for) are read; others are skipped.
 */
public class ActivationPropertiesOut implements Marshallable {

    static final Uuid CLSID_PROPS_OUT_INFO = Uuid.fromString("00000339-0000-0000-c000-000000000046");
    static final Uuid CLSID_SCM_REPLY_INFO = Uuid.fromString("000001b6-0000-0000-c000-000000000046");
    /**
     * The common and private serialization headers, 8 bytes each, that come before the NDR data of
     * the header and of every property.
     */
    private static final int TYPE_HEADER_LENGTH = 16;

    private long oxid;
    private OxidBindings oxidBindings;
    private Uuid ipidRemUnknown;
    private long authnHint;
    private ComVersion serverVersion;
    /**
     * These lists are parallel: index i of both refers to the same interface. They are never
     * cleared, so a second parse appends a second set.
     */
    private final List<HResult> interfaceResults = new ArrayList<>();
    private final List<Uuid> interfaceIpids = new ArrayList<>();

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf bb = pduInput.getBodyBuf();
        // If the signature does not match, the flags are not read, because || short-circuits.
        if (bb.readIntLE() != ActivationPropertiesIn.OBJREF_SIGNATURE || bb.readIntLE() != ActivationPropertiesIn.OBJREF_CUSTOM) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR, "Activation reply is not a custom OBJREF");
        }
        // iid, clsid, cbExtension, size, then the blob's dwSize and dwReserved.
        bb.skipBytes(16 + 16 + 4 + 4 + 4 + 4);
        // Property offsets count from the start of this slice, which begins with the header's own
        // serialization headers.
        ByteBuf blob = bb.slice();
        // The 16 header bytes are dropped, so NDR alignment in the header counts from its data.
        PduInput header = new PduInput(PduInput.PTYPE_RESPONSE, 0, blob.slice(TYPE_HEADER_LENGTH, blob.readableBytes() - TYPE_HEADER_LENGTH));
        ByteBuf hb = header.getBodyBuf();
        hb.readIntLE();
        // This is the serialized header length including its 16 header bytes, and so the offset of
        // the first property.
        int headerSize = hb.readIntLE();
        hb.skipBytes(8);
        int cIfs = hb.readIntLE();
        // Skips 16 reserved bytes and three referent IDs (12 bytes).
        hb.skipBytes(16 + 12);
        // The array's conformant count is ignored; the loop trusts cIfs.
        hb.readIntLE();
        List<Uuid> clsids = new ArrayList<>();
        for (int i = 0; i < cIfs; i++) {
            Uuid u = new Uuid();
            u.unmarshal(header);
            clsids.add(u);
        }
        hb.readIntLE();
        // If headerSize is 120 and the sizes are 64 and 200, the properties span 120–184 and
        // 184–384, and each is checked against the blob length.
        int offset = headerSize;
        for (int i = 0; i < cIfs; i++) {
            int size = hb.readIntLE();
            if (offset + size > blob.readableBytes()) {
                throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR, "Activation property exceeds the reply");
            }
            PduInput prop = new PduInput(PduInput.PTYPE_RESPONSE, 0,
                    blob.slice(offset + TYPE_HEADER_LENGTH, size - TYPE_HEADER_LENGTH));
            if (CLSID_SCM_REPLY_INFO.equals(clsids.get(i))) {
                unmarshalScmReplyInfo(prop);
            } else if (CLSID_PROPS_OUT_INFO.equals(clsids.get(i))) {
                unmarshalPropsOutInfo(prop);
            }
            offset += size;
        }
    }

    private void unmarshalScmReplyInfo(PduInput in) throws Exception {
        ByteBuf bb = in.getBodyBuf();
        // The first two fields are the referent IDs of the reserved pointer and of the reply.
        int reservedRef = bb.readIntLE();
        int replyRef = bb.readIntLE();
        if (reservedRef != 0) {
            bb.readIntLE();
        }
        // With a null reply the fields stay unset: oxid 0, and the IPID and bindings null.
        if (replyRef == 0) {
            return;
        }
        // The OXID is a 64-bit value, so the reader aligns to 8 first.
        in.align8();
        oxid = bb.readLongLE();
        // Only the bindings referent is read here. Its data is read after the fixed fields,
        // following NDR deferred order.
        FullPointer<OxidBindings> bindings = new FullPointer<>(new OxidBindings());
        bindings.unmarshalEntity(in);
        ipidRemUnknown = new Uuid();
        ipidRemUnknown.unmarshal(in);
        authnHint = bb.readUnsignedIntLE();
        serverVersion = new ComVersion();
        serverVersion.unmarshal(in);
        bindings.unmarshalDeferred(in);
        oxidBindings = bindings.getT();
    }

    private void unmarshalPropsOutInfo(PduInput in) throws Exception {
        ByteBuf bb = in.getBodyBuf();
        int cIfs = bb.readIntLE();
        bb.skipBytes(12);
        bb.readIntLE();
        // Skips the IID array; the reply's own IPIDs are what is kept.
        bb.skipBytes(16 * cIfs);
        bb.readIntLE();
        for (int i = 0; i < cIfs; i++) {
            interfaceResults.add(new HResult(bb.readIntLE()));
        }
        bb.readIntLE();
        // All referents are read before any pointed-to data, because NDR puts that data after the
        // whole array.
        int[] refs = new int[cIfs];
        for (int i = 0; i < cIfs; i++) {
            refs[i] = bb.readIntLE();
        }
        for (int ref : refs) {
            // A null pointer still adds a null IPID, so interfaceIpids stays index-aligned with
            // interfaceResults.
            if (ref == 0) {
                interfaceIpids.add(null);
                continue;
            }
            in.align4();
            // The conformant max count is read and ignored; cntData bounds the object data.
            bb.readIntLE();
            int cntData = bb.readIntLE();
            int start = bb.readerIndex();
            // OBJREF_STANDARD: signature, flags, iid, then STDOBJREF flags, public refs, OXID,
            // OID and the IPID.
            bb.skipBytes(4 + 4 + 16 + 4 + 4 + 8 + 8);
            Uuid ipid = new Uuid();
            ipid.unmarshal(in);
            interfaceIpids.add(ipid);
            // Jumps to the end of the object data by its count, skipping whatever follows the
            // IPID.
            bb.readerIndex(start + cntData);
        }
    }

    @Override
    public String toString() {
        return String.format("ActivationPropertiesOut [oxid=0x%x, oxidBindings=%s, ipidRemUnknown=%s, authnHint=%d, serverVersion=%s, interfaceResults=%s, interfaceIpids=%s]",
                oxid, oxidBindings, ipidRemUnknown, authnHint, serverVersion, interfaceResults, interfaceIpids);
    }
}
