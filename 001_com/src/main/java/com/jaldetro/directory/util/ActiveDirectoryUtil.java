package com.jaldetro.directory.util;

import com.jaldetro.directory.model.AdDomain;

import com.unboundid.ldap.sdk.DN;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for LDAP data in the forms Active Directory uses: SIDs, GUIDs, generalized time, filter
 * escaping and DN comparison.
 */
public class ActiveDirectoryUtil {
    private static final Logger logger = LogManager.getLogger();

    private static final String LDAPS = "ldaps";

    private ActiveDirectoryUtil() {
    }

    /**
     * True for the protocol "ldaps" or a URI starting "ldaps://", ignoring case.
     */
    public static boolean isLdaps(String protocolOrUri) {
        if (protocolOrUri == null) {
            return false;
        }
        String p = protocolOrUri.trim().toLowerCase(Locale.ROOT);
        return p.equals(LDAPS) || p.startsWith(LDAPS + "://");
    }

    /**
     * The Kerberos principal of an account: the login name at the domain suffix in upper case, for
     * example "svc@EXAMPLE.COM". A login name that already holds a realm is kept with the realm in
     * upper case.
     */
    public static String buildKerberosUsername(AdDomain domain, String loginName) {
        int at = loginName.indexOf('@');
        if (at >= 0) {
            return loginName.substring(0, at) + "@" + loginName.substring(at + 1).toUpperCase(Locale.ROOT);
        }
        return loginName + "@" + domain.getSuffix().toUpperCase(Locale.ROOT);
    }

    /**
     * Spreads a value by up to +-factor of itself, so periodic work on many servers does not line
     * up. Example: 100 with factor 0.1 gives 90 to 110.
     */
    public static int applyJitter(int value, double factor) {
        int range = (int) Math.round(value * factor);
        if (range <= 0) {
            return value;
        }
        return value - range + ThreadLocalRandom.current().nextInt(2 * range + 1);
    }

    public static void closeContext(Context ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                logger.debug("Failed to close context: {}", e.getMessage());
            }
        }
    }

    public static void closeNamingEnumeration(NamingEnumeration<?> namingEnum) {
        if (namingEnum != null) {
            try {
                namingEnum.close();
            } catch (NamingException e) {
                logger.debug("Failed to close naming enumeration: {}", e.getMessage());
            }
        }
    }

    /**
     * True when both name the same entry: DN syntax, case and spacing are normalised. Two nulls
     * are equal; a value that is not a DN is compared as text, ignoring case.
     */
    public static boolean compareDn(String dn1, String dn2) {
        if (dn1 == null || dn2 == null) {
            return dn1 == dn2;
        }
        try {
            return new DN(dn1).equals(new DN(dn2));
        } catch (Exception e) {
            return dn1.equalsIgnoreCase(dn2);
        }
    }

    /**
     * The 4 little-endian bytes of the value as filter escapes, for example 0x16 gives
     * "\16\00\00\00".
     */
    public static String escapeBytesForSearchFilter(int value) {
        return escapeBytesForSearchFilter(new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16),
                (byte) (value >> 24)});
    }

    public static String escapeBytesForSearchFilter(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("\\%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Escapes the backslash and NUL; run before {@link #escapeForSearchFilter(String)}.
     */
    public static String escapeSpecialCharacters(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\5c").replace("\u0000", "\\00");
    }

    /**
     * Escapes '*', '(' and ')' so the value matches literally in a filter. Backslashes are left to
     * {@link #escapeSpecialCharacters(String)}.
     */
    public static String escapeForSearchFilter(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
    }

    /**
     * Both escapes, for a value placed in a filter.
     */
    public static String escapeFilterValue(String value) {
        return escapeForSearchFilter(escapeSpecialCharacters(value));
    }

    /**
     * The first value of the attribute, or null when it is missing.
     */
    public static Object getAttribute(Attributes attrs, String name) throws NamingException {
        if (attrs == null) {
            return null;
        }
        Attribute attr = attrs.get(name);
        if (attr == null || attr.size() == 0) {
            return null;
        }
        return attr.get();
    }

    /**
     * Reads a generalized time value such as "20240131120000.0Z" as a UTC date; null when missing
     * or not parseable.
     */
    public static Date getDateAttrInUTC(Attributes attrs, String name) throws NamingException {
        Object value = getAttribute(attrs, name);
        if (value == null) {
            return null;
        }
        String s = value.toString();
        String digits = s.length() >= 14 ? s.substring(0, 14) : s;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return fmt.parse(digits);
        } catch (ParseException e) {
            logger.debug("Unparseable time {}={}", name, s);
            return null;
        }
    }

    /**
     * The binary objectSid as text: revision, 48-bit big-endian authority, then little-endian
     * 32-bit sub-authorities, for example S-1-5-21-1004336348-1177238915-682003330-512.
     */
    public static String getSidAsString(byte[] sid) {
        if (sid == null || sid.length < 8) {
            return null;
        }
        StringBuilder sb = new StringBuilder("S-").append(sid[0] & 0xff);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xff);
        }
        sb.append('-').append(authority);
        int count = sid[1] & 0xff;
        for (int i = 0; i < count && 8 + 4 * i + 3 < sid.length; i++) {
            int off = 8 + 4 * i;
            long sub = (sid[off] & 0xffL) | (sid[off + 1] & 0xffL) << 8 | (sid[off + 2] & 0xffL) << 16
                    | (sid[off + 3] & 0xffL) << 24;
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    /**
     * The binary objectGUID in its usual text form; the first three fields are little-endian.
     */
    public static String getGuidAsString(byte[] guid) {
        if (guid == null || guid.length != 16) {
            return null;
        }
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02x", guid[order[i]] & 0xff));
        }
        return sb.toString();
    }

    /**
     * The text GUID as the bytes objectGUID holds, escaped for a filter.
     */
    public static String escapeGuidForSearchFilter(String guid) {
        String hex = guid.replace("-", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Not a GUID: " + guid);
        }
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[order[i]] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return escapeBytesForSearchFilter(bytes);
    }
}
