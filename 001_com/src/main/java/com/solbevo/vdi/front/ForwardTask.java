/*
 * Relays one client request to a backend over AJP 1.3 and copies the backend's reply onto the
 * client response. run borrows a connection from the service and hands it to forward. forward
 * writes the packet built by forwardRequest and the first body chunk, then loops over packets from
 * the server: headers set the status and header fields, body chunks go straight to the response
 * stream, and body requests pull more of the client body through sendBodyChunk. The
 * end-of-response packet decides whether run returns the connection to the pool or discards it.
 * packet, writeInt and writeString build outgoing frames, and Reader decodes incoming ones.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;
import com.solbevo.vdi.ob.tunnelservice.TunnelConnection;
import com.solbevo.vdi.ob.tunnelservice.TunnelRequest;
import com.solbevo.vdi.ob.tunnelservice.TunnelTracing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import simple.http.Response;

/**
 * Forwards one request to the AJP server of a SimpleAJPService (AJP 1.3: a forward-request
 * packet, the body in data packets as the server asks for them) and writes the server's answer
 * (headers, body chunks, end of response) to the client.
 */
public class ForwardTask implements Runnable {

    private static final Logger logger = Logger.getLogger(ForwardTask.class);

    /**
     * Largest AJP packet, counting the 4-byte header that packet adds, so a payload may be at most
     * 8188 bytes.
     */
    private static final int MAX_PACKET = 8192;
    /**
     * Body bytes per data packet: 8192 less the 4-byte packet header and the 2-byte length that
     * sendBodyChunk writes before the data, which gives 8186.
     */
    private static final int MAX_CHUNK = MAX_PACKET - 6;

    /** Method codes of the forward-request packet, by method name. */
    private static final List<String> METHODS = Arrays.asList(
            null, "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE");

    /** Request headers that have a code, by code - 0xA001. */
    private static final List<String> REQUEST_HEADERS = Arrays.asList(
            "accept", "accept-charset", "accept-encoding", "accept-language", "authorization",
            "connection", "content-type", "content-length", "cookie", "cookie2", "host", "pragma",
            "referer", "user-agent");

    /** Response headers that have a code, by code - 0xA001. */
    private static final List<String> RESPONSE_HEADERS = Arrays.asList(
            "Content-Type", "Content-Language", "Content-Length", "Date", "Last-Modified", "Location",
            "Set-Cookie", "Set-Cookie2", "Servlet-Engine", "Status", "WWW-Authenticate");

    private final SimpleAJPService service;
    private final String label;
    private final TunnelRequest request;
    private final RequestContext context;

    public ForwardTask(SimpleAJPService service, String label, TunnelRequest request, RequestContext context) {
        this.service = service;
        this.label = label;
        this.request = request;
        this.context = context;
    }

    @Override
    public void run() {
        // The push here and the pop in finally stay paired even when forwarding throws.
        NDC.push(label);
        TunnelConnection connection = null;
        boolean reusable = false;
        try {
            connection = service.openConnection(service.address);
            reusable = forward(connection);
        } catch (RuntimeException | IOException e) {
            logger.error("Forwarding failed: " + e.getMessage());
            if (!context.response.isCommitted()) {
                // Once the response is committed its status and headers are out, so a 504 can only
                // be sent before that point.
                context.sendResponse(ResponseStatus.STATUS_504_GATEWAY_TIMEOUT, true);
            }
        } finally {
            if (connection != null) {
                // reusable is true only when forward reached an end-of-response packet asking for
                // reuse. After an exception or a 400 the stream position is unknown, so the
                // connection is discarded.
                if (reusable) {
                    service.releaseConnection(connection);
                } else {
                    service.connectionPool.discard(connection);
                }
            }
            // finish does nothing if sendResponse already finished the context, so this call is
            // harmless after a 400 or 504.
            context.finish(ResponseStatus.fromCode(context.response.getCode()));
            NDC.pop();
        }
    }

    /**
     * @return true when the server allows the connection to be reused
     */
    private boolean forward(TunnelConnection connection) throws IOException {
        OutputStream out = connection.getOutputStream();
        DataInputStream in = new DataInputStream(connection.getInputStream());
        InputStream body = context.request.getInputStream();
        // A missing or non-numeric Content-Length counts as 0, and a negative one also sends no
        // body because of the remaining > 0 tests.
        long remaining = contentLength();
        if (!request.acceptsBody(remaining)) {
            context.sendResponse(ResponseStatus.STATUS_400_BAD_REQUEST, true);
            return false;
        }
        // Packing the forward request throws IOException when it exceeds 8188 bytes, for example
        // with many long headers, and run then answers 504.
        out.write(packet(forwardRequest()));
        if (remaining > 0) {
            // The first body chunk, up to 8186 bytes, follows the forward request without waiting
            // for a request from the server. Later chunks are sent only on message 6.
            remaining -= sendBodyChunk(out, body, remaining, MAX_CHUNK);
        }
        out.flush();
        Response response = context.response;
        while (true) {
            int magic = in.readUnsignedShort();
            if (magic != 0x4142) {
                throw new IOException("Bad AJP packet from server");
            }
            // Each server packet is the 2-byte marker checked above, a 2-byte payload length, then
            // the payload, whose first byte is the message type.
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            Reader r = new Reader(payload);
            int type = r.readByte();
            switch (type) {
                case 4: // send headers
                    response.setCode(r.readInt());
                    response.setText(r.readString());
                    int n = r.readInt();
                    for (int i = 0; i < n; i++) {
                        int code = r.peekInt();
                        String name;
                        // Coded names start with the byte 0xA0, as in 0xA001 for Content-Type. A
                        // plain name begins with its 2-byte length instead, which is far below
                        // 0xA000 for any real header name.
                        if ((code & 0xFF00) == 0xA000) {
                            r.readInt();
                            // Code 0xA003 gives index 2, Content-Length. A low byte of 0 or above
                            // 11 throws IndexOutOfBoundsException, which run catches as a
                            // RuntimeException.
                            name = RESPONSE_HEADERS.get((code & 0xFF) - 1);
                        } else {
                            name = r.readString();
                        }
                        response.add(name, r.readString());
                    }
                    // Committing sends status and headers before any body chunk is written to the
                    // stream.
                    response.commit();
                    break;
                case 3: // body chunk
                    int len = r.readInt();
                    // The chunk is written straight from the payload array, starting just after
                    // its length field.
                    response.getOutputStream().write(payload, r.pos, len);
                    if (TunnelTracing.isTraceContents()) {
                        logger.trace("AJP body chunk of {} bytes", len);
                    }
                    break;
                case 6: // server asks for more body
                    int wanted = r.readInt();
                    if (remaining > 0) {
                        // Sends no more than the server asked for and never more than one packet
                        // holds. For example, wanted 2000 and remaining 5000 sends 2000 and leaves
                        // 3000.
                        remaining -= sendBodyChunk(out, body, remaining, Math.min(wanted, MAX_CHUNK));
                    } else {
                        // With nothing left to send, an empty payload tells the server the body is
                        // over.
                        out.write(packet(new byte[0]));
                    }
                    out.flush();
                    break;
                case 5: // end of response
                    // The byte after the type is 1 when the server lets the connection be reused.
                    return r.readByte() == 1;
                default:
                    throw new IOException("Unexpected AJP message " + type);
            }
        }
    }

    private long contentLength() {
        String value = context.request.getValue("Content-Length");
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked. Example: remaining 10000 and max 8186
     * sends 8186 and returns it, leaving 1814. If the body ends before any byte is read, an empty
     * chunk goes out and the whole remaining count is returned, so the caller's remaining drops to
     * 0.
     */
    private int sendBodyChunk(OutputStream out, InputStream body, long remaining, int max) throws IOException {
        byte[] buffer = new byte[(int) Math.min(remaining, max)];
        int read = 0;
        while (read < buffer.length) {
            int n = body.read(buffer, read, buffer.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        writeInt(chunk, read);
        chunk.write(buffer, 0, read);
        out.write(packet(chunk.toByteArray()));
        return read > 0 ? read : (int) remaining;
    }

    private byte[] forwardRequest() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        // GET is at index 2 and becomes code 2. An unknown method gives -1 and a null method
        // matches the null at index 0; both are sent as 0xFF, with the name added later as
        // attribute 0x0D.
        int method = METHODS.indexOf(request.getMethod());
        b.write(method > 0 ? method : 0xFF);
        writeString(b, request.getProtocol());
        writeString(b, request.getPath());
        writeString(b, request.getRemoteAddr());
        writeString(b, request.getClientHost());
        writeString(b, request.getRemoteHost());
        writeInt(b, request.getDestinationPort());
        b.write(request.isSecure() ? 1 : 0);
        writeInt(b, request.getHeaderCount());
        for (int i = 0; i < request.getHeaderCount(); i++) {
            String name = request.getHeaderName(i);
            int code = REQUEST_HEADERS.indexOf(name.toLowerCase());
            if (code >= 0) {
                writeInt(b, 0xA001 + code);
            } else {
                writeString(b, name);
            }
            // Header values go out as their raw bytes with length and zero terminator, not
            // re-encoded through writeString.
            byte[] value = request.getHeaderValue(i);
            writeInt(b, value.length);
            b.write(value);
            b.write(0);
        }
        // Optional attributes are each a code byte followed by their strings. 0x0A carries a name
        // and a value, and 0xFF ends the list.
        if (request.getQuery() != null) {
            b.write(0x05);
            writeString(b, request.getQuery());
        }
        if (request.getSslCipherSuite() != null) {
            b.write(0x08);
            writeString(b, request.getSslCipherSuite());
        }
        if (request.getSslSessionId() != null) {
            b.write(0x09);
            writeString(b, request.getSslSessionId());
        }
        if (method <= 0) {
            b.write(0x0D);
            writeString(b, request.getMethod());
        }
        if (request.getCertError() != null) {
            b.write(0x0A);
            writeString(b, "cert-error");
            writeString(b, request.getCertError());
        }
        b.write(0x0A);
        writeString(b, "request-label");
        writeString(b, request.getLabel());
        b.write(0xFF);
        return b.toByteArray();
    }

    private static byte[] packet(byte[] payload) throws IOException {
        // The limit covers the whole packet, so 8188 payload bytes is the most accepted.
        if (payload.length > MAX_PACKET - 4) {
            throw new IOException("AJP request too large");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream(payload.length + 4);
        // 0x12 0x34 marks packets sent to the server, then the 2-byte payload length follows.
        b.write(0x12);
        b.write(0x34);
        writeInt(b, payload.length);
        b.write(payload);
        return b.toByteArray();
    }

    /**
     * Big-endian, and only the low 16 bits of value are kept, so 0xA001 becomes A0 01.
     */
    private static void writeInt(ByteArrayOutputStream b, int value) {
        b.write((value >> 8) & 0xFF);
        b.write(value & 0xFF);
    }

    private static void writeString(ByteArrayOutputStream b, String value) throws IOException {
        if (value == null) {
            // 0xFFFF with no bytes after it marks a null string, which Reader.readString maps back
            // to null.
            writeInt(b, 0xFFFF);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Length of the UTF-8 bytes, the bytes, then a zero: "ab" becomes 00 02 61 62 00.
        writeInt(b, bytes.length);
        b.write(bytes);
        b.write(0);
    }

    /**
     * Reads the fields of a packet from the server.
     */
    private static final class Reader {
        private final byte[] data;
        /**
         * Index of the next unread byte. Reading past the end throws
         * ArrayIndexOutOfBoundsException.
         */
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        int readByte() {
            // Masked so bytes above 0x7F come back as 128..255 rather than negative.
            return data[pos++] & 0xFF;
        }

        int peekInt() {
            // Does not move pos, so forward can test for a coded header name before choosing how
            // to read it.
            return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
        }

        int readInt() {
            int v = peekInt();
            pos += 2;
            return v;
        }

        String readString() {
            int len = readInt();
            if (len == 0xFFFF) {
                return null;
            }
            String s = new String(data, pos, len, StandardCharsets.UTF_8);
            // The extra 1 skips the zero byte that ends each string.
            pos += len + 1;
            return s;
        }
    }
}
