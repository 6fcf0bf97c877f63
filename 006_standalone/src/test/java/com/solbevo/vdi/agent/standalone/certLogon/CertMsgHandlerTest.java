/*
 * Drives CertMsgHandler over a pair of Unix domain sockets. The test hands the accepted server end
 * to the handler, writes a length-prefixed SignRequest in two writes 300 ms apart, and reads back
 * a length-prefixed reply. The reply has to be a SignResponse carrying CKR_USER_NOT_LOGGED_IN,
 * which shows that a frame split across reads is reassembled.
 */
package com.solbevo.vdi.agent.standalone.certLogon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CertMsgHandlerTest {

    @TempDir
    Path dir;

    @Test
    void signRequestSentInTwoPartsGetsNotLoggedOnSignResponse() throws Exception {
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
        CertMsgHandler handler = new CertMsgHandler("Linux");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                SocketChannel client = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            client.connect(address);
            // The handler owns the accepted server-side channel, and the test keeps the client end
            // for both directions.
            handler.start(server.accept());

            byte[] request = ("<SignRequest id=\"5\"><SessionId>1</SessionId><EncodedData>AAAA</EncodedData>"
                    + "<PrivateKey>0</PrivateKey><Mechanism>SHA256withRSA</Mechanism></SignRequest>")
                    .getBytes(StandardCharsets.UTF_8);
            int half = request.length / 2;
            // A frame is a 4-byte big-endian length of the whole request followed by the request
            // bytes. Only the first half is sent here, so the handler first sees an incomplete
            // frame; flip readies the buffer for writing.
            client.write(ByteBuffer.allocate(4 + half).putInt(request.length).put(request, 0, half).flip());
            Thread.sleep(300);
            client.write(ByteBuffer.wrap(request, half, request.length - half));

            ByteBuffer head = ByteBuffer.allocate(4);
            // Loops until all 4 header bytes have arrived or the peer closes and read returns -1;
            // anything left in the buffer then means no reply came.
            while (head.hasRemaining() && client.read(head) >= 0) {
            }
            assertEquals(0, head.remaining(), "no reply");
            // The header supplies the body size, so exactly one reply is read.
            ByteBuffer body = ByteBuffer.allocate(head.flip().getInt());
            while (body.hasRemaining() && client.read(body) >= 0) {
            }
            String reply = new String(body.array(), StandardCharsets.UTF_8);
            assertTrue(reply.contains("<SignResponse") && reply.contains("CKR_USER_NOT_LOGGED_IN"), reply);
        } finally {
            // Runs even when an assertion fails, so the handler never outlives the test.
            handler.stop();
        }
    }
}
