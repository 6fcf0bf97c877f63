package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.logger.Logger;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Helpers for the LDAP data of the product: reading typed values out of attributes,
 * name-value pair attributes ("name=value" strings), distinguished names, and closing contexts.
 * Attribute readers take the item (DN) the attributes belong to for log messages only; it may be
 * null. A "required" attribute that is missing is logged as a warning, and a value that cannot
 * be read counts as missing.
 */
public final class Util {

    private static final Logger log = Logger.getLogger(Util.class);

    /** RDN of the server entries, under which this server's entry lies. */
    public static final String SERVER_PROPERTIES_RDN = "ou=server,ou=properties";
    /** LDAP generalized time as written by this product (UTC). */
    public static final String GENERALIZED_TIME_FORMAT = "yyyyMMddHHmmss'Z'";
    static final String FLATTEN_SEPARATOR = "|";
    private static final String RANGE_OPTION = ";range=";

    private Util() {
    }

    // ------------------------------------------------------------------ contexts

    /**
     * Closes a context (a pooled one goes back to its pool); null is ignored and a failure only
     * logged.
     *
     * @param logFailure true to log a failure to close as a warning, false at debug level
     */
    public static void closeContext(Context ctx, boolean logFailure) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.close();
        } catch (NamingException e) {
            if (logFailure) {
                log.warn("Failed to close LDAP context: " + e.getMessage());
            } else {
                log.debug("Failed to close LDAP context", e);
            }
        }
    }

    /**
     * @return controls for a subtree search returning the given attributes
     */
    public static SearchControls searchControlsWithAttributes(String[] attributes) {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        return controls;
    }

    /**
     * Sets (replace) or adds a value of one attribute.
     *
     * @param rdn     the entry, relative to the context
     * @param replace true to replace all values, false to add this one
     */
    public static void modifyAttribute(DirContext ctx, String rdn, String attr, String value, boolean replace)
            throws NamingException {
        ModificationItem item = new ModificationItem(replace ? DirContext.REPLACE_ATTRIBUTE : DirContext.ADD_ATTRIBUTE,
                new BasicAttribute(attr, value));
        ctx.modifyAttributes(rdn, new ModificationItem[] {item});
    }

    /**
     * Reads every value of a multi-valued attribute that the server returns in ranges
     * ("member;range=0-1499"), range by range.
     *
     * @return the attributes of each range, keyed by the returned attribute name
     */
    public static Map<String, Attributes> getRangeAttributes(DirContext ctx, String rdn, String attr)
            throws NamingException {
        Map<String, Attributes> result = new LinkedHashMap<>();
        int start = 0;
        while (true) {
            String request = attr + RANGE_OPTION + start + "-*";
            Attributes attrs = ctx.getAttributes(rdn, new String[] {request});
            NamingEnumeration<? extends Attribute> all = attrs.getAll();
            Attribute found = null;
            while (all.hasMore()) {
                Attribute a = all.next();
                if (a.getID().toLowerCase(Locale.ROOT).startsWith(attr.toLowerCase(Locale.ROOT))) {
                    found = a;
                }
            }
            if (found == null) {
                if (start == 0) {
                    Attributes plain = ctx.getAttributes(rdn, new String[] {attr});
                    if (plain.get(attr) != null) {
                        result.put(attr, plain);
                    }
                }
                return result;
            }
            result.put(found.getID(), attrs);
            String id = found.getID();
            int r = id.toLowerCase(Locale.ROOT).indexOf(RANGE_OPTION);
            if (r < 0 || id.endsWith("-*")) {
                return result;
            }
            String end = id.substring(id.lastIndexOf('-') + 1);
            start = Integer.parseInt(end) + 1;
        }
    }

    // ------------------------------------------------------------------ strings

    public static String processStringAttr(Attributes attrs, String attr) {
        return processStringAttr(attrs, null, attr, false);
    }

    /**
     * @return the first value of the attribute as text, or null when it is missing
     */
    public static String processStringAttr(Attributes attrs, String item, String attr, boolean required)
            {
        Object v = first(attrs, attr);
        if (v == null) {
            missing(item, attr, required);
            return null;
        }
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
    }

    public static String processStringAttr(SearchResult result, String attr) {
        return processStringAttr(result, attr, false);
    }

    public static String processStringAttr(SearchResult result, String attr, boolean required) {
        return processStringAttr(result.getAttributes(), result.getNameInNamespace(), attr, required);
    }

    /**
     * Of a multi-valued attribute, the first value that contains the given text, ignoring case;
     * e.g. the pool of a machine is the value of pae-MemberDNOf under "ou=server groups".
     *
     * @return that value, or null when no value contains it
     */
    public static String processStringAttr(Attributes attrs, String item, String attr, boolean required,
            String contains) {
        Attribute a = attrs == null ? null : attrs.get(attr);
        if (a != null) {
            String wanted = contains == null ? "" : contains.toLowerCase(Locale.ROOT);
            try {
                NamingEnumeration<?> values = a.getAll();
                while (values.hasMore()) {
                    Object v = values.next();
                    String text = v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
                    if (text.toLowerCase(Locale.ROOT).contains(wanted)) {
                        return text;
                    }
                }
            } catch (NamingException e) {
                log.warn("Cannot read attribute " + attr + ": " + e.getMessage());
            }
        }
        missing(item, attr, required);
        return null;
    }

    /**
     * @return the attribute's text, or defaultValue when it is missing
     */
    public static String parseStringAttr(Attributes attrs, String attr, String defaultValue) {
        String v = processStringAttr(attrs, null, attr, false);
        return v == null ? defaultValue : v;
    }

    /**
     * Reads a single text value that holds a list separated by commas, semicolons or spaces.
     *
     * @return the entries, empty when the attribute is missing
     */
    public static List<String> processStringAttrAsList(Attributes attrs, String item, String attr, boolean required)
            {
        String v = processStringAttr(attrs, item, attr, required);
        if (v == null) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>();
        for (String s : v.split("[,;\\s]+")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * @return every value of the attribute as text, or null when it is missing
     */
    public static List<String> processMultiStringAttr(Attributes attrs, String item, String attr, boolean required)
            {
        Attribute a = attrs == null ? null : attrs.get(attr);
        if (a == null) {
            missing(item, attr, required);
            return null;
        }
        List<String> list = new ArrayList<>(a.size());
        try {
            NamingEnumeration<?> values = a.getAll();
            while (values.hasMore()) {
                Object v = values.next();
                if (v != null) {
                    list.add(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString());
                }
            }
        } catch (NamingException e) {
            log.warn("Cannot read attribute " + attr + (item == null ? "" : " of " + item) + ": " + e.getMessage());
        }
        return list;
    }

    /**
     * @return every value of the attribute, an empty list when it is missing
     */
    public static List<String> processMultiStringAttrNonNull(Attributes attrs, String item, String attr,
                                                             boolean required) {
        List<String> list = processMultiStringAttr(attrs, item, attr, required);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * @return the values as a set keeping their order, or null when the attribute is missing
     */
    public static Set<String> processMultiStringAttrToSet(Attributes attrs, String item, String attr, boolean required)
            {
        List<String> list = processMultiStringAttr(attrs, item, attr, required);
        return list == null ? null : new LinkedHashSet<>(list);
    }

    public static Set<String> processMultiStringAttrToSetNonNull(Attributes attrs, String item, String attr,
                                                                 boolean required) {
        Set<String> set = processMultiStringAttrToSet(attrs, item, attr, required);
        return set == null ? new LinkedHashSet<>() : set;
    }

    // ------------------------------------------------------------------ numbers, booleans, binary

    /**
     * @return the attribute as a number, or null when it is missing or no number
     */
    public static Integer processIntegerAttr(Attributes attrs, String attr) {
        String v = processStringAttr(attrs, null, attr, false);
        if (v == null) {
            return null;
        }
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            log.warn("Attribute " + attr + " is not a number: " + v);
            return null;
        }
    }

    public static int parseIntAttr(Attributes attrs, String attr, int defaultValue) {
        Integer v = processIntegerAttr(attrs, attr);
        return v == null ? defaultValue : v;
    }

    public static Integer parseIntAttr(Attributes attrs, String attr, Integer defaultValue) {
        Integer v = processIntegerAttr(attrs, attr);
        return v == null ? defaultValue : v;
    }

    public static long parseLongAttr(Attributes attrs, String attr, long defaultValue) {
        String v = processStringAttr(attrs, null, attr, false);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            log.warn("Attribute " + attr + " is not a number: " + v);
            return defaultValue;
        }
    }

    /**
     * @return the attribute as a number; defaultValue when it is missing or no number
     */
    public static Long parseLongAttribute(Attributes attrs, String attr, Long defaultValue) {
        String v = processStringAttr(attrs, null, attr, false);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            log.warn("Attribute " + attr + " is not a number: " + v);
            return defaultValue;
        }
    }

    /**
     * @return the first value of the attribute as a number; 0 when the attribute is missing or
     *         its value no number
     */
    public static int attrIntValue(Attribute attr) {
        try {
            Object v = attr == null || attr.size() == 0 ? null : attr.get();
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NamingException | NumberFormatException e) {
            log.warn("Attribute " + attr.getID() + " is not a number: " + e.getMessage());
            return 0;
        }
    }

    public static Boolean processBooleanAttr(Attributes attrs, String attr) {
        return processBooleanAttr(attrs, null, attr, false);
    }

    /**
     * Reads "TRUE"/"1"/"YES" as true and "FALSE"/"0"/"NO" as false, ignoring case.
     *
     * @return the value, or null when the attribute is missing or not boolean
     */
    public static Boolean processBooleanAttr(Attributes attrs, String item, String attr, boolean required)
            {
        String v = processStringAttr(attrs, item, attr, required);
        return v == null ? null : toBoolean(v);
    }

    public static boolean parseBooleanAttr(Attributes attrs, String attr, boolean defaultValue) {
        return parseBooleanAttr(attrs, null, attr, defaultValue, false);
    }

    public static boolean parseBooleanAttr(Attributes attrs, String item, String attr, boolean defaultValue)
            {
        return parseBooleanAttr(attrs, item, attr, defaultValue, false);
    }

    /**
     * @return the value, or defaultValue when the attribute is missing or not boolean
     */
    public static boolean parseBooleanAttr(Attributes attrs, String item, String attr, boolean defaultValue,
                                           boolean required) {
        Boolean v = processBooleanAttr(attrs, item, attr, required);
        return v == null ? defaultValue : v;
    }

    /**
     * @return the first value as bytes (text values as UTF-8), or null when missing
     */
    public static byte[] processBinaryAttr(Attributes attrs, String attr) {
        Object v = first(attrs, attr);
        if (v == null) {
            return null;
        }
        return v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static boolean hasObjectClass(Attributes attrs, String objectClass) {
        return hasObjectClass(attrs, new String[] {objectClass});
    }

    /**
     * @return true when the entry has any of the object classes (ignoring case)
     */
    public static boolean hasObjectClass(Attributes attrs, String[] objectClasses) {
        List<String> classes = processMultiStringAttr(attrs, null, "objectClass", false);
        if (classes == null) {
            return false;
        }
        for (String c : classes) {
            for (String wanted : objectClasses) {
                if (c.equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return an AD objectGUID as text ("xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx"; the first three
     *         groups are stored little-endian), or null
     */
    public static String convertToObjectGUID(byte[] guid) {
        if (guid == null || guid.length != 16) {
            return null;
        }
        int[] order = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02x", guid[order[i]] & 0xff));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ name-value pairs

    /**
     * @return the "name=value" values of the attribute as a map, null when it is missing
     */
    public static Map<String, String> processNameValuePairAttr(Attributes attrs, String item, String attr,
                                                               boolean required) {
        List<String> values = processMultiStringAttr(attrs, item, attr, required);
        return values == null ? null : nameValuePairAttrFromStringList(values, false, false);
    }

    /**
     * @param lowerCaseNames true to lower-case the names
     * @param base64Values   true when the values are Base64 encoded UTF-8
     * @return the "name=value" values of the attribute as a map, empty when it is missing
     */
    public static Map<String, String> processNameValuePairAttr(Attributes attrs, String item, String attr,
                                                               boolean required, boolean lowerCaseNames,
                                                               boolean base64Values) {
        List<String> values = processMultiStringAttr(attrs, item, attr, required);
        return values == null ? new LinkedHashMap<>() : nameValuePairAttrFromStringList(values, lowerCaseNames, base64Values);
    }

    /**
     * Same as {@link #processNameValuePairAttr(Attributes, String, String, boolean)}, but empty when
     * the attribute is missing.
     */
    public static Map<String, String> processNameValuePairsAttr(Attributes attrs, String item, String attr,
                                                                boolean required) {
        return processNameValuePairAttr(attrs, item, attr, required, false, false);
    }

    /**
     * @return the "name=value" values with every value of a repeated name kept, empty when the
     *         attribute is missing
     */
    public static Map<String, Set<String>> processNameValuePairsWithDuplicatesAttr(Attributes attrs, String item,
                                                                                   String attr, boolean required)
            {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        List<String> values = processMultiStringAttr(attrs, item, attr, required);
        if (values != null) {
            for (String nvp : values) {
                String[] pair = splitPair(nvp);
                if (pair != null) {
                    map.computeIfAbsent(pair[0], k -> new LinkedHashSet<>()).add(pair[1]);
                }
            }
        }
        return map;
    }

    /**
     * Parses "name=value" strings (split at the first '='); a string without '=' is skipped and
     * a repeated name keeps its last value.
     */
    public static Map<String, String> nameValuePairAttrFromStringList(List<String> nvps, boolean lowerCaseNames,
                                                                      boolean base64Values) {
        Map<String, String> map = new LinkedHashMap<>();
        if (nvps == null) {
            return map;
        }
        for (String nvp : nvps) {
            String[] pair = splitPair(nvp);
            if (pair == null) {
                continue;
            }
            String name = lowerCaseNames ? pair[0].toLowerCase(Locale.ROOT) : pair[0];
            String value = pair[1];
            if (base64Values) {
                try {
                    value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    log.warn("Value of " + name + " is not Base64, skipped");
                    continue;
                }
            }
            map.put(name, value);
        }
        return map;
    }

    public static List<String> nameValuePairAttrAsStringList(Map<String, String> map) {
        return nameValuePairAttrAsStringList(map, false);
    }

    /**
     * @param base64Values true to Base64 encode the values (UTF-8)
     * @return the entries as "name=value" strings
     */
    public static List<String> nameValuePairAttrAsStringList(Map<String, String> map, boolean base64Values) {
        List<String> list = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                String value = e.getValue() == null ? "" : e.getValue();
                if (base64Values) {
                    value = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
                }
                list.add(e.getKey() + "=" + value);
            }
        }
        return list;
    }

    /**
     * @return the "name=value" strings as a map with lower-cased names
     */
    public static Map<String, String> getMapFromNVPs(List<String> nvps) {
        return nameValuePairAttrFromStringList(nvps, true, false);
    }

    public static String getStringNVP(Map<String, String> nvps, String name) {
        return getStringNVP(nvps, name, null);
    }

    public static String getStringNVP(Map<String, String> nvps, String name, String defaultValue) {
        String v = nvps == null ? null : nvps.get(name);
        return v == null ? defaultValue : v;
    }

    public static int getIntNVP(Map<String, String> nvps, String name, int defaultValue) {
        String v = getStringNVP(nvps, name);
        try {
            return v == null ? defaultValue : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongNVP(Map<String, String> nvps, String name, long defaultValue) {
        String v = getStringNVP(nvps, name);
        try {
            return v == null ? defaultValue : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float getFloatNVP(Map<String, String> nvps, String name, float defaultValue) {
        String v = getStringNVP(nvps, name);
        try {
            return v == null ? defaultValue : Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDoubleNVP(Map<String, String> nvps, String name, double defaultValue) {
        String v = getStringNVP(nvps, name);
        try {
            return v == null ? defaultValue : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads "true"/"1"/"yes" and "false"/"0"/"no", ignoring case; anything else gives the default.
     */
    public static boolean getBoolNVP(Map<String, String> nvps, String name, boolean defaultValue) {
        String v = getStringNVP(nvps, name);
        Boolean b = v == null ? null : toBoolean(v);
        return b == null ? defaultValue : b;
    }

    /**
     * Like getBoolNVP, but a missing or unreadable value gives the default as it is (which may be
     * null, meaning "not set").
     */
    public static Boolean getBooleanNVP(Map<String, String> nvps, String name, Boolean defaultValue) {
        String v = getStringNVP(nvps, name);
        Boolean b = v == null ? null : toBoolean(v);
        return b == null ? defaultValue : b;
    }

    /**
     * Flattens nested maps into one map whose keys are the paths joined with "|"; the leaves
     * become text.
     */
    public static Map<String, String> flattenMap(Map<?, ?> map) {
        Map<String, String> flat = new LinkedHashMap<>();
        flatten("", map, flat);
        return flat;
    }

    /**
     * Rebuilds the nested maps of {@link #flattenMap}.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> unflattenMap(Map<?, ?> flat) {
        Map<String, Object> root = new HashMap<>();
        if (flat == null) {
            return root;
        }
        for (Map.Entry<?, ?> e : flat.entrySet()) {
            String[] path = String.valueOf(e.getKey()).split(java.util.regex.Pattern.quote(FLATTEN_SEPARATOR), -1);
            Map<String, Object> node = root;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = node.get(path[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    node.put(path[i], child);
                }
                node = (Map<String, Object>) child;
            }
            node.put(path[path.length - 1], e.getValue());
        }
        return root;
    }

    // ------------------------------------------------------------------ distinguished names

    /**
     * @return the DN lower-cased, with the blanks around ',' and '=' removed
     */
    public static String normaliseDN(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            List<Rdn> rdns = new ArrayList<>(new LdapName(dn.trim()).getRdns());
            Collections.reverse(rdns);
            StringBuilder sb = new StringBuilder();
            for (Rdn rdn : rdns) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(rdn.getType().trim()).append('=').append(Rdn.escapeValue(rdn.getValue()).trim());
            }
            return sb.toString().toLowerCase(Locale.ROOT);
        } catch (InvalidNameException | IllegalArgumentException e) {
            return dn.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * @return true when the two DNs name the same entry
     */
    public static boolean compareDn(String dn1, String dn2) {
        if (dn1 == null || dn2 == null) {
            return dn1 == dn2;
        }
        return normaliseDN(dn1).equals(normaliseDN(dn2));
    }

    /**
     * @return the (unescaped) value of the first RDN, e.g. "Pool1" of "cn=Pool1,ou=..."; the
     *         text itself when it is no DN
     */
    public static String nameFromDn(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            LdapName name = new LdapName(dn);
            if (name.isEmpty()) {
                return dn;
            }
            return String.valueOf(name.getRdn(name.size() - 1).getValue());
        } catch (InvalidNameException e) {
            int eq = dn.indexOf('=');
            int comma = dn.indexOf(',');
            return eq < 0 ? dn : dn.substring(eq + 1, comma > eq ? comma : dn.length());
        }
    }

    /**
     * @return "cn=&lt;name&gt;,&lt;parent&gt;", the name escaped
     */
    public static String dnFromName(String name, String parentDn) {
        String rdn = "cn=" + Rdn.escapeValue(name);
        return parentDn == null || parentDn.isEmpty() ? rdn : rdn + "," + parentDn;
    }

    /**
     * @return the DN relative to baseDn (the base removed from its end, ignoring case); the DN
     *         itself when it does not lie under the base
     */
    public static String dnToRdn(String dn, String baseDn) {
        if (dn == null || baseDn == null || baseDn.isEmpty()) {
            return dn;
        }
        String n = normaliseDN(dn);
        String b = normaliseDN(baseDn);
        if (n.equals(b)) {
            return "";
        }
        if (n.endsWith("," + b)) {
            try {
                LdapName full = new LdapName(dn);
                int baseSize = new LdapName(baseDn).size();
                return full.getSuffix(baseSize).toString();
            } catch (InvalidNameException e) {
                return n.substring(0, n.length() - b.length() - 1);
            }
        }
        return dn;
    }

    /**
     * @return the DN relative to the base DN of the LDAP connection pool
     */
    public static String getRdn(String dn) {
        return dnToRdn(dn, LdapContextManager.getInstance().getBaseDN());
    }

    /**
     * @return the DN without its first RDN; "" for a single RDN
     */
    public static String getParentDn(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            LdapName name = new LdapName(dn);
            return name.size() <= 1 ? "" : name.getPrefix(name.size() - 1).toString();
        } catch (InvalidNameException e) {
            int comma = dn.indexOf(',');
            return comma < 0 ? "" : dn.substring(comma + 1).trim();
        }
    }

    /**
     * @return true when dn lies under parentDn (not equal to it)
     */
    public static boolean isUnderDn(String dn, String parentDn) {
        if (dn == null || parentDn == null) {
            return false;
        }
        return normaliseDN(dn).endsWith("," + normaliseDN(parentDn));
    }

    /**
     * @return the DC components of the DN, as a name
     */
    public static LdapName getDcRdns(String dn) {
        List<Rdn> dcs = new ArrayList<>();
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("dc".equalsIgnoreCase(rdn.getType())) {
                    dcs.add(rdn);
                }
            }
        } catch (InvalidNameException e) {
            log.debug("Not a DN: " + dn);
        }
        return new LdapName(dcs);
    }

    /**
     * Maps a DN in the old directory partition (one ending in "dc=int") to the same entry in this
     * pod's application partition: the part before the first "dc=" component is kept and the
     * partition put after it. Any other DN is given back as it is.
     */
    public static String convertToNewDn(String dn) {
        if (dn == null || !dn.toLowerCase(Locale.ROOT).endsWith("dc=int")) {
            return dn;
        }
        String partition = LdapPartitionUtil.getInstance().getLowercaseApplicationPartition();
        if (partition == null) {
            return dn;
        }
        String lower = dn.toLowerCase(Locale.ROOT);
        int dc = lower.startsWith("dc=") ? 0 : lower.indexOf(",dc=");
        if (dc < 0) {
            return dn;
        }
        String rdn = dn.substring(0, dc);
        return normaliseDN(rdn.isEmpty() ? partition : rdn + "," + partition);
    }

    // ------------------------------------------------------------------ this server

    /**
     * @return the name of this computer, from the COMPUTERNAME environment variable or else the
     *         first label of the host name, upper-cased
     */
    public static String determineServerName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isEmpty()) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                name = "localhost";
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }
        return name.toUpperCase(Locale.ROOT);
    }

    /**
     * @return the RDN of this server's entry, "cn=&lt;computer&gt;,ou=server,ou=properties"
     */
    public static String determineServerRdn() {
        return dnFromName(determineServerName(), SERVER_PROPERTIES_RDN);
    }

    /**
     * @return the fully qualified host name agents connect to, stored on the server's entry
     *         (pae-FQHN); null when it cannot be read
     */
    public static String getAgentConnectToFQHN(String serverRdn) {
        DirContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = ctx.getAttributes(serverRdn, new String[] {"pae-FQHN"});
            return fixUpDnsName(processStringAttr(attrs, serverRdn, "pae-FQHN", false));
        } catch (Exception e) {
            log.warn("Cannot read the agent connection host name of " + serverRdn + ": " + e.getMessage());
            return null;
        } finally {
            closeContext(ctx, false);
        }
    }

    /**
     * @return the host name clients reach this server by: the host of the external URL
     *         (pae-BaseURL) on this server's entry; null when it is not set or cannot be read
     */
    public static String getExternalHostname() {
        String serverRdn = determineServerRdn();
        DirContext ctx = null;
        try {
            ctx = LdapContextManager.getInstance().getLdapContext();
            Attributes attrs = ctx.getAttributes(serverRdn, new String[] {"pae-BaseURL"});
            String url = processStringAttr(attrs, serverRdn, "pae-BaseURL", false);
            if (url == null || url.trim().isEmpty()) {
                return null;
            }
            url = url.trim();
            String host = java.net.URI.create(url.contains("://") ? url : "https://" + url).getHost();
            return fixUpDnsName(host);
        } catch (Exception e) {
            log.warn("Cannot read the external host name of " + serverRdn + ": " + e.getMessage());
            return null;
        } finally {
            closeContext(ctx, false);
        }
    }

    /**
     * @return the DNS name trimmed, without a trailing dot; null or blank gives null
     */
    public static String fixUpDnsName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        while (n.endsWith(".")) {
            n = n.substring(0, n.length() - 1);
        }
        return n.isEmpty() ? null : n;
    }

    // ------------------------------------------------------------------ time

    /**
     * @return now as LDAP generalized time (UTC)
     */
    public static String dateTimeStamp() {
        SimpleDateFormat f = new SimpleDateFormat(GENERALIZED_TIME_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * @param format the pattern of the value, read as UTC
     * @return the time, or null when the value is missing or does not match
     */
    public static Date getDateFromGeneralizedTime(String value, SimpleDateFormat format) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat f = (SimpleDateFormat) format.clone();
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(value.trim());
        } catch (ParseException e) {
            log.debug("Not a generalized time: " + value);
            return null;
        }
    }

    public static Calendar dateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        return c;
    }

    /**
     * @param format a SimpleDateFormat pattern; null for LDAP generalized time
     * @return the time in UTC, or null for null
     */
    public static String calendarToString(Calendar calendar, String format) {
        if (calendar == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(format == null ? GENERALIZED_TIME_FORMAT : format);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(calendar.getTime());
    }

    // ------------------------------------------------------------------ internals

    private static Object first(Attributes attrs, String attr) {
        Attribute a = attrs == null ? null : attrs.get(attr);
        try {
            return a == null || a.size() == 0 ? null : a.get();
        } catch (NamingException e) {
            log.warn("Cannot read attribute " + attr + ": " + e.getMessage());
            return null;
        }
    }

    private static void missing(String item, String attr, boolean required) {
        if (required) {
            log.warn("Attribute " + attr + " missing" + (item == null ? "" : " from " + item));
        }
    }

    private static Boolean toBoolean(String v) {
        String s = v.trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static String[] splitPair(String nvp) {
        if (nvp == null) {
            return null;
        }
        int eq = nvp.indexOf('=');
        if (eq <= 0) {
            return null;
        }
        return new String[] {nvp.substring(0, eq).trim(), nvp.substring(eq + 1).trim()};
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = prefix + e.getKey();
            if (e.getValue() instanceof Map) {
                flatten(key + FLATTEN_SEPARATOR, (Map<?, ?>) e.getValue(), out);
            } else if (e.getValue() != null) {
                out.put(key, e.getValue().toString());
            }
        }
    }
}
