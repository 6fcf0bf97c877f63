/*
 * Wraps an LdapContext so that directory calls survive a dropped connection. Calls that reach the
 * directory (lookups, listings, searches, attribute reads and writes, bind, rebind, unbind,
 * rename, subcontexts, schema and extended operations) go through run. On a CommunicationException
 * or ServiceUnavailableException, run asks the owning VDIContext to reconnect and then repeats the
 * same call once. Each lambda reads the field ctx at the moment it runs, so the repeat uses
 * whatever context setJndiContext has stored by then. The remaining calls, such as environment,
 * name parsing, controls, newInstance and close, go straight to the current context with no retry.
 */
package com.solbevo.vdi.adamwrapper.ldap;

import com.solbevo.vdi.logger.Logger;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

/**
 * The connection a VDIContext hands out. It passes every call to the JNDI context it holds; when
 * a call finds the connection to the directory lost, the VDIContext opens a new one and the call
 * is made once more on it.
 */
public class VDIDirContextDecorator implements LdapContext {

    /**
     * Used only by run, to note each lost connection at debug level before reconnecting.
     */
    private static final Logger log = Logger.getLogger(VDIDirContextDecorator.class);

    /**
     * A call on the directory.
     */
    private interface Operation<R> {
        /**
         * Lets run hold any directory call as a lambda and invoke it twice; calls with no result
         * return null to fit the type.
         */
        R call() throws NamingException;
    }

    /**
     * run passes this decorator to the owner's reconnect method when a connection is lost.
     */
    private final VDIContext owner;
    /**
     * volatile so that a context stored by setJndiContext on one thread is seen by calls on other
     * threads; every delegate reads this field afresh instead of keeping its own copy.
     */
    private volatile LdapContext ctx;

    public VDIDirContextDecorator(LdapContext ctx, VDIContext owner) {
        this.ctx = ctx;
        this.owner = owner;
    }

    /**
     * Replaces the connection; the VDIContext calls it after reconnecting.
     */
    void setJndiContext(LdapContext ctx) {
        // Only the reference is replaced; the previous context is not closed here.
        this.ctx = ctx;
    }

    /**
     * Runs op, and on a lost-connection exception reconnects and runs it a second time. Any other
     * NamingException passes through at once. If the second attempt also fails, its exception goes
     * to the caller with no further retry. For example, a search that throws
     * CommunicationException causes one reconnect and then the same search on the new context; a
     * second CommunicationException ends the call.
     */
    private <R> R run(Operation<R> op) throws NamingException {
        try {
            return op.call();
        } catch (CommunicationException | ServiceUnavailableException e) {
            log.debug("ADAM connection lost, reconnecting: " + e);
            // Must complete before the repeat below, because the lambda picks up whichever context
            // is in the field when it runs again.
            owner.reconnect(this);
            return op.call();
        }
    }

    /**
     * Closes the current context directly; a lost connection here raises no reconnect.
     */
    @Override
    public void close() throws NamingException {
        ctx.close();
    }

    @Override
    public Object addToEnvironment(String a, Object b) throws NamingException {
        return ctx.addToEnvironment(a, b);
    }

    /**
     * The lambda captures the argument, not the context, so after a reconnect the repeat asks the
     * new connection for the same name.
     */
    @Override
    public Object lookup(String a) throws NamingException {
        return run(() -> ctx.lookup(a));
    }

    @Override
    public Object lookup(Name a) throws NamingException {
        return run(() -> ctx.lookup(a));
    }

    @Override
    public Object lookupLink(String a) throws NamingException {
        return run(() -> ctx.lookupLink(a));
    }

    @Override
    public Object lookupLink(Name a) throws NamingException {
        return run(() -> ctx.lookupLink(a));
    }

    @Override
    public Object removeFromEnvironment(String a) throws NamingException {
        return ctx.removeFromEnvironment(a);
    }

    @Override
    public String composeName(String a, String b) throws NamingException {
        return ctx.composeName(a, b);
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return ctx.getNameInNamespace();
    }

    /**
     * Reports the environment of whichever context is current, which after a reconnect is the new
     * one.
     */
    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return ctx.getEnvironment();
    }

    @Override
    public Context createSubcontext(String a) throws NamingException {
        return run(() -> ctx.createSubcontext(a));
    }

    @Override
    public Context createSubcontext(Name a) throws NamingException {
        return run(() -> ctx.createSubcontext(a));
    }

    @Override
    public Name composeName(Name a, Name b) throws NamingException {
        return ctx.composeName(a, b);
    }

    @Override
    public NameParser getNameParser(String a) throws NamingException {
        return ctx.getNameParser(a);
    }

    @Override
    public NameParser getNameParser(Name a) throws NamingException {
        return ctx.getNameParser(a);
    }

    /**
     * Only the call that opens the enumeration is covered by run; a connection lost while the
     * caller walks the returned enumeration surfaces from that enumeration, not through a retry
     * here.
     */
    @Override
    public NamingEnumeration<Binding> listBindings(String a) throws NamingException {
        return run(() -> ctx.listBindings(a));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name a) throws NamingException {
        return run(() -> ctx.listBindings(a));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String a) throws NamingException {
        return run(() -> ctx.list(a));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name a) throws NamingException {
        return run(() -> ctx.list(a));
    }

    /**
     * Filter, filter arguments and search controls are captured as given and passed unchanged to
     * both attempts.
     */
    @Override
    public NamingEnumeration<SearchResult> search(String a, String b, Object[] c, SearchControls d) throws NamingException {
        return run(() -> ctx.search(a, b, c, d));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String a, String b, SearchControls c) throws NamingException {
        return run(() -> ctx.search(a, b, c));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String a, Attributes b) throws NamingException {
        return run(() -> ctx.search(a, b));
    }

    @Override
    public NamingEnumeration<SearchResult> search(String a, Attributes b, String[] c) throws NamingException {
        return run(() -> ctx.search(a, b, c));
    }

    @Override
    public NamingEnumeration<SearchResult> search(Name a, String b, Object[] c, SearchControls d) throws NamingException {
        return run(() -> ctx.search(a, b, c, d));
    }

    @Override
    public NamingEnumeration<SearchResult> search(Name a, String b, SearchControls c) throws NamingException {
        return run(() -> ctx.search(a, b, c));
    }

    @Override
    public NamingEnumeration<SearchResult> search(Name a, Attributes b) throws NamingException {
        return run(() -> ctx.search(a, b));
    }

    @Override
    public NamingEnumeration<SearchResult> search(Name a, Attributes b, String[] c) throws NamingException {
        return run(() -> ctx.search(a, b, c));
    }

    @Override
    public Attributes getAttributes(String a) throws NamingException {
        return run(() -> ctx.getAttributes(a));
    }

    @Override
    public Attributes getAttributes(String a, String[] b) throws NamingException {
        return run(() -> ctx.getAttributes(a, b));
    }

    @Override
    public Attributes getAttributes(Name a) throws NamingException {
        return run(() -> ctx.getAttributes(a));
    }

    @Override
    public Attributes getAttributes(Name a, String[] b) throws NamingException {
        return run(() -> ctx.getAttributes(a, b));
    }

    @Override
    public DirContext createSubcontext(String a, Attributes b) throws NamingException {
        return run(() -> ctx.createSubcontext(a, b));
    }

    @Override
    public DirContext createSubcontext(Name a, Attributes b) throws NamingException {
        return run(() -> ctx.createSubcontext(a, b));
    }

    @Override
    public DirContext getSchema(String a) throws NamingException {
        return run(() -> ctx.getSchema(a));
    }

    @Override
    public DirContext getSchema(Name a) throws NamingException {
        return run(() -> ctx.getSchema(a));
    }

    @Override
    public DirContext getSchemaClassDefinition(String a) throws NamingException {
        return run(() -> ctx.getSchemaClassDefinition(a));
    }

    @Override
    public DirContext getSchemaClassDefinition(Name a) throws NamingException {
        return run(() -> ctx.getSchemaClassDefinition(a));
    }

    @Override
    public Control[] getConnectControls() throws NamingException {
        return ctx.getConnectControls();
    }

    @Override
    public Control[] getRequestControls() throws NamingException {
        return ctx.getRequestControls();
    }

    @Override
    public Control[] getResponseControls() throws NamingException {
        return ctx.getResponseControls();
    }

    @Override
    public ExtendedResponse extendedOperation(ExtendedRequest a) throws NamingException {
        return run(() -> ctx.extendedOperation(a));
    }

    /**
     * Goes straight to the current context; the instance it returns is not wrapped, so calls on it
     * get no reconnect handling.
     */
    @Override
    public LdapContext newInstance(Control[] a) throws NamingException {
        return ctx.newInstance(a);
    }

    /**
     * The lambda returns null only to satisfy Operation; run's result is discarded.
     */
    @Override
    public void bind(String a, Object b) throws NamingException {
        run(() -> {
            ctx.bind(a, b);
            return null;
        });
    }

    @Override
    public void bind(String a, Object b, Attributes c) throws NamingException {
        run(() -> {
            ctx.bind(a, b, c);
            return null;
        });
    }

    @Override
    public void bind(Name a, Object b) throws NamingException {
        run(() -> {
            ctx.bind(a, b);
            return null;
        });
    }

    @Override
    public void bind(Name a, Object b, Attributes c) throws NamingException {
        run(() -> {
            ctx.bind(a, b, c);
            return null;
        });
    }

    @Override
    public void destroySubcontext(String a) throws NamingException {
        run(() -> {
            ctx.destroySubcontext(a);
            return null;
        });
    }

    @Override
    public void destroySubcontext(Name a) throws NamingException {
        run(() -> {
            ctx.destroySubcontext(a);
            return null;
        });
    }

    @Override
    public void modifyAttributes(String a, int b, Attributes c) throws NamingException {
        run(() -> {
            ctx.modifyAttributes(a, b, c);
            return null;
        });
    }

    @Override
    public void modifyAttributes(String a, ModificationItem[] b) throws NamingException {
        run(() -> {
            ctx.modifyAttributes(a, b);
            return null;
        });
    }

    @Override
    public void modifyAttributes(Name a, int b, Attributes c) throws NamingException {
        run(() -> {
            ctx.modifyAttributes(a, b, c);
            return null;
        });
    }

    @Override
    public void modifyAttributes(Name a, ModificationItem[] b) throws NamingException {
        run(() -> {
            ctx.modifyAttributes(a, b);
            return null;
        });
    }

    @Override
    public void rebind(String a, Object b) throws NamingException {
        run(() -> {
            ctx.rebind(a, b);
            return null;
        });
    }

    @Override
    public void rebind(String a, Object b, Attributes c) throws NamingException {
        run(() -> {
            ctx.rebind(a, b, c);
            return null;
        });
    }

    @Override
    public void rebind(Name a, Object b) throws NamingException {
        run(() -> {
            ctx.rebind(a, b);
            return null;
        });
    }

    @Override
    public void rebind(Name a, Object b, Attributes c) throws NamingException {
        run(() -> {
            ctx.rebind(a, b, c);
            return null;
        });
    }

    /**
     * The LdapContext reconnect with connection controls, passed straight through; it is separate
     * from the VDIContext reconnect that run triggers and is not itself retried.
     */
    @Override
    public void reconnect(Control[] a) throws NamingException {
        ctx.reconnect(a);
    }

    @Override
    public void rename(String a, String b) throws NamingException {
        run(() -> {
            ctx.rename(a, b);
            return null;
        });
    }

    @Override
    public void rename(Name a, Name b) throws NamingException {
        run(() -> {
            ctx.rename(a, b);
            return null;
        });
    }

    /**
     * Sets controls on the context current at this moment; if run later swaps in a new context,
     * this class does not copy controls set here onto it.
     */
    @Override
    public void setRequestControls(Control[] a) throws NamingException {
        ctx.setRequestControls(a);
    }

    @Override
    public void unbind(String a) throws NamingException {
        run(() -> {
            ctx.unbind(a);
            return null;
        });
    }

    @Override
    public void unbind(Name a) throws NamingException {
        run(() -> {
            ctx.unbind(a);
            return null;
        });
    }
}
