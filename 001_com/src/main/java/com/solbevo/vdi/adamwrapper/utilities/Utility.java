package com.solbevo.vdi.adamwrapper.utilities;

import com.solbevo.vdi.adamwrapper.ad.AdAdapter;
import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.adamwrapper.ad.NoTrustAuthException;
import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.ConnectionBroker;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.common.admin.AdminException;
import com.solbevo.vdi.common.admin.AdminUtils;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.commonutils.StringUtil;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.commonutils.Truncate;
import com.solbevo.vdi.domainauth.DomainAuthManager;
import com.solbevo.vdi.domainauth.adminutils.UpdateSingleUserFsp;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is to hold static utility methods
 */
public class Utility {
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final Logger logger = Logger.getLogger(Utility.class);
    private static final String DATE_FORMAT_STRING = "yyyyMMddHHmmss.S'Z'";
    private static final String UTC_STRING = "UTC";

    private static final String NT_DOMAIN_SID_PREFIX = "S-1-5-21-";
    private static final String ENTRA_ID_SID_PREFIX = "S-1-12-1-";
    public static final String CNF_DELIMITER_1 = "\nCNF:";
    public static final String CNF_DELIMITER_2 = "\\0ACNF:";
    public static final String CNF_DELIMITER_3 = "CNF:";

    /**
     * The RDN special characters plus space. tranformToCN turns each match into ".".
     */
    private static final String CHARS_TO_BE_REPLACED_FOR_CN = "[,#+<>;\\\"= ]";

    private static final String DELIMITER_SEMICOLON = ";";
    public static final String DELIMITER_EQUALS = "=";

    public static final String DELIMITER_COLON = ":";
    public static final String NETWORK_ID_KEY = "network_id";

    public static final Set<Character> escapedRFC4514Chars =
        new HashSet<Character>(Arrays.asList(new Character[] { '"', '#', '+', ',', ';', '<', '=', '>', '\\' }));

    /**
     * Attributes whose values cleanseConflictAttrs cuts conflict markers from. Only a DN or CN
     * value can make it drop the whole entry.
     */
    public enum CleanAttrList {
        ATTR_CN("CN"),
        ATTR_DN("DistinguishedName"),
        ATTR_MEMBER("member"),
        ATTR_PAE_ORIGIN("pae-Origin");

        private String attrID;

        CleanAttrList(String attrID) {
            this.attrID = attrID;
        }

        public String getKey() {
            return this.attrID;
        }
    }

    private static final DateFormat dateFormat =
            new SimpleDateFormat(DATE_FORMAT_STRING);
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone(UTC_STRING));
    }

    private static final int MAX_USERNAME_LENGTH = 20;
    /**
     * Used only for the random part added to failed-logon delays.
     */
    private static final Random r = new Random(System.currentTimeMillis());

    private static final Set<ADAMServerException.ADAMServerExceptionsEnum>
            DELAY_ADAM_SERVER_EXCEPTIONS_ENUM_SET =
            Set.of(ADAMServerException.ADAMServerExceptionsEnum.UNKNOWN,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_ACCESS_DENIED_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_ACCOUNT_DISABLED_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_ACCOUNT_EXPIRED_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_ACCOUNT_RESTRICTION_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_BAD_USER_PASSWORD_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_INVALID_WORKSTATION_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_TIME_RESTRICTION_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_UNKNOWN_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_NO_LOGON_SERVERS_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_DOMAIN_CONTROLLER_NOT_FOUND_ERROR,
                    ADAMServerException.ADAMServerExceptionsEnum.ADAM_AUTH_ACCOUNT_LOCKED_OUT_ERROR);

    private static final String PRISM = "PRISM";
    private static final int PRISM_PORT = 9440;

    /**
     * @return String currentTimeInUTCFormat
     */
    public static String currentTimeInUTCFormat() {
        // SimpleDateFormat is not thread-safe, so the shared instance is used only under its own
        // lock. Output is UTC in yyyyMMddHHmmss.S form, followed by a literal Z.
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    public static String formatTimedString(long timeInMillis, String string,
            Locale locale) {
        // A zero time or empty text returns the text unchanged. A null locale falls back to US.
        if (timeInMillis != 0 && !StringUtils.isEmpty(string)) {
            Date time = new Date(timeInMillis);
            if (locale == null) {
                locale = Locale.US;
            }
            int dateStyle = DateFormat.MEDIUM;
            int timeStyle = DateFormat.LONG;
            synchronized (dateFormat) {
                DateFormat df = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
                return df.format(time).toString() + ": " + string;
            }
        }
        return string;
    }

    /**
     * Allocates a random GUID
     *
     * @return String GUID
     */
    public static String allocGUID() {
        UUID uuid = UUID.randomUUID();
        String id = uuid.toString();
        return id;
    }

    /**
     * Converting the name value pairs in String type to Map
     *
     * @param nvps The name value pairs in String type
     * @return Map
     */
    @Deprecated
    public static Map<String, String> getMapFromNVPs(List<String> nvps) {
        Map<String, String> map = Util.nameValuePairAttrFromStringList(nvps, false,  false);
        if (logger.isTraceEnabled()) {
            logger.trace("Name-value pairs to Map(" + map.size() + "): "
                    + Redact.renderMap(map, "gw-pairingSession"));
        }
        return map;
    }

    /**
     * Converting name value pair (NVPs) from Map to String
     * for ADAM interface
     *
     * @param map Map name value pairs
     * @return List of name value pairs
     */
    @Deprecated
    public static List<String> getNVPsFromMap(Map<String, String> map) {
        List<String> nvps = Util.nameValuePairAttrAsStringList(map);
        if (logger.isTraceEnabled()) {
            logger.trace("Map to Name-Value-Pairs: " + nvps.size());
        }
        return nvps;
    }

    /**
     * Allows to compare two strings, expecially object may be null
     * @return 0 if equal, -1 if s1 < s2 or s1 is null, 1 s1 > s2 or s2 null
     */
    public static int compare(String s1, String s2, boolean ignoreCase) {
        // NULL values have less weight
        if (s1 == null) {
            // Nulls sort before any string, and two nulls compare equal.
            return s2 == null ? 0 : -1;
        }
        if (s2 == null) {
            return 1;
        }

        if (ignoreCase) {
            return s1.compareToIgnoreCase(s2);
        }

        return s1.compareTo(s2);
    }

    /**
     * base64 encoding
     *
     * @param input string to be encoded
     * @return plain base64 string
     */
    public static String getBase64EncodedString(String input) {
        String output;
        try {
            byte[] bytes = input.getBytes("UTF-8");
            output = Base64.encodeToString(bytes);
        } catch (UnsupportedEncodingException e1) {
            logger.debug("Failed to encode string in 64 base: " + input);
            output = input;
        }

        return output;
    }

   /**
    * Generate Base64 encoded string for a give byte array
    * @param input
    * @return
    */
   public static String getBase64EncodedString(byte[] input){
      String output = "";
      // null or empty input gives "", never null.
      if(input != null && input.length > 0){
         output = Base64.encodeToString(input);
      }
      return output;
   }

    public static byte[] getBase64DecodedByteArray(String input){
        return  Base64.decodeFromString(input);
    }

    /**
     * base64 encoded string decoding
     *
     * @param base64String string to be decoded
     * @return plain string
     * @throws UnsupportedEncodingException
     */
    public static String getBase64DecodedString(String base64String)
            throws UnsupportedEncodingException {
        return Base64.decode(base64String, "UTF-8");
    }

    /**
     * Get host name
     *
     * @return String name
     */

    public static String getComputerName() throws Exception {
        String name = null;
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            logger.trace("Full local host name: " + hostName);
            // "Host01.corp.example.com" gives "host01". null is returned when the local host name
            // cannot be resolved.
            int i = hostName.indexOf('.');
            // For FQDN name, we only use the host name part
            if (i < 0) {
                name = hostName;
            } else {
                name = hostName.substring(0, i);
            }
        } catch (UnknownHostException e) {
            logger.trace("Failed to get local host name", e);
        }

        if (name != null) {
            name = name.toLowerCase();
        }
        return name;
    }

    /**
     * Unescapes File and VM names from VC
     *
     * Examples:
     * %2fabcd%2fefgh%2fijkl.vmx --> /abcd/efgh/ijkl.vmx
     * %5cabc%5cdef --> \abc\def
     *
     * @param escapedName - File name from VC
     * @return unescapedName - The full file name
     *
     */
    public static String unescapeVCEntityName(String escapedName) {
        if (escapedName == null) {
            return null;
        }
        String unescapedName = new String(escapedName);
        unescapedName = unescapedName.replaceAll("%2f", "/"); // replace %2f with /
        unescapedName = unescapedName.replaceAll("%5c", "\\\\"); // replace %5c with backslash
        // "%25" is decoded last, so "%252f" becomes the literal "%2f" rather than "/". Only the
        // lowercase sequences that escapeVCEntityName writes are decoded.
        unescapedName = unescapedName.replaceAll("%25", "%"); // replace %25 with %
        return unescapedName;
    }

    /**
     * Escapes a filename from VC
     *
     * Examples:
     * /abcd/efgh/ijkl.vmx --> %2fabcd%2fefgh%2fijkl.vmx
     * \abc\def --> %5cabc%5cdef
     *
     * @param unescapedName - File name from VC
     * @return escapedName - The escaped file name
     *
     */
    public static String escapeVCEntityName(String unescapedName) {
        if (unescapedName == null) {
            return null;
        }
        String escapedName = new String(unescapedName);
        // "%" must be escaped first; done later, it would turn the "%5c" and "%2f" just written
        // into "%255c" and "%252f".
        escapedName = escapedName.replace("%", "%25");
        escapedName = escapedName.replace("\\", "%5c");
        escapedName = escapedName.replace("/", "%2f");

        return escapedName;
    }
    /**
     * Validate the input is not null.
     *
     * @param input
     * @param message
     * @throws IllegalArgumentException if the input is null.
     */
    public static final void validateNotNull(Object input, String message) {
        validateArgument(input != null, message);
    }

    public static final void validateNotEmptyOrBlank(String str, String message) {
        validateArgument(!Utility.isBlank(str), message);
    }


    /**
     * @param condition
     * @param message
     */
    public static final void validateArgument(boolean condition, String message) {
        if (!condition) {
            // Every failed check is logged as a warning before it throws.
            logger.warn("Argument validation failed: " + message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Validate the ADAM object name string
     * @throws ADAMServerException
     */
    public static void validateAdamNameString(String str) throws ADAMServerException {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!isValidAlphaNumeric(c) && c != '-') {
                String msg = "Only a-z, A-Z, 0-9, or - are allowed";
                throw new ADAMServerException(ADAMServerException.ERROR_ADAM_INVALID_NAME, msg);
            }
        }
    }

    private static boolean isValidAlphaNumeric(char c) {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
    }

    /*
     * @throws ADAMServerException
     */
    public static void validatePoolNameString(String str) throws ADAMServerException {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, a wider set than
            // validateAdamNameString's ASCII check. An empty string passes both.
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                String msg = "Only a-z, A-Z, 0-9, - or _ are allowed";
                throw new ADAMServerException(ADAMServerException.ERROR_ADAM_INVALID_NAME, msg);
            }
        }
    }

    /**
     * Helper function to load properties file by resource name using the provided class loader.
     *
     * @param loader The class loader to be used for the property retrieval
     * @param filename file to be read
     * @return the loaded property
     * @throws IOException if fails to read the file or file not found
     */
    public static Properties loadProperties(ClassLoader loader, String filename) throws IOException {
        InputStream is = null;
        Properties prop = null;

        try {
            is = loader.getResourceAsStream(filename);

            if (is != null) {
                prop = new Properties();
                prop.load(is);
            }

            // A missing resource is reported as IOException, never as null. The stream is closed
            // in finally on every path.
            if (prop == null) {
                String error = "No such properties file " + filename;
                logger.error(error);
                throw new IOException(error);
            }

            logger.trace(prop.size() + " lines in file " + filename);
            return prop;

        } catch (IOException e) {
            logger.error("Loading property file failed: " + filename);
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Convert SID to a string for search filter.
     *
     * @param sid in long string format
     * @return a string for LDAP search
     */
    public static String convertSidToLdapFilterForm(String sid) {
        // Any parse failure falls back to escaping the SID text as an ordinary filter value. That
        // includes a non-numeric part, too many parts, or fewer than four parts. Example:
        // "S-1-5-32-544" gives "\01\02\00\00\00\00\00\05\20\00\00\00\20\02\00\00".
        String hexString = null;
        try {
            ByteBuffer bb = getSidAsByteBuffer(sid);
            if (bb.remaining() > 0) {
                hexString = getSidInLdapFilterForm(bb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (hexString == null) ? escapeLdapFilter(sid) : hexString;
    }

    public static Date getDateFromGeneralizedTime(String generalizedTime, SimpleDateFormat df) {
        return Util.getDateFromGeneralizedTime(generalizedTime, df);
    }

    private static class EscapeFilter {
        private final char ch;
        private final String replacement;

        private EscapeFilter(char ch, String replacement) {
            this.ch = ch;
            this.replacement = replacement;
        }

        private static final EscapeFilter[] ESCAPE_FILTER = {
            new EscapeFilter('*', "\\2A"),
            new EscapeFilter('(', "\\28"),
            new EscapeFilter(')', "\\29"),
            new EscapeFilter('\\', "\\5C"),
            new EscapeFilter('\0', "\\00"),
        };

        public static void append(StringBuffer buf, char c) {
            // Characters not in the table are appended unchanged.
            for (EscapeFilter q : ESCAPE_FILTER) {
                if (q.ch == c) {
                    buf.append(q.replacement);
                    return;
                }
            }
            buf.append(c);
        }
    }

    /**
     * Escape all occurrences of the '*', '\', '(', ')' and NUL characters with the corresponding escape
     * sequence defined in RFC2254. This makes the string safe to be used in LDAP
     *
     * @param value to be escaped
     * @return escaped value
     */
    public static String escapeLdapFilter(String value) {
        // Example: "a*(b)" gives "a\2A\28b\29". Backslash and NUL are escaped as well.
        if (value == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        for (char c : value.toCharArray()) {
            EscapeFilter.append(buf, c);
        }

        return buf.toString();
    }

    private static String getSidInLdapFilterForm(ByteBuffer bb) {
        StringBuffer byteSID = new StringBuffer();

        while (bb.hasRemaining()) {
            int j = bb.get() & 0xff;

            // Pads to two digits so every byte is written as a backslash plus exactly two
            // lowercase hex digits.
            if (j <= 0x0F) {
                byteSID.append("\\0").append(Integer.toHexString(j));
            } else {
                byteSID.append("\\").append(Integer.toHexString(j));
            }
        }

        return byteSID.toString();
    }

    /**
     * Builds the binary SID in this order: a revision byte, a sub-authority count, a 6-byte
     * big-endian authority, then each sub-authority as 4 little-endian bytes. Example:
     * "S-1-5-32-544" becomes 01 02 00 00 00 00 00 05 20 00 00 00 20 02 00 00. A string with fewer
     * than four dash-separated parts writes nothing, so the returned buffer is empty.
     */
    private static ByteBuffer getSidAsByteBuffer(String strSID) {
        byte version;
        int count;
        long authority, val;
        String[] comp;
        int i;
        // 256 bytes hold the 8-byte header plus up to 62 sub-authorities. More parts than that
        // throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(256);

        if (strSID != null) {
            comp = strSID.split("-");
            count = comp.length;

            if (count > 3) {
                version = Byte.parseByte(comp[1]);
                bb.put(version);
                // Every part after the authority is a sub-authority, so the count leaves out the
                // "S", revision and authority parts.
                bb.put((byte) ((count - 3) & 0xff));

                authority = Long.parseLong(comp[2]);
                bb.put(getLongAsByteBuffer(authority, ByteOrder.BIG_ENDIAN, 6));

                for (i = 3; i < count; i++) {
                    val = Long.parseLong(comp[i]);
                    bb.put(getLongAsByteBuffer(val, ByteOrder.LITTLE_ENDIAN, 4));
                }
            }
        }

        bb.flip(); // Limit to the written bytes for reading
        return bb;
    }

    /**
     * Convert a GUID in string format to the equivalent string with every byte escaped
     *
     * @param guid of form 850361CE24A4CB4F8F730A49D9FF591A
     * @return string form of guid
     */
    public static String convertGuidToFilterForm(String guid) {
        if (guid == null) {
            return null;
        }
        String sep = "\\";
        StringBuilder resultBuilder = new StringBuilder();
        // Each pair of characters gets a leading backslash, so "850361CE" becomes "\85\03\61\CE".
        // An odd trailing character is dropped.
        for (int i = 0; i < guid.length() - 1; i += 2) {
            resultBuilder.append(sep);
            resultBuilder.append(guid.charAt(i));
            resultBuilder.append(guid.charAt(i + 1));
        }
        return resultBuilder.toString();
    }

    public static String convertGuidToRFC4122Form(String guid) {
        // Strips the first and last characters, such as braces, so the input needs at least two
        // characters.
        return guid.substring(1, guid.length() - 1);
    }

    /*
     * @return hex form of guid
     */
    public static String convertGuidToHexForm(String guid) {
        if (guid == null) {
            return null;
        }

        // A braced "{...}" form loses its first and last characters. Anything that does not then
        // split into five groups gives null.
        if (guid.contains("{")) {
            guid = guid.substring(1, guid.length() - 1);
        }

        String[] comp = guid.split("-");
        if (comp.length != 5) {
            return null;
        }

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Reverses the byte order of the first three groups by copying character pairs from
            // the end. Groups 4 and 5 are copied as they are. Example:
            // "CE610385-A424-4FCB-8F73-0A49D9FF591A" gives "850361CE24A4CB4F8F730A49D9FF591A". A
            // group of odd length loses its first character.
            for (int j = comp[i].length() - 1; j > 0; j -= 2) {
                hexString.append(comp[i].charAt(j - 1));
                hexString.append(comp[i].charAt(j));
            }
        }

        hexString.append(comp[3]);
        hexString.append(comp[4]);

        return hexString.toString();
    }

    /**
     * Converts a hex guid into RFC4122 form (including dashes).
     *
     * @param guid a String representation of a GUID in hexadecimal form eg 850361CE24A4CB4F8F730A49D9FF591A
     * @return a String in RFC4122 form eg CE610385-A424-4FCB-8F73-0A49D9FF591A
     */
    public static String convertHexGuidToRFC4122Format(String guid) {
        // Input that is not exactly 32 characters, null included, is returned unchanged.
        if(guid != null && guid.length() == 32){
            // specifically use LITTLE_ENDIAN
            ByteBuffer bytes = ByteBuffer.wrap(
                StringUtil.parseHexBin(guid)
            ).order(ByteOrder.LITTLE_ENDIAN);
            // then create an allocate using BIG_ENDIAN
            ByteBuffer result = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN);
            // The 4- and 2-byte fields are read little-endian and written big-endian, which
            // reverses their bytes. The last 8 bytes are copied unchanged.
            result.putInt(bytes.getInt());
            result.putShort(bytes.getShort());
            result.putShort(bytes.getShort());
            byte[] remaining = new byte[8];
            bytes.get(remaining);
            result.put(remaining);
            result.flip(); // flip() needed otherwise getLong will give all zeroes

            // then transform
            guid = new UUID(result.getLong(), result.getLong()).toString().toUpperCase();
        }

        return guid;
    }

    private static ByteBuffer getLongAsByteBuffer(long val, ByteOrder order, int byteCount){
        ByteBuffer lb = ByteBuffer.allocate(8); // sizeof Long
        lb.order(order);
        lb.putLong(val);

        // Keep only the low-order byteCount bytes
        if (order == ByteOrder.BIG_ENDIAN) {
            // Big-endian puts the low-order bytes last, so moving the position leaves exactly the
            // last byteCount bytes to read. Example: authority 5 with 6 bytes reads 00 00 00 00 00
            // 05. Higher bytes that do not fit are dropped.
            lb.position(8 - byteCount);
        } else {
            // Little-endian puts the low-order bytes first, so setting the position and then
            // flipping limits the buffer to the first byteCount bytes. Example: 544 with 4 bytes
            // reads 20 02 00 00.
            lb.position(byteCount);
            lb.flip();
        }

        return lb;
    }

    /**
     * Helper function that creates a list out of single string
     *
     * @param str The string to be placed into the new list
     * @return a new string list with the input contained inside it.
     */
    public static List<String> makeStringList(String str) {
        List<String> res = new ArrayList<String>();
        res.add(str);
        return res;
    }

    /**
     * Special format to represent a member of ADAM group
     */
    public static String buildMemberAttribute(String sid) {
        // Currently, assume "member" is a list of SID
        validateArgument(sid != null, "Null SID value");

        // For SID
        // <SID=S-1-5-21-28184..627-14806>
        StringBuilder sidBuilder = new StringBuilder();
        sidBuilder.append("<SID=");
        sidBuilder.append(sid);
        sidBuilder.append(">");

        return sidBuilder.toString();
    }

    /**
     * Special format to represent a member of ADAM group
     * Input: List of member SID
     * Output:
     * <SID=S-1-5-21-28184..627-14806>,
     * <SID=S-1-5-21-28184..627-14807>
     */

    public static List<String> buildMemberAttributes(List<String> sids) {
        List<String> addSIDs = new ArrayList<String>();

        // A null list gives an empty list. A null SID inside it throws IllegalArgumentException.
        if (sids != null) {
            for (String sid : sids) {
                addSIDs.add(buildMemberAttribute(sid));
            }
        }
        return addSIDs;
    }

    public static String buildMemberSearchAttribute(VDIContext ctx, String sid){
        // Currently, assume "member" is a list of SID
        validateArgument(sid != null, "Null SID value");

        StringBuilder sidBuilder = new StringBuilder();
        // Builds "CN=<sid>,<principal base DN>".
        sidBuilder.append("CN=");
        sidBuilder.append(sid);
        sidBuilder.append(",");
        sidBuilder.append(ctx.getPrincipalBaseDN());
        return sidBuilder.toString();
    }

    public static List<String> buildMemberSearchAttributes(VDIContext ctx, List<String> sids){
        List<String> addSIDs = new ArrayList<String>();
        // sids must not be null here, unlike in buildMemberAttributes.
        for(String sid: sids) {
                addSIDs.add(buildMemberSearchAttribute(ctx, sid));
            }
        return addSIDs;
    }

    /**
     * Split up string by comma unless it is part of DN portion & escaped with \
     * @param str
     * @return String[]
     */
    public static String[] splitByUnescapedComma(String str){
        if(str == null) {
            return null;
        }

        // Split on commas not preceded by a backslash
        String[] res = str.split("(?<!\\\\),");
        return res;
    }

    /**
     * Extract CN (Common Name) from DN (distinguished name)
     * Uses {@link #splitByUnescapedComma(String)} internally
     * @param dnString DN
     * @return String cn or null if dn == null or name doesn't contain ","
     */
    public static String getCnFromDn(String dnString){
        String cn = null;

        // Split on unescaped commas
        String [] parts = Utility.splitByUnescapedComma(dnString);

        if(parts != null && parts.length > 1){
            String cnPart = parts[0];
            // The first three characters are cut whatever the attribute type, so "OU=Sales,DC=x"
            // gives "Sales".
            if(cnPart.length() > 3){
                cn = cnPart.substring(3);
            }
        }

        return cn;
    }

    /**
     * Check if a string is blank, that is null, empty or just spaces
     * Returns:
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank("")        = true
     * StringUtils.isBlank(" ")       = true
     * StringUtils.isBlank("bob")     = false
     * StringUtils.isBlank("  bob  ") = false
     * </pre>
     *
     * @param str The string to check, may be null
     * @return boolean true if the string is null, empty or whitespace
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a group search constraint for one level search
     *
     * @return SearchControls
     */
    public static SearchControls getOneLevelSearchContol() {
        SearchControls sctl = new SearchControls();
        sctl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        return sctl;
    }

    /**
     * Create a constraint for searching the specified entry
     *
     * @return SearchControls
     */
    public static SearchControls getObjectSearchContol() {
        SearchControls sctl = new SearchControls();
        sctl.setSearchScope(SearchControls.OBJECT_SCOPE);
        return sctl;
    }

    /**
     * Create a group search constraint for whole subtree
     *
     * @return SearchControls
     */
    public static SearchControls getSubtreeSearchContol() {
        SearchControls sctl = new SearchControls();
        sctl.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return sctl;
    }

    /**
     * Given AD domain DNS name, build base DN. E.g.
     * dnsName = "corp.example.com";
     * base = "dc=corp,dc=example,dc=com";
     * @param dnsName
     * @return String base
     */
    public static String convertDomainDnsToBaseDn(String dnsName){
        // Example: "corp.example.com" gives "dc=corp,dc=example,dc=com".
        String[] doms = dnsName.split("\\.");
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String d: doms){
            if(!first){
                sb.append(",");
            }
            first = false;
            sb.append("dc=").append(d);
        }

        return sb.toString();
    }

    /**
     * Reverse the key-value pairs in the map. The values in the original map are required to be unique (can serve as unique key in the reversed
     * map). Otherwise IllegalArgumentException is thrown.
     *
     * @param map
     * @return A new map with values as keys.
     */
    public static <T, Q> Map<T, Q> inverseMap(Map<Q, T> map) {
        if (map == null) {
            return null;
        }
        Map<T, Q> res = new HashMap<T, Q>();
        for (Q key : map.keySet()) {
            T val = map.get(key);
            // Null values are rejected first, so a non-null get() here always means a duplicate.
            // Example: {a=1, b=2} gives {1=a, 2=b}, while {a=1, b=1} throws
            // IllegalArgumentException.
            if (val != null && res.get(val) == null) {
                res.put(val, key);
            } else {
                throw new IllegalArgumentException("Values in the map are null or not unique");
            }
        }

        return res;
    }

    /**
     * Helper function to load properties file by resource name using class loader of Utility Only.
     *
     * @param filename file to be read
     * @return the loaded property, or empty properties if loading fails
     */
    public static Properties loadProperties(String filename) {
        Properties properties = null;

        try {
            properties = Utility.loadProperties(Utility.class.getClassLoader(), filename);
        } catch (IOException e) {
            logger.warn("Failed to load property file: " + filename);
        }

        // Never null: any load failure yields an empty Properties.
        if (properties == null) {
            properties = new Properties();
        }

        return properties;
    }

    /**
     * get the minimum versionNubers for the given type
     *
     * @param ctx
     * @param type
     * @return
     */
    public static int getMinVersionNumberByType(VDIContext ctx, int type) {
        List<ConnectionBroker> brokers = null;
        try {
            brokers = ADAMConnectionBrokerManager.Factory.getInstance().getAll(ctx);
        } catch (ADAMServerException e) {
            logger.error("Failed to retrieve broker object: " + e.getMessage() + ", returning 0.");
            return 0;
        }

        if (brokers == null || brokers.size() == 0) {
            logger.error("No broker object found, returning 0.");
            return 0;
        }

        // Stays -1 when no broker has this type; callers must tell this apart from the 0 returned
        // when brokers cannot be read at all.
        int minVersion = -1;
        for (ConnectionBroker broker : brokers) {
            if (broker != null && broker.getConnectionServerType() == type) {
                int version = broker.getConnectionServerVersionNumber();
                if (minVersion == -1) {
                    minVersion = version;
                } else if (version < minVersion) {
                    minVersion = version;
                }
            }
        }

        return minVersion;
    }

    /*
     * Get username using FSP. If see exception, return empty string
     */
    public static String getDisplayNameFromFSP(String sid, VDIContext ctx) {
        // Never null: the empty string is returned when the lookup fails or no display name is
        // set.
        String username = "";
        SecurityPrincipal sp = null;

        try {
            sp = AdamUserManager.getInstance().getUpdatedSecurityPrincipal(sid, ctx);
        } catch (ADAMServerException e) {
            logError(logger, "Error retrieving or updating user for SID " + sid, e);
        }

        if (sp != null && sp.getDisplayName() != null) {
            username = sp.getDisplayName();
        }

        return username;
    }

    /**
     *
     * @param userDN
     * @return {@link String} userSid
     */

    public static String getSIDFromUserDN(VDIContext ctx, String userDN) {
        try {
            // A lookup error and a missing entry both fall back to parsing the DN.
            SecurityPrincipal sp = AdamUserManager.getInstance().getByDN(ctx, userDN);
            if(sp != null && sp.getObjectSid() != null) {
                return sp.getObjectSid();
            }
        } catch (ADAMServerException e) {
            // Fall back to parsing the user DN
        }
        logger.debug("Could not find FSP for userDN {}. Getting the SID by parsing the DN.", userDN);
        return parseSIDFromUserDN(userDN);
    }

    /**
     *
     * @param userDN
     * @return {@link String} userSid
     */

    public static String getSIDFromUserDN(String userDN) {
        try {
            // The default context is closed by try-with-resources. If it cannot be opened, the SID
            // is taken from the DN text instead.
            try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
                return getSIDFromUserDN(ctx, userDN);
            }
        } catch (ADAMConnectionFailedException e) {
            logger.debug("ADAM connection failed while fetching SID from userDN {}. Getting the SID by parsing the DN.", userDN);
            return parseSIDFromUserDN(userDN);
        }
    }

    private static String parseSIDFromUserDN(String userDN) {
        try {
            // Falls back to the value of a CN component in the DN. A DN that does not parse or has
            // no CN gives null.
            LdapName ldapName = new LdapName(userDN);
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
            // no need to raise exception, we handle it with null value
            logger.debug("UserDN {} does not contain CN.", userDN);
        } catch (InvalidNameException e) {
            logger.debug("Could not parse SID out of userDN string - {}.", userDN);
        }

        return null;
    }

    /**
     * Logs the error message, and the stack trace only when debug logging is enabled
     * @param callerLog The caller's logger
     * @param message Error description
     * @param e The caught exception
     */
    @Deprecated
    public static void logError(Logger callerLog, Object message, Throwable e) {
      callerLog.error(message);
      if (callerLog.isDebugEnabled()){
         callerLog.debug("DebugForLogError: " + message, e);
      }
    }

    public static List<String> getGroupsForUser(VDIContext context, String userSID) {
        List<String> groups = new ArrayList<String>();
        if (userSID != null) {
            // A null SID or any query failure gives an empty list.
            DirectoryQueryManager manager = DirectoryQueryManager.Factory.getInstance();
            try {
                groups = manager.getBelongsToList(userSID, false, context);
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
            }
        }

        return groups;
    }

    public static String getLocalBrokerDn(VDIContext ctx) {
        String brokerRdn = Util.determineServerRdn();

        if (brokerRdn != null) {
            // null when the local server RDN cannot be determined.
            return brokerRdn + "," + ctx.getBaseDN();
        }

        logger.error("Unable to get Local Broker Dn");

        return null;
    }

    /**
     * Search AD for the given user name. Return first found.
     * @param queryString user's name
     * @return SecurityPrincipal of the specified user
     */
    public static SecurityPrincipal findUser(String queryString) {
        return findUser(queryString, null);
    }

    public static SecurityPrincipal findUser(String queryString, VDIContext ctx) {
        boolean isDefaultContext = false;

        try {
            String inDomain = null;
            String upnOrEmailMatch = null;
            boolean isEmailOrUpn = false;
            if (queryString.indexOf("\\") != -1) {
                // domain\\user format
                String[] results = queryString.split("\\\\");

                // Exactly one backslash is accepted. "CORP\jo" searches for account "jo" in domain
                // "CORP", and "a\b\c" gives null.
                if (results.length != 2) {
                    logger.error("findUser() : Invalid queryString format : " + queryString);
                    return null;
                }

                inDomain = results[0];
                queryString = results[1];
            } else if (AdminUtils.isAUpn(queryString)) {
                // A UPN-style name is matched against both UPN and email, with the account name
                // left out.
                upnOrEmailMatch = queryString;
                isEmailOrUpn = true;
                queryString = null;
            }

            DirectoryQueryParams param =
                    new DirectoryQueryParams(true, // boolean useGlobalSearchBase
                        false, // findEvenDisabledObjects
                        queryString, // emptyquery, sAMAccountName
                        DirectoryQueryParams.MatchType.Exact, // nameMatchType
                        null, // firstNameMatch
                        null, // lastNameMatch
                        inDomain, // domainMatch
                        upnOrEmailMatch, // upnOrEmailMatch
                        DirectoryQueryParams.MatchType.Exact, // UpnMatchType
                        upnOrEmailMatch, // email
                        DirectoryQueryParams.MatchType.Exact, // emailMatchType
                        isEmailOrUpn); // isEmailOrUpn

            // To Fetch only 1 result
            param.setMaxPrincipalsToReturn(1);

            // A context opened here is flagged so that finally releases only that one. A context
            // passed in by the caller stays open.
            if (ctx == null) {
                ctx = VDIContextFactory.defaultVDIContext();
                isDefaultContext = true;
            }

            List<SecurityPrincipal> userList = new ArrayList<SecurityPrincipal>();
            DirectoryQueryManager.Factory.getInstance().QueryDirectory(param, userList, ctx);

            if (userList.size() > 0) {
                return userList.get(0);
            }

        } catch (DirectoryQueryException | ADAMConnectionFailedException e) {
            logger.error("Error in fetching user data from AD:" + e, e);
            return null;
        } finally {
            if (isDefaultContext) {
                VDIContext.release(ctx);
            }
        }

        // No match gives null, the same result as a lookup error.
        return null;
    }

    /**
     * Retrieve COMMON CommonConfiguration.
     *
     * @return The instance of retrieved Common configuration. null will be returned if fails to retrieve it.
     */
    public static CommonConfiguration getCommonConfig() {
        ADAMCommonConfigManager configMgr = ADAMCommonConfigManager.Factory.getInstance();
        if (configMgr == null) {
            logger.error("Failed to get CommonConfiguration.");
            return null;
        }

        VDIContext defaultCtx = null;
        CommonConfiguration commonCfg = null;
        try {
            defaultCtx = VDIContextFactory.defaultVDIContext();
            // Each call opens and releases its own default context and re-reads COMMON. null means
            // COMMON could not be read.
            commonCfg = configMgr.getById(defaultCtx, "COMMON");
        } catch (ADAMServerException e) {
            logger.error("Failed to get CommonConfiguration.");
        } finally {
            VDIContext.release(defaultCtx);
            defaultCtx = null;
        }

        return commonCfg;
    }

    public static Map<String, String> getSupportedFeatureMap() {
        CommonConfiguration commonConfig = getCommonConfig();
        if (commonConfig != null) {
            // Gives null, not an empty map, when COMMON config is unavailable.
            return Util.getMapFromNVPs(commonConfig.getNvpList());
        }

        return null;
    }

    /**
     * Session collaboration is always reported as enabled.
     *
     */
    public static boolean isSessionCollaborationEnabled() {
      return true;
    }

    /**
     * Normalize the input using {@link java.text.Normalizer}, with following operations :
     * Unicode Normalization Form :{@link java.text.Normalizer.Form#NFKC}
     * Trim the normalized String to remove leading and trailing whitespace, and lower-case it.
     *
     * @param input String needs to be normalize.
     * @return Normalized String.
     */
    public static String normalize(String input) {
        if (input != null && input.length() > 0) {
            CharSequence src = input.subSequence(0, input.length());
            // NFKC folds compatibility forms before trimming, e.g. full-width "ＡＢＣ" to "ABC".
            // Locale.ENGLISH keeps the lower-casing independent of the default locale.
            String normal = Normalizer.normalize(src, Normalizer.Form.NFKC);
            return normal.trim().toLowerCase(Locale.ENGLISH);
        }
        return input;
    }

    /**
     * Transform the input string to Common Name(CN), by replacing RFC 4514 Present Character in String Form with "." Dot.
     * The input string is normalized using {@link #normalize(String)} first.
     *
     * @param input String needs to be transform
     * @return String, The input String Transformed to CN where the input = output for CN Strings.
     */
    public static String tranformToCN(String input) {
        if (input != null && input.length() > 0) {
            String normalizedStr = normalize(input);
            // Spaces are replaced along with the RDN special characters, so "Smith, Jo" becomes
            // "smith..jo".
            return normalizedStr.replaceAll(CHARS_TO_BE_REPLACED_FOR_CN, ".");
        }
        return input;
    }

    /**
     * Convert the object GUID which is byte array to String.
     * Byte Index 0  1   2   3 4   5 6   7 8   9 10  11  12  13  14  15
     * 00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff
     * The first three fields are stored in little endian order, the last 8 bytes as is.
     * 33221100-5544-7766-8899-aabbccddeeff
     *
     * @param bytes - Object GUID
     * @return GUID - String
     */
    public static String convertToObjectGUID(byte[] bytes) {
        // Only 16-byte arrays are accepted, and the hex output is lowercase. Anything else is
        // logged and gives null.
        if (bytes != null && bytes.length == 16) {
            StringBuilder objectGUID = new StringBuilder();
            objectGUID.append(prefixZeros(bytes[3] & 0xFF));
            objectGUID.append(prefixZeros(bytes[2] & 0xFF));
            objectGUID.append(prefixZeros(bytes[1] & 0xFF));
            objectGUID.append(prefixZeros(bytes[0] & 0xFF));
            objectGUID.append("-");
            objectGUID.append(prefixZeros(bytes[5] & 0xFF));
            objectGUID.append(prefixZeros(bytes[4] & 0xFF));
            objectGUID.append("-");
            objectGUID.append(prefixZeros(bytes[7] & 0xFF));
            objectGUID.append(prefixZeros(bytes[6] & 0xFF));
            objectGUID.append("-");
            objectGUID.append(prefixZeros(bytes[8] & 0xFF));
            objectGUID.append(prefixZeros(bytes[9] & 0xFF));
            objectGUID.append("-");
            objectGUID.append(prefixZeros(bytes[10] & 0xFF));
            objectGUID.append(prefixZeros(bytes[11] & 0xFF));
            objectGUID.append(prefixZeros(bytes[12] & 0xFF));
            objectGUID.append(prefixZeros(bytes[13] & 0xFF));
            objectGUID.append(prefixZeros(bytes[14] & 0xFF));
            objectGUID.append(prefixZeros(bytes[15] & 0xFF));
            return objectGUID.toString();
        } else {
            logger.warn("Unable to parse the object GUID");
            return null;
        }
    }

    /**
     * Updates the local copy of Fsp with updated data
     *
     * @param vdiCtx vdi context to connect to Adam
     * @param userOrGroupSid sid of user or group to update
     * @throws AdminException
     */
    public static void updateLocalFsp(VDIContext vdiCtx, String userOrGroupSid) throws AdminException {
        // The update path depends only on whether the AD service client feature is enabled.
        if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
            AdAdapter adAdapter = AdAdapter.getAdAdapterBySid(userOrGroupSid);
            adAdapter.updateFsp(vdiCtx, userOrGroupSid, true);
        } else {
            UpdateSingleUserFsp updateSingleUserFsp = new UpdateSingleUserFsp(vdiCtx, userOrGroupSid, true);
            DomainAuthManager.retryAdminOperation(vdiCtx, updateSingleUserFsp);
        }
    }

    public static String getLegacyUsername(final String userIn) {
        // UPNs are never cut. Other names longer than MAX_USERNAME_LENGTH keep only their first
        // MAX_USERNAME_LENGTH characters.
        if (userIn != null && userIn.length() > MAX_USERNAME_LENGTH && !AdminUtils.isAUpn(userIn)) {
            String userName = userIn.substring(0, MAX_USERNAME_LENGTH);
            if (logger.isDebugEnabled()) {
                logger.debug("Trimming username " + Truncate.truncateUserName(userIn) + " to " + MAX_USERNAME_LENGTH + " characters, now " + userName);
            }
            return userName;
        }
        return userIn;
    }

    private static String prefixZeros(int value) {
        if (value <= 0xF) {
            StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        } else {
            return Integer.toHexString(value);
        }

    }

    /**
     * Trim strings with CNF entries and return
     *
     * @param value
     * @return
     */
    public static String cleanseConflict(final String value) {
        String result = value;
        if (value != null) {
            // The longer delimiters are tried first so their newline or escaped "\0A" prefix is
            // cut as well; trying "CNF:" alone would leave that prefix behind. Example:
            // "Sales\nCNF:x" gives "Sales".
            int index = value.indexOf(CNF_DELIMITER_1);
            if(index == -1) {
                index = value.indexOf(CNF_DELIMITER_2);
            }

            if(index == -1) {
                index = value.indexOf(CNF_DELIMITER_3);
            }

            if (index != -1 && index < value.length()) {
                result = value.substring(0, index);
            }
        }
        return result;
    }

    /**
     * Remove the CNF part of attributes CN and DistinguishedName.
     * Some of the other entries are also cleansed.
     *
     * @param attributes attributes to cleanse, modified in place
     * @return the attributes, or null if conflicted DN or CN attributes are to be dropped
     */
    @SuppressWarnings("unchecked")
    public static final Attributes cleanseConflictAttrs(final Attributes attributes, boolean dropConflictedDNAttrs) {
        long startTime = System.currentTimeMillis();
        for (CleanAttrList cleansedAttr : CleanAttrList.values()) {
            String attrId = cleansedAttr.getKey();
            Attribute attr = attributes.get(attrId);
            try {
                if (attr != null) {
                    StringBuilder rdnBuilder = null;
                    boolean isTransformed = false;
                    for (int i = 0; i < attr.size(); i++) {
                        Object value = attr.get(i);
                        if (value != null) {
                            String strValue = value.toString();
                            // Matching plain "CNF:" catches all three delimiter forms.
                            if (strValue.indexOf("CNF:") != -1) {
                                if (dropConflictedDNAttrs &&
                                    (CleanAttrList.ATTR_DN == cleansedAttr ||
                                     CleanAttrList.ATTR_CN == cleansedAttr)){
                                     logger.trace("Dropping conflicted attributes with DN: {} ", strValue);
                                     // The whole Attributes result becomes null, not just this
                                     // attribute, as soon as any DN or CN value carries a conflict
                                     // marker.
                                     return null;
                                }
                                isTransformed = true;
                                try {
                                    LdapName name = new LdapName(strValue);
                                    // we need to create DN for each RDNs without CNF: prefix
                                    List<Rdn> rdnList = name.getRdns();
                                    rdnBuilder = new StringBuilder();
                                    // ListIterator also allows to go in reverse
                                    for (ListIterator<Rdn> iterator = rdnList.listIterator(rdnList.size()); iterator.hasPrevious();) {
                                        Rdn rdn = iterator.previous();
                                        rdnBuilder.append(cleanseConflict(rdn.toString())).append(",");
                                    }
                                    /* Remove extra comma */
                                    String cleanedRDN = rdnBuilder.substring(0, rdnBuilder.length() - 1);

                                    /* If the cleansed value is already present, remove this
                                     * entry instead of setting a duplicate value
                                     */
                                    if (!attr.isOrdered() && attr.contains(cleanedRDN)) {
                                        // This entry has to be removed
                                        attr.remove(i--);
                                    } else {
                                        // This branch runs for ordered attributes or when the
                                        // cleaned value is new. In the removal branch, i-- makes
                                        // the loop revisit the slot the next value shifted into.
                                        logger.trace("CNF: entry transformed: {} --> {}", name, cleanedRDN);
                                        attr.set(i, cleanedRDN);
                                    }
                                } catch (InvalidNameException ex) {
                                    // Values that do not parse as a DN are cut at the first
                                    // conflict delimiter instead.
                                    String cleansedValue = cleanseConflict(strValue);
                                    logger.trace("CNF: entry transformed: {} --> {}", strValue, cleansedValue);
                                    attr.set(i, cleansedValue);
                                }
                            }
                        }
                    }

                    if (isTransformed){
                        // calc elapsed time
                        long time = System.currentTimeMillis() - startTime;
                        // Time is measured from the start of the call, so it covers every
                        // attribute handled so far.
                        if(time > 0){
                            logger.trace("Time to cleanse CNF attributes {} ms", time);
                        }
                    }
                }
            } catch (NamingException ex) {
            }
        }

        return attributes;
    }

    /**
     * Determine whether db ssl is enable or disable from COMMON config.
     * @return true if db ssl is enable; otherwise false.
     */
    public static boolean isEnableDbSsl() {
        // false when COMMON config cannot be read.
        CommonConfiguration config = getCommonConfig();
        if (config != null) {
            return config.isEnableDbSsl();
        }
        return false;
    }

    /**
     * Determine whether strict db encryption is forced from COMMON config.
     *
     * @return true if strict db encryption is forced, otherwise false.
     */
    public static boolean isDbForceStrictEncrypt() {
        CommonConfiguration config = getCommonConfig();
        if (config != null) {
            return config.isDbForceStrictEncrypt();
        }
        return false;
    }

    public static String getDbServerCertificatePath() {
        CommonConfiguration config = getCommonConfig();
        if (config != null) {
            return config.getDbServerCertificatePath();
        }
        return null;
    }

    /**
     * Helper method to convert the X509 certificate string to X509Certificate. Input certificate string is in base64 PEM format. <> -----BEGIN CERTIFICATE-----
     * -----END CERTIFICATE-----
     *
     * @param certificate Base64 PEM - String is null then return null
     * @return X509Certificate
     */
    public static X509Certificate convertBase64PemToX509Certificate(String certificate) throws CertificateException {
      if (StringUtils.isBlank(certificate)) {
        return null;
      }
      // Replace the BEGIN and END string from the certificate
      try {
        // Only the markers and the platform line separator are removed before decoding. Blank
        // input gives null rather than an exception.
        certificate = certificate.replace(BEGIN_CERTIFICATE, "").replaceAll(System.lineSeparator(), "")
            .replace(END_CERTIFICATE, "");

        byte[] encodedCert = certificate.getBytes(StandardCharsets.UTF_8);
        byte[] decodedCert = Base64.decode(encodedCert);

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(decodedCert);

        return (X509Certificate) certFactory.generateCertificate(in);
      } catch (CertificateException e) {
        logger.error("Exception in parsing certificate string {}", certificate);
        throw e;
      }
    }

    public static String convertX509CertificateToBase64Pem(X509Certificate certificate) throws CertificateEncodingException {
      if (certificate == null) {
        return null;
      }

      try {
        String base64EncodedString = getBase64EncodedString(certificate.getEncoded());

        StringBuilder cert = new StringBuilder(BEGIN_CERTIFICATE);
        // Markers and body are joined with "\n". A null certificate gives null.
        cert.append("\n").append(base64EncodedString).append("\n").append(END_CERTIFICATE);
        return cert.toString();
      } catch (CertificateEncodingException e) {
        logger.error("Exception in converting X509 certificate to base64 pem {}", certificate);
        throw e;
      }
    }

    public static void delayForFailedLogon (int failCount, long elapsed) {
        CommonConfiguration commonConfig = Utility.getCommonConfig();
        int maxAuthDelay = 0;
        int magnitudeOfDelay = 0;
        if (commonConfig != null) {
            maxAuthDelay = commonConfig.getMaxDelayForLogonFailure();
            magnitudeOfDelay = commonConfig.getIncrementalDelay();
        }

        // Incremental delay plus a random part, capped at the configured maximum
        int delay = Math.min(maxAuthDelay, failCount * magnitudeOfDelay
                + (magnitudeOfDelay > 0 ? r.nextInt(magnitudeOfDelay) : 0));

        // Subtract elapsed time
        if (delay > elapsed) {
            delay -= elapsed;
        } else {
            delay = 0;
        }

        try {
            // Blocks the calling thread for the whole delay.
            Thread.sleep(delay);
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Used to handle different types of authentication failures, creates specific methods for different types of exception cases
     * @param e exception thrown
     * @param authFailCount number of authentication failures
     * @param startTime start time of call
     * @return boolean if a delay should be introduced
     */
    public static boolean handleDelayDueToAuthFailure (Exception e, int authFailCount, long startTime) {
        // Only the three exception types below can cause a delay. The return value tells the
        // caller whether this thread slept.
        long logonTimeTaken = TimeUtil.getPrecisionDuration(startTime,
                TimeUtil.Units.MILLISECONDS);

        if (e instanceof WinAuthCodifiedException) {
            return handleDelayDueToCodifiedException((WinAuthCodifiedException) e, authFailCount, logonTimeTaken);
        }
        if (e instanceof NoTrustAuthException) {
            return handleDelayDueToNoTrustAuthException((NoTrustAuthException) e, authFailCount, logonTimeTaken);
        }
        if (e instanceof ADAMConnectionFailedException) {
            return handleDelayDueToADAMConnectionFailedException((ADAMConnectionFailedException) e,
                    authFailCount, logonTimeTaken);
        }
        return false;
    }

    public static boolean handleDelayDueToCodifiedException (WinAuthCodifiedException e, int authFailCount, long logonTimeTaken) {
        // No delay for these two error codes
        if (e.getCode() == 1907 || e.getCode() == 1330) {
            return false;
        }
        delayForFailedLogon(authFailCount, logonTimeTaken);
        return true;
    }

    public static boolean handleDelayDueToNoTrustAuthException (NoTrustAuthException e, int authFailCount, long logonTimeTaken) {
        // No delay when the password has expired or must be changed
        if (e.getFailureType() == NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_EXPIRED ||
                e.getFailureType() == NoTrustAuthException.NoTrustAuthFailureType.PASSWORD_MUST_CHANGE) {
            return false;
        }
        delayForFailedLogon(authFailCount, logonTimeTaken);
        return true;
    }

    public static boolean handleDelayDueToADAMConnectionFailedException (ADAMConnectionFailedException e, int authFailCount, long logonTimeTaken) {
        ADAMServerException.ADAMServerExceptionsEnum adamServerExceptionsEnum = ADAMServerException.ADAMServerExceptionsEnum.getExceptionEnum(e.getErrorCode());
        // For connection failures, only codes that map into DELAY_ADAM_SERVER_EXCEPTIONS_ENUM_SET
        // add a delay.
        if (Utility.DELAY_ADAM_SERVER_EXCEPTIONS_ENUM_SET.contains(adamServerExceptionsEnum)) {
            delayForFailedLogon(authFailCount, logonTimeTaken);
            return true;
        }
        return false;
    }

    /**
     * Fetch objectGuid from the poolEntry
     *
     * @param poolEntry
     * @return
     */
    public static String getObjectGUID(Attributes poolEntry) {
        // Prefer the persistent GUID attribute
        byte[] guidBytes = Util.processBinaryAttr(poolEntry, "pae-PersistentGUID");

        // If there is no persistent guid then try 'objectGUID'
        if (guidBytes == null) {
            guidBytes = Util.processBinaryAttr(poolEntry, "objectGUID");
        }

        String id = Util.convertToObjectGUID(guidBytes);
        return id;
    }

    /**
     * @param dn - distinguishName
     * @param cn - corresponding cn
     * @param loginName - login name used to build the display name
     * @param results - results format available in method
     */
    public static void calculateDnDerivedAttributes(String dn, String cn, String loginName, String requiredDomain,
            Map<String, String> results) {
        if (dn == null) {
            return;
        }
        String[] parts = splitByUnescapedComma(dn);
        // A DN without an unescaped comma adds no keys.
        if (parts.length <= 1) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        int lastDc = parts.length - 1;
        // Walks back from the end over the trailing dc= components. After the increment, lastDc is
        // the index of the first of them, or 0 when every component is dc=. Example:
        // "CN=Jo,OU=Sales,OU=East,DC=corp,DC=example,DC=com" gives lastDc 3 and domain
        // "corp.example.com".
        while (lastDc >= 0 && parts[lastDc].toLowerCase().startsWith("dc=")) {
            lastDc--;
        }
        lastDc++;

        boolean first = true;
        for (int i = lastDc; i < parts.length; i++) {
            if (first) {
                first = false;
            } else {
                sb.append('.');
            }
            // substring(3) drops a two-letter type plus "=", so components are expected in "DC=",
            // "OU=" or "CN=" form.
            sb.append(parts[i].substring(3));
        }
        String domain = sb.toString();

        // On a mismatch, results is left without any of the four keys rather than holding a
        // partial set.
        if ((requiredDomain != null) && !requiredDomain.equalsIgnoreCase(domain)) {
            // Expected domain was provided and we didn't get it
            return;
        }

        results.put("domain", domain);

        // sb still holds the domain, so inFolder extends it. The loop stops before index 0, which
        // keeps the object's own RDN out. For the example above, inFolder is
        // "corp.example.com/East/Sales".
        for (int i = lastDc - 1; i > 0; i--) {
            sb.append('/');
            sb.append(parts[i].substring(3));
        }
        String inFolder = sb.toString();
        results.put("inFolder", inFolder);

        String computedCanonicalName;
        String displayName;
        // lastDc 0 means the DN holds only dc= components. "DC=example,DC=com" then gives
        // "example.com/" for both values, and cn and loginName are not used.
        if (lastDc == 0) {
            // With our definition of displayName, need to add a slash at the end to disambiguate this from a group
            computedCanonicalName = inFolder + "/";
            displayName = computedCanonicalName;
        } else {
            // Unit name might have a slash, so escape it
            computedCanonicalName = sb.append('/').append(cn.replace("/", "\\/")).toString();
            displayName = new StringBuilder(domain).append('\\').append(loginName).toString();
        }

        results.put("computedCanonicalName", computedCanonicalName);
        results.put("displayName", displayName);
    }

    public static boolean isNtDomainSid(String sid) {
        // The check ignores case, so a lowercase "s-1-5-21-" prefix also matches.
        return (sid != null) && sid.toUpperCase().startsWith(NT_DOMAIN_SID_PREFIX);
    }

    public static boolean isEntraIdSid(String sid) {
        return (sid != null) && sid.toUpperCase().startsWith(ENTRA_ID_SID_PREFIX);
    }

    /**
     * Convert Entra ObjectId to Sid representation
     *
     * @param oid Entra ID (GUID format)
     * @return sid string
     */
    public static String entraOidToSid(String oid) {
        // Generate Oid parts
        UUID uuid = UUID.fromString(oid);
        // Netty buffers write big-endian by default, so the 16 bytes come out in the UUID's
        // textual order. A malformed oid throws IllegalArgumentException from UUID.fromString
        // before any buffer is allocated.
        ByteBuf bb = Unpooled.buffer();
        try {
            bb.writeLong(uuid.getMostSignificantBits());
            bb.writeLong(uuid.getLeastSignificantBits());

            // The first 4 bytes in Oid # uint32 in Big endian
            long part1 = bb.readUnsignedInt();

            // The next 4 bytes: two big endian uint16 values, combined with the second as the high half
            long part2 = (bb.readUnsignedShort() | (bb.readUnsignedShort() << 16));

            // The last 8 bytes consist of 2 uint32 parts stored in Little-Endian order
            long part3 = bb.readUnsignedIntLE();
            long part4 = bb.readUnsignedIntLE();

            // Example: oid "00000001-0002-0003-0405-060708090a0b" has bytes 00 00 00 01 | 00 02 00
            // 03 | 04 05 06 07 | 08 09 0a 0b and gives "S-1-12-1-1-196610-117835012-185207048".
            return String.format("%s%d-%d-%d-%d",
                ENTRA_ID_SID_PREFIX,
                part1, part2, part3, part4);
        } finally {
            bb.release();
        }
    }

    /**
     * Attempt to get the hostname from an IP address.
     *
     * @param address A hostname or IP address
     * @return The Canonical Hostname for the address, if possible. If the address appears to be a hostname, return it.
     * @throws UnknownHostException
     */
    public static String getHostNameFromIP(String address) throws UnknownHostException {
        if (address == null) {
            throw new UnknownHostException("Hostname or address not found");
        } else if (!NetworkAddressUtil.isIPv4Address(address) && !NetworkAddressUtil.isIPv6Address(address)) {
            // Treating as hostname
            return address;
        }
        try {
            InetAddress addr = NetworkAddressUtil.addrToInetAddress(address);
            // NOTE: the method call below can take time to return control when the address does not resolve a canonical name.
            return addr.getCanonicalHostName();
        } catch (IllegalArgumentException | AssertionError e) {
            // Parse failures surface as UnknownHostException, with the original error kept as the
            // cause.
            UnknownHostException uhe = new UnknownHostException(
                String.format("Hostname or address not resolved %s: %s", address, e.getMessage()));
            uhe.initCause(e);
            throw uhe;
        }
    }

    public static URL parseUrl(String url, String deploymentType) {
        if (url == null) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A host without a scheme fails URL parsing. Only the PRISM deployment type retries it
            // as HTTPS on the fixed port; other types get null.
            if (isPrismProvider(deploymentType)) {
                return parsePrismURL(url);
            }
            logger.error("Unable to parse URL '{}'.", url);
            return null;
        }
    }

    private static URL parsePrismURL(String url) {
        String prismUrl = MessageFormat.format("https://{0}:{1,number,#}", url, PRISM_PORT);
        try {
            return new URL(prismUrl);
        } catch (MalformedURLException e1) {
            logger.error("Unable to parse URL '{}'.", url);
        }
        return null;
    }

    /**
     * Returns true if deploymentType is PRISM,
     * does not perform null check.
     */
    private static boolean isPrismProvider(final String deploymentType) {
        return PRISM.equalsIgnoreCase(deploymentType);
    }

    public static Map<String, String> parseKeyValuePairs(String attribute) {
        Map<String, String> resultMap = new HashMap<>();

        String[] pairs = attribute.split(DELIMITER_SEMICOLON);

        for (String pair : pairs) {
            // A pair is kept only when it splits into exactly two parts, so "a=b=c" and "a=" are
            // skipped. A repeated key keeps its last value.
            String[] keyValue = pair.split(Utility.DELIMITER_EQUALS);
            if (keyValue.length == 2) {
                resultMap.put(keyValue[0], keyValue[1]);
            } else {
                logger.debug("Skipping invalid key-value pair: {}", pair);
            }
        }

        return resultMap;
    }

    /**
     * Parses network attribute string into a map.
     * Supports key-value pair formats (key=value;key2=value2 or key:value;key2:value2) and simple format (network_id).
     * 
     * Returns either:
     * - Map with parsed key-value pairs if input contains "=" or ":"
     * - Map with {"network_id": attributeValue} if input is a simple string
     * - Empty map if input is null or blank
     */
    public static Map<String, String> parseNetworkAttribute(String attribute) {
        if (attribute == null || attribute.isBlank()) {
            return new HashMap<>();
        }

        // Try key-value pair format first (key=value;key2=value2, then key:value;key2:value2)
        if (attribute.contains(DELIMITER_EQUALS)) {
            return parseKeyValuePairs(attribute);
        } else if (attribute.contains(DELIMITER_COLON)) {
            Map<String, String> resMap = new HashMap<>();
            for (String part : attribute.split(DELIMITER_SEMICOLON)) {
                if (!part.isBlank()) {
                    String[] kv = part.split(DELIMITER_COLON, 2);
                    if (kv.length == 2) {
                        resMap.put(kv[0].trim(), kv[1].trim());
                    }
                }
            }
            return resMap;
        }

        // Handle simple format - return as network_id
        Map<String, String> resMap = new HashMap<>();
        // A plain string such as "net-7" becomes {network_id=net-7}.
        resMap.put(NETWORK_ID_KEY, attribute.trim());
        return resMap;
    }

    public static String extractValueFromKeyValuePair(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }

        // Trailing semicolons are stripped before searching for "=". " id=abc;; " gives "abc",
        // "id=" gives null, "abc;" gives "abc" and "a=b=c" gives "b=c".
        String value = StringUtils.stripEnd(rawValue.trim(), DELIMITER_SEMICOLON);

        int equalsIndex = value.indexOf(Utility.DELIMITER_EQUALS);

        if (equalsIndex != -1) {
            // Format is "key=value" - extract the value part
            String extracted = value.substring(equalsIndex + 1).trim();
            return StringUtils.isBlank(extracted) ? null : extracted;
        } else {
            // Format is something else - return the stripped value
            return value;
        }
    }
}
