package com.solbevo.vdi.adamwrapper.adam;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Base of the ADAM managers: maps one kind of entity to the entries of one container of the
 * directory. A subclass names the object classes, the container and the entity id, and turns
 * entities into attributes and back; this class reads, creates, changes and deletes the entries
 * through the VDIContext connection.
 *
 * Entries are found one level below the container unless a search says otherwise. A value that
 * is null or empty is written as an attribute without values, which clears it on a change and is
 * left out when an entry is created.
 */
public abstract class AdamEntityManager<T> {

    private static final Logger log = Logger.getLogger(AdamEntityManager.class);

    /**
     * Generalized time as stored by the managers, read and written as UTC.
     */
    protected static final String GENERALIZED_TIME_FORMAT = "yyyyMMddHHmmss.S'Z'";

    private static final String GENERALIZED_TIME_FORMAT_SHORT = "yyyyMMddHHmmss'Z'";

    private static final String RANGE_OPTION = ";range=";

    /**
     * Largest number of entries one search returns when the caller sets no limit.
     */
    private static final int DEFAULT_COUNT_LIMIT = 0;

    protected AdamEntityManager() {
    }

    /**
     * @return the object classes of the entries; the first is the structural class written on
     *         create, all of them are matched on searches
     */
    protected abstract List<String> getObjectClass();

    /**
     * @return the DN of the container holding the entries
     */
    protected abstract String getRootDir(VDIContext ctx);

    /**
     * @return the id of the entity, the value of the first RDN of its entry
     */
    protected abstract String getEntityId(T entity);

    protected abstract T deserialize(Attributes attributes) throws ADAMServerException;

    protected abstract Attributes serialize(T entity);

    /**
     * @return the attributes read for each entry; null reads all of them
     */
    protected String[] getEntityAttributes() {
        return null;
    }

    /**
     * Called once before a read deserializes entries, for state the deserialization needs.
     */
    protected void prepare(VDIContext ctx) throws ADAMServerException {
    }

    /**
     * Called for each entity after deserialize, with the context of the read.
     */
    protected void postDeserialize(VDIContext ctx, T entity, Attributes attributes) throws ADAMServerException {
    }

    // ------------------------------------------------------------------ names

    public String getDN(VDIContext ctx, String id) {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(id != null, "id == null");
        return "CN=" + Rdn.escapeValue(id) + "," + getRootDir(ctx);
    }

    public String getDN(VDIContext ctx, T entity) {
        return getDN(ctx, getEntityId(entity));
    }

    /**
     * @return the value of the first RDN of the DN, whatever its type ("CN=p1,OU=x" gives "p1");
     *         null for a null or unparsable DN
     */
    public String getCN(VDIContext ctx, String dn) {
        if (dn == null) {
            return null;
        }
        try {
            LdapName name = new LdapName(dn);
            if (name.size() == 0) {
                return null;
            }
            Rdn rdn = name.getRdn(name.size() - 1);
            return Rdn.unescapeValue(rdn.getValue().toString()).toString();
        } catch (InvalidNameException e) {
            log.debug("Not a DN: " + dn);
            return null;
        }
    }

    /**
     * @return "(&(objectClass=a)(objectClass=b)...)" for the entity's object classes
     */
    protected String makeObjectClassFilter() {
        StringBuilder sb = new StringBuilder("(&");
        for (String oc : getObjectClass()) {
            sb.append("(objectClass=").append(oc).append(")");
        }
        sb.append(")");
        return sb.toString();
    }

    // ------------------------------------------------------------------ reads

    /**
     * @return the entity with the id, null when there is none
     */
    public T getById(VDIContext ctx, String id) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(id != null, "id == null");
        return getByDN(ctx, getDN(ctx, id));
    }

    /**
     * @return the entity stored at the DN, null when there is none
     */
    public T getByDN(VDIContext ctx, String dn) throws ADAMServerException {
        return getByDN(ctx, dn, makeObjectClassFilter(), getEntityAttributes());
    }

    /**
     * Reads the entry at the DN if it matches the filter.
     *
     * @return the entity, null when no matching entry is there
     */
    public T getByDN(VDIContext ctx, String dn, String filter, String[] attributes) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        Utility.validateArgument(dn != null, "dn == null");
        List<T> found = searchAdam(ctx, dn, filter, Utility.getObjectSearchContol(), attributes);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Entities whose entries are missing are left out.
     */
    public List<T> getByDnList(VDIContext ctx, List<String> dns) throws ADAMServerException {
        List<T> result = new ArrayList<T>();
        if (dns != null) {
            for (String dn : dns) {
                T entity = getByDN(ctx, dn);
                if (entity != null) {
                    result.add(entity);
                }
            }
        }
        return result;
    }

    public List<T> getAll(VDIContext ctx) throws ADAMServerException {
        return getAll(ctx, getEntityAttributes());
    }

    public List<T> getAll(VDIContext ctx, String[] attributes) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        return searchAdam(ctx, getRootDir(ctx), makeObjectClassFilter(), null, attributes);
    }

    /**
     * @return the entities whose attribute holds the value (compared as the directory compares)
     */
    public List<T> search(VDIContext ctx, String attribute, String value) throws ADAMServerException {
        Attributes filters = new BasicAttributes(true);
        filters.put(attribute, value);
        return search(ctx, filters, null);
    }

    /**
     * @return the first entity whose attribute holds the value, null when none does
     */
    public T findFirst(VDIContext ctx, String attribute, String value) throws ADAMServerException {
        List<T> found = search(ctx, attribute, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @param filters    every value of every attribute must match; null matches all entries
     * @param attributes the attributes to read; null for the entity attributes
     */
    public List<T> search(VDIContext ctx, Attributes filters, String[] attributes) throws ADAMServerException {
        return search(ctx, filters, attributes, getObjectClass(), getRootDir(ctx), DEFAULT_COUNT_LIMIT, false);
    }

    /**
     * Searches one level below rootDir.
     *
     * @param filters          every value of every attribute must match; null matches all
     * @param attributes       the attributes to read; null for the entity attributes
     * @param objectClasses    the object classes the entries must have
     * @param countLimit       most entries returned, 0 for no limit
     * @param cleanseConflicts true to drop replication conflict entries ("CNF:" in the name)
     */
    public List<T> search(VDIContext ctx, Attributes filters, String[] attributes, List<String> objectClasses,
            String rootDir, int countLimit, boolean cleanseConflicts) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        StringBuilder sb = new StringBuilder("(&");
        if (objectClasses != null) {
            for (String oc : objectClasses) {
                sb.append("(objectClass=").append(Utility.escapeLdapFilter(oc)).append(")");
            }
        }
        if (filters != null) {
            try {
                NamingEnumeration<? extends Attribute> all = filters.getAll();
                while (all.hasMore()) {
                    Attribute attr = all.next();
                    for (int i = 0; i < attr.size(); i++) {
                        Object value = attr.get(i);
                        if (value != null) {
                            sb.append("(").append(attr.getID()).append("=")
                                    .append(Utility.escapeLdapFilter(value.toString())).append(")");
                        }
                    }
                }
            } catch (NamingException e) {
                throw new ADAMServerException(ADAMServerException.ERROR_ADAM_QUERY_OBJECT,
                        "Invalid search attributes: " + e.getMessage(), e);
            }
        }
        sb.append(")");
        SearchControls controls = Utility.getOneLevelSearchContol();
        controls.setCountLimit(countLimit);
        return doSearch(ctx, rootDir, sb.toString(), controls, attributes, cleanseConflicts);
    }

    /**
     * @param baseDN     where to search; null for the entity container
     * @param filter     LDAP filter; null for the entity object classes
     * @param controls   scope and limits; null for one level below baseDN
     * @param attributes the attributes to read; null for the entity attributes
     */
    public List<T> searchAdam(VDIContext ctx, String baseDN, String filter, SearchControls controls,
            String[] attributes) throws ADAMServerException {
        Utility.validateArgument(ctx != null, "ctx == null");
        return doSearch(ctx, baseDN == null ? getRootDir(ctx) : baseDN,
                filter == null ? makeObjectClassFilter() : filter,
                controls == null ? Utility.getOneLevelSearchContol() : controls, attributes, false);
    }

    private List<T> doSearch(VDIContext ctx, String baseDN, String filter, SearchControls controls,
            String[] attributes, boolean dropConflicts) throws ADAMServerException {
        SearchControls sc = new SearchControls(controls.getSearchScope(), controls.getCountLimit(),
                controls.getTimeLimit(), attributes != null ? attributes : getEntityAttributes(),
                controls.getReturningObjFlag(), controls.getDerefLinkFlag());
        if (log.isTraceEnabled()) {
            log.trace("ADAM search base={} filter={}", baseDN, filter);
        }
        List<Attributes> entries = new ArrayList<Attributes>();
        NamingEnumeration<SearchResult> results = null;
        try {
            results = ctx.getDirContext().search(baseDN, filter, sc);
            while (results.hasMore()) {
                SearchResult result = results.next();
                Attributes attrs = result.getAttributes();
                addDistinguishedName(attrs, result);
                attrs = Utility.cleanseConflictAttrs(attrs, dropConflicts);
                if (attrs != null) {
                    entries.add(attrs);
                }
            }
        } catch (NameNotFoundException e) {
            // A missing base is an empty result, as for an object read of a missing entry.
            log.debug("ADAM search base not found: " + baseDN);
        } catch (javax.naming.SizeLimitExceededException e) {
            log.debug("ADAM search under {} stopped at its count limit", baseDN);
        } catch (NamingException e) {
            throw toServerException(ADAMServerException.ERROR_ADAM_QUERY_OBJECT, "Search under " + baseDN + " failed", e);
        } finally {
            close(results);
        }

        List<T> entities = new ArrayList<T>(entries.size());
        if (!entries.isEmpty()) {
            prepare(ctx);
            for (Attributes attrs : entries) {
                T entity = deserialize(attrs);
                if (entity != null) {
                    postDeserialize(ctx, entity, attrs);
                    entities.add(entity);
                }
            }
        }
        return entities;
    }

    /**
     * Entries carry their DN in distinguishedName; results that do not return it get it from
     * the name of the result.
     */
    private static void addDistinguishedName(Attributes attrs, SearchResult result) {
        if (attrs.get("distinguishedName") == null) {
            try {
                attrs.put("distinguishedName", result.getNameInNamespace());
            } catch (UnsupportedOperationException e) {
                // no full name for relative results
            }
        }
    }

    // ------------------------------------------------------------------ writes

    /**
     * Adds the entry of the entity; values left empty are not written.
     */
    public void create(VDIContext ctx, T entity) throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateNotNull(entity, "entity == null");
        String dn = getDN(ctx, entity);
        Attributes attributes = withoutEmpty(serialize(entity));
        Attribute objectClass = new BasicAttribute("objectClass");
        List<String> classes = getObjectClass();
        objectClass.add(classes.get(0));
        attributes.put(objectClass);
        try {
            close(ctx.getDirContext().createSubcontext(dn, attributes));
        } catch (NameAlreadyBoundException e) {
            throw new ADAMObjectAlreadyExistsException(getEntityClass(), getEntityId(entity), "Entry " + dn + " already exists", e);
        } catch (NamingException e) {
            throw toServerException(ADAMServerException.ERROR_ADAM_CREATE_OBJECT, "Create of " + dn + " failed", e);
        }
    }

    public void create(VDIContext ctx, List<T> entities) throws ADAMServerException {
        Utility.validateNotNull(entities, "entities == null");
        for (T entity : entities) {
            create(ctx, entity);
        }
    }

    /**
     * Replaces every attribute the entity writes; values left empty are cleared.
     */
    public void update(VDIContext ctx, T entity) throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateNotNull(entity, "entity == null");
        modify(ctx, getDN(ctx, entity), DirContext.REPLACE_ATTRIBUTE, serialize(entity),
                ADAMServerException.ERROR_ADAM_REPLACE_ATTRIBUTE, getEntityId(entity));
    }

    public void update(VDIContext ctx, List<T> entities) throws ADAMServerException {
        Utility.validateNotNull(entities, "entities == null");
        for (T entity : entities) {
            update(ctx, entity);
        }
    }

    public void delete(VDIContext ctx, String id) throws ADAMServerException {
        Utility.validateArgument(id != null, "id == null");
        deleteByDN(ctx, getDN(ctx, id));
    }

    public void delete(VDIContext ctx, List<String> ids) throws ADAMServerException {
        Utility.validateNotNull(ids, "ids == null");
        for (String id : ids) {
            delete(ctx, id);
        }
    }

    /**
     * Deleting an entry that is not there does nothing.
     */
    public void deleteByDN(VDIContext ctx, String dn) throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        Utility.validateArgument(dn != null, "dn == null");
        try {
            ctx.getDirContext().destroySubcontext(dn);
        } catch (NameNotFoundException e) {
            log.debug("Entry to delete is not there: " + dn);
        } catch (NamingException e) {
            throw toServerException(ADAMServerException.ERROR_ADAM_DELETE_OBJECT, "Delete of " + dn + " failed", e);
        }
    }

    /**
     * Sets the attributes of the entity with the id to the given values.
     */
    public void replace(VDIContext ctx, String id, Attributes attributes) throws ADAMServerException {
        modify(ctx, getDN(ctx, id), DirContext.REPLACE_ATTRIBUTE, attributes,
                ADAMServerException.ERROR_ADAM_REPLACE_ATTRIBUTE, id);
    }

    public void replace(VDIContext ctx, String id, String attribute, String value) throws ADAMServerException {
        Attributes attributes = new BasicAttributes(true);
        addAttribute(attributes, attribute, value);
        replace(ctx, id, attributes);
    }

    /**
     * Adds the values to the attributes of the entity with the id.
     */
    public void append(VDIContext ctx, String id, Attributes attributes) throws ADAMServerException {
        appendByDN(ctx, getDN(ctx, id), attributes);
    }

    public void appendByDN(VDIContext ctx, String dn, Attributes attributes) throws ADAMServerException {
        modify(ctx, dn, DirContext.ADD_ATTRIBUTE, withoutEmpty(attributes), ADAMServerException.ERROR_ADAM_ADD_ATTRIBUTE, dn);
    }

    /**
     * Removes the values from the attributes of the entity with the id; an attribute given
     * without values is removed whole.
     */
    public void remove(VDIContext ctx, String id, Attributes attributes) throws ADAMServerException {
        removeByDN(ctx, getDN(ctx, id), attributes);
    }

    public void removeByDN(VDIContext ctx, String dn, Attributes attributes) throws ADAMServerException {
        modify(ctx, dn, DirContext.REMOVE_ATTRIBUTE, attributes, ADAMServerException.ERROR_ADAM_REMOVE_ATTRIBUTE, dn);
    }

    private void modify(VDIContext ctx, String dn, int op, Attributes attributes, int errorCode, String id)
            throws ADAMServerException {
        Utility.validateNotNull(ctx, "ctx == null");
        if (attributes == null || attributes.size() == 0) {
            return;
        }
        try {
            ctx.getDirContext().modifyAttributes(dn, op, attributes);
        } catch (NameNotFoundException e) {
            throw new ADAMObjectNotFoundException(getEntityClass(), id);
        } catch (javax.naming.directory.AttributeInUseException e) {
            if (op != DirContext.ADD_ATTRIBUTE) {
                throw toServerException(errorCode, "Change of " + dn + " failed", e);
            }
            // Values already there: add them one attribute at a time, skipping those present.
            appendMissing(ctx, dn, attributes, errorCode);
        } catch (javax.naming.directory.NoSuchAttributeException e) {
            if (op != DirContext.REMOVE_ATTRIBUTE) {
                throw toServerException(errorCode, "Change of " + dn + " failed", e);
            }
            log.debug("Values to remove from {} are not there: {}", dn, e.getMessage());
        } catch (NamingException e) {
            throw toServerException(errorCode, "Change of " + dn + " failed", e);
        }
    }

    private void appendMissing(VDIContext ctx, String dn, Attributes attributes, int errorCode)
            throws ADAMServerException {
        try {
            NamingEnumeration<? extends Attribute> all = attributes.getAll();
            while (all.hasMore()) {
                Attribute attr = all.next();
                for (int i = 0; i < attr.size(); i++) {
                    Attributes one = new BasicAttributes(true);
                    one.put(attr.getID(), attr.get(i));
                    try {
                        ctx.getDirContext().modifyAttributes(dn, DirContext.ADD_ATTRIBUTE, one);
                    } catch (javax.naming.directory.AttributeInUseException e) {
                        log.trace("Value of {} already in {}", attr.getID(), dn);
                    }
                }
            }
        } catch (NamingException e) {
            throw toServerException(errorCode, "Change of " + dn + " failed", e);
        }
    }

    private ADAMServerException toServerException(int errorCode, String what, NamingException e) {
        log.debug(what + ": " + e);
        if (e instanceof NoPermissionException) {
            return new ADAMServerException(ADAMServerException.ERROR_ADAM_NO_PERMISSION, what + ": " + e.getMessage(), e);
        }
        if (e instanceof InvalidNameException) {
            return new ADAMServerException(ADAMServerException.ERROR_ADAM_INVALID_NAME, what + ": " + e.getMessage(), e);
        }
        return new ADAMServerException(errorCode, what + ": " + e.getMessage(), e);
    }

    private static void close(Object closeable) {
        try {
            if (closeable instanceof NamingEnumeration) {
                ((NamingEnumeration<?>) closeable).close();
            } else if (closeable instanceof DirContext) {
                ((DirContext) closeable).close();
            }
        } catch (NamingException e) {
            log.trace("Close failed: " + e);
        }
    }

    /**
     * @return a copy of the attributes without those that hold no value
     */
    private static Attributes withoutEmpty(Attributes attributes) {
        Attributes result = new BasicAttributes(true);
        if (attributes != null) {
            try {
                NamingEnumeration<? extends Attribute> all = attributes.getAll();
                while (all.hasMore()) {
                    Attribute attr = all.next();
                    if (attr.size() > 0) {
                        result.put(attr);
                    }
                }
            } catch (NamingException e) {
                log.debug("Cannot read attributes: " + e);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Class<T> getEntityClass() {
        Class<?> c = getClass();
        while (c != null && c != AdamEntityManager.class) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<T>) arg;
                }
            }
            c = c.getSuperclass();
        }
        return (Class<T>) Object.class;
    }

    // ------------------------------------------------------------------ reading attributes

    /**
     * @return the first value as text, null when missing
     */
    protected String getAttribute(Attributes attributes, String name) {
        return Util.processStringAttr(attributes, name);
    }

    protected String getAttribute(Attributes attributes, String name, String defaultValue) {
        String value = getAttribute(attributes, name);
        return value == null ? defaultValue : value;
    }

    protected boolean getBoolAttr(Attributes attributes, String name) {
        return getBoolAttr(attributes, name, false);
    }

    /**
     * Reads "1"/"TRUE"/"YES" as true and "0"/"FALSE"/"NO" as false.
     */
    protected boolean getBoolAttr(Attributes attributes, String name, boolean defaultValue) {
        return Util.parseBooleanAttr(attributes, name, defaultValue);
    }

    protected int getIntAttr(Attributes attributes, String name) {
        return getIntAttr(attributes, name, 0);
    }

    protected int getIntAttr(Attributes attributes, String name, int defaultValue) {
        return Util.parseIntAttr(attributes, name, defaultValue);
    }

    protected long getLongAttr(Attributes attributes, String name) {
        return getLongAttr(attributes, name, 0L);
    }

    protected long getLongAttr(Attributes attributes, String name, long defaultValue) {
        return Util.parseLongAttr(attributes, name, defaultValue);
    }

    /**
     * @return the generalized time as a date, null when missing or not a time
     */
    protected Date getDateAttr(Attributes attributes, String name) {
        return parseGeneralizedTime(getAttribute(attributes, name));
    }

    /**
     * @return every value as text, empty when the attribute is missing
     */
    protected List<String> getListAttr(Attributes attributes, String name) {
        return Util.processMultiStringAttrNonNull(attributes, null, name, false);
    }

    protected Set<String> getSetAttr(Attributes attributes, String name) {
        return new LinkedHashSet<String>(getListAttr(attributes, name));
    }

    /**
     * @return the "name=value" values as a map, empty when the attribute is missing
     */
    protected Map<String, String> getNamePairAttr(Attributes attributes, String name) {
        return Util.nameValuePairAttrFromStringList(getListAttr(attributes, name), false, false);
    }

    protected Map<String, String> getNvpAttr(Attributes attributes, String name) {
        return getNamePairAttr(attributes, name);
    }

    protected <E extends Enum<E>> E getStateAttr(Attributes attributes, StateConverter<E> converter, String name) {
        return converter.getState(getAttribute(attributes, name));
    }

    protected String getNameValue(Map<String, String> pairs, String name, String defaultValue) {
        String value = pairs == null ? null : pairs.get(name);
        return value == null ? defaultValue : value;
    }

    protected void setNameValue(Map<String, String> pairs, String name, String value) {
        if (value == null) {
            pairs.remove(name);
        } else {
            pairs.put(name, value);
        }
    }

    /**
     * Reads a multi-valued attribute of an entry that the directory may have returned in ranges
     * ("name;range=0-1499"); the remaining ranges are read from the entry at dn.
     *
     * @param entry  the attributes as read
     * @param dn     the entry the attributes come from
     * @param filter filter the entry matches
     * @param name   the attribute
     * @return all values, empty when there are none
     */
    public static List<String> getListAttr(Attributes entry, String dn, String filter, String name)
            throws ADAMServerException {
        List<String> values = new ArrayList<String>();
        Attribute ranged = null;
        try {
            NamingEnumeration<? extends Attribute> all = entry.getAll();
            while (all.hasMore()) {
                Attribute a = all.next();
                String id = a.getID().toLowerCase(Locale.ROOT);
                if (id.equals(name.toLowerCase(Locale.ROOT))) {
                    addValues(values, a);
                    return values;
                }
                if (id.startsWith(name.toLowerCase(Locale.ROOT) + RANGE_OPTION)) {
                    ranged = a;
                }
            }
            if (ranged == null) {
                return values;
            }
            addValues(values, ranged);
            VDIContext ctx = VDIContextFactory.defaultVDIContext();
            try {
                while (!ranged.getID().endsWith("-*")) {
                    int start = Integer.parseInt(ranged.getID().substring(ranged.getID().lastIndexOf('-') + 1)) + 1;
                    String request = name + RANGE_OPTION + start + "-*";
                    SearchControls sc = Utility.getObjectSearchContol();
                    sc.setReturningAttributes(new String[] {request});
                    NamingEnumeration<SearchResult> results = ctx.getDirContext().search(dn, filter, sc);
                    Attribute next = null;
                    try {
                        if (results.hasMore()) {
                            NamingEnumeration<? extends Attribute> attrs = results.next().getAttributes().getAll();
                            while (attrs.hasMore()) {
                                Attribute a = attrs.next();
                                if (a.getID().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                                    next = a;
                                }
                            }
                        }
                    } finally {
                        close(results);
                    }
                    if (next == null) {
                        break;
                    }
                    addValues(values, next);
                    ranged = next;
                }
            } finally {
                VDIContext.release(ctx);
            }
        } catch (NamingException e) {
            throw new ADAMServerException(ADAMServerException.ERROR_ADAM_QUERY_ATTRIBUTE,
                    "Reading " + name + " of " + dn + " failed: " + e.getMessage(), e);
        }
        return values;
    }

    private static void addValues(List<String> values, Attribute attr) throws NamingException {
        for (int i = 0; i < attr.size(); i++) {
            Object v = attr.get(i);
            if (v != null) {
                values.add(v.toString());
            }
        }
    }

    // ------------------------------------------------------------------ writing attributes

    /**
     * Puts the value; null or "" puts the attribute without values (cleared on a change).
     */
    protected void addAttribute(Attributes attributes, String name, String value) {
        Attribute attr = new BasicAttribute(name);
        if (value != null && !value.isEmpty()) {
            attr.add(value);
        }
        attributes.put(attr);
    }

    /**
     * Booleans are stored as "1" and "0".
     */
    protected void addAttribute(Attributes attributes, String name, boolean value) {
        addAttribute(attributes, name, value ? "1" : "0");
    }

    protected void addAttribute(Attributes attributes, String name, int value) {
        addAttribute(attributes, name, Integer.toString(value));
    }

    protected void addAttribute(Attributes attributes, String name, Integer value) {
        addAttribute(attributes, name, value == null ? null : value.toString());
    }

    protected void addAttribute(Attributes attributes, String name, long value) {
        addAttribute(attributes, name, Long.toString(value));
    }

    /**
     * Dates are stored as generalized time (UTC).
     */
    protected void addAttribute(Attributes attributes, String name, Date value) {
        addAttribute(attributes, name, formatGeneralizedTime(value));
    }

    /**
     * Puts all values; null or empty puts the attribute without values.
     */
    protected void addAttribute(Attributes attributes, String name, Collection<String> values) {
        Attribute attr = new BasicAttribute(name);
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isEmpty() && !attr.contains(value)) {
                    attr.add(value);
                }
            }
        }
        attributes.put(attr);
    }

    /**
     * Name-value pairs are stored as one "name=value" value each.
     */
    protected void addAttribute(Attributes attributes, String name, Map<String, String> pairs) {
        addAttribute(attributes, name, pairs == null ? null : Util.nameValuePairAttrAsStringList(pairs));
    }

    protected <E extends Enum<E>> void addAttribute(Attributes attributes, StateConverter<E> converter, String name,
            E state) {
        addAttribute(attributes, name, converter.getString(state));
    }

    // ------------------------------------------------------------------ times

    public static String formatGeneralizedTime(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(GENERALIZED_TIME_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date parseGeneralizedTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        for (String pattern : new String[] {GENERALIZED_TIME_FORMAT, GENERALIZED_TIME_FORMAT_SHORT}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value.trim());
            } catch (ParseException e) {
                // next pattern
            }
        }
        log.debug("Not a generalized time: " + value);
        return null;
    }
}
