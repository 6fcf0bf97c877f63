/*
 * Runs an ICertRequestD2 call end to end over TCP against a socket server on the loopback address.
 * serve() accepts one connection, checks that the first PDU is a bind, sends a bind
 * acknowledgement, then answers the next PDU with a caller-chosen reply and hands that request
 * back through a future. pdu() and readPdu() build and read the 16-byte DCE RPC common header. The
 * tests check that a fault becomes a DComException, that a reply stub decodes into
 * Request2Response, and the byte layout the client sends for Request2.
 */
package com.solbevo.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.rpc.classes.certrequestd2.methods.Ping2Request;
import com.solbevo.rpc.classes.certrequestd2.methods.Ping2Response;
import com.solbevo.rpc.classes.certrequestd2.methods.Request2Request;
import com.solbevo.rpc.classes.certrequestd2.methods.Request2Response;
import com.solbevo.rpc.dcom.DComException;
import com.solbevo.rpc.dcom.DComSession;
import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.ndr.CertTransBlob;
import com.solbevo.rpc.ndr.DwordPrimitive;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.MethodCall;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.PduSyntaxId;
import com.solbevo.rpc.pdu.PresentationContext;
import com.solbevo.rpc.transport.TcpRpcConnection;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

/**
 * Requesting a certificate with ICertRequestD2::Request2 over TCP: bind, request, reply. The CA
 * (a Windows host) is played by a socket on this machine that checks the bytes the client sends
 * and answers with a reply whose stub data the project's own NDR types wrote.
 */
class CertificateRequestRpcTest {

    /**
     * Interface UUID with version 0.0; it is the abstract syntax of each presentation context
     * below.
     */
    static final PduSyntaxId CERT_REQUEST_D2 = new PduSyntaxId("5422fd3a-d4b8-4cef-a12e-e87d4ca22e90", 0, 0);

    /** Reads one PDU, returning its common header and body in one buffer. */
    static ByteBuf readPdu(DataInputStream in) throws Exception {
        byte[] header = new byte[16];
        in.readFully(header);
        // The fragment length is the little-endian 16-bit field at offset 8 of the common header.
        // The code expects it to be at least 16.
        int length = Unpooled.wrappedBuffer(header).getUnsignedShortLE(8);
        // The array is sized to the whole fragment with the header already copied in, so only the
        // remaining length - 16 bytes are read.
        byte[] pdu = Arrays.copyOf(header, length);
        in.readFully(pdu, 16, length - 16);
        return Unpooled.wrappedBuffer(pdu);
    }

    static byte[] pdu(int type, int callId, ByteBuf body) {
        ByteBuf b = Unpooled.buffer();
        // Version 5.0, packet type, flags 3 (first and last fragment), and data representation
        // 0x10 written little-endian, so its first byte marks little-endian integers and ASCII
        // characters.
        b.writeByte(5).writeByte(0).writeByte(type).writeByte(3).writeIntLE(0x10);
        // Fragment length is 16 plus the body, the auth length is 0, and the call id is echoed
        // from the PDU being answered.
        b.writeShortLE(16 + body.readableBytes()).writeShortLE(0).writeIntLE(callId).writeBytes(body);
        // array() returns the whole backing array, so it is cut to writerIndex.
        return Arrays.copyOf(b.array(), b.writerIndex());
    }

    /**
     * Accepts one connection, acknowledges the bind, and answers the first request with a PDU of
     * the given type and body; completes with the request PDU.
     */
    static CompletableFuture<ByteBuf> serve(ServerSocket server, int replyType, ByteBuf replyBody) {
        return CompletableFuture.supplyAsync(() -> {
            // Only one connection is accepted, and it is closed after the reply is written.
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                ByteBuf bind = readPdu(in);
                // Packet type 11 is bind.
                assertEquals(11, bind.getByte(2));
                // Bind-ack body: transmit and receive fragment sizes of 4280, association group 1,
                // a zero-length secondary address plus 2 pad bytes, one result with 3 reserved
                // bytes, result and reason 0 (acceptance), and a 20-byte zeroed transfer syntax.
                ByteBuf ack = Unpooled.buffer().writeShortLE(4280).writeShortLE(4280).writeIntLE(1)
                        .writeShortLE(0).writeShortLE(0).writeByte(1).writeZero(3).writeIntLE(0).writeZero(20);
                // Type 12 is bind_ack; the call id is read from offset 12 of the bind.
                out.write(pdu(12, bind.getIntLE(12), ack));
                ByteBuf request = readPdu(in);
                out.write(pdu(replyType, request.getIntLE(12), replyBody));
                return request;
            } catch (Exception e) {
                // A failure inside the server shows only through the returned future.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void reportsFaultFromServer() throws Exception {
        // Fault body: alloc hint, context, cancel count, reserved, status 5 (access denied).
        ByteBuf fault = Unpooled.buffer().writeIntLE(0).writeIntLE(0).writeIntLE(5).writeIntLE(0);
        // Port 0 picks a free port; the backlog is 1 because serve() accepts a single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                DComSession session = new DComSession("127.0.0.1", server.getLocalPort())) {
            // Type 3 is fault; this test does not wait on the server's future.
            serve(server, 3, fault);
            PresentationContext pctx = new PresentationContext(session, CERT_REQUEST_D2, PduSyntaxId.NDR_32BIT_V2);
            TcpRpcConnection connection = session.getEpmapConnection(pctx);
            // call() binds, sends Ping2, and turns the fault PDU into a DComException.
            DComException e = assertThrows(DComException.class, () -> new MethodCall<>(session, connection, pctx,
                    new Ping2Request(connection, Uuid.randomUUID(), null), new Ping2Response(connection)).call());
            // Win32 status 5 appears as an HRESULT with the failure bit and facility 7:
            // 0x80070005.
            assertEquals(0x80070005, e.getHResult().getValue());
        }
    }

    @Test
    void emptyBlobMarshalsLikeAbsentBlob() throws Exception {
        PduOutput empty = new PduOutput();
        new CertTransBlob(new byte[0]).marshal(empty);
        PduOutput absent = new PduOutput();
        new CertTransBlob().marshal(absent);
        // A zero-length array must write the same bytes as a blob built without data.
        assertEquals(absent.getBodyBuf(), empty.getBodyBuf());
    }

    @Test
    void requestsCertificate() throws Exception {
        // One EC key pair is both subject key and signer of the CSR and of the certificate; later
        // only the certificate's subject name is checked.
        KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withECDSA");
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=desktop1"), kp.getPublic())
                .build(signer.build(kp.getPrivate())).getEncoded();
        // Serial 1, valid from now for 3,600,000 ms, one hour.
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Example CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 3600_000), new X500Name("CN=desktop1"), kp.getPublic())
                .build(signer.build(kp.getPrivate())).getEncoded();

        // Reply stub: ORPCTHAT, request ID, disposition, three blobs, HRESULT.
        PduOutput reply = new PduOutput();
        // Eight zero bytes: ORPCTHAT flags and a null extensions pointer.
        reply.getBodyBuf().writeZero(8);
        new DwordPrimitive(7).marshal(reply);
        new DwordPrimitive(Request2Response.CR_DISP_ISSUED).marshal(reply);
        // An empty chain blob comes first, then the encoded certificate.
        new CertTransBlob().marshal(reply);
        new CertTransBlob(cert).marshal(reply);
        // The certificate's bytes can end at any offset, so the stream is realigned to 4 before
        // the next blob's length word.
        reply.pad4();
        // 6 characters plus NUL make 7 UTF-16 units, 14 bytes; getDispositionMessage later returns
        // "Issued" without the NUL.
        new CertTransBlob("Issued\0".getBytes(StandardCharsets.UTF_16LE)).marshal(reply);
        new HResult(0).marshal(reply);

        Uuid ipid = Uuid.randomUUID();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Response header after the common header: the allocation hint equals the stub length,
            // then 4 zero bytes for context id 0, cancel count and reserved.
            ByteBuf resp = Unpooled.buffer().writeIntLE(reply.getBodyBuf().readableBytes()).writeIntLE(0)
                    .writeBytes(reply.getBodyBuf());
            // Type 2 is response; the future completes with the client's Request2 PDU.
            CompletableFuture<ByteBuf> sent = serve(server, 2, resp);

            try (DComSession session = new DComSession("127.0.0.1", server.getLocalPort())) {
                PresentationContext pctx = new PresentationContext(session, CERT_REQUEST_D2, PduSyntaxId.NDR_32BIT_V2);
                TcpRpcConnection connection = session.getEpmapConnection(pctx);
                // call() binds, sends Request2, and decodes the response stub into
                // Request2Response.
                Request2Response response = new MethodCall<>(session, connection, pctx,
                        new Request2Request(connection, ipid, "Example CA", Request2Request.CR_IN_PKCS10, new CertTransBlob(csr)),
                        new Request2Response(connection)).call();

                assertEquals("CN=desktop1", response.getEncodedCert().getSubjectX500Principal().getName());
                assertEquals(Request2Response.CR_DISP_ISSUED, response.getDisposition().getValue());
                assertEquals("Issued", response.getDispositionMessage());
            }

            // Request PDU: type 0, object UUID flag, opnum 6, the IPID, then the stub data.
            ByteBuf req = sent.get();
            assertEquals(0, req.getByte(2));
            // 0x83 is first and last fragment (3) plus the object-UUID flag (0x80).
            assertEquals(0x83, req.getUnsignedByte(3));
            // Request header: allocation hint at 16, context id at 20, opnum at 22; Request2 goes
            // out as opnum 6.
            assertEquals(6, req.getUnsignedShortLE(22));
            byte[] object = new byte[16];
            // The object UUID at offset 24 is the IPID in little-endian byte order.
            req.getBytes(24, object);
            assertArrayEquals(ipid.getUuidBytesLE(), object);
            // The stub starts at 40 = 16 common header + 8 request fields + 16 object UUID.
            ByteBuf stub = req.slice(40, req.readableBytes() - 40);
            // ORPCTHIS opens with COM version 5.7; its 32 bytes (version, flags, reserved,
            // causality id, extensions pointer) put the CA name at offset 32.
            assertEquals(5, stub.getUnsignedShortLE(0));
            assertEquals(7, stub.getUnsignedShortLE(2));
            // [unique, string] CA name: referent, max count, offset, actual count, UTF-16LE + NUL.
            assertEquals(0x20000, stub.getIntLE(32));
            // "Example CA" has 10 characters, plus NUL 11 units, so the 22 bytes end at 48 + 22 =
            // 70.
            assertEquals(11, stub.getIntLE(36));
            assertEquals(0, stub.getIntLE(40));
            assertEquals(11, stub.getIntLE(44));
            assertEquals("Example CA\0", stub.toString(48, 22, StandardCharsets.UTF_16LE));
            // Padded to 4 after 70 bytes: flags, null serial number, request ID 0, null attributes.
            assertEquals(Request2Request.CR_IN_PKCS10, stub.getIntLE(72));
            assertEquals(0, stub.getIntLE(76));
            assertEquals(0, stub.getIntLE(80));
            assertEquals(0, stub.getIntLE(84));
            // CERTTRANSBLOB: cb, referent, then the conformant byte array.
            assertEquals(csr.length, stub.getIntLE(88));
            // The null serial number and attributes take no referent id, so the blob's pointer is
            // the second one issued, 4 after 0x20000.
            assertEquals(0x20004, stub.getIntLE(92));
            assertEquals(csr.length, stub.getIntLE(96));
            byte[] blob = new byte[csr.length];
            // The bytes follow cb, referent and max count: 88 + 12 = 100.
            stub.getBytes(100, blob);
            assertArrayEquals(csr, blob);
        }
    }
}
