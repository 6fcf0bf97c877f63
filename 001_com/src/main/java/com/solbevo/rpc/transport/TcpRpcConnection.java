package com.solbevo.rpc.transport;

import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.HResultErrorCode;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PresentationContext;
import com.solbevo.rpc.pdu.Request;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A connection-oriented DCE/RPC association over TCP (ncacn_ip_tcp). Binds presentation contexts
 * (bind first, alter_context after), sends requests in fragments and reassembles the reply.
 * Each PDU starts with the 16-byte common header: version 5.0, type, flags, data representation
 * (little-endian, ASCII, IEEE), fragment length, auth length and call ID.
 */
public class TcpRpcConnection implements AutoCloseable {
    private static final Logger log = LogManager.getLogger();

    public static final int CONNECT_TIMEOUT_MS = 30000;
    public static final int READ_TIMEOUT_MS = 60000;

    static final int COMMON_HEADER_LENGTH = 16;
    static final int REQUEST_HEADER_LENGTH = 24;
    static final int DEFAULT_MAX_FRAG = 4280;

    static final int PFC_FIRST_FRAG = 0x01;
    static final int PFC_LAST_FRAG = 0x02;
    static final int PFC_OBJECT_UUID = 0x80;

    private final String host;
    private final int port;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    private final AtomicInteger callIdCounter = new AtomicInteger(1);
    private final Map<PresentationContext, Integer> contextIds = new IdentityHashMap<>();
    private int maxXmitFrag = DEFAULT_MAX_FRAG;
    private int assocGroupId = 0;
    /** Flags of the PDU last read. */
    private int lastFlags;

    public TcpRpcConnection(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        this.socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        socket.setSoTimeout(READ_TIMEOUT_MS);
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * Returns the context ID under which the presentation context is bound, binding it first if
     * this connection has not yet done so.
     */
    public synchronized int getContextId(PresentationContext pctx) throws Exception {
        Integer id = contextIds.get(pctx);
        if (id != null) {
            return id;
        }
        int contextId = contextIds.size();
        int ptype = contextIds.isEmpty() ? PduInput.PTYPE_BIND : PduInput.PTYPE_ALTER_CONTEXT;
        int callId = callIdCounter.getAndIncrement();
        ByteBuf body = Unpooled.buffer();
        body.writeShortLE(DEFAULT_MAX_FRAG);
        body.writeShortLE(DEFAULT_MAX_FRAG);
        body.writeIntLE(assocGroupId);
        // One context element with one transfer syntax.
        body.writeByte(1).writeByte(0).writeShortLE(0);
        body.writeShortLE(contextId).writeByte(1).writeByte(0);
        pctx.getAbstractSyntax().write(body);
        pctx.getTransferSyntax().write(body);
        send(ptype, PFC_FIRST_FRAG | PFC_LAST_FRAG, callId, body);

        PduInput ack = readPdu();
        ByteBuf bb = ack.getBodyBuf();
        if (ack.getPacketType() == PduInput.PTYPE_BIND_NAK) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                    "Bind rejected for " + pctx + ", reason " + bb.readUnsignedShortLE());
        }
        int expected = ptype == PduInput.PTYPE_BIND ? PduInput.PTYPE_BIND_ACK : PduInput.PTYPE_ALTER_CONTEXT_RESP;
        if (ack.getPacketType() != expected) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                    "Unexpected PDU type " + ack.getPacketType() + " in reply to bind");
        }
        maxXmitFrag = Math.min(DEFAULT_MAX_FRAG, bb.readUnsignedShortLE());
        bb.readUnsignedShortLE();
        assocGroupId = bb.readIntLE();
        int secAddrLen = bb.readUnsignedShortLE();
        bb.skipBytes(secAddrLen);
        // The result list starts 4-aligned, counted from the start of the PDU.
        int pduOffset = COMMON_HEADER_LENGTH + bb.readerIndex();
        if (pduOffset % 4 != 0) {
            bb.skipBytes(4 - pduOffset % 4);
        }
        int numResults = bb.readUnsignedByte();
        bb.skipBytes(3);
        if (numResults < 1) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR, "Bind ack without results");
        }
        int result = bb.readUnsignedShortLE();
        int reason = bb.readUnsignedShortLE();
        if (result != 0) {
            throw new DComException(HResultErrorCode.RPC_S_UNKNOWN_IF,
                    "Presentation context " + pctx + " not accepted: result " + result + ", reason " + reason);
        }
        contextIds.put(pctx, contextId);
        log.debug("Bound {} as context {} on {}", pctx, contextId, this);
        return contextId;
    }

    /**
     * Sends the request, fragmented to the negotiated size, and returns the reply with its stub
     * data reassembled; a fault comes back as the fault PDU, for the response to report.
     */
    public synchronized PduInput call(Request request, int contextId) throws Exception {
        byte[] stub = request.marshal().toByteArray();
        int callId = callIdCounter.getAndIncrement();
        Uuid object = request.getObjectUuid();
        int headerLength = REQUEST_HEADER_LENGTH + (object != null ? 16 : 0);
        int maxStub = maxXmitFrag - headerLength;
        int offset = 0;
        do {
            int len = Math.min(maxStub, stub.length - offset);
            int flags = (offset == 0 ? PFC_FIRST_FRAG : 0) | (offset + len == stub.length ? PFC_LAST_FRAG : 0)
                    | (object != null ? PFC_OBJECT_UUID : 0);
            ByteBuf body = Unpooled.buffer();
            body.writeIntLE(stub.length - offset);
            body.writeShortLE(contextId);
            body.writeShortLE(request.getOpNum());
            if (object != null) {
                body.writeBytes(object.getUuidBytesLE());
            }
            body.writeBytes(stub, offset, len);
            send(PduInput.PTYPE_REQUEST, flags, callId, body);
            offset += len;
        } while (offset < stub.length);

        ByteBuf stubIn = Unpooled.buffer();
        while (true) {
            PduInput frag = readPdu();
            ByteBuf bb = frag.getBodyBuf();
            if (frag.getCallId() != callId) {
                throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                        "Reply for call " + frag.getCallId() + " while waiting for " + callId);
            }
            // alloc_hint, context ID, cancel count and a reserved byte precede the stub data.
            bb.skipBytes(8);
            if (frag.getPacketType() == PduInput.PTYPE_FAULT) {
                return new PduInput(PduInput.PTYPE_FAULT, callId, bb.slice());
            }
            stubIn.writeBytes(bb);
            if ((lastFlags & PFC_LAST_FRAG) != 0) {
                return new PduInput(frag.getPacketType(), callId, stubIn);
            }
        }
    }

    private void send(int ptype, int flags, int callId, ByteBuf body) throws IOException {
        ByteBuf pdu = Unpooled.buffer(COMMON_HEADER_LENGTH + body.readableBytes());
        pdu.writeByte(5).writeByte(0).writeByte(ptype).writeByte(flags);
        pdu.writeByte(0x10).writeByte(0).writeByte(0).writeByte(0);
        pdu.writeShortLE(COMMON_HEADER_LENGTH + body.readableBytes());
        pdu.writeShortLE(0);
        pdu.writeIntLE(callId);
        pdu.writeBytes(body);
        byte[] bytes = new byte[pdu.readableBytes()];
        pdu.readBytes(bytes);
        out.write(bytes);
        out.flush();
    }

    /**
     * Reads one PDU; the body excludes the common header and any authentication trailer.
     */
    private PduInput readPdu() throws IOException, DComException {
        byte[] header = new byte[COMMON_HEADER_LENGTH];
        in.readFully(header);
        ByteBuf hb = Unpooled.wrappedBuffer(header);
        int version = hb.readUnsignedByte();
        hb.readUnsignedByte();
        int ptype = hb.readUnsignedByte();
        lastFlags = hb.readUnsignedByte();
        int drep = hb.readUnsignedByte();
        hb.skipBytes(3);
        int fragLength = hb.readUnsignedShortLE();
        int authLength = hb.readUnsignedShortLE();
        int callId = hb.readIntLE();
        if (version != 5 || (drep & 0xf0) != 0x10 || fragLength < COMMON_HEADER_LENGTH) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR,
                    "Unsupported PDU: version " + version + ", data representation " + drep);
        }
        byte[] body = new byte[fragLength - COMMON_HEADER_LENGTH];
        in.readFully(body);
        int bodyLength = body.length - (authLength > 0 ? authLength + 8 : 0);
        if (bodyLength < 0) {
            throw new DComException(HResultErrorCode.RPC_S_PROTOCOL_ERROR, "Bad auth length " + authLength);
        }
        return new PduInput(ptype, callId, Unpooled.wrappedBuffer(body, 0, bodyLength));
    }

    @Override
    public synchronized void close() throws IOException {
        contextIds.clear();
        socket.close();
    }

    @Override
    public String toString() {
        return "TcpRpcConnection [" + host + ":" + port + "]";
    }
}
