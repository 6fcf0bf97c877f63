package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.RemoteSession.CertTriggerMode;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import lombok.SneakyThrows;

/**
 * This class contains properties for GSSAPI (Kerberos/Negotiation) and NTLM
 * authentication protocol
 */
public class GssapiAuthConfig {
   private static final Logger log             = Logger.getLogger(GssapiAuthConfig.class);

   private boolean             gssApiEnabled         = false;

   private boolean             allowNtlmFallback     = false;

   private boolean             allowLegacyClients    = true;

   private boolean             enforceChannelBindings = true;

   /**
    * Static, so it is shared by every instance; the last fromAttributes call that sets it applies
    * process-wide.
    */
   private static CertTriggerMode certTriggerMode    = CertTriggerMode.DISABLED;

   private String              authenticatorDn       = null;

   /**
    * Creates a {@link GssapiAuthConfig} with GSSAPI enabled.
    *
    * @param ssp not used
    */
   public GssapiAuthConfig(final boolean ssp) {
      // The argument is ignored, and a new config always starts with GSSAPI enabled.
      gssApiEnabled = true;
   }

   /**
    * Parses {@link GssapiAuthConfig} from LDAP server properties
    *
    * @param a LDAP server properties
    * @return {@link GssapiAuthConfig}
    */
   @SneakyThrows
   public static GssapiAuthConfig fromAttributes(final Attributes a) {

      // Defaults apply when an attribute is absent: GSSAPI on, NTLM fallback off, legacy clients
      // allowed, channel bindings enforced. A NamingException from attr.get() propagates
      // undeclared through SneakyThrows.
      GssapiAuthConfig c = new GssapiAuthConfig(true);
      Attribute attr;

      attr = a.get("pae-AllowNTLMFallback");
      if (attr != null) {
         String value = attr.get().toString().trim();
         // Only exactly "1" after trimming enables a flag; any other value, such as "true",
         // disables it.
         c.allowNtlmFallback = "1".equals(value);
         log.debug("NTLM fallback is {}", c.allowNtlmFallback ? "allowed" : "not allowed");
      }

      attr = a.get("pae-EnforceChannelBindings");
      if (attr != null) {
         String value = attr.get().toString().trim();
         c.enforceChannelBindings = "1".equals(value);
         log.debug("Enforce Channel Bindings is {}", c.enforceChannelBindings ? "enabled" : "disabled");
      }

      attr = a.get("pae-CertSsoTriggerMode");
      if (attr != null) {
         try {
            certTriggerMode = CertTriggerMode.getCertTriggerModefromString((String) attr.get());
            log.debug("TrueSso trigger mode is {}",
                  certTriggerMode == CertTriggerMode.ENABLED ? "enabled" : "disabled/optional");
         } catch (final Exception e) {
            // A parse failure is only logged, and the previous mode stays in effect.
            log.error("Cannot parse cert trigger mode from LDAP: {}", e.getMessage());
         }
      }

      attr = a.get("pae-AllowLegacyClients");
      if (attr != null) {
         final String value = attr.get().toString().trim();
         c.allowLegacyClients = "1".equals(value);
         log.debug("Legacy Clients are {}", c.allowLegacyClients ? "allowed" : "not allowed");
      }

      attr = a.get("pae-SendBrokerServicePrincipal");
      if (attr != null) {
         String value = attr.get().toString().trim();
         // This attribute is the only way GSSAPI gets turned off; without it the constructor's
         // enabled value stands.
         c.gssApiEnabled = "1".equals(value);
         log.debug("gssapi is  {}", c.gssApiEnabled ? "enabled" : "disabled");
      }

      return c;
   }

   /**
    * @return whether GSSAPI is enabled or not.
    */
   public boolean isGssAPIEnabled() {
      return gssApiEnabled;
   }

   /**
    * @return whether NTLM Fallback is allowed or not
    */
   public boolean isAllowNTLMFallBack() {
      return allowNtlmFallback;
   }

   /**
    * @return whether Enforce Channel Bindings is enabled or not
    */
   public boolean isEnforceChannelBindings() {
	   return enforceChannelBindings;
   }

   /**
    * @return trigger mode for certificate authentication.
    */
   public static CertTriggerMode getCertTriggerMode() {
      return certTriggerMode;
   }

   /**
    * @return whether legacy clients are allowed to authenticate with this realm.
    */
   public boolean isAllowLegacyClients() {
      return allowLegacyClients;
   }

   /**
    * Return the DN of the AD Authenticator.
    *
    * @return String
    */
   public String getAuthenticatorDn() {
      return authenticatorDn;
   }

   /**
    * @param adn authenticator DN
    */
   public void setAuthenticatorDn(final String adn) {
      authenticatorDn = adn;
   }

   /**
    * Method retrieves the restrict receiving NTLM flag value.
	*
    * @return whether receiving NTLM is restricted, false if it cannot be retrieved
    */

   public static boolean isRestrictReceivingNTLM() {
	   boolean localNtlmRestrictReceiving = false;
	   try {
	     localNtlmRestrictReceiving = WinAuthUtils.restrictReceivingNTLM();
       } catch (WinAuthException e) {
         // Any WinAuthException yields false instead of propagating.
         log.error("Failed to retrieve NTLM policy settings {}", e.getMessage());
         log.debug("Default value of restrictReceivingNTLM {}", localNtlmRestrictReceiving);
	   }
	   return localNtlmRestrictReceiving;
   }
}
