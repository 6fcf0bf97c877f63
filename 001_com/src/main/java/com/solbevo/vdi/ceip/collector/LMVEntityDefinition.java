/*
 * Declares the attribute definitions the CEIP collectors use to read linked-mode data from LDAP:
 * general linked-mode settings, pod endpoint fields and global entitlement fields. Each public
 * constant is an AttrDefn, built either from a key, an LDAP attribute name and an
 * LDAPAttrTransform, or from a key and a transform over another definition. Two derived values
 * work the second way: the site CN comes from the site DN through ObjectIdTransform, and the pod
 * CN is cut from the endpoint's distinguished name by CnExtractingTransform.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * LMV data definition for data stored in the LDAP.
 */
public class LMVEntityDefinition {
   /**
    * CEIP_CN is the key under which AD_CN reads the attribute described by
    * LDAPAttrDefn.CN_ATTR_DEFN.
    */
   public static final String CEIP_CN = "cn";
   public static final AttrDefn<String> AD_CN = new AttrDefn<String>(CEIP_CN, LDAPAttrDefn.CN_ATTR_DEFN);

   public static final String CEIP_LMV_ENABLED = "linkedModeEnabled";
   public static final String CEIP_LMV_LOCAL_CLUSTER_ID = "linkedModeLocalCulsterId";

   public static final AttrDefn<Boolean> AD_LMV_ENABLED = new AttrDefn<Boolean>(CEIP_LMV_ENABLED, "pae-LinkedModeEnabled",
         LDAPAttrTransform.BOOLEAN, false);
   /**
    * AD_LMV_CLUSTER_ID and AD_LMV_LOCAL_CLUSTER_ID read the same attribute, pae-GUID, and differ
    * only in their key.
    */
   public static final AttrDefn<String> AD_LMV_CLUSTER_ID = new AttrDefn<String>("clusterId", "pae-GUID", LDAPAttrTransform.STRING,
         null);
   public static final AttrDefn<String> AD_LMV_LOCAL_CLUSTER_ID = new AttrDefn<String>(CEIP_LMV_LOCAL_CLUSTER_ID, "pae-GUID", LDAPAttrTransform.STRING,
         null);
   public static final AttrDefn<Integer> AD_LMV_HEALTH_CHECK_INTERVAL = new AttrDefn<Integer>("healthCheckInterval", "pae-HealthCheckInterval",
         LDAPAttrTransform.INT, null);
   public static final AttrDefn<Integer> AD_LMV_MAX_POD_TIME_DIFF = new AttrDefn<Integer>("maxPodTimeDifference",
         "pae-MaxPodTimeDifference",
         LDAPAttrTransform.INT, null);

   // The site DN is only read to derive "siteCn".
   private static final AttrDefn<String> SITE_DN =
         new AttrDefn<String>("$siteDn", "pae-SiteDN", LDAPAttrTransform.STRING, null);
   /**
    * Has no LDAP attribute of its own; its value is whatever ObjectIdTransform yields from
    * SITE_DN.
    */
   public static final AttrDefn<String> AD_LMV_POD_SITE_CN =
         new AttrDefn<String>("siteCn", new ObjectIdTransform(SITE_DN, GlobalLDAPObjectStoreFactories.SITE));

   /** used to extract the pod's CN. */
   public static final AttrDefn<String> AD_LMV_ENDPOINT_DN = new AttrDefn<String>("$podEndpointDn", "distinguishedName",
         LDAPAttrTransform.STRING, null);
   /** pod's cn */
   public static final AttrDefn<String> AD_LMV_ENDPOINT_POD_CN =
         new AttrDefn<String>("podCn", new CnExtractingTransform(AD_LMV_ENDPOINT_DN));
   /**
    * Built with the same key, attribute, transform and last argument as AD_LMV_GE_DISABLED.
    */
   public static final AttrDefn<Boolean> AD_LMV_ENDPOINT_DISABLED = new AttrDefn<Boolean>("disabled", "pae-Disabled",
         LDAPAttrTransform.BOOLEAN, false);
   public static final AttrDefn<Integer> AD_LMV_ENDPOINT_WEIGHT = new AttrDefn<Integer>("weight", "pae-Weight", LDAPAttrTransform.INT,
         null);

   public static final AttrDefn<Boolean> AD_LMV_GE_DISABLED = new AttrDefn<Boolean>("disabled", "pae-Disabled",
         LDAPAttrTransform.BOOLEAN, false);
   public static final AttrDefn<Boolean> AD_LMV_GE_FROM_HOME = new AttrDefn<Boolean>("fromHome", "pae-FromHome",
         LDAPAttrTransform.BOOLEAN, null);
   public static final AttrDefn<Integer> AD_LMV_GE_ENTITLEMENT_TYPE = new AttrDefn<Integer>("entitlementType",
         "pae-EntitlementType", LDAPAttrTransform.INT, null);
   public static final AttrDefn<String> AD_LMV_GE_VISIBILITY_POLICY = new AttrDefn<String>("visibilityPolicy",
         "pae-VisibilityPolicy", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> AD_LMV_GE_PLACEMENT_POLICY = new AttrDefn<String>("placementPolicy", "pae-PlacementPolicy",
         LDAPAttrTransform.STRING, null);
   public static final AttrDefn<Boolean> AD_LMV_GE_REQUIRE_HOMESITE = new AttrDefn<Boolean>("requireHomeSite", "pae-RequireHomeSite",
         LDAPAttrTransform.BOOLEAN, null);
   public static final AttrDefn<Boolean> AD_LMV_GE_MULTI_SESS_AUTO_CLEAN = new AttrDefn<Boolean>("multipleSessionAutoClean",
         "pae-MultipleSessionAutoClean", LDAPAttrTransform.BOOLEAN, null);
   /**
    * The only list-valued definition; LDAPAttrTransform.LIST turns pae-ServerProtocolLevel into a
    * List of strings.
    */
   public static final AttrDefn<List<String>> AD_LMV_GE_SUPPORTED_PROTOCOLS = new AttrDefn<List<String>>("supportedDisplayProtocols",
         "pae-ServerProtocolLevel", LDAPAttrTransform.LIST, null);
   public static final AttrDefn<String> AD_LMV_GE_DEFAULT_PROTOCOL = new AttrDefn<String>("defaultDisplayProtocol",
         "pae-ServerProtocolDefault", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<Boolean> AD_LMV_GE_PROTOCOL_ORIDE_ALLOWED = new AttrDefn<Boolean>("allowUsersToChooseProtocol",
         "pae-ServerProtocolAllowOverride", LDAPAttrTransform.BOOLEAN, null);
   public static final AttrDefn<Boolean> AD_LMV_GE_RESET_ALLOWED = new AttrDefn<Boolean>("allowUsersToResetMachines", "pae-UserResetAllowed",
         LDAPAttrTransform.BOOLEAN, null);

   /**
    * Transform over a single source definition: get receives the source value, here a
    * distinguished name, and returns only its CN part.
    */
   private static class CnExtractingTransform extends AbstractReadOnlySingleAttrTransform<String, String> {
      private CnExtractingTransform(AttrDefn<String> dbDefn) {
         super(dbDefn);
      }

      /**
       * Takes the text after the last "CN=" and cuts it at the first comma, so
       * "CN=desk,CN=pod7,OU=Pods,DC=vdi" gives "pod7". The match is case-sensitive, so a lowercase
       * "cn=" is not found.
       */
      protected String extractCn(String content) {
         if (content == null) {
            return null;
         }

         String str = StringUtils.substringAfterLast(content, "CN=");
         if (str == null) {
            return null;
         }

         // With no comma after the CN, substringBefore returns the whole remainder, so "CN=pod7"
         // gives "pod7".
         return StringUtils.substringBefore(str, ",");
      }

      @Override
      protected String get(String value) {
         return extractCn(value);
      }
   }
}
