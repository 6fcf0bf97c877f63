package com.jaldetro.directory.parser;

import com.jaldetro.directory.model.ForestTrustDomain;
import com.jaldetro.directory.model.ForestTrustInfo;
import com.jaldetro.directory.util.ActiveDirectoryUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

/**
 * Decodes msDS-TrustForestTrustInfo: a version, a record count, then records of length, flags,
 * timestamp, type and data. Type 0 records hold a top-level name and type 1 records a name excluded from them; type 2 records hold a
 * domain's SID, DNS name and NetBIOS name. Integers are little-endian, names UTF-8 with a length
 * in front.
 */
public class ForestTrustInfoParser {

    static final int RECORD_TOP_LEVEL_NAME = 0;
    static final int RECORD_TOP_LEVEL_NAME_EX = 1;
    static final int RECORD_DOMAIN_INFO = 2;

    private final ByteBuf buffer;

    public ForestTrustInfoParser(byte[] bytes) {
        buffer = Unpooled.wrappedBuffer(bytes);
    }

    public ForestTrustInfo parse() throws Exception {
        ForestTrustInfo info = new ForestTrustInfo();
        buffer.readIntLE(); // version
        long count = buffer.readUnsignedIntLE();
        for (long i = 0; i < count; i++) {
            long length = buffer.readUnsignedIntLE();
            if (length > buffer.readableBytes()) {
                throw new IndexOutOfBoundsException("Forest trust record length " + length + " exceeds remaining "
                        + buffer.readableBytes() + " bytes");
            }
            ByteBuf record = buffer.readSlice((int) length);
            record.readIntLE(); // flags
            record.readLongLE(); // timestamp
            int type = record.readUnsignedByte();
            if (type == RECORD_TOP_LEVEL_NAME) {
                info.getTopLevelNames().add(readString(record));
            } else if (type == RECORD_TOP_LEVEL_NAME_EX) {
                info.getExcludedNames().add(readString(record));
            } else if (type == RECORD_DOMAIN_INFO) {
                int sidLength = (int) record.readUnsignedIntLE();
                byte[] sid = new byte[sidLength];
                record.readBytes(sid);
                String dnsName = readString(record);
                String netbiosName = readString(record);
                info.getForestTrustDomains().add(
                        new ForestTrustDomain(ActiveDirectoryUtil.getSidAsString(sid), dnsName, netbiosName));
            }
        }
        return info;
    }

    private static String readString(ByteBuf buf) {
        int length = (int) buf.readUnsignedIntLE();
        return buf.readCharSequence(length, CharsetUtil.UTF_8).toString();
    }
}
