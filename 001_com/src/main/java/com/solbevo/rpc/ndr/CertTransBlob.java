package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * <pre>
 * struct {
 * DWORD cb;
 * [size_is(cb)] BYTE *pb; }
 * CERTTRANSBLOB;
 * </pre>
 */
public class CertTransBlob implements Marshallable {
    private static final Logger log = LogManager.getLogger();

    /**
     * Byte count from the fixed part; maxCount is the separate count that precedes the bytes in
     * the deferred part.
     */
    private long cb;

    private long referentId;

    private long maxCount;

    private byte[] pb;

    public byte[] getPb() {
        return pb;
    }

    
    public CertTransBlob() {
    }

    public CertTransBlob(byte[] pb) {
        setPb(pb);
    }

    /**
     * Null and empty arrays both give cb and maxCount of 0, so marshalDeferred writes no data for
     * them.
     */
    public void setPb(byte[] pb) {
        this.pb = pb;
        if (pb == null || pb.length == 0) {
            this.pb = null;
            this.cb = this.maxCount = 0;
        } else {
            this.cb = this.maxCount = pb.length;
        }
    }

    /**
     * Never returns null; missing data gives an empty array.
     */
    public byte[] getByteArray() {
        if (pb == null || pb.length == 0) {
            return new byte[0];
        }
        return pb;
    }

    public String getString() {
        if (pb == null || pb.length == 0) {
            return "";
        }
        try {
            // Bounded by both cb and the array length, so a cb larger than the data cannot
            // overrun. Example: 10 bytes ending in two zero bytes decode as 8 bytes, i.e. 4 UTF-16
            // characters; only one terminator is removed.
            int length = (int)Math.min(pb.length, cb);
            // Strip off trailing nulls
            if (length > 1 && pb[length-1] == 0 && pb[length-2] == 0) { 
                length = length - 2;
            }
            return new String(pb, 0, length, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            log.error("Failed to decode CA string: {}", Hex.toHexString(pb));
            return "";
        }
    }

    /**
     * Convert the decoded string into a map of name-value properties,
     * encoded as
     * <pre>
     *  name1\nvalue1\n
     * </pre>
     * 
     * If the string cannot be decoded into name-value properties an empty Map is returned
     * 
     * @return case-insensitive map of names to values
     */
    public Map<String, String> getStringNvps() {
        String response = getString();
        // split drops trailing empty strings, so a final newline adds no extra part.
        String[] parts = response.split("\\n");
        if (parts.length < 2) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // An unpaired final name is ignored; a repeated name, in any letter case, keeps the last
        // value.
        for (int idx = 0; idx + 1 < parts.length; idx += 2) {
            result.put(parts[idx], parts[idx + 1]);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("CertTransBlob [cb=%s, referentId=%s, maxCount=%s, pb=%s]", cb, referentId, maxCount,
                Arrays.toString(pb));
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // Only the length and referent sit in the fixed part; the bytes are read in
        // unmarshalDeferred.
        cb = body.readUnsignedIntLE();
        referentId = body.readUnsignedIntLE();
    }

    @Override
    public void unmarshalDeferred(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // A zero referent means no data follows, and pb keeps its previous value.
        if (referentId != 0) {
            maxCount = body.readUnsignedIntLE();
            // The count is checked against the buffer before allocating, so a bad count cannot
            // cause an oversized array.
            if (maxCount > body.readableBytes()) {
                throw new IndexOutOfBoundsException(String.format(
                        "CertTransBlob maxCount %d exceeds readable bytes %d", maxCount, body.readableBytes()));
            }
            pb = new byte[(int) maxCount];
            body.readBytes(pb);
        }
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        ByteBuf bb = pduOutput.getBodyBuf();
        // Only the low 32 bits of cb are written.
        bb.writeIntLE((int) cb);
        pduOutput.writeReferentId(pb);
    }

    @Override
    public void marshalDeferred(PduOutput pduOutput) throws Exception {
        if (maxCount != 0) {
            ByteBuf bb = pduOutput.getBodyBuf();
            bb.writeIntLE((int) maxCount);
            bb.writeBytes(pb);
        }
    }
}
