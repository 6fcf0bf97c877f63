/*
 * Reads and writes SAML settings held in the LDAP directory, for the local server and for the
 * cluster. Each helper that needs LDAP borrows a context from the shared LdapContextManager, reads
 * attributes relative to this host's normalised server RDN or a fixed properties container, and
 * closes the context in a finally block. fetchSamlSettings is the main path: it reads the server's
 * SAML attributes, loads each referenced authenticator through fetchAuthenticatorByDn on the same
 * context, and packs the result into a SamlLdapConfiguration, falling back to an empty one on any
 * handled error. Other helpers list authenticator cns and server FQDNs, check server versions
 * before key sharing, reset the key-sharing flag, read admin SAML settings and push name-value
 * tuning into SamlUtil and SamlIdentity statics.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only holder; its shared state is the server RDN computed once at class load and the
 * context manager singleton.
 */
public class SamlLdapUtil {

   // The normalised RDN of the Server object that applies to this host
   private final static String serverRdn = Util.normaliseDN(Util.determineServerRdn());

   // The full DN (with lowercase dc) of the local authenticator container
   private static String localAuthenticatorDn() {
      // Recomputed on every call rather than cached like serverRdn, so each check asks
      // LdapPartitionUtil afresh.
      return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase(
                  "ou=authenticator,ou=properties", false);
   }

   /**
    * Every LDAP helper below borrows its context from this singleton and hands it back through
    * Util.closeContext.
    */
   private final static LdapContextManager ldapContextManager = LdapContextManager.getInstance();
   private static final Logger logger = Logger.getLogger(SamlLdapUtil.class);

   private SamlLdapUtil() {
      // Prevent instantiation
   }

   /**
    * True when a change bag looks like it touches this server's SAML setup: the category must be
    * Properties or Authenticator (case-insensitive), and the normalised target must either begin
    * with this server's RDN or end with the local authenticator container DN.
    */
   public static boolean isPaeAuthenticatorReconfigure(String changeLine, PropertyBag bag) {
      // A missing Category defaults to "", which matches neither category, so such bags always
      // give false.
      String category = bag.get("Category", "");
      // Object Class SAML Authenticator have category Authenticator
      if ("Properties".equalsIgnoreCase(category) || "Authenticator".equalsIgnoreCase(category)) {
         String target = Util.normaliseDN(bag.get("Target", ""));
         // startsWith catches targets that begin with this host's server RDN; endsWith catches any
         // object under the local authenticator container.
         if (target.startsWith(serverRdn) || target.endsWith(localAuthenticatorDn())) {
            return true;
         }
      }
      return false;
   }

   // Fetch all needed attributes
   public static SamlLdapConfiguration fetchSamlSettings() {
      LdapContext ctx = null;
      boolean samlEnabled = false;
      boolean samlForce = false;
      // Custom mapping counts as on unless a gw-dnCustomMapping name-value pair explicitly says
      // false.
      boolean hasCustomMappingEnabled = true;
      String workspaceOneHostName = null;
      String samlAuthRedirection = null;
      String baseUrl = null;
      
      try {
         ctx = ldapContextManager.getLdapContext();
         // One read fetches all six attributes, so the later parsing works on this single
         // Attributes set.
         Attributes attrs = ctx.getAttributes(serverRdn,
            new String[] { "pae-SAMLEnabled", "pae-SAMLConfigDN", "pae-WorkspaceOneHostName",
                           "pae-SAMLAuthRedirection", "pae-NameValuePair", "pae-BaseURL" });
         if (attrs == null) {
            throw new NamingException("null attributes for " + serverRdn);
         }
         String samlEnabledString = Util.processStringAttr(attrs, serverRdn, "pae-SAMLEnabled", false);
         baseUrl = Util.processStringAttr(attrs, serverRdn, "pae-BaseURL", false);
         // pae-SAMLEnabled "1" means enabled and not forced, "2" means enabled and forced; any
         // other value, including a missing one, leaves both false, and the method then returns
         // the empty configuration.
         if ("1".equals(samlEnabledString)) {
            samlEnabled = true;
            samlForce = false;
         } else if ("2".equals(samlEnabledString)) {
            samlEnabled = true;
            samlForce = true;
         }
         if (samlEnabled) {
            List<String> dns = Util.processMultiStringAttrNonNull(attrs, serverRdn, "pae-SAMLConfigDN",
                                                           true);
            workspaceOneHostName = Util.processStringAttr(attrs, serverRdn, "pae-WorkspaceOneHostName",
                                                          false);
            
            List<String> nvps = Util.processMultiStringAttr(attrs, serverRdn, "pae-NameValuePair",
                                                          false);
            
            // The pairs are scanned only when the attribute was present; a null list leaves custom
            // mapping on.
            if(nvps != null) {
               for(String nvp : nvps) {
                  // Matching uses contains and a split on "=": "gw-dnCustomMapping=FALSE" gives
                  // two parts and turns mapping off, while a value holding a second "=" gives
                  // three parts and is ignored.
                  if(nvp.contains("gw-dnCustomMapping")) {
                     String[] nvpSplit = nvp.split("=");
                     if(nvpSplit.length == 2) {
                        if(nvpSplit[1].toLowerCase().equals("false")) {
                           hasCustomMappingEnabled = false;
                        }
                     }
                  }
               }
            }
            
            
            samlAuthRedirection = Util.processStringAttr(attrs, null, "pae-SAMLAuthRedirection", false);
            
            List<SamlAuthenticator> samlAuthenticators = new ArrayList<>();

            SamlAuthenticator authRedirect = null;

            // Authenticators are loaded in the order of the DN list, all on the same context; the
            // redirect authenticator is the one whose DN string equals pae-SAMLAuthRedirection
            // exactly.
            for (String dn : dns) {
               if (StringUtils.isNotBlank(dn)) {
                  SamlAuthenticator samlAuthenticator = fetchAuthenticatorByDn(dn, ctx);
                  if (dn.equals(samlAuthRedirection)) {
                     authRedirect = samlAuthenticator;
                  }
                  samlAuthenticators.add(samlAuthenticator);
               } else {
                  // A single blank DN aborts the whole fetch, and the catch below turns it into
                  // the empty configuration.
                  throw new NamingException("Missing pae-SAMLConfigDN on " + serverRdn);
               }
            }
            
            String idpHandoffURL = null;
            boolean forceSamlAuth = false;
            // With no matching redirect authenticator, the hand-off URL stays null and forced SAML
            // auth stays false.
            if (authRedirect != null) {
               // Grab Idp hand off url and force SAML flag from auth redirect
               try {
                  // A failure to get the hand-off URL is swallowed, so idpHandoffURL stays null
                  // and the configuration is still built.
                  idpHandoffURL = SamlUtil.getIdpHandOffUrlByAuthenticator(authRedirect);
               } catch (SamlException e) {
                  //ignore
               }
               forceSamlAuth = authRedirect.isForceSamlAuth();
            }

            // An empty DN list leaves no authenticators and falls through to the empty
            // configuration.
            if (!samlAuthenticators.isEmpty()) {
               // The resource URL flag is set only for a Workspace ONE redirect authenticator;
               // only then is the hand-off URL cut down to scheme, host and port by buildSsoUrl,
               // otherwise it is passed through whole.
               boolean hasResourceUrl = authRedirect != null && authRedirect.isWorkspaceOneAuthenticator();

               return new SamlLdapConfiguration(samlAuthenticators, samlEnabled, samlForce, hasResourceUrl,
                        workspaceOneHostName, hasCustomMappingEnabled,
                        hasResourceUrl && idpHandoffURL != null ? buildSsoUrl(idpHandoffURL) : idpHandoffURL,
                        baseUrl, forceSamlAuth);
            }
         }
      } catch (NamingException e) {
         // Errors are logged and the method falls through to the empty configuration instead of
         // throwing.
         logger.error("Problem getting SAML Auth attributes: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Problem getting SAML Auth attributes:", e);
         }
      } catch (SamlException e) {
         logger.error("Problem creating SamlAuthenticator: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Problem creating SamlAuthenticator:", e);
         }
      } catch (ComponentInitializationException e) {
    	  logger.error("Problem to get the Saml Metaddata: {} ", new Object[] { e.getMessage() });
      } finally {
         // Runs on every exit, including the early return above, so the borrowed context is always
         // handed back.
         Util.closeContext(ctx, true);
      }

      // The empty configuration covers SAML being off, no authenticators, and every caught error.
      return new SamlLdapConfiguration();
   }

   /**
    * Keeps only scheme, host and port, dropping path and query; a malformed URI is logged and
    * gives null, and a URI without a port passes -1 as java.net.URI reports it.
    */
   private static String buildSsoUrl(String idpUrl) {
      String uri = null;
      try {
         URI u = new URI(idpUrl);
         uri = NetworkAddressUtil.buildURIString(u.getScheme(), u.getHost(), u.getPort());
      } catch (URISyntaxException e) {
         logger.debug("Malformed idp SSO URI", e);
      }
      return uri;
   }

   /**
    * Borrows its own context for a single lookup; unlike fetchSamlSettings, LDAP and SAML errors
    * propagate to the caller.
    */
   public static SamlAuthenticator fetchAuthenticator(String dn) throws NamingException, SamlException {
      LdapContext ctx = null;

      try {
         ctx = ldapContextManager.getLdapContext();
         return fetchAuthenticatorByDn(dn, ctx);
      } finally {
         Util.closeContext(ctx, true);
      }
   }
   
   private static SamlAuthenticator fetchAuthenticatorByDn(String dn, LdapContext ctx)
         throws NamingException, SamlException {
      // The stored DN is full, while context lookups here use RDNs relative to the manager's base
      // DN, so the base is stripped first.
      String authRdn = Util.dnToRdn(dn, ldapContextManager.getBaseDN());
      Attributes attrs = ctx.getAttributes(authRdn);
      if (attrs == null) {
         throw new NamingException("null attributes for " + dn);
      }

      // Uses the caller's context and leaves closing it to the caller.
      return SamlAuthenticator.createSamlAuthenticator(attrs);
   }

   public static boolean isSamlEnabled() {
      SamlLdapConfiguration config = fetchSamlSettings();
      // Runs the full fetchSamlSettings, including a read of every authenticator, on each call; no
      // authenticators gives false whatever pae-SAMLEnabled says.
      return config.hasAuthenticators() ? config.isSamlAuthEnabled() : false;
   }

   /**
    * Name-value pair keys read by readGlobalSamlConfig; lookups go through Util.getIntNVP and
    * Util.getBoolNVP with the defaults given there.
    */
   public static final String NVP_CS_SAML_MAX_ASSERTION_STORE_SIZE    = "cs-samlmaxassertionstoresize";
   public static final String NVP_CS_SAML_MAX_ARTIFACT_STORE_SIZE     = "cs-samlmaxartifactstoresize";

   public static final String NVP_CS_SAML_SIGNING_KEY_VALIDITY_DAYS         = "cs-samlsigningkeyvaliditydays";
   public static final String NVP_CS_SAML_ENCRYPTION_KEY_VALIDITY_DAYS      = "cs-samlencryptionkeyvaliditydays";
   public static final String NVP_CS_SAML_OLD_ENCRYPTION_KEY_RETAIN_PERIOD_MS
                                                                             = "cs-samloldencryptionkeyretainperiodms";
   public static final String NVP_CS_SAML_CLOCK_DIFFERENCE_LEEWAY_MS        = "cs-samlclockdifferenceleewayms";
   public static final String NVP_CS_SAML_USE_DECRYPTED_DOCUMENT_AS_ROOT    = "cs-samlusedecrypteddocumentasroot";
   public static final String NVP_CS_SAML_KEYS_VALIDITY_OVERRIDE_DIVISOR    = "cs-samlkeysvalidityoverridedivisor";
   /**
    * Pushes cluster-wide SAML tuning into SamlUtil and SamlIdentity statics; a null map changes
    * nothing.
    */
   public static void readGlobalSamlConfig(Map<String, String> nvpMap, boolean isExistingConfigUpdate) {
      if (nvpMap != null) {
         // Missing keys take the defaults written here: 15000 ms leeway, 10000 entries for each
         // seen-before store, decrypted document as root on, divisor 0.
         SamlUtil.setClockDifferenceLeewayMilliseconds(Util.getIntNVP(nvpMap, NVP_CS_SAML_CLOCK_DIFFERENCE_LEEWAY_MS,
                  15000));
         SamlUtil.setArtifactSeenBeforeStoreSize(Util.getIntNVP(nvpMap, NVP_CS_SAML_MAX_ARTIFACT_STORE_SIZE,
                  10000));
         SamlUtil.setAssertionSeenBeforeStoreSize(Util.getIntNVP(nvpMap, NVP_CS_SAML_MAX_ASSERTION_STORE_SIZE,
                  10000));

         SamlUtil.setUseDecryptedDocumentAsRoot(Util.getBoolNVP(nvpMap, NVP_CS_SAML_USE_DECRYPTED_DOCUMENT_AS_ROOT,
                  true));
         SamlIdentity.setOldEncryptionKeyRetainPeriodMs(Util.getIntNVP(nvpMap,
                  NVP_CS_SAML_OLD_ENCRYPTION_KEY_RETAIN_PERIOD_MS,
                  SamlIdentity.DEFAULT_OLD_KEY_RETAIN_PERIOD_MS));
         
         SamlIdentity.setKeyValidityOverrideDivisor(Util.getIntNVP(nvpMap,
                  NVP_CS_SAML_KEYS_VALIDITY_OVERRIDE_DIVISOR,
                  0));

         // Each setter reports whether the value changed; a missing key passes the current value,
         // so it normally reports no change.
         boolean encryptionKeyValidityDaysChanged = SamlIdentity.setEncryptionKeyValidityDays(Util.getIntNVP(nvpMap,
                  NVP_CS_SAML_ENCRYPTION_KEY_VALIDITY_DAYS, SamlIdentity.encryptionKeyValidityDays));
         boolean signingKeyValidityDaysChanged = SamlIdentity.setSigningKeyValidityDays(Util.getIntNVP(nvpMap,
                  NVP_CS_SAML_SIGNING_KEY_VALIDITY_DAYS, SamlIdentity.signingKeyValidityDays));

         // Keys are regenerated when either validity period changed, but the refresh-required flag
         // is set only when isExistingConfigUpdate is true.
         if (encryptionKeyValidityDaysChanged || signingKeyValidityDaysChanged) {
            if (isExistingConfigUpdate) {
               SamlIdentity.setKeyRefreshRequired(true);
            }
            SamlKeyGeneration.samlKeyGenerationRefresh();
         }
      }
   }

   /**
    * Collects the cn of every pae-SAMLAuthenticator directly under the authenticator container; on
    * an LDAP error the cns gathered so far are still returned.
    */
   public static List<String> getAllSAMLAuthenticatorCns() {
      List<String> samlAuthCns = new LinkedList<>();

      LdapContext ctx = null;

      try {
         ctx = ldapContextManager.getLdapContext();

         SearchControls searchControls = new SearchControls();
         searchControls.setReturningAttributes(new String[] { "cn" });
         // One-level scope returns only direct children of the container, not nested entries.
         searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         NamingEnumeration<SearchResult> en = ctx.search("ou=authenticator,ou=properties",
                  "objectClass=pae-SAMLAuthenticator", searchControls);
         while (en.hasMore()) {
            SearchResult res = en.next();
            Attributes attrs = res.getAttributes();
            String cn = Util.processStringAttr(attrs, "cn");
            // Entries without a cn are skipped rather than added as empty strings.
            if (StringUtils.isEmpty(cn)) {
               continue;
            }

            samlAuthCns.add(cn);
         }
      } catch (ServiceUnavailableException e) {
         logger.error("Problem fetching SAML Authenticator IDs: " + e.getMessage());
         logger.debug("Problem fetching SAML Authenticator IDs.", e);
      } catch (NamingException e) {
         logger.error("Problem fetching SAML Authenticator IDs: " + e.getMessage());
         logger.debug("Problem fetching SAML Authenticator IDs.", e);
      } finally {
         Util.closeContext(ctx, false);
      }

      return samlAuthCns;
   }

   /**
    * Returns this server's pae-FQHN, or null when the read fails or the attribute is absent.
    */
   public static String getFQDN() {
      LdapContext ctx = null;
      String fqhn = null;

      try {
         ctx = ldapContextManager.getLdapContext();
         Attributes attrs = ctx.getAttributes(serverRdn, new String[] { "pae-FQHN" });

         if (attrs == null) {
            throw new NamingException("null attributes for " + serverRdn);
         }

         fqhn = Util.processStringAttr(attrs, serverRdn, "pae-FQHN", false);
      } catch (ServiceUnavailableException e) {
         logger.error("Problem getting FQHN attribute: " + e.getMessage());
         logger.debug("Problem getting FQHN attribute: ", e);
      } catch (NamingException e) {
         logger.error("Problem getting FQHN attribute: " + e.getMessage());
         logger.debug("Problem getting FQHN attribute: ", e);
      } finally {
         Util.closeContext(ctx, true);
      }

      return fqhn;
   }

   /**
    * Key sharing is allowed only when every server entry that is neither a security server nor a
    * gateway reports a version not below minViewVersionNumber.
    */
   public static boolean canShareSamlKeys() {
      DirContext ctx = null;
      final String minViewVersionNumber = "8130";

      try {
         ctx = ldapContextManager.getLdapContext();

         SearchControls searchControls = new SearchControls();
         searchControls.setReturningAttributes(new String[] { "pae-ViewVersionNumber"  });
         searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         NamingEnumeration<SearchResult> en = ctx.search("ou=server,ou=properties",
                  "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", searchControls);
         while (en.hasMore()) {
            SearchResult res = en.next();
            Attributes attrs = res.getAttributes();
            String viewVersionNumber = Util.processStringAttr(attrs, "pae-ViewVersionNumber");
            // This is a String comparison, character by character: "8125" is below "8130" and
            // blocks sharing, while "8130" and "8200" pass.
            if(viewVersionNumber.compareTo(minViewVersionNumber) < 0) 
               return false;
         }
         // An empty search result also gives true, since no server fails the check.
         return true;
      } catch (NamingException e) {
         logger.error("Problem in checking CS version number: {}", new Object[] { e.getMessage() });
         logger.debug("Problem in checking CS version number", e);
         // An LDAP error counts as not supported, so sharing stays off.
         return false;
      } finally {
         Util.closeContext(ctx, false);
      }
   }

   /**
    * Replaces pae-SAMLKeySharingEnabled on the global common object with "0"; failures are only
    * logged and not reported to the caller.
    */
   static void resetSamlKeySharingFlag() {
      logger.warn("Resetting saml key sharing flag when cluster not fully upgraded");
      DirContext ctx = null;

      try {
         ctx = ldapContextManager.getLdapContext();
         ModificationItem mod = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("pae-SAMLKeySharingEnabled", "0"));
         ctx.modifyAttributes("cn=common,ou=global,ou=properties", new ModificationItem[] { mod });
        
      } catch (NamingException e) {
         logger.error("Problem in resetting saml key sharing flag: {}", new Object[] { e.getMessage() });
         logger.debug("Problem in resetting saml key sharing flag", e);
         return;
      } finally {
         Util.closeContext(ctx, false);
      }
   }

   /**
    * Called when SAML key sharing is configured but not every connection server supports it: the
    * flag is reset so the servers keep their own keys.
    */
   public static void handleSamlKeySharingUnavailable() {
      logger.warn("SAML key sharing is enabled but not all connection servers support it");
      // The reset runs on its own borrowed context and does not report failure back here.
      resetSamlKeySharingFlag();
   }

   /**
    * @return the FQDNs (pae-FQHN) of the connection servers of the cluster
    */
   public static List<String> getAllServerFQDNs() {
      // Uses the same filter as canShareSamlKeys, so security servers and gateways are excluded;
      // blank FQHNs are dropped, and an LDAP error returns the names gathered so far.
      List<String> fqdns = new ArrayList<>();
      DirContext ctx = null;
      try {
         ctx = ldapContextManager.getLdapContext();
         SearchControls searchControls = new SearchControls();
         searchControls.setReturningAttributes(new String[] { "pae-FQHN" });
         searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
         NamingEnumeration<SearchResult> en = ctx.search("ou=server,ou=properties",
                  "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", searchControls);
         while (en.hasMore()) {
            String fqdn = Util.processStringAttr(en.next().getAttributes(), "pae-FQHN");
            if (StringUtils.isNotBlank(fqdn)) {
               fqdns.add(fqdn);
            }
         }
      } catch (NamingException e) {
         logger.error("Problem fetching connection server FQDNs: {}", new Object[] { e.getMessage() });
         logger.debug("Problem fetching connection server FQDNs", e);
      } finally {
         Util.closeContext(ctx, false);
      }
      return fqdns;
   }

   /**
    * @return the admin SAML settings of CN=Common, or null if they could not be read
    */
   public static AdminSamlSettings fetchAdminSamlSettings() {
      // Admin SAML counts as enabled only when the attribute is exactly "1"; null attributes and
      // LDAP errors both give null, so callers must check for it.
      LdapContext ctx = null;
      try {
         ctx = ldapContextManager.getLdapContext();
         Attributes attrs = ctx.getAttributes("cn=common,ou=global,ou=properties",
                  new String[] { ATTR_ADMIN_SAML_ENABLED, ATTR_ADMIN_SAML_AUTHENTICATOR_DN });
         if (attrs == null) {
            return null;
         }
         return new AdminSamlSettings("1".equals(Util.processStringAttr(attrs, null, ATTR_ADMIN_SAML_ENABLED, false)),
                  Util.processStringAttr(attrs, null, ATTR_ADMIN_SAML_AUTHENTICATOR_DN, false));
      } catch (NamingException e) {
         logger.error("Problem getting Admin SAML settings: {}", new Object[] { e.getMessage() });
         logger.debug("Problem getting Admin SAML settings", e);
         return null;
      } finally {
         Util.closeContext(ctx, true);
      }
   }

   /**
    * Attribute names read by fetchAdminSamlSettings, visible within the package.
    */
   static final String ATTR_ADMIN_SAML_ENABLED = "pae-AdminSAMLEnabled";
   static final String ATTR_ADMIN_SAML_AUTHENTICATOR_DN = "pae-AdminSAMLAuthenticatorDN";

   /**
    * Whether admin SAML is on and the DN of the authenticator it uses.
    */
   public static final class AdminSamlSettings {
      /**
       * Both fields are final and set only by the package-private constructor, so instances are
       * immutable once built.
       */
      private final boolean enabled;
      private final String authenticatorDn;

      AdminSamlSettings(boolean enabled, String authenticatorDn) {
         this.enabled = enabled;
         this.authenticatorDn = authenticatorDn;
      }

      public boolean isEnabled() {
         return enabled;
      }

      public String getAuthenticatorDn() {
         return authenticatorDn;
      }
   }
}
