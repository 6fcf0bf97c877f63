/*
 * Exercises the native Windows authentication layer from a standalone entry point. It initializes
 * the library, then logs the current SIDs, the LDAP SPN, password-expiry days and computer names.
 * It then authenticates a user, opens an LDAP connection with GSS-SPNEGO through the registered
 * provider, and recursively logs the tree under a base DN via dumpContext. Shutdown sits in the
 * outer finally, so it runs on every exit path, including the early return after a failed login.
 */
package com.solbevo.vdi.common.winauth.sasl.test;

import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.UserContextFactory;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.sasl.WinAuthProvider;
import com.solbevo.vdi.logger.Logger;

import java.security.Security;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The Class WinAuthSASLTest.
 */
public class WinAuthSASLTest
{
  /** The Constant log. */
  protected final static Logger log = Logger.getLogger(WinAuthSASLTest.class);

  /**
   * The main method.
   *
   * @param args
   *          the arguments
   */
  public static void main(final String[] args)
  {
    try
    {
      final String baseDN = "dc=vdi,dc=corp,dc=example";
      // Initialization comes first; every later WinAuth call in this method runs after it, and the
      // outer finally pairs it with shutdown.
      WinAuthUtils.initiateStandaloneWinAuth("z:\\framework\\bin\\ia32\\release\\");
      log.info("User SIDS: " + UserContextFactory.currentContext().getUserSIDs());
      try
      {
        // A failure here is only logged. The same lookup made while building the LDAP environment
        // is unguarded, so a failure there ends the run in the outer catch.
        final String spn = WinAuthUtils.getLocalSPN("ldap");
        log.info("SPN for LDAP: " + spn);
      }
      catch (final WinAuthException x)
      {
        log.info("Could not find the SPN: " + x, x);
      }
      try
      {
        // The broad catch lets any expiry or login failure in this block be logged without
        // stopping the rest of the run.
        log.info("Currrent context, days to expiry: " + UserContextFactory.currentContext().getDaysToPasswordExpiry());
        log.info("localuser, days to expiry: "
            + UserContextFactory.userContext("TESTHOST-CB", "localuser", "<password>").getDaysToPasswordExpiry());
        log.info("Domain user: " + UserContextFactory.userContext("TESTDOMAIN", "testuser1", "<password>"));
        log.info("testuser1, days to expiry: "
            + UserContextFactory.userContext("TESTDOMAIN", "testuser1", "<password>").getDaysToPasswordExpiry());
      }
      catch (final Exception x)
      {
        log.error("Expiry testing failed", x);
      }
      // The map is raw, so its keys and values are cast to String; a non-String entry would throw
      // ClassCastException into the outer catch.
      final Map m = WinAuthUtils.getUserComputerNames();
      for (final Object key : m.keySet())
      {
        final String name = (String)key;
        final String val = (String)m.get(name);
        log.info("NAME:" + name + " = " + val);
      }
      UserContext uc = null;
      try
      {
        uc = UserContextFactory.userContext("domain.example", "testuser1", "<password>");
      }
      catch (final WinAuthCodifiedException x)
      {
        // Returning here still runs the outer finally, so shutdown happens without any LDAP work.
        log.info("Auth failed: " + x.getCode() + " message=" + x.getMessage());
        return;
      }
      if (uc != null)
      {
        log.info("Sids...");
        for (final String sid : uc.getUserSIDs())
        {
          log.info("User SID: " + sid);
        }
      }
      final Hashtable<String, String> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      // The system property overrides the default server URL.
      env.put(Context.PROVIDER_URL, System.getProperty("com.solbevo.vdi.common.winauth.sasl.test.url", "ldap://192.168.100.88:389"));
      env.put(Context.SECURITY_AUTHENTICATION, "GSS-SPNEGO");
      // The local LDAP SPN travels in the JNDI environment under a custom key, alongside the
      // GSS-SPNEGO mechanism name.
      env.put("com.solbevo.vdi.common.winauth.sasl.spn", WinAuthUtils.getLocalSPN("ldap"));
      // Position 1 gives this provider top precedence, ahead of installed providers. It is
      // inserted before InitialDirContext is created, which is when the SASL mechanism is chosen.
      Security.insertProviderAt(new WinAuthProvider(), 1);
      DirContext ctx = null;
      try
      {
        ctx = new InitialDirContext(env);
        log.info("It's a goer");
        final DirContext dc = (DirContext)ctx.lookup(baseDN);
        try
        {
          dumpContext(dc, "");
        }
        finally
        {
          dc.close();
        }
        log.info("Done.");
      }
      finally
      {
        if (ctx != null)
        {
          ctx.close();
        }
      }
    }
    catch (final Exception x)
    {
      System.out.println("ERROR: " + x);
      x.printStackTrace();
    }
    finally
    {
      WinAuthUtils.shutdown();
    }
  }

  /**
   * Dump context.
   *
   * @param dc
   *          the dc
   * @param pre
   *          the pre
   * @throws Exception
   *           the exception
   */
  public static void dumpContext(final DirContext dc, final String pre) throws Exception
  {
    // An empty name lists the bindings of this context itself. Each nested context recurses with
    // the prefix extended by "- ", so depth shows as indentation: "" for the base, "- " for its
    // children, "- - " for grandchildren. Each child context is closed after its subtree, and the
    // enumeration is closed in finally.
    final NamingEnumeration e = dc.listBindings("");
    try
    {
      while (e.hasMore())
      {
        final Binding b = (Binding)e.next();
        log.info(pre + "Object: " + b.getName());
        final Object bo = b.getObject();
        // Objects that are not directory contexts are only logged by name.
        if (bo instanceof DirContext)
        {
          try
          {
            dumpContext((DirContext)bo, pre + "- ");
          }
          finally
          {
            ((DirContext)bo).close();
          }
        }
      }
    }
    finally
    {
      e.close();
    }
  }
}
