/*
 * Validates product license keys and stores them in an LDAP directory, sorting each key into one
 * of three kinds: cloud-signed (prefix CLOUD:), subscription, or perpetual/term. Perpetual and
 * term keys are checked by a checkSerial message sent through WinAuthUtils, and the reply is
 * mapped into a LicenseCheckResult. Cloud keys are checked locally against an RSA public key and a
 * cluster GUID, which two volatile static fields share. configureCloudTrust or setCloudTrust must
 * fill those fields before any cloud key can pass. Writes replace the whole key attribute and the
 * version attribute on the License object under the caller's suffix.
 */
package com.solbevo.vdi.common.winauth.license;

import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.Redact;
import com.solbevo.vdi.crypto.MessageSigning;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import net.calvero.workspace.windowsagent.properties.WSProperties;

import org.apache.commons.lang3.StringUtils;

public class WinAuthLicenseUtils {
   private static final String resultKey = "result";
   private static final String serialKey = "serial";
   private static final String horizonProductNameKey = "horizonProductName";
   private static final String stgImagePathKey = "stgImagePath";
   private static final String horizonDormantPathKey = "horizonDormantPath";
   private static final String productVersionKey = "productVersion";
   private static final String enableKey = "enable";
   private static final String dateExpireKey = "dateExpire";
   private static final String capacityTypeKey = "capacityType";
   private static final String licenseEditionKey = "licenseEdition";
   private static final String fileVersionKey = "fileVersion";
   private static final String descKey = "desc";
   private static final String desktopFeature = "desktop";
   private static final String applicationFeature = "application";
   private static final String instantCloneFeature = "instantclone";
   private static final String helpdeskFeature = "helpdesk";
   private static final String sessionCollaborationFeature = "sessioncollaboration";
   private static final String agentAutoUpgradeFeature = "agentautoupgrade";
   private static final String subscriptionKey = "subscription";
   private static final String horizonVersion = "8.0";
   private static final String fallbackVersion = "1.0";
   private static final String productName = "Solbevo Horizon";
   private static final WSProperties wsProperties = new WSProperties("", false);
   private static final String horizonRegistryPath = "HKLM\\SOFTWARE\\Solbevo\\Horizon";
   private static final String serverInstallPathKey = "ServerInstallPath";
   private static final String imageFilePath = "extras\\ImageFiles\\SolbevoHorizon.bmp";
   private static final String legacyProductName = "VMware Horizon View";
   private static final String cloudLicenseName = "VMware Cloud License";
   private static final String horizonSoftwareKey = "SOFTWARE\\Solbevo\\Horizon";
   /**
    * Days a term license stays usable after its expiry date; checkLicense adds the same 30 days to
    * the parsed dateExpire value before deciding whether an expired serial still counts as
    * success.
    */
   public static final int TERM_LICENSE_GRACE_PERIOD_DAYS = 30;
   public static final int TERM_LICENSE_EXPIRY_NOTIFICATION_DAYS = 90;
   private static final Logger log = Logger.getLogger(WinAuthLicenseUtils.class);
   private static final String licenseKeyAttribute = "pae-LicenseKey";
   private static final String clusterGuidAttribute = "pae-GUID";
   private static final String viewVersionAttribute = "pae-ViewVersionNumberString";
   private static final String dateFormatPattern = "yyyyMMdd";
   private static final String globalOuPath = "OU=Global,OU=Properties";
   private static final String licenseDn = "CN=License,OU=Global,OU=Properties";
   private static final String commonDn = "CN=Common,OU=Global,OU=Properties";
   /**
    * Sentinel key: passing it to setLicenseKey removes every currently valid stored key instead of
    * storing a new one, and checkLicenseForSet accepts it without any WinAuth query.
    */
   public static final String CLEAR_LICENSE = "CLEAR-CLEAR-CLEAR-CLEAR-CLEAR";
   private static final Charset utf8Charset = Charset.forName("UTF-8");
   private static final String cloudKeyPrefix = "CLOUD:";
   /**
    * Every FeatureFlag value; each cloud result, including the failure result built in
    * checkLicense, reports all features enabled.
    */
   private static final Set<LicenseCheckResult.FeatureFlag> allFeatureFlags = toFeatureFlagSet(LicenseCheckResult.FeatureFlag.values());
   /**
    * Filled in the static block at the end of the class with a single entry, so exactly one
    * algorithm name is accepted in a cloud key.
    */
   private static final Set<String> supportedSignatureAlgorithms;
   /**
    * Both trust fields stay null until configureCloudTrust or setCloudTrust runs;
    * validateCloudLicense copies them into locals and rejects every cloud key while either is
    * null.
    */
   private static volatile String cloudClusterGuid;
   private static volatile PublicKey cloudPublicKey;

   /**
    * Reads the first pae-GUID value from the Common object, then loads the bundled public key, and
    * only then publishes both. If either step throws, the previous trust values are kept. A
    * missing GUID attribute publishes null, which keeps cloud validation disabled.
    */
   public static void configureCloudTrust(DirContext ldapCtx, String suffix) throws WinAuthException {
      String clusterGuid = getAttributeValue(ldapCtx, suffix, "CN=Common,OU=Global,OU=Properties", "pae-GUID");
      PublicKey publicKey = loadCloudPublicKey();
      setCloudTrust(clusterGuid, publicKey);
   }

   /**
    * Package-private entry that sets the trust without LDAP or the key resource; it writes the
    * GUID first, then the key.
    */
   static void setCloudTrust(String clusterGuid, PublicKey publicKey) {
      cloudClusterGuid = clusterGuid;
      cloudPublicKey = publicKey;
   }

   /**
    * In subscription mode the result comes straight from the LDAP subscription data. Otherwise the
    * first stored key that passes isValidLicense is checked again, this time with the LDAP context
    * so the stored version string can be read. When no stored key qualifies, getLicenseKey yields
    * null and the result code is INVALID_SERIAL.
    */
   public static LicenseCheckResult checkLicense(DirContext ldapCtx, String suffix) throws WinAuthException {
      LicenseModeUtils.LicenseMode mode = LicenseModeUtils.get(ldapCtx, suffix);
      return mode == LicenseModeUtils.LicenseMode.SUBSCRIPTION ? SubscriptionLicenseUtils.loadLicenseDataFromLdap(ldapCtx, suffix) : checkLicense(getLicenseKey(ldapCtx, suffix), ldapCtx, suffix);
   }

   /**
    * Each candidate costs a full checkLicense call, which for a perpetual key means one WinAuth
    * round trip. The first key that returns SUCCESS or EXPIRED_SERIAL wins. The method returns
    * null when the attribute is absent or when no key qualifies.
    */
   public static String getLicenseKey(DirContext ldapCtx, String suffix) throws WinAuthException {
      LicenseModeUtils.LicenseMode mode = LicenseModeUtils.get(ldapCtx, suffix);
      if (mode == LicenseModeUtils.LicenseMode.SUBSCRIPTION) {
         return SubscriptionLicenseUtils.getLicenseKey(ldapCtx, suffix);
      } else {
         String licenseKey = null;

         List<String> keys = readLicenseKeys(ldapCtx, suffix);

         for(int i = 0; i < keys.size(); ++i) {
            String key = (String)keys.get(i);
            if (isValidLicense(key)) {
               licenseKey = key;
               break;
            }
         }

         return licenseKey;
      }
   }

   public static void setLicenseKey(DirContext ldapCtx, String suffix, String licenseKey) throws WinAuthException, InvalidStateException {
      setLicenseKey(ldapCtx, suffix, licenseKey, (String)null);
   }

   /**
    * A key whose check is anything but SUCCESS is ignored silently, with no exception and no
    * write; an expired key is therefore refused here, even though isValidLicense accepts it.
    * Example: with stored [A valid, B unrecognised], a new key C gives [C, B], and CLEAR gives
    * [B].
    */
   public static void setLicenseKey(DirContext ldapCtx, String suffix, String licenseKey, String viewVersion) throws WinAuthException, InvalidStateException {
      LicenseModeUtils.LicenseMode mode = LicenseModeUtils.get(ldapCtx, suffix);
      if (!mode.isPerpetualLicenseUpdateAllowed()) {
         throw new InvalidStateException("License key cannot be updated because product is on cloud subscription mode");
      } else if (checkLicenseForSet(licenseKey) == LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS) {
         // The list is mutable; entries that fail isValidLicense are carried over unchanged into
         // the rewritten attribute.
         List<String> keys = readDecryptedAttribute(ldapCtx, suffix, "pae-LicenseKey");
         if (!"CLEAR-CLEAR-CLEAR-CLEAR-CLEAR".equals(licenseKey)) {
            boolean replaced = false;

            // Only the first valid key is replaced; any later valid keys remain beside it.
            for(int i = 0; i < keys.size(); ++i) {
               if (isValidLicense((String)keys.get(i))) {
                  keys.set(i, licenseKey);
                  replaced = true;
                  break;
               }
            }

            if (!replaced) {
               keys.add(licenseKey);
            }
         } else {
            // The iterator is used so entries can be removed while scanning; every valid key goes,
            // whatever its position.
            Iterator<String> ite = keys.iterator();

            while(ite.hasNext()) {
               if (isValidLicense((String)ite.next())) {
                  ite.remove();
               }
            }
         }

         // Keys are written before the version. If the version write throws, the new key list is
         // already stored. The three-argument overload passes a null version.
         saveLicenseKeys(ldapCtx, suffix, keys, "pae-LicenseKey");
         saveViewVersion(ldapCtx, suffix, viewVersion);
      }
   }

   /**
    * Decrypts every non-null value of pae-LicenseKey on the License object, in attribute order. A
    * missing attribute gives an empty list. Any NamingException is rethrown as WinAuthException.
    */
   private static List<String> readLicenseKeys(DirContext ldapCtx, String suffix) throws WinAuthException {
      List<String> res = new ArrayList();

      try {
         Attributes attrs = ldapCtx.getAttributes(buildDn("CN=License,OU=Global,OU=Properties", suffix), new String[]{"pae-LicenseKey"});
         Attribute attr = attrs.get("pae-LicenseKey");
         if (attr != null) {
            for(int i = 0; i < attr.size(); ++i) {
               Object obj = attr.get(i);
               if (obj != null) {
                  String key = SecurityManagerUtil.decryptAsText((String)obj);
                  res.add(key);
               }
            }
         }

         return res;
      } catch (NamingException e) {
         throw new WinAuthException("Error loading license key", e);
      }
   }

   /**
    * Works the same way as readLicenseKeys but for a named attribute, still on the License object
    * whatever the name. It returns a fresh ArrayList that setLicenseKey edits in place.
    */
   private static List<String> readDecryptedAttribute(DirContext ldapCtx, String suffix, String attributeName) throws WinAuthException {
      List<String> res = new ArrayList();

      try {
         Attributes attrs = ldapCtx.getAttributes(buildDn("CN=License,OU=Global,OU=Properties", suffix), new String[]{attributeName});
         Attribute attr = attrs.get(attributeName);
         if (attr != null) {
            for(int i = 0; i < attr.size(); ++i) {
               Object obj = attr.get(i);
               if (obj != null) {
                  String key = SecurityManagerUtil.decryptAsText((String)obj);
                  res.add(key);
               }
            }
         }

         return res;
      } catch (NamingException e) {
         throw new WinAuthException("Error loading license key", e);
      }
   }

   /**
    * Returns the first value's toString, without decryption, or null when the attribute is absent
    * or has no values.
    */
   private static String getAttributeValue(DirContext ldapCtx, String suffix, String objectDn, String attributeName) throws WinAuthException {
      try {
         Attributes attrs = ldapCtx.getAttributes(buildDn(objectDn, suffix), new String[]{attributeName});
         Attribute attr = attrs.get(attributeName);
         Object obj = attr != null && attr.size() > 0 ? attr.get(0) : null;
         return obj != null ? obj.toString() : null;
      } catch (NamingException e) {
         throw new WinAuthException("Error loading attribute " + attributeName, e);
      }
   }

   /**
    * Each key goes through encryptIfProtectible before it is written. The replace operation
    * overwrites all existing values with this list. An empty list gives an attribute with no
    * values, which under JNDI replace semantics removes the attribute. BasicAttributes(true) makes
    * attribute-name matching ignore case.
    */
   private static void saveLicenseKeys(DirContext ldapCtx, String suffix, List<String> licenseKeys, String attributeName) throws WinAuthException {
      try {
         Attribute attribute = new BasicAttribute(attributeName);
         Iterator iterator = licenseKeys.iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            attribute.add(SecurityManagerUtil.encryptIfProtectible(key));
         }

         Attributes mods = new BasicAttributes(true);
         mods.put(attribute);
         // 2 = DirContext.REPLACE_ATTRIBUTE
         ldapCtx.modifyAttributes(buildDn("CN=License,OU=Global,OU=Properties", suffix), 2, mods);
      } catch (NamingException e) {
         throw new WinAuthException("Error saving license key", e);
      }
   }

   /**
    * Uses the same replace operation as saveLicenseKeys, so any previous version string is
    * overwritten rather than added to.
    */
   private static void saveViewVersion(DirContext ldapCtx, String suffix, String viewVersion) throws WinAuthException {
      try {
         Attribute attribute = new BasicAttribute("pae-ViewVersionNumberString");
         attribute.add(viewVersion);
         Attributes mods = new BasicAttributes(true);
         mods.put(attribute);
         ldapCtx.modifyAttributes(buildDn("CN=License,OU=Global,OU=Properties", suffix), 2, mods);
      } catch (NamingException e) {
         throw new WinAuthException("Error saving consent", e);
      }
   }

   /**
    * Unlike isValidLicense, this returns the raw code: EXPIRED_SERIAL stays EXPIRED_SERIAL, so
    * setLicenseKey will not store an expired key. Any WinAuthException, such as a failed WinAuth
    * call or a bad date, becomes FAILURE. A null key yields INVALID_SERIAL.
    */
   public static LicenseCheckResultCode checkLicenseForSet(String licenseKey) {
      LicenseCheckResultCode resultCode;
      if ("CLEAR-CLEAR-CLEAR-CLEAR-CLEAR".equals(licenseKey)) {
         return LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS;
      } else {
         try {
            LicenseCheckResult result = checkLicense(licenseKey);
            resultCode = result.getResultCode();
         } catch (WinAuthException e) {
            resultCode = LicenseCheckResultCode.LICENSECHECK_RESULT_FAILURE;
         }

         return resultCode;
      }
   }

   /**
    * Expired keys count as valid, so an expired key still holds the slot that setLicenseKey
    * replaces and that getLicenseKey returns.
    */
   private static boolean isValidLicense(String licenseKey) {
      LicenseCheckResultCode resultCode;
      try {
         LicenseCheckResult result = checkLicense(licenseKey);
         resultCode = result.getResultCode();
      } catch (WinAuthException e) {
         return false;
      }

      return resultCode == LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS || resultCode == LicenseCheckResultCode.LICENSECHECK_RESULT_EXPIRED_SERIAL;
   }

   /**
    * Example: "CN=License,OU=Global,OU=Properties" with suffix "DC=x" gives
    * "CN=License,OU=Global,OU=Properties,DC=x"; a null suffix leaves the relative name as is.
    */
   private static String buildDn(String dn, String suffix) {
      return suffix != null ? dn + "," + suffix : dn;
   }

   /**
    * Without an LDAP context the version attribute is never read, so the result carries a null
    * version.
    */
   public static LicenseCheckResult checkLicense(String serial) throws WinAuthException {
      return checkLicense(serial, (DirContext)null, (String)null);
   }

   /**
    * Dispatch runs in this order: null key, CLOUD: prefix, subscription key, then the WinAuth
    * query. The mode comes from the cached value, not from LDAP. Cloud failures are logged and
    * turned into an INVALID_SERIAL result rather than thrown, while a WinAuth query failure still
    * propagates.
    */
   public static LicenseCheckResult checkLicense(String serial, DirContext ldapCtx, String suffix) throws WinAuthException {
      LicenseModeUtils.LicenseMode mode = LicenseModeUtils.getCached();
      if (serial == null) {
         return new LicenseCheckResult("Solbevo Horizon", LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL, (String)null, (Date)null, false, false, false, false, false, false, LicenseCheckResult.CapacityType.CONCURRENT_USER, (String)null, (String)null, (String)null, mode);
      } else if (serial.startsWith("CLOUD:")) {
         log.trace("Check cloud license");

         try {
            return validateCloudLicense(serial);
         } catch (WinAuthException e) {
            log.error(e.getMessage());
            if (e.getCause() != null) {
               log.debug(e.getMessage() + ". Cause:", e.getCause());
            }

            return new LicenseCheckResult(LicenseCheckResult.LicenseType.CLOUD, LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL, (String)null, "VMware Cloud License", (Date)null, (Date)null, allFeatureFlags, LicenseCheckResult.CapacityType.CONCURRENT_USER, 0, (String)null, (String)null, (String)null, mode);
         }
      } else if (SubscriptionLicenseUtils.isSubscriptionLicense(serial)) {
         return SubscriptionLicenseUtils.loadLicenseData(serial);
      } else {
         // A reply with no result entry maps to UNKNOWN. A result name the enum lacks makes
         // Enum.valueOf throw IllegalArgumentException.
         String defaultFailLicensePage = LicenseCheckResultCode.UNKNOWN.toString();
         PropertyBag response = queryLicenseInfo("8.0", serial);
         LicenseCheckResultCode resultCode = LicenseCheckResultCode.valueOf(response.get("result", defaultFailLicensePage));
         String viewVersion = null;
         Date termLicenseExpiration = null;
         Calendar cal = new GregorianCalendar(Locale.US);
         String dateExpireString = response.get("dateExpire", (String)null);
         // Dashes are stripped, so a value written as yyyy-MM-dd parses with the compact pattern.
         // The parsed time is midnight at the start of that day.
         if (dateExpireString != null && dateExpireString.length() > 0) {
            try {
               dateExpireString = dateExpireString.replace("-", "");
               SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
               cal.setTime(sdf.parse(dateExpireString));
               // term licenses stay usable for a grace period of 30 days past the expiry date
               cal.add(5, 30);
               termLicenseExpiration = cal.getTime();
               // An EXPIRED_SERIAL reply becomes SUCCESS while still inside the grace window.
               // TimeUnit conversion truncates toward zero. Example: a window end 5 days 3 hours
               // ahead gives 5, so SUCCESS; 10 hours past the end gives 0, still SUCCESS; 1.2 days
               // past gives -1, so the code stays expired.
               if (resultCode == LicenseCheckResultCode.LICENSECHECK_RESULT_EXPIRED_SERIAL) {
                  Calendar now = new GregorianCalendar(Locale.US);
                  long diff = termLicenseExpiration.getTime() - now.getTimeInMillis();
                  int daysExpired = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                  if (daysExpired >= 0) {
                     resultCode = LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS;
                  }
               }
            } catch (ParseException e) {
               // The ParseException is not attached as a cause; through isValidLicense the key
               // then counts as invalid.
               throw new WinAuthException("Unable to parse expiration date string: " + dateExpireString);
            }
         }

         // The stored version is looked up only for keys without a term expiry, and only when both
         // an LDAP context and a suffix are given.
         if (termLicenseExpiration == null && ldapCtx != null && suffix != null) {
            viewVersion = getAttributeValue(ldapCtx, suffix, "CN=License,OU=Global,OU=Properties", "pae-ViewVersionNumberString");
         }

         boolean desktopFeature = false;
         boolean applicationFeature = false;
         boolean instantCloneFeature = false;
         boolean helpdeskFeature = false;
         boolean sessionCollaborationFeature = false;
         boolean agentAutoUpgradeFeature = false;
         // Collects every repeated enable entry. Unknown names are ignored and duplicates just set
         // the same flag again.
         List<String> features = (List<String>)(List)response.getAll("enable");

         String feature;
         for(Iterator featureIterator = features.iterator(); featureIterator.hasNext(); feature = null) {
            feature = (String)featureIterator.next();
            if ("desktop".equals(feature)) {
               desktopFeature = true;
            } else if ("application".equals(feature)) {
               applicationFeature = true;
            } else if ("instantclone".equals(feature)) {
               instantCloneFeature = true;
            } else if ("helpdesk".equals(feature)) {
               helpdeskFeature = true;
            } else if ("sessioncollaboration".equals(feature)) {
               sessionCollaborationFeature = true;
            } else if ("agentautoupgrade".equals(feature)) {
               agentAutoUpgradeFeature = true;
            }
         }

         LicenseCheckResult.CapacityType capacityType = LicenseCheckResult.CapacityType.CONCURRENT_USER;
         String capacityTypeString = response.get("capacityType", (String)null);
         // Any other value, including an absent one, leaves the capacity as concurrent users; the
         // match ignores case.
         if ("namedUser".equalsIgnoreCase(capacityTypeString)) {
            capacityType = LicenseCheckResult.CapacityType.NAMED_USER;
         }

         String licenseEdition = response.get("licenseEdition", (String)null);
         String fileVersion = response.get("fileVersion", (String)null);
         String desc = response.get("desc", (String)null);
         boolean isSubscription = response.getBool("subscription", false);
         // session collaboration is not reported as enabled for subscription licenses
         LicenseCheckResult result = new LicenseCheckResult("Solbevo Horizon", resultCode, serial, termLicenseExpiration, desktopFeature, applicationFeature, instantCloneFeature, helpdeskFeature, isSubscription ? false : sessionCollaborationFeature, agentAutoUpgradeFeature, capacityType, licenseEdition, fileVersion, desc, isSubscription, mode, viewVersion);
         return result;
      }
   }

   /**
    * Checks a CLOUD: key offline: format, algorithm, RSA signature over the decoded data bytes,
    * embedded cluster GUID, then the optional capacity and dates. Every failure is a
    * WinAuthException.
    */
   private static LicenseCheckResult validateCloudLicense(String serial) throws WinAuthException {
      String clusterGuid = cloudClusterGuid;
      PublicKey publicKey = cloudPublicKey;
      if (clusterGuid != null && publicKey != null) {
         // format: CLOUD:<algorithm>.<base64 signature>.<base64 data>
         String signedData = serial.substring("CLOUD:".length());
         // splitPreserveAllTokens keeps empty tokens, so exactly two dots are needed. "a..b"
         // counts as three parts, while a trailing dot adds a fourth, empty part and is rejected.
         String[] cloudParts = StringUtils.splitPreserveAllTokens(signedData, '.');
         if (cloudParts.length != 3) {
            throw new WinAuthException("Invalid cloud key signature format");
         } else {
            String signatureAlg = cloudParts[0];
            if (!supportedSignatureAlgorithms.contains(signatureAlg)) {
               throw new WinAuthException("Invalid cloud key signature algorithm");
            } else {
               byte[] signature = Base64.decodeFromString(cloudParts[1]);
               byte[] data = Base64.decodeFromString(cloudParts[2]);

               try {
                  // The signature covers the decoded data bytes, not their Base64 text. Any
                  // SecurityManagerException is reported without its cause.
                  MessageSigning.validate(signatureAlg, publicKey, data, signature);
               } catch (SecurityManagerException e) {
                  throw new WinAuthException("Failed to validate cloud key signature");
               }

               // data format: <serial>.<cluster GUID>.<capacity>.<issue date>.<expiration date>
               String dataStr = new String(data, utf8Charset);
               // Exactly four dots are required. The capacity and both date fields may be empty,
               // but every field must be present.
               String[] keyParts = StringUtils.splitPreserveAllTokens(dataStr, '.');
               if (keyParts.length != 5) {
                  throw new WinAuthException("Invalid cloud key data format");
               } else {
                  // From here on, serial holds the embedded serial, so the result carries it
                  // instead of the full CLOUD: string.
                  serial = keyParts[0];
                  String keyClusterGuid = keyParts[1];
                  String capacityString = keyParts[2];
                  String issueDateString = keyParts[3];
                  String expireDateString = keyParts[4];
                  // The comparison uses exact, case-sensitive String.equals against the configured
                  // GUID.
                  if (!keyClusterGuid.equals(clusterGuid)) {
                     throw new WinAuthException("Embedded cluster GUID mismatch");
                  } else {
                     int capacity = 0;
                     Date licenseStartDate = null;
                     Date licenseEndDate = null;

                     SimpleDateFormat sdf;
                     try {
                        // An empty field leaves capacity at 0; for example, "25" gives 25, and a
                        // non-numeric value aborts the check.
                        if (capacityString.length() > 0) {
                           capacity = Integer.parseInt(capacityString);
                        }
                     } catch (NumberFormatException e) {
                        throw new WinAuthException("Unable to parse capacity string: " + capacityString);
                     }

                     try {
                        if (issueDateString.length() > 0) {
                           sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                           licenseStartDate = sdf.parse(issueDateString);
                        }
                     } catch (ParseException e) {
                        throw new WinAuthException("Unable to parse issue date string: " + issueDateString);
                     }

                     try {
                        if (expireDateString.length() > 0) {
                           sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                           licenseEndDate = sdf.parse(expireDateString);
                        }
                     } catch (ParseException e) {
                        throw new WinAuthException("Unable to parse expiration date string: " + expireDateString);
                     }

                     // An empty expiry field means the key never expires. There is no grace period
                     // here: the parsed expiry is midnight at the start of that day, so the key
                     // counts as expired from that moment on.
                     boolean expired = licenseEndDate != null && licenseEndDate.before(new Date());
                     LicenseCheckResultCode resultCode = expired ? LicenseCheckResultCode.LICENSECHECK_RESULT_EXPIRED_SERIAL : LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS;
                     LicenseCheckResult result = new LicenseCheckResult(LicenseCheckResult.LicenseType.CLOUD, resultCode, serial, "VMware Cloud License", licenseStartDate, licenseEndDate, allFeatureFlags, LicenseCheckResult.CapacityType.CONCURRENT_USER, capacity, (String)null, (String)null, (String)null, LicenseModeUtils.getCached());
                     return result;
                  }
               }
            }
         }
      } else {
         // Until trust is configured every cloud key lands here, and checkLicense reports it as
         // INVALID_SERIAL.
         throw new WinAuthException("Cloud license trust not initialized");
      }
   }

   /**
    * Builds the checkSerial request: the serial, the version argument, a dormant registry path,
    * the product name, and an image path joined onto the install directory read from the registry.
    * A nonzero send result becomes a WinAuthCodifiedException built from the response bag.
    */
   private static PropertyBag queryLicenseInfo(String horizonVersion, String key) throws WinAuthCodifiedException {
      PropertyBag winAuthRequest = new PropertyBag();
      PropertyBag winAuthResponse = new PropertyBag();
      winAuthRequest.add("serial", key);
      winAuthRequest.add("productVersion", horizonVersion);
      winAuthRequest.add("horizonDormantPath", "reg://SOFTWARE\\Solbevo\\Horizon\\Dormant");
      winAuthRequest.add("horizonProductName", "Solbevo Horizon");
      winAuthRequest.add("stgImagePath", Paths.get(wsProperties.getPropertyEx("HKLM\\SOFTWARE\\Solbevo\\Horizon", "ServerInstallPath", (String)null), "extras\\ImageFiles\\SolbevoHorizon.bmp").toString());
      if (log.isTraceEnabled()) {
         // The bag is copied so that only the logged copy has its serial redacted; the request
         // that is sent keeps the real key.
         PropertyBag loggedRequest = new PropertyBag(winAuthRequest);
         loggedRequest.set("serial", Redact.renderID(loggedRequest.get("serial", "")));
         log.trace("checkSerial request: " + loggedRequest);
      }

      int result = WinAuthUtils.SendWinAuthMsg("checkSerial", winAuthRequest, winAuthResponse);
      if (result == 0) {
         if (log.isTraceEnabled()) {
            log.trace("checkSerial response: " + winAuthResponse);
         }

         return winAuthResponse;
      } else {
         throw WinAuthCodifiedException.fromResponse(winAuthResponse, "Failed to retrieve license information");
      }
   }

   /**
    * Reads the classpath resource in 8 KB chunks and parses the bytes as an X.509
    * SubjectPublicKeyInfo RSA key. A missing resource gives a null stream, and the resulting
    * NullPointerException is wrapped like every other failure.
    */
   private static PublicKey loadCloudPublicKey() throws WinAuthException {
      PublicKey publicKey;
      try {
         InputStream in = WinAuthLicenseUtils.class.getResourceAsStream("/cloud-licensing.pub");

         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            int read;
            while((read = in.read(buffer, 0, buffer.length)) != -1) {
               out.write(buffer, 0, read);
            }

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(out.toByteArray());
            KeyFactory keyFactory = JCA.newKeyFactory("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
         } finally {
            if (in != null) {
               in.close();
            }

         }
      } catch (Exception e) {
         throw new WinAuthException("Unable to get public key for cloud license validation", e);
      }

      return publicKey;
   }

   /**
    * Returns a mutable HashSet holding the given flags; duplicates collapse.
    */
   private static Set<LicenseCheckResult.FeatureFlag> toFeatureFlagSet(LicenseCheckResult.FeatureFlag... flags) {
      Set<LicenseCheckResult.FeatureFlag> set = new HashSet();
      Collections.addAll(set, flags);
      return set;
   }

   static {
      // Static initialisers run in textual order, so this set is assigned after allFeatureFlags.
      // Collections.singleton gives an immutable one-element set.
      supportedSignatureAlgorithms = Collections.singleton("SHA256withRSA");
      cloudClusterGuid = null;
      cloudPublicKey = null;
   }
}
