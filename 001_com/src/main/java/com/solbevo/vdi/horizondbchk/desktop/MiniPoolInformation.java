/*
 * Holds an in-memory copy of one desktop pool's LDAP entry and writes two of its flags back to
 * LDAP. The protected constructor derives the raw DN, the normalised DN and a provisional short
 * name. applyLdapChanges then refreshes the other fields from an Attributes set that the caller
 * supplies. disableDesktopAndPool and enableProvisioning write pae-Disabled and pae-VmProvEnabled
 * through a context from the shared LdapContextManager, and they change the cached flag only after
 * the writes succeed. getDriver finds the pool's vCenter driver through the MiniPoolManager
 * singleton.
 */
package com.solbevo.vdi.horizondbchk.desktop;

import com.solbevo.vdi.adamwrapper.adam.AdamEntityManager;
import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Minimal LDAP object that represents the attributes that we might be interested in ina pool.
 *
 */
public class MiniPoolInformation {
   private static final HorizonDbLog log = HorizonDbLog.getInstance();
   private static final LdapContextManager ldap = LdapContextManager.getInstance();

   /** Short name (as opposed to full DN). */
   private String cn;

   /** Full DN to the item. */
   private final String itemDn;

   /**
    * Refreshes cached fields from a pool entry. Attributes read behind an attr != null check keep
    * their current value when absent, while the provisioning error and the member list are
    * replaced on every call. Fields are updated in order, so an exception part way through leaves
    * the earlier fields already changed.
    */
   protected void applyLdapChanges(Attributes poolEntry) throws Exception {
      Attribute attr = poolEntry.get("cn");
      if (attr != null) {
         // Replaces the name that the constructor derived from the DN with the entry's own cn
         // value.
         this.cn = attr.get().toString().trim();
      }

      boolean newValue = Util.parseBooleanAttr(poolEntry, this.getItemDn(), "pae-Disabled", false);
      if (this.isDisabled() != newValue) {
         this.setDisabled(newValue);
      }

      newValue = Util.parseBooleanAttr(poolEntry, this.getItemDn(), "pae-VmProvEnabled", true);
      if (isProvisioningEnabled() != newValue) {
         this.setProvisioningEnabled(newValue);
      }

      this.setProvisioningError(Util.parseStringAttr(poolEntry, "pae-VmProvError", null));
      attr = poolEntry.get("pae-ServerPoolType");
      if (attr != null) {
         String newTypeS = attr.get().toString().trim();
         // A non-numeric pae-ServerPoolType makes parseInt throw NumberFormatException, which
         // propagates out of this method.
         int newType = Integer.parseInt(newTypeS);
         // The null test guards getCode(). An unchanged code keeps the existing PoolType instance.
         if (this.poolType == null || newType != this.poolType.getCode()) {
            this.poolType = PoolType.get(newType);
         }
      }

      attr = poolEntry.get("pae-VmPath");
      if (attr != null) {
         // The folder is always stored with a trailing slash, e.g. "vms/pool1" becomes
         // "vms/pool1/". The comparison includes the slash, so an unchanged path is not set again.
         String newFolder = attr.get().toString().trim() + "/";
         if (!newFolder.equals(getVmFolder())) {
            this.setVmFolder(newFolder);
         }
      }

      // Member DNs are normalised one by one so that they can be compared with other normalised
      // DNs.
      List<String> newMemberDns = AdamEntityManager.getListAttr(poolEntry, this.getItemDn(), "(&(objectClass=pae-ServerPool))", "pae-MemberDN");
      List<String> newNormalizedmemberDns = new ArrayList<>();
      for (String dn : newMemberDns) {
         newNormalizedmemberDns.add(Util.normaliseDN(dn));
      }
      this.setMemberDns(newNormalizedmemberDns);

      attr = poolEntry.get("pae-VCDN");
      if (attr != null) {
         // Stored in normalised form, the same form MiniPoolManager uses as its driver map key.
         String newVCDN = Util.normaliseDN(attr.get().toString().trim());
         if (!newVCDN.equals(this.getVmVCDN())) {
            this.setVmVCDN(newVCDN);
         }
      }

      attr = poolEntry.get("pae-VmNamePrefix");
      if (attr != null) {
         String newNamePrefix = attr.get().toString().trim();
         if (!newNamePrefix.equals(this.getVmNamePrefix())) {
            this.setVmNamePrefix(newNamePrefix);
         }
      }
   }

   /**
    * @return DN to the Pool. Note: not normalised
    */
   @Deprecated
   public String getItemDn() {
      return itemDn;
   }

   /**
    * @return normalised DN to the Pool.
    */
   public String getNormalizedItemDn() {
      return normalizedItemDn;
   }

   public String getName() {
      return this.getCn();
   }

   public String getCn() {
      return cn;
   }

   /**
    * The cn taken from the DN is provisional until applyLdapChanges reads the entry's cn
    * attribute.
    */
   protected MiniPoolInformation(String itemDn) {
      this.itemDn = itemDn;
      this.normalizedItemDn = Util.normaliseDN(itemDn);
      this.cn = Util.nameFromDn(itemDn);

   }

   /** Normalised DN to the item. */
   private final String normalizedItemDn;

   public MiniVCDriver getDriver() {
      // Returns null when the vCenter DN was not among those found when MiniPoolManager started,
      // including the initial empty DN.
      return MiniPoolManager.GetPoolManager().GetVirtualCenterDriver(getVmVCDN());
   }

   private boolean provisioningEnabled = true;
   private String provisioningError;

   private boolean isDisabled = false;

   // If poolType is null, then no type has been found in LDAP
   private PoolType poolType = PoolType.FREE_UNMANAGED_TYPE;

   public PoolType getPoolType() {
      return poolType;
   }

   public void setPoolType(PoolType poolType) {
      this.poolType = poolType;
   }

   public boolean isDisabled() {
      return isDisabled;
   }

   /**
    * Changes only the cached flag. disableDesktopAndPool is the method that writes LDAP.
    */
   public void setDisabled(boolean isDisabled) throws Exception {
      this.isDisabled = isDisabled;
   }

   /** Escapes a value for use inside an LDAP search filter (RFC 4515). */
   private static String escapeFilterValue(String value) {
      // Escapes per RFC 4515, e.g. a(b)* becomes a\28b\29\2a. Any other character is copied
      // unchanged.
      if (value == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(value.length());
      for (char c : value.toCharArray()) {
         switch (c) {
            case '\\':
               sb.append("\\5c");
               break;
            case '*':
               sb.append("\\2a");
               break;
            case '(':
               sb.append("\\28");
               break;
            case ')':
               sb.append("\\29");
               break;
            case '\0':
               sb.append("\\00");
               break;
            default:
               sb.append(c);
         }
      }
      return sb.toString();
   }

   /** Finds the desktop that proxies for the given server pool, or null if there is none. */
   private static String getDesktopDn(String serverPoolDn) throws Exception {
      // Matches application entries whose pae-Servers value equals the escaped pool DN.
      String searchString = "(&(objectClass=pae-DesktopApplication)(pae-Servers=" + escapeFilterValue(serverPoolDn) + "))";
      SearchControls controls = new SearchControls();
      // Null returning attributes asks for all attributes. ONELEVEL_SCOPE limits the search to
      // direct children of ou=Applications.
      controls.setReturningAttributes(null);
      controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);

      DirContext context = ldap.getLdapContext();
      NamingEnumeration<SearchResult> query = null;
      try {
         query = context.search("ou=Applications", searchString, controls);
         // Only the first match is used; any further results are ignored.
         if (query == null || !query.hasMoreElements()) {
            return null;
         }

         SearchResult searchResult = query.next();
         return Util.normaliseDN(searchResult.getNameInNamespace());
      } finally {
         // The nested finally closes the context even when closing the enumeration throws.
         try {
            if (query != null) {
               query.close();
            }
         } finally {
            Util.closeContext(context, false);
         }
      }
   }

   public void disableDesktopAndPool(boolean isDisabled) throws Exception {
      // The desktop that proxies for the pool is disabled together with the pool, if there is one.
      String desktopDn = getDesktopDn(this.getItemDn());
      // Unless the pool is of type AUTO_WTS_LC_TYPE, a missing desktop aborts before any LDAP
      // write.
      if (this.poolType != PoolType.AUTO_WTS_LC_TYPE && desktopDn == null) {
         throw new Exception(I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.ErrFailedToFindDesktop, this.getItemDn()));
      }

      DirContext context = null;
      try {
         // Execute the modification
         ModificationItem modification = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-Disabled", isDisabled ? "1" : "0"));

         // The same REPLACE item, "1" or "0", is applied to both entries.
         context = ldap.getLdapContext();
         // 1. set pool disable attr
         String rdn = Util.dnToRdn(this.getItemDn(), ldap.getBaseDN());
         // The pool is written before the desktop. An exception from the desktop write therefore
         // leaves the pool entry already changed while the cached flag keeps its old value.
         context.modifyAttributes(rdn, new ModificationItem[]{modification});
         // 2. set desktop disable attr
         if (null != desktopDn) {
            rdn = Util.dnToRdn(desktopDn, ldap.getBaseDN());
            context.modifyAttributes(rdn, new ModificationItem[]{modification});
         }
         this.isDisabled = isDisabled;
      } catch (Exception e) {
         // Logs the failure and rethrows it, so callers still see it.
         log.printMessage(Messages.ErrException, e.getLocalizedMessage());
         throw e;
      } finally {
         Util.closeContext(context, false);
      }
   }

   /**
    * Enable or disable provisioning on the pool.
    *
    * @param provisioningEnabled true to enable provisioning, false to disable it
    * @throws Exception if the LDAP update fails
    */
   public void enableProvisioning(boolean provisioningEnabled) throws Exception {
      // The check is against the cached flag. If the cache disagrees with LDAP, no write happens.
      if (provisioningEnabled == isProvisioningEnabled()) {
         return; // Nothing to change.
      }

      DirContext context = null;
      try {

         // 1. Build up modification
         List<ModificationItem> modItems = new ArrayList<ModificationItem>();
         modItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvEnabled", (provisioningEnabled ? "1" : "0"))));

         if (provisioningEnabled) {
            // If enabling then remove old errors.
            modItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvError")));
            // Under JNDI rules, a REPLACE with a value-less BasicAttribute removes every value of
            // pae-VmProvError, and the error time is reset to "0". The cached provisioningError
            // field is not changed here.
            modItems.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("pae-VmProvErrorTime", "0")));
         }

         context = ldap.getLdapContext();
         // 2. set pool provisioning attrs
         String vmRdn = Util.dnToRdn(this.getItemDn(), ldap.getBaseDN());
         // All items are sent in one modifyAttributes call, which LDAP applies to the entry as a
         // single modify operation.
         context.modifyAttributes(vmRdn, modItems.toArray(new ModificationItem[modItems.size()]));

         this.provisioningEnabled = provisioningEnabled;
      } catch (Exception e) {
         log.printMessage(Messages.ErrException, e.getLocalizedMessage());
         throw e;
      } finally {
         Util.closeContext(context, false);
      }
   }

   /**
    * Stays null until a pae-VmPath is read. After that it always ends in "/".
    */
   private String vmFolder = null;

   public String getVmFolder() {
      return vmFolder;
   }

   public void setVmFolder(String vmFolder) {
      this.vmFolder = vmFolder;
   }

   public boolean isProvisioningEnabled() {
      return provisioningEnabled;
   }

   public void setProvisioningEnabled(boolean provisioningEnabled) {
      this.provisioningEnabled = provisioningEnabled;
   }

   public String getProvisioningError() {
      return provisioningError;
   }

   public void setProvisioningError(String provisioningError) {
      this.provisioningError = provisioningError;
   }

   /**
    * Empty until applyLdapChanges finds pae-VCDN.
    */
   private String vmVCDN = "";

   public String getVmVCDN() {
      return vmVCDN;
   }

   public void setVmVCDN(String vmVCDN) {
      this.vmVCDN = vmVCDN;
   }

   private List<String> memberDns = new ArrayList<String>();

   public List<String> getMemberDns() {
      // Returns the live list rather than a copy.
      return memberDns;
   }

   public void setMemberDns(List<String> memberDns) {
      this.memberDns = memberDns;
   }

   private String vmNamePrefix = "";

   public String getVmNamePrefix() {
      return vmNamePrefix;
   }

   public void setVmNamePrefix(String vmNamePrefix) {
      this.vmNamePrefix = vmNamePrefix;
   }
}
