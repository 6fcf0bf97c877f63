package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Properties;

import javax.naming.InitialContext;

/**
 * Principal which contains information needed to create an LDAP Context
 */
public class LdapPrincipal implements Serializable, Principal
{
   //Path to this property file on disk
   public static final String LDAP_PRINCIPAL_PROPERTY_PATH = "/opt/Calvero/properPortal/conf/";
   /**
    * The file is looked for in LDAP_PRINCIPAL_PROPERTY_PATH first, then on the classpath.
    */
   public static final String LDAP_PRINCIPAL_PROPERTY_FILE = "pae_ldap_principal.properties";

   /**
    * Distinguished name - the principal used to connect to the directory
    */
   protected String principal = null;
   /**
    * The user password
    */
   protected DestroyableString password = null;
   /**
    * The authentication string to use.
    */
   protected String authentication = "simple";
   
   private static final Logger log = Logger.getLogger(LdapPrincipal.class);
   
   /**
    * Constructor available only from factory methods.
    * 
    * @param principal The DN of the entry to use
    * @param password The password to use.
    */
   protected LdapPrincipal(String principal, DestroyableString password)
   {
      this.principal = principal;
      this.password = password;
   }
   
   /**
    * Create a LdapPrincipal instance using the information from the provided initial context
    * 
    * @param ctx which contains information needed to create a context
    * @return LdapPrincipal
    * @throws Exception if the naming context doesn't contain DM-dn
    */
   public static LdapPrincipal fromInitialContext(InitialContext ctx) throws Exception
   {
      // A failed DM-dn lookup propagates to the caller. Only password failures fall back to an
      // empty password.
      String principal = (String) ctx.lookup("java:comp/env/DM-dn");
      try
      {
         // Any exception while reading or converting the password gives an empty password, so a
         // principal is always returned once the DN lookup succeeds.
         return new LdapPrincipal(principal, DestroyableString.fromCipherString((String) ctx.lookup("java:comp/env/DM-password"), true));
      }
      catch (Exception e)
      {
         //Fall back to an empty password if the password cannot be obtained.
         return new LdapPrincipal(principal, DestroyableString.empty(true));
      }
   }

   /**
    * Load the LDAP principal from property file in /opt/Calvero/properPortal/conf/
    * 
    * @return LdapPrincipal
    * @throws Exception if unable to load properties file or create a LdapPrincipal
    */
   public static LdapPrincipal fromProperties() throws Exception
   {
      Properties env = loadProperties();
      return fromProperties(env);
   }

   /**
    * Load the LDAP principal properties from property file in /opt/Calvero/properPortal/conf/,
    * falling back to the classpath.
    * 
    * @return Properties
    * @throws IOException if unable to read property file
    */
   public static Properties loadProperties() throws IOException
   {
      Properties env = new Properties();

      InputStream in = null;
      // try-with-resources closes the file stream. The classpath streams below are closed in their
      // own finally blocks.
      try (FileInputStream fis = new FileInputStream(new File(LDAP_PRINCIPAL_PROPERTY_PATH + LDAP_PRINCIPAL_PROPERTY_FILE))) {
         in = fis;
         if (log.isTraceEnabled())
         {
            log.trace("Read LDAP properties from " + LDAP_PRINCIPAL_PROPERTY_PATH + LDAP_PRINCIPAL_PROPERTY_FILE);
         }
         // An IOException while reading the file propagates; only a missing or inaccessible file
         // falls back to the classpath.
         env.load(in);
      } catch (FileNotFoundException e) {
         // A missing file is not an error
         if (log.isTraceEnabled())
         {
            log.trace("File not found: " + LDAP_PRINCIPAL_PROPERTY_PATH + LDAP_PRINCIPAL_PROPERTY_FILE + ". Attempting to find "+LDAP_PRINCIPAL_PROPERTY_FILE+" on classpath.");
         }
         
         //Failed to get the file from disk, try classpath
         in = LdapPrincipal.class.getClassLoader().getResourceAsStream(LDAP_PRINCIPAL_PROPERTY_FILE);
         if (in != null)
         {
            try {
               env.load(in);
            } finally {
               in.close();
            }
         }
      } catch (SecurityException e){
         //No access to the file, try classpath
         log.warn("Access denied: " + LDAP_PRINCIPAL_PROPERTY_PATH + LDAP_PRINCIPAL_PROPERTY_FILE + ". Attempting to find "+LDAP_PRINCIPAL_PROPERTY_FILE+" on classpath.");
         
         //Failed to get the file from disk, try classpath
         in = LdapPrincipal.class.getClassLoader().getResourceAsStream(LDAP_PRINCIPAL_PROPERTY_FILE);
         if (in != null)
         {
            try {
               env.load(in);
            } finally {
               in.close();
            }
         }
      }
      
      if (log.isDebugEnabled())
      {
         // Only property names are logged, so the password value does not reach the log here.
         log.debug("Read LDAP properties: " + env.stringPropertyNames());
      }
      return env;
   }
   
   /**
    * Factory method for creating LdapPrincipal from supplied Properties.
    *
    * The returned LdapPrincipal will have an empty password if the ldap_password
    * value in the Properties set is unavailable.
    *
    * @param env Properties
    * @return LdapPrincipal
    * @throws Exception if unable to create LdapPrincipal
    */
   public static LdapPrincipal fromProperties(Properties env) throws Exception
   {
      LdapPrincipal ldap;

      // A missing ldap_principal gives a principal with a null name.
      String principal = env.getProperty("ldap_principal");
      try
      {
         ldap = new LdapPrincipal(
            principal,
            DestroyableString.fromCipherString(env.getProperty("ldap_password"), true)
         );
      }
      catch (Exception e)
      {
         //Fall back to an empty password if the password cannot be obtained.
         ldap = new LdapPrincipal(principal, DestroyableString.empty(true));
      }
      // Without ldap_authentication, the default "simple" is kept.
      String authentication = env.getProperty("ldap_authentication");
      if (authentication != null)
      {
         ldap.authentication = authentication;
      }
      return ldap;
   }
   
   /**
    * Access the password
    *
    * @return DestroyableString instance
    */
   public DestroyableString getPassword()
   {
      return password;
   }

   /**
    * Access the authentication string.
    *
    * @return authentication string
    */
   public String getAuthentication()
   {
      return authentication;
   }
   
   /**
    * Override of Object.equals
    */
   @Override
   public boolean equals(Object o)
   {
      // Compares principal, password and authentication with null checks; two nulls count as
      // equal.
      if (o != null && o instanceof LdapPrincipal)
      {
         LdapPrincipal p = (LdapPrincipal) o;
         if (principal == null && p.principal != null || (principal != null && !principal.equals(p.principal)))
         {
            return false;
         }
         
         if (password == null && p.password != null || (password != null && !password.equals(p.password)))
         {
            return false;
         }
         
         if (authentication == null && p.authentication != null || (authentication != null && !authentication.equals(p.authentication)))
         {
            return false;
         }
         
         return true;
      }
      return false;
   }
   
   /** 
    * Get principal name
    *
    *@return String
    */
   @Override
   public String getName()
   {
      return principal;
   }
   
   /**
    * Override hashCode for this
    */
   @Override
   public int hashCode()
   {
      // Hashes the principal alone. This stays consistent with equals, because equal objects
      // always share the same principal.
      return principal == null ? 0 : principal.hashCode();
   }
   
   /**
    * Rendering in string form.
    *
    * @return string
    */
   @Override
   public String toString()
   {
      return "[ principal=" + principal + ", password=" + password + ", authentication=" + authentication + " ]";
   }
}
