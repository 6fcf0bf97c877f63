/*
 * Holds one RADIUS server's connection settings, read from a directory Attributes set whose
 * attribute names embed the server's number. createFromAttributes returns null when no hostname
 * attribute exists for that number. Otherwise it builds the object and runs applyAttributes, which
 * refresh later repeats with the stored server type. That method overwrites only the fields whose
 * values changed. Callers then read the getters, ask isAccountingEnabled, rewrite user names with
 * mapUsername, or take a summary from getStateXml.
 */
package com.solbevo.vdi.broker.radius;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.logger.Logger;

import java.util.Objects;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeValueException;

import lombok.Lombok;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class is used to manage the configuration of RADIUS servers being used during authentication.
 */
public class RadiusServerConfig {
   
   // fields
   private static final Logger logger = Logger.getLogger(RadiusServerConfig.class);
   private ServerType serverType;
   private String hostname;
   /**
    * Starts at 1812, but the auth-port attribute is required, so after a successful load this
    * holds the directory value instead.
    */
   private int authenticationPort = 1812;
   private int accountingPort = 0; // 0 means accounting is disabled
   private DestroyableString secret;
   private EncryptionType encryptionType;
   private int timeout;
   private int numTries;
   private String realmPrefix;
   private String realmSuffix;
   /**
    * Never loaded from attributes and left out of getStateXml; only setCustomAttrNumber changes it
    * from 0.
    */
   private int customAttrNumber = 0;

   // constructors
   private RadiusServerConfig(ServerType serverType) {
      this.serverType = serverType;
   }

   /**
    * Any missing or invalid required attribute makes applyAttributes throw, so no half-built
    * object is returned.
    */
   public static RadiusServerConfig createFromAttributes(Attributes attributes, ServerType serverType) {
      RadiusServerConfig result = null;
      // For SECONDARY this looks up "pae-RADIUSServer2Name"; its absence means this server type is
      // not configured, and the result stays null.
      boolean usesRadius = null != RadiusServerConfig.getServerAttribute(attributes, serverType, "pae-RADIUSServer%dName");
      if (usesRadius) {
         result = new RadiusServerConfig(serverType);
         result.applyAttributes(attributes, serverType);
      }

      return result;
   }

   /**
    * Steps that succeed before a failure keep their new values, so a failed refresh can leave the
    * object partly updated.
    */
   protected final void refresh(Attributes attributes) {
      this.applyAttributes(attributes, getServerType());
   }

   /**
    * The hostname, ports, secret, encryption type, timeout and tries are required, while the realm
    * prefix and suffix are optional. Each step assigns and debug-logs only when the new value
    * differs from the current field.
    */
   private void applyAttributes(Attributes attributes, ServerType serverType) {
      try {

         // =========================================
         // 1. Load the RADIUS server hostname
         // =========================================
         Attribute nameAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dName");
         if (nameAttr != null) {
            String name = nameAttr.get().toString();
            // The comparison ignores case, so a name that differs only in case keeps the old
            // spelling.
            if (!name.equalsIgnoreCase(this.hostname)) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " hostname is now: " + name);
               this.hostname = name;
            }
         } else {
            String errMsg = "RADIUS hostname must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 2. Load the RADIUS authentication port
         // =========================================
         Attribute authPortAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dAuthPort");
         if (authPortAttr != null) {
            String authPortStr = authPortAttr.get().toString().trim();
            // Text that is not a number throws NumberFormatException, which leaves the outer catch
            // unchanged.
            int authPort = Integer.parseInt(authPortStr);
            if (authPort != this.authenticationPort) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " authentication port is now: " + authPort);
               this.authenticationPort = authPort;
            }
         } else {
            String errMsg = "RADIUS authentication port must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 3. Load the RADIUS accounting port
         // =========================================
         Attribute acctPortAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dAcctPort");
         if (acctPortAttr != null) {
            String acctPortStr = acctPortAttr.get().toString().trim();
            // The attribute is required even though a value of 0 is allowed and turns accounting
            // off through isAccountingEnabled.
            int acctPort = Integer.parseInt(acctPortStr);
            if (acctPort != this.accountingPort) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " accounting port is now: " + acctPort);
               this.accountingPort = acctPort;
            }
         } else {
            String errMsg = "RADIUS accounting port must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 4. Load the RADIUS shared secret
         // =========================================
         Attribute secretAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dSharedSecret");
         if (secretAttr != null) {
            String secret = null;
            if (secretAttr.get() != null) {
               secret = secretAttr.get().toString();
            }
            // This case is reached when the attribute exists but has no value.
            if (secret == null) {
               String errMsg = "RADIUS shared secret must not be blank";
               throw new InvalidAttributeValueException(errMsg);
            }
            
            DestroyableString destroyableSecret = DestroyableString.fromCipherString(secret, true);

            // The secret is replaced only when Objects.equals reports a difference, so the result
            // depends on how DestroyableString defines equality.
            if (!Objects.equals(this.secret, destroyableSecret)) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " secret has changed");
               this.secret = destroyableSecret;
            }
         } else {
            String errMsg = "RADIUS shared secret must be set";
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 5. Load the RADIUS encryption type
         // =========================================
         Attribute encryptionAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dEncryption");
         if (encryptionAttr != null) {
            String encTypeStr = encryptionAttr.get().toString().trim();
            EncryptionType encType;
            try {
               // valueOf matches constant names exactly, so "PAP" is accepted and "pap" is
               // rejected as an invalid value.
               encType = EncryptionType.valueOf(encTypeStr);
            } catch (IllegalArgumentException e) {
               String errMsg = "Invalid value for encryption type: '" + encTypeStr + "'";
               logger.error(errMsg);
               throw new InvalidAttributeValueException(errMsg);
            }
            if (!encType.equals(encryptionType)) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " encryption type is now: " + encType);
               this.encryptionType = encType;
            }
         } else {
            String errMsg = "RADIUS encryption type must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 6. Load the RADIUS timeout
         // =========================================
         Attribute timeoutAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dTimeout");
         if (timeoutAttr != null) {
            String timeoutStr = timeoutAttr.get().toString().trim();
            int intTimeout = Integer.parseInt(timeoutStr);
            if (intTimeout != this.timeout) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " timeout is now: " + intTimeout);
               this.timeout = intTimeout;
            }
         } else {
            String errMsg = "RADIUS timeout must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 7. Load the RADIUS number of connection attempts
         // =========================================
         Attribute numTriesAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dTries");
         if (numTriesAttr != null) {
            String numTriesStr = numTriesAttr.get().toString().trim();
            int intNumTries = Integer.parseInt(numTriesStr);
            if (intNumTries != this.numTries) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber()
                        + " number of connection attempts (numTries) is now: " + intNumTries);
               this.numTries = intNumTries;
            }
         } else {
            String errMsg = "RADIUS number-of-connection-attempts must be set";
            logger.error(errMsg);
            throw new InvalidAttributeValueException(errMsg);
         }

         // =========================================
         // 8. Load the RADIUS realm prefix
         // =========================================
         Attribute realmPrefixAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dRealmPrefix");
         if (realmPrefixAttr != null) {
            String realmPrefix = realmPrefixAttr.get().toString().trim();
            if (!realmPrefix.equals(this.realmPrefix)) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " realm prefix is now: " + realmPrefix);
               this.realmPrefix = realmPrefix;
            }
         } else {
            // An absent attribute resets the prefix to empty, so a value removed from the
            // directory no longer affects mapUsername.
            this.realmPrefix = "";
         }

         // =========================================
         // 9. Load the RADIUS realm suffix
         // =========================================
         Attribute realmSuffixAttr = getServerAttribute(attributes, serverType, "pae-RADIUSServer%dRealmSuffix");
         if (realmSuffixAttr != null) {
            String realmSuffix = realmSuffixAttr.get().toString().trim();
            if (!realmSuffix.equals(this.realmSuffix)) {
               if (logger.isDebugEnabled())
                  logger.debug("RADIUS server " + serverType.getNumber() + " realm suffix is now: " + realmSuffix);
               this.realmSuffix = realmSuffix;
            }
         } else {
            // Same reset as the prefix, which keeps the suffix non-null for getStateXml.
            this.realmSuffix = "";
         }

      } catch (Throwable e) {
         // sneakyThrow rethrows the caught throwable as it is, including the checked
         // InvalidAttributeValueException, without any throws clause. The throw keyword only marks
         // that this path ends here.
         throw Lombok.sneakyThrow(e);
      }
   }

   private static Attribute getServerAttribute(Attributes attributes, ServerType serverType, String attrFormat) {
      // The server number fills the %d, so PRIMARY with "pae-RADIUSServer%dTimeout" reads
      // "pae-RADIUSServer1Timeout".
      return attributes.get(String.format(attrFormat, new Object[] { serverType.getNumber() }));
   }

   /**
    * The secret and customAttrNumber are not written. Calling toString on serverType and
    * encryptionType needs a config that has completed a load.
    */
   public Element getStateXml() {
      Element root = DocumentHelper.createElement("RadiusServerConfig");

      addTextElement(root, "serverType", serverType.toString());
      addTextElement(root, "hostname", hostname);
      addIntElement(root, "authenticationPort", authenticationPort);
      addIntElement(root, "accountingPort", accountingPort);
      addTextElement(root, "encryptionType", encryptionType.toString());
      addIntElement(root, "timeout", timeout);
      addIntElement(root, "numTries", numTries);
      addTextElement(root, "realmPrefix", realmPrefix);
      addTextElement(root, "realmSuffix", realmSuffix);

      return root;
   }

   private static void addTextElement(Element elem, String name, String value) {
      final Element child = DocumentHelper.createElement(name);
      child.setText(value);
      elem.add(child);
   }

   private static void addIntElement(Element elem, String name, int value) {
      final Element child = DocumentHelper.createElement(name);
      child.setText(Integer.toString(value));
      elem.add(child);
   }

   public boolean isAccountingEnabled() {
      // Port 0 is the only value that turns accounting off; any other number, even a negative one,
      // counts as enabled.
      return (this.accountingPort != 0);
   }

   public final String mapUsername(String username) {
      // Set the realm if necessary
      String result = username;

      // Both checks test the original username, not the partly built result. With prefix "EU-" and
      // suffix "-vdi", "alice" becomes "EU-alice-vdi" and "EU-alice" gains only the suffix. A null
      // username fails here once either realm value is non-blank.
      if (StringUtils.isNotBlank(this.getRealmPrefix()) && !username.startsWith(this.getRealmPrefix())) {
         result = this.getRealmPrefix() + result;
      }

      if (StringUtils.isNotBlank(this.getRealmSuffix()) && !username.endsWith(this.getRealmSuffix())) {
         result = result + this.getRealmSuffix();
      }

      if (logger.isDebugEnabled())
         logger.debug("username '" + username + "' mapped to '" + result + "'");

      return result;
   }

   public ServerType getServerType() {
      return this.serverType;
   }

   public String getHostname() {
      return this.hostname;
   }

   public int getAuthenticationPort() {
      return this.authenticationPort;
   }

   public int getAccountingPort() {
      return this.accountingPort;
   }

   public DestroyableString getSecret() {
      return this.secret;
   }

   public EncryptionType getEncryptionType() {
      return this.encryptionType;
   }

   public int getTimeout() {
      return this.timeout;
   }

   public int getNumTries() {
      return this.numTries;
   }

   public String getRealmPrefix() {
      return this.realmPrefix;
   }

   public String getRealmSuffix() {
      return this.realmSuffix;
   }
   
   public int getCustomAttrNumber() {
      return this.customAttrNumber;
   }

   public void setCustomAttrNumber(int number) {
      this.customAttrNumber = number;
   }

   /** How the passcode is sent to the RADIUS server; the directory stores the constant's name. */
   public enum EncryptionType {
      PAP, CHAP, MSCHAP1, MSCHAP2
   }
}
