/*
 * Reads and writes certificate bytes and certificate name/value parameters in LDAP. It works with
 * the cluster-wide common entry, the local server's entry, and a one-level search across the
 * per-server entries. Each public method takes an LdapContext from the shared LdapContextManager,
 * does one read, one modify, or a read followed by a replace, and closes the context in a finally
 * block. Write paths build ModificationItem lists in the private prepare helpers, which flatten a
 * String map into a multi-valued attribute and REPLACE that attribute whole, so any key not placed
 * in the map is gone after the write. Read paths parse attributes back into maps and turn the
 * certId/certIssuer keys into CertificateId values.
 */
package com.solbevo.vdi.sharedcredman;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sharedcredman.certdata.CertificateData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A collection of utility methods for accessing connection parameters in LDAP.
 */
public class LdapHandler {

   /**
    * Name of the cluster-wide entry, passed to the context for reads and writes that are not aimed
    * at the local server entry.
    */
   static final String LDAP_COMMON_DN = "cn=common,ou=global,ou=properties";
   public static String getLdapBaseDn() {
      return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
   }
   /**
    * Parent of the per-server entries; the two cluster-wide checks search only its direct children
    * (ONELEVEL_SCOPE).
    */
   private static final String RDN_SERVER_PROPERTIES = "ou=server,ou=properties";
   /**
    * Attribute holding the general name/value pairs that getLocalConfigNVPs parses.
    */
   private static final String ATTR_NVP = "pae-NameValuePair";

   /**
    * 'certIssuer' NVP key for cluster certificate issuer
    */
   private static final String NVP_CERT_ISSUER = "certIssuer";
   /**
    * 'pendingCertIssuer' NVP key for new cluster certificate issuer
    */
   private static final String NVP_PENDING_CERT_ISSUER = "pendingCertIssuer";
   /**
    * 'pendingCertID' NVP key for new cluster certificate ID
    */
    private static final String NVP_PENDING_CERT_ID = "pendingCertID";

    /**
     * Per-server attribute whose certId/certIssuer pairs are compared across servers in
     * checkAllConnectionServersImportedSameEncryptionCertificate.
     */
    private static final String ATTR_ENCRYPTION_PARAMS = "pae-ClusterEncryptionParams";
    
    /**
    * 'certId' NVP key for cluster certificate ID
    */
   private static final String NVP_CERT_ID = "certId";
   /**
   * 'rekey' NVP key of the server that generated the new cluster certificate
   */
   private static final String NVP_REKEY = "rekey";
   /**
   * 'sanIndex' NVP key for the SAN index
   */
   private static final String NVP_SAN_IX = "sanIndex";

   /**
   * 'certLifetime' NVP key for cluster certificate lifetime.
   */
   private static final String NVP_CERT_LIFETIME = "certLifetime";

   /**
    * Shared by every method in the class.
    */
   private static final Logger logger = Logger.getLogger(LdapHandler.class);

   /**
    * Single shared manager. Every method takes its own context from it and releases that context
    * in finally, so no context is kept between calls.
    */
   private static final LdapContextManager ldap = LdapContextManager.getInstance();

   /**
    * Fetches only the requested attribute ids from the common entry in one call and hands the raw
    * Attributes to the caller without parsing them.
    */
   static Attributes getCredData(Set<String> attrSet) throws NamingException {

       logger.trace("Getting cluster credentials from LDAP");

       // Passing a zero-length array lets toArray allocate an array of exactly the set's size; the
       // order of the ids does not affect the result.
       String[] attrIds = attrSet.toArray(new String[0]);

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           Attributes attrs = ldapContext.getAttributes("cn=common,ou=global,ou=properties", attrIds);

           if (attrs == null) {
               return null;
           }

           return attrs;

       } finally {
           // Runs even when getAttributes throws, so the context is released before the
           // NamingException reaches the caller.
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Gets the ID of the active certificate used to sign and encrypt cluster data
     * @param currentInServerLdap certificate data is get from global-data or server container
    * @return found certificate ID or {@code null} when none is found
    * @throws NamingException
    */
   public static CertificateId getCurrentCertIDFromLDAP(boolean currentInServerLdap, String certParamField) throws NamingException {

       // Only the one parameter attribute is requested, so the parsed map holds just that
       // attribute's pairs.
       String[] attrIds = { certParamField };

       // The flag picks the entry: the local server entry from Util, or the common entry.
       String rdn = currentInServerLdap ? Util.determineServerRdn() : LDAP_COMMON_DN;

       Map<String, String> params = new HashMap<>();

       // Declared outside the try so the finally block can reach it even when getLdapContext
       // throws.
       LdapContext ldapContext = null;

       try {

           ldapContext = ldap.getLdapContext();

           Attributes attrs = ldapContext.getAttributes(rdn, attrIds);

           if (attrs == null) {
               return null;
           }

           // Turns the multi-valued name/value attribute into a key-to-value map. The certId and
           // certIssuer keys are read from that map after the context is closed.
           params.putAll(Util.processNameValuePairsAttr(attrs, null, certParamField, false));

       } finally {
           Util.closeContext(ldapContext, true);
       }

       String certID = params.get(NVP_CERT_ID);
       String certIssuer = params.get(NVP_CERT_ISSUER);

       // Both parts must be non-blank. For example, a certId of "5" with a blank or missing
       // certIssuer yields null rather than a half-filled CertificateId.
       if(StringUtils.isBlank(certIssuer) || StringUtils.isBlank(certID)) {
           String msg = String.format("No certificate parameters under %s found in LDAP; returning null CertificateId", certParamField);
           // The log level depends on the source: debug for the server entry, warn for the common
           // entry.
           if(currentInServerLdap) {
               logger.debug(msg);
           } else {
               logger.warn(msg);
           }
           return null;
       }
       
       return new CertificateId(certIssuer, certID);

   }

   /**
    * Parse CertificateData from parsed params and other given params
    * 
    * @param guid
    * @param noMgmt
    * @param certData
    * @param params
    * @param defaultRsaKeyLifeDays default number of days the certificate is valid
    * @return
    */
   public static CertificateData createCertData(String guid, boolean noMgmt, byte[] certData, Map<String, String> params, int defaultRsaKeyLifeDays) {
       // Missing id keys still produce CertificateId objects, built from null parts, rather than
       // null ids. The rekey flag is true only when the rekey key is present, e.g. {rekey=node1}
       // gives rekey true and rekeyNode "node1". A missing sanIndex or certLifetime becomes 0
       // through getInt, and manageCerts is the inverse of noMgmt.
       CertificateData certificateData = new CertificateData.CertificateDataBuilder(guid).
           certificates(certData).
           certificateId(new CertificateId(params.get(NVP_CERT_ISSUER), params.get(NVP_CERT_ID))).
           pendingCertId(new CertificateId(params.get(NVP_PENDING_CERT_ISSUER), params.get(NVP_PENDING_CERT_ID))).
           rekey(params.get(NVP_REKEY) != null).
           rekeyNode(params.get(NVP_REKEY)).
           sanIndex(getInt(params, NVP_SAN_IX)).
           certLifetime(getInt(params, NVP_CERT_LIFETIME)).
           manageCerts(!noMgmt).
           defaultRsaKeyLifeDays(defaultRsaKeyLifeDays).build();

       return certificateData;
   }

   /**
    * Returns 0 for an absent key or an unparsable value. For example, "365" gives 365, while "12a"
    * or "3000000000", which overflows int, logs a warning and gives 0.
    */
   static int getInt(Map<String, String> params, String name) {
       String value = params.get(name);
       if(value == null) {
           return 0;
       }
       try {
           return Integer.parseInt(value);
       } catch(NumberFormatException nfe) {
           logger.warn("Cannot parse NVP {} as integer: using 0", name);
           return 0;
       }
   }

   /**
    * Share cluster credential with other system servers.
    * This includes certificate and certificate data.
    * 
    * @param data
    * @param updateCurrentSigningCert whether to update the to  be used signing certificate
    * @param attrCredentials
    * @param attrCredParams
    * @throws NamingException
    */
   public static void updateLDAPCommonSigningCertData(CertificateData data, boolean updateCurrentSigningCert, String attrCredentials, String attrCredParams) throws NamingException {

       // A single list collects the credential replacement and, optionally, the parameter
       // replacement, so both go out in one modifyAttributes call.
       List<ModificationItem> mods = new ArrayList<>();
       // The capacity of 2 is only a sizing hint; the helper puts up to six keys and the map grows
       // to fit.
       Map<String, String> pairs = new HashMap<>(2);

       byte[] certificates = data.getCertificates();
       // With no certificate bytes, neither the credential attribute nor the parameters are
       // written. The list stays empty, and the context is still opened and closed.
       if(certificates != null) {
           prepareModificationForClusterCred(data, mods, attrCredentials);
           if(updateCurrentSigningCert) {
               // The four null id arguments make the helper take the current and pending ids from
               // data itself.
               prepareModificationForMakingSigningCert(data, pairs, mods, null, null, null, null, attrCredParams);
           }
       } else {
           logger.error("No cluster credentials to share");
       }

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           // Skips the LDAP call when nothing was prepared.
           if (!mods.isEmpty()) {
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }

       } finally {
           Util.closeContext(ldapContext, true);
       }

   }

   /**
    * Replaces only the SAML certificate bytes attribute in the common entry; no parameters are
    * touched here.
    */
   public static void updateLDAPCommonSamlCertData(CertificateData data, String attrSamlData) throws NamingException {
       List<ModificationItem> mods = new ArrayList<>();
       prepareModificationForSamlCertData(data, mods, attrSamlData);

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           if (!mods.isEmpty()) {
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Replaces the encryption certificate bytes and its parameter attribute together in one
    * modifyAttributes call on the common entry.
    */
   public static void updateLDAPCommonEncryptionCertData(CertificateData data, String attrEncData, String attrEncParams) throws NamingException {
       List<ModificationItem> mods = new ArrayList<>();
       prepareModificationForEncCred(data, mods, attrEncData, attrEncParams);

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           if (!mods.isEmpty()) {
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Whenever a connection server requests a rekeying, the requesting server NVP is put into the cluster common NVPs.
    * This method removes the NVP after the rekey action is complete.
    *
    * @param attrParams
    * @exception NamingException
    */
   public static void removeRekeyAttr(String attrParams) throws NamingException {
       // Read-modify-write: the current pairs are read so that every key except rekey is written
       // back unchanged.
       String[] attrIds = { attrParams };
       Map<String, String> paramsMap = new HashMap<>();

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, attrIds);
           // When the entry returns no attributes, nothing is written.
           if(attrs != null) {
               paramsMap.putAll(Util.processNameValuePairsAttr(attrs, null, attrParams, false));
               // Removing a key that is absent leaves the map unchanged, so the rewrite then just
               // restores the existing pairs.
               paramsMap.remove(NVP_REKEY);

               Attribute credParams = new BasicAttribute(attrParams);
               for(String pair : Util.nameValuePairAttrAsStringList(paramsMap)) {
                   credParams.add(pair);
               }
               List<ModificationItem> mods = new ArrayList<>();
               // REPLACE swaps in the full rebuilt value set, so any pair left out of paramsMap
               // would be deleted from the attribute.
               mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, credParams));
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }

       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * If a connection server must request a rekeying of cluster certificates, the NVP for `rekey' is written
    * into the cluster common NVPs.
    *
    * @param attrParams
    * @param connectionServerName
    * @exception NamingException
    */
   public static void triggerRekey(String attrParams, String connectionServerName) throws NamingException {
       // Same read-then-replace pattern as removeRekeyAttr, but it adds the rekey pair instead of
       // removing it.
       String[] attrIds = { attrParams };
       Map<String, String> paramsMap = new HashMap<>();

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, attrIds);
           if(attrs != null) {
               paramsMap.putAll(Util.processNameValuePairsAttr(attrs, null, attrParams, false));
               // put overwrites any earlier rekey value, so only the latest requesting server name
               // is kept.
               paramsMap.put(NVP_REKEY, connectionServerName);

               Attribute credParams = new BasicAttribute(attrParams);
               for (String pair : Util.nameValuePairAttrAsStringList(paramsMap)) {
                   credParams.add(pair);
               }
               List<ModificationItem> mods = new ArrayList<>();
               mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, credParams));
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }

       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

    /**
     * A non-null explicit issuer or serial overrides the matching id from data, and null falls
     * back to data. The resulting parameter set replaces attrCredParams whole, so keys not put
     * here, such as rekey, are absent afterwards. Callers pass an empty pairs map, which this
     * method fills.
     */
    private static void prepareModificationForMakingSigningCert(CertificateData data, Map<String, String> pairs, List<ModificationItem> mods, String issuer, String serialNumber,
        String issuerOfPendingCert, String serialNumberOfPendingCert, String attrCredParams) {

       logger.debug("Sharing cluster credentials");

       // Null explicit arguments require data's current and pending CertificateId to be non-null,
       // since their accessors are called directly.
       pairs.put(NVP_CERT_ISSUER, issuer == null ? data.getCertificateId().issuerAsString() : issuer);
       pairs.put(NVP_CERT_ID, serialNumber == null ? data.getCertificateId().serialAsString() : serialNumber);
       pairs.put(NVP_PENDING_CERT_ISSUER, issuerOfPendingCert == null ? data.getPendingCertId().issuerAsString() : issuerOfPendingCert);
       pairs.put(NVP_PENDING_CERT_ID, serialNumberOfPendingCert == null ? data.getPendingCertId().serialAsString() : serialNumberOfPendingCert);
       // The lifetime is written even when it is 0.
       pairs.put(NVP_CERT_LIFETIME, String.valueOf(data.getCertLifetime()));

       int sanIndex = data.getSanIndex();
       // A SAN index of 0 is treated as unset and left out. For example, 3 is stored as the string
       // "3".
       if(sanIndex != 0) {
           pairs.put(NVP_SAN_IX, Integer.toString(sanIndex));
       }

       Attribute params = new BasicAttribute(attrCredParams);
       for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
           params.add(pair);
       }

       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params));
   }

    /**
     * Same mapping as the signing helper, minus the pending-certificate keys, written under the
     * SAML parameter attribute.
     */
    private static void prepareModificationToSamlCertParams(CertificateData data, Map<String, String> pairs, List<ModificationItem> mods, String issuer, String serialNumber,
        String attrSamlParams) {

        logger.debug("Sharing cluster credentials");

        pairs.put(NVP_CERT_ISSUER, issuer == null ? data.getCertificateId().issuerAsString() : issuer);
        pairs.put(NVP_CERT_ID, serialNumber == null ? data.getCertificateId().serialAsString() : serialNumber);
        pairs.put(NVP_CERT_LIFETIME, String.valueOf(data.getCertLifetime()));

        int sanIndex = data.getSanIndex();
        if (sanIndex != 0) {
            pairs.put(NVP_SAN_IX, Integer.toString(sanIndex));
        }

        Attribute params = new BasicAttribute(attrSamlParams);
        for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
            params.add(pair);
        }

        mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params));
    }

   /**
    * The whole certificate byte array becomes the single value of the credential attribute.
    */
   private static void prepareModificationForClusterCred(CertificateData data, List<ModificationItem> mods, String attrCredentials) {
       Attribute creds = new BasicAttribute(attrCredentials, data.getCertificates());
       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, creds));
   }

   private static void prepareModificationForSamlCertData(CertificateData data, List<ModificationItem> mods, String attrSamlData) {
       Attribute certs = new BasicAttribute(attrSamlData, data.getCertificates());
       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, certs));
   }

   /**
    * Adds two replacements: the certificate bytes first, then the parameters. The issuer and id
    * always come from data's current CertificateId, with no override arguments.
    */
   private static void prepareModificationForEncCred(CertificateData data, List<ModificationItem> mods, String attrEncData, String attrEncParams) {
       Attribute encData = new BasicAttribute(attrEncData, data.getCertificates());
       Attribute encryptionParams = new BasicAttribute(attrEncParams);

       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, encData));

       Map<String, String> pairs = new HashMap<>();
       pairs.put(NVP_CERT_ISSUER, data.getCertificateId().issuerAsString());
       pairs.put(NVP_CERT_ID, data.getCertificateId().serialAsString());
       pairs.put(NVP_CERT_LIFETIME, String.valueOf(data.getCertLifetime()));

       int encSanIndex = data.getSanIndex();
       // A SAN index of 0 is omitted, as in the other helpers.
       if(encSanIndex != 0) {
           pairs.put(NVP_SAN_IX, Integer.toString(encSanIndex));
       }

       for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
           encryptionParams.add(pair);
       }

       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, encryptionParams));
   }

   /**
    * Updates latest imported encryption certificate details into LDAP
    *
    * @param certData
    * @param encCertID
    * @param attrEncParams
    * @throws NamingException
    */
   public static void updateCurrentEncryptionCertificate(CertificateData certData, CertificateId encCertID, String attrEncParams)
           throws NamingException {
       // Unlike the common-entry encryption update, this path writes only the parameter attribute
       // and never the certificate bytes.
       List<ModificationItem> mods = new ArrayList<>();

       // When the bytes are null, the helper adds no modification and the call below is skipped;
       // the bytes act only as a presence check.
       byte[] encryptionData = certData.getCertificates();

       Map<String, String> pairs = new HashMap<>(2);

       // The serial is passed before the issuer to match the helper's (encCertID, encCertIssuer)
       // parameter order. Keep that order if the call changes.
       prepareModificationForEncryptionCerts(certData, encryptionData, pairs, mods, encCertID.serialAsString(), encCertID.issuerAsString(), attrEncParams);

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           if (!mods.isEmpty()) {
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Updates latest imported certificate details as Current Signing Certificate into LDAP
    *
    * @param certData
    * @param certificateId
    * @param pendingCertificateID
    * @param attrCredParams
    * @throws NamingException
    */
    public static void updateCurrentSigningCertificate(CertificateData certData, CertificateId certificateId, CertificateId pendingCertificateID, String attrCredParams)
        throws NamingException {
       List<ModificationItem> mods = new ArrayList<>();

       Map<String, String> pairs = new HashMap<>(2);

        // All four ids are passed explicitly, so data's own ids are ignored. Both certificateId
        // and pendingCertificateID must be non-null.
        prepareModificationForMakingSigningCert(certData, pairs, mods, certificateId.issuerAsString(), certificateId.serialAsString(), pendingCertificateID.issuerAsString(),
            pendingCertificateID.serialAsString(), attrCredParams);

       LdapContext ldapContext = ldap.getLdapContext();

       try {
           if (!mods.isEmpty()) {
               ldapContext.modifyAttributes(LDAP_COMMON_DN, mods.toArray(new ModificationItem[0]));
           }
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Updates latest imported certificate ID information into local server ldap
    *
    * @param certID
    * @param issuer
    * @param attrParams
    * @throws NamingException
    */
   public static void updateLatestImportedCertificate(String certID, String issuer, String attrParams) throws NamingException {

       // Writes only certIssuer and certId into the local server entry. Because of REPLACE, other
       // pairs in that attribute, such as lifetime or sanIndex, are removed.
       List<ModificationItem> mods = new ArrayList<>();

       Map<String, String> pairs = new HashMap<>(2);

       pairs.put(NVP_CERT_ISSUER, issuer);
       pairs.put(NVP_CERT_ID, certID);

       Attribute params = new BasicAttribute(attrParams);
       for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
           params.add(pair);
       }

       mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params));

       LdapContext ldapContext = ldap.getLdapContext();

       // Resolved per call through Util, unlike the common-entry writes.
       String rdn = Util.determineServerRdn();

       try {
           logger.info("going to update ldap for latest imported certificate with mods {}", mods);
           ldapContext.modifyAttributes(rdn, mods.toArray(new ModificationItem[0]));
           logger.info("updated latest imported certificate is successful");
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

   /**
    * Same two-pair replacement as updateLatestImportedCertificate, except the flag chooses between
    * the server entry and the common entry.
    */
   public static void updateLatestImportedSAMLCertificateParams(boolean currentInServerLdap, CertificateId certID, String attrParams) throws NamingException {

      
      Map<String, String> pairs = new HashMap<>(2);

      pairs.put(NVP_CERT_ISSUER, certID.issuerAsString());
      pairs.put(NVP_CERT_ID, certID.serialAsString());

      Attribute params = new BasicAttribute(attrParams);
      for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
         params.add(pair);
      }

      List<ModificationItem> mods = new ArrayList<>();
      mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params));

      LdapContext ldapContext = ldap.getLdapContext();

      String rdn = currentInServerLdap ? Util.determineServerRdn() : LDAP_COMMON_DN;

      try {
          logger.debug("Updating SAML certificate params in server ldap with mods {}", mods);
          ldapContext.modifyAttributes(rdn, mods.toArray(new ModificationItem[0]));
          logger.debug("SAML certificate params export is successful");
      } finally {
          Util.closeContext(ldapContext, true);
      }
   }
    
   /**
    * Clears the current certificate id from the chosen entry and keeps every other pair by reading
    * them first and writing them back.
    */
   public static void resetSAMLCurrentCert(boolean currentInServerLdap, String attrParams) throws NamingException {
       String[] attrIds = { attrParams };
       LdapContext ldapContext = ldap.getLdapContext();
       String rdn = currentInServerLdap ? Util.determineServerRdn() : LDAP_COMMON_DN;

       try {
           Attributes attrs = ldapContext.getAttributes(rdn, attrIds);
           if (attrs != null) {
               Map<String, String> paramsMap = new HashMap<>();
               paramsMap.putAll(Util.processNameValuePairsAttr(attrs, null, attrParams, false));

               paramsMap.remove(NVP_CERT_ID);
               paramsMap.remove(NVP_CERT_ISSUER);

               // If the rebuilt list is empty, the replace carries no values, and under LDAP
               // replace semantics that removes the attribute.
               Attribute certParams = new BasicAttribute(attrParams);
               for (String pair : Util.nameValuePairAttrAsStringList(paramsMap)) {
                   certParams.add(pair);
               }
               List<ModificationItem> mods = new ArrayList<>();
               mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, certParams));
               ldapContext.modifyAttributes(rdn, mods.toArray(new ModificationItem[0]));
           }
       } finally {
           Util.closeContext(ldapContext, true);
       }
   }

    /**
     * Clears pairs first, so whatever the caller put in the map is discarded. Lifetime is always
     * written; sanIndex is written only when non-zero; the id, issuer and rekey are written only
     * when non-null. Unlike the other helpers, this one carries certData's rekey node into the
     * parameters.
     */
    private static void prepareModificationForEncryptionCerts(CertificateData certData, byte[] encryptionData,
        Map<String, String> pairs, List<ModificationItem> mods, String encCertID, String encCertIssuer, String attrEncParams) {

       if (encryptionData != null) {
           logger.debug("Sharing cluster encryption data");
           pairs.clear();

           Attribute encryptionParams = new BasicAttribute(attrEncParams);

           pairs.put(NVP_CERT_LIFETIME, String.valueOf(certData.getCertLifetime()));

           int encSanIndex = certData.getSanIndex();
           if (encSanIndex != 0) {
               pairs.put(NVP_SAN_IX, Integer.toString(encSanIndex));
           }

           // A null id or issuer is left out, not written as empty, so the replacement can drop a
           // stored id.
           if (encCertID != null) {
               pairs.put(NVP_CERT_ID, encCertID);
           }

           if (encCertIssuer != null) {
               pairs.put(NVP_CERT_ISSUER, encCertIssuer);
           }

           if (certData.getRekeyNode() != null) {
               pairs.put(NVP_REKEY, certData.getRekeyNode());
           }

           for (String pair : Util.nameValuePairAttrAsStringList(pairs)) {
               encryptionParams.add(pair);
           }

           mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, encryptionParams));
       } else {
           logger.error("No cluster encryption data to share");
       }
   }

   /**
    * Checks whether all connection servers in same cluster are using same encryption certificate
    *
    * @return {@code true} when all connection servers in same cluster are using same encryption certificate
    */
   public static Pair<Boolean, CertificateId> checkAllConnectionServersImportedSameEncryptionCertificate() {
       // Returns (true, id) only when every matched server entry has encryption parameters and all
       // their CertificateIds are equal. It returns (true, null) when the search matches no
       // entries, and (false, null) on a mismatch, an entry without parameters, or any Throwable.
       CertificateId prevImportedCertID = null;
       LdapContext ctx = null;
       NamingEnumeration<SearchResult> ne = null;
       try {
           logger.debug("Fetching environment configuration from LDAP");
           ctx = ldap.getLdapContext();

           SearchControls controls = new SearchControls();
           controls.setReturningAttributes(new String[] { ATTR_ENCRYPTION_PARAMS });
           controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
           
           // The filter matches every child except entries flagged pae-VDMSecurityServer=1 or
           // pae-VDMGateway=1, which are excluded from the comparison.
           ne = ctx.search(RDN_SERVER_PROPERTIES, "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", controls);
           
           Map<String, String> params = new HashMap<>();
           
           while (ne.hasMoreElements()) {
               SearchResult res = ne.nextElement();
               Attributes attrs = res.getAttributes();
               // Cleared for each entry so one server's pairs cannot leak into the next
               // comparison.
               params.clear();
               params.putAll(Util.processNameValuePairsAttr(attrs, null, ATTR_ENCRYPTION_PARAMS, false));
               
               if (params.isEmpty()) {
                   //no encryption params mean no encryption certificate imported
                   return Pair.of(false, null);
               }

               // An entry with parameters but no id keys still yields a CertificateId built from
               // nulls, and the comparison then depends on CertificateId.equals.
               CertificateId latestImportedCertID = new CertificateId(params.get(NVP_CERT_ISSUER), params.get(NVP_CERT_ID));
               if (prevImportedCertID == null) {
                   prevImportedCertID = latestImportedCertID;
               } else if (!prevImportedCertID.equals(latestImportedCertID)) {
                   //the two connection servers are not having same encryption parameters
                   return Pair.of(false, null);
               }
           }
       } catch (Throwable e) {
           // Catching Throwable turns every failure, including runtime errors, into a (false,
           // null) result instead of an exception.
           logger.warn("Failed to fetch environment configuration from LDAP: " + e, e);
           return Pair.of(false, null);
       } finally {
           // Closes the search results before the context. A close failure is only logged so the
           // context still gets released.
           if (ne != null) {
               try {
                   ne.close();
               } catch (NamingException e) {
                   logger.debug("Failed to close LDAP search results", e);
               }
           }
           Util.closeContext(ctx, false);
       }
       return Pair.of(true, prevImportedCertID);
   }

   /**
    * Read the SAML certificate IDs of all the servers in the cluster.
    *
    * @return A set of SAML certificate IDs, or an empty set when any server's configuration is missing or incomplete.
    * @throws NamingException 
    */
    public static Set<CertificateId> getAllServersSAMLCertificateIds(String attrParams) throws NamingException {
        // Collects distinct SAML ids from the non-gateway, non-security-server entries; the
        // HashSet collapses duplicates. One entry with a blank issuer or id stops the scan and
        // empties the result, so an empty set means either no servers or an incomplete entry.
        Set<CertificateId> certIdsSet = new HashSet<>();
        LdapContext ctx = null;

        try {
            ctx = ldap.getLdapContext();

            SearchControls controls = new SearchControls();
            controls.setReturningAttributes(new String[] { attrParams });
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

            NamingEnumeration<SearchResult> ne = ctx.search(RDN_SERVER_PROPERTIES, "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", controls);
            Map<String, String> params = new HashMap<>();
            CertificateId certID;
            boolean missingOrIncompleteCertFound = false;
            while (ne.hasMoreElements()) {
                SearchResult res = ne.nextElement();
                Attributes attrs = res.getAttributes();
                // params is cleared only at the end of a successful iteration; the break path
                // leaves it filled, but it is not used afterwards.
                params.putAll(Util.processNameValuePairsAttr(attrs, null, attrParams, false));
                if (StringUtils.isBlank(params.get(NVP_CERT_ISSUER)) || StringUtils.isBlank(params.get(NVP_CERT_ID))) {
                    missingOrIncompleteCertFound = true;
                    break;
                }
                certID = new CertificateId(params.get(NVP_CERT_ISSUER), params.get(NVP_CERT_ID));
                certIdsSet.add(certID);
                params.clear();
            }
            ne.close();
            if (missingOrIncompleteCertFound) {
                logger.debug("Missing or incomplete SAML certificate configuration found in LDAP for {}", attrParams);
                // When we cannot determine the exact set of certificates imported amongst all the servers, it is better
                // to delete all SAML certificates in all servers and let administrator re-import them all
                certIdsSet.clear();
            }
        } catch (NamingException e) {
            logger.debug("Failed to fetch SAML certificate IDs from LDAP", e);
            // The failure is logged and rethrown unchanged; the context is closed in finally
            // either way.
            throw e;
        } finally {
            Util.closeContext(ctx, false);
        }
        return certIdsSet;
    }

    /**
     * Build a map of the NV parameters from the common cluster configuration.
     *  
     * @return the parameters, or {@code null} when they cannot be read
     */
    static Map<String, String> getLocalConfigNVPs() {
        // Returns null when the context or read fails, or when the entry returns no attributes.
        // Otherwise it returns the map parsed from the general name/value attribute.
        Map<String, String> params = null;
        LdapContext ldapContext = null;
        try {
            ldapContext = ldap.getLdapContext();
            Attributes attrs = ldapContext.getAttributes(LDAP_COMMON_DN, new String[] {ATTR_NVP});
            if(null != attrs) {
                params = Util.processNameValuePairAttr(attrs, null, ATTR_NVP, false);
            }
        } catch(NamingException e) {
            logger.error("Error reading common configuration: {}", e.getMessage());
            // params is still null here, because assignment happens only after parsing succeeds.
            // The finally block runs before this return.
            return params;
        } finally {
            Util.closeContext(ldapContext, true);
        }
        return params;
    }

}
