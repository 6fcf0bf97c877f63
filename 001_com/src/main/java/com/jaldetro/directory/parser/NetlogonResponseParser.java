/*
 * Decodes a Netlogon response byte array into a NetlogonResponse. The constructor wraps the bytes,
 * and parse reads fields in a fixed order: a little-endian opcode, a skipped 16-bit field, flags,
 * a 16-byte domain GUID, then eight compressed DNS-style names. The ntVerFlags given to the
 * constructor decide whether parse also tries to read a DC socket address and a next closest site
 * name, and the count of bytes left decides whether each one is present. Each parse call reads on
 * from the buffer's current reader index.
 */
package com.jaldetro.directory.parser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetlogonResponseParser {
	private final static Logger logger = LogManager.getLogger();

    /**
     * One size byte plus a 16-byte socket address.
     */
    private final static int SOCK_ADDR_AND_SIZE_BYTE_COUNT = 17;
    /**
     * Bytes expected to remain at the end of the response after all optional fields.
     */
    private final static int VERSION_AND_TOKEN_BYTE_COUNT = 8;

    private int ntVerFlags;
    private ByteBuf buffer = null;
    private NetlogonResponse response = null;

    public NetlogonResponseParser(int ntVerFlags, byte[] bytes) {
        this.ntVerFlags = ntVerFlags;
        buffer = Unpooled.wrappedBuffer(bytes);
        response = new NetlogonResponse();
    }

    public NetlogonResponse parse() throws Exception {
        response.setOpcode(buffer.readShortLE());
        // The two bytes between opcode and flags are read and dropped to keep the reader aligned.
        buffer.readShortLE(); 
        response.setFlags(buffer.readIntLE());
        byte[] domainGuid = new byte[16];
        buffer.readBytes(domainGuid);
        response.setDomainGuid(domainGuid);
        String dnsForestName = readRfc1035CompressedString(buffer);
		response.setDnsForestName(dnsForestName);
        String dnsDomainName = readRfc1035CompressedString(buffer);
		response.setDnsDomainName(dnsDomainName);
        String dnsHostName = readRfc1035CompressedString(buffer);
		response.setDnsHostName(dnsHostName);
        String netbiosDomainName = readRfc1035CompressedString(buffer);
		response.setNetbiosDomainName(netbiosDomainName);
        String netbiosComputerName = readRfc1035CompressedString(buffer);
		response.setNetbiosComputerName(netbiosComputerName);
        String userName = readRfc1035CompressedString(buffer);
        response.setUserName(userName);
        String dcSiteName = readRfc1035CompressedString(buffer);
        response.setDcSiteName(dcSiteName);
        String clientSiteName = readRfc1035CompressedString(buffer);
        response.setClientSiteName(clientSiteName);

        // response carries the DC socket address
        if ((ntVerFlags & 8) != 0) {
            int readableBytes = buffer.readableBytes();
            // Exactly 8 bytes left means the address is absent. Fewer than 17 + 8 = 25, but not 8,
            // is unexpected and the address is skipped. With 25 or more, the size byte and 16
            // address bytes are read.
            if (readableBytes == VERSION_AND_TOKEN_BYTE_COUNT) {
            	logger.debug("Response from {} doesn't contain an IP address.", dnsHostName);
            } else if (readableBytes < (SOCK_ADDR_AND_SIZE_BYTE_COUNT + 8)) {
            	logger.warn("Response from {} doesn't contain an IP address. Unexpected bytes remaining {}.",
            			dnsHostName, readableBytes);
            } else {
                byte dcSockAddrSize = buffer.readByte();
                response.setDcSockAddrSize(dcSockAddrSize);
                // Always reads 16 bytes, whatever the size byte says.
                byte[] dcSockAddr = new byte[16];
                buffer.readBytes(dcSockAddr);
                response.setDcSockAddr(dcSockAddr);
            }
        }

        // response carries the next closest site name
        if ((ntVerFlags & 0x10) != 0) {
            int readableBytes = buffer.readableBytes();
            // More than the trailing 8 bytes means a name comes before them.
            if (readableBytes > VERSION_AND_TOKEN_BYTE_COUNT) {
                String nextClosestSiteName = readRfc1035CompressedString(buffer);
                response.setNextClosestSiteName(nextClosestSiteName);
            } else if (readableBytes == VERSION_AND_TOKEN_BYTE_COUNT) {
            	logger.debug("Response from {} doesn't contain next closest site.", dnsHostName);
            } else {
            	logger.warn("Response from {} doesn't contain next closest site. Unexpected bytes remaining {}.",
            			dnsHostName, readableBytes);
            }
        }

        return response;
    }

    //4.1.3 DNS Compression
    private static String readRfc1035CompressedString(ByteBuf buf) {
        // Reader index to resume at after the first pointer; -1 while no pointer has been
        // followed.
        int position = -1;
        int jumps = 0;

        StringBuilder name = new StringBuilder();
        int len;
        for (len = buf.readUnsignedByte(); buf.isReadable() && len != 0; len = buf
                        .readUnsignedByte()) {
            boolean pointer = (len & 0xc0) == 0xc0;
            if (pointer) {
                // Limits pointer hops to the buffer size, so a loop of pointers ends in an
                // exception instead of running forever.
                if (++jumps > buf.writerIndex()) {
                    throw new IndexOutOfBoundsException("Too many compression pointers in name");
                }
                if (position == -1) {
                    // After the first pointer byte is read, readerIndex sits on the second one, so
                    // adding 1 gives the position just past the pointer. Only the first pointer is
                    // recorded, because later jumps must not change where the caller resumes.
                    position = buf.readerIndex() + 1;
                }
                // The low six bits of the first byte and all of the second form a 14-bit offset,
                // e.g. bytes 0xC0 0x0C give offset 12.
                int offset = (len & 0x3f) << 8 | buf.readUnsignedByte();
                if (offset >= buf.writerIndex()) {
                    throw new IndexOutOfBoundsException("Compression pointer " + offset
                                    + " is outside of the response of " + buf.writerIndex() + " bytes");
                }
                buf.readerIndex(offset);
            } else {
                // Rejects a label longer than the bytes left, so toString never reads past the
                // written data.
                if (len > buf.readableBytes()) {
                    throw new IndexOutOfBoundsException("Label length " + len
                                    + " exceeds remaining " + buf.readableBytes() + " bytes");
                }
                name.append(buf.toString(buf.readerIndex(), len, CharsetUtil.UTF_8))
                                .append(".");
                buf.skipBytes(len);
            }
        }
        // Moves the reader back to just after the pointer so the next field is read from the right
        // place.
        if (position != -1) {
            buf.readerIndex(position);
        }
        if (name.length() == 0) {
            return null;
        }
        // Drops the trailing dot added after the last label.
        return name.substring(0, name.length() - 1);
    }

}
