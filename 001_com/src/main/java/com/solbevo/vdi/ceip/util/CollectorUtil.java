package com.solbevo.vdi.ceip.util;

import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * Various utility methods used by collectors.
 *
 */
public class CollectorUtil {
   
   private static final Logger logger = Logger.getLogger(CollectorUtil.class);

   /**
    * Gets the entitlement key.
    * 
    * @return string value entitlementKey, or null in case of error.
    */
   public static String getLicenseKey() {

      LdapContextManager cmgr = LdapContextManager.getInstance();
      LdapContext context = null;
      try {
         // This runs inside the try so the finally block closes the context on every path. If
         // getLdapContext throws, context is still null when the finally block runs.
         context = cmgr.getLdapContext();

         return WinAuthLicenseUtils.getLicenseKey(context, null);

      } catch (NamingException ne) {
         logger.error("Naming error reading license key: " + ne.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Naming error reading license key: " + ne.getMessage(), ne);
         }
         // Both error types are logged and turned into null rather than rethrown. The debug log
         // repeats the message with the stack trace.
         return null;
      } catch (WinAuthException e) {
         logger.error("Winauth error reading license key: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Winauth error reading license key: " + e.getMessage(), e);
         }
         return null;
      } finally {
         Util.closeContext(context, true);
      }
   }
   
   /**
    * Gets customer id.
    * 
    * @param entitlementKey entitlement key.
    * @return string value customerId, or null in case of error.
    */
   public static String getCustomerID(String entitlementKey) {
      try {
         // The getCustomerID, getOriginator and getLicenseSyncTime methods each call checkLicense
         // separately. One failing returns null for that value without affecting the other two
         // calls.
         return WinAuthLicenseUtils.checkLicense(entitlementKey).getCustomerId();
      } catch (WinAuthException e) {
         logger.error("Winauth error reading license configuration: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Winauth error reading license configuration: " + e.getMessage(), e);
         }
         return null;
      }
   }
   
   /**
    * Gets originator.
    * 
    * @param entitlementKey entitlement key.
    * @return string value originator, or null in case of error.
    */
   public static String getOriginator(String entitlementKey) {
      try {
         // The boolean from the license is mapped to a label: true gives "EDGE", false gives
         // "NON-EDGE".
         return WinAuthLicenseUtils.checkLicense(entitlementKey).getOriginator() ? "EDGE" : "NON-EDGE";
      } catch (WinAuthException e) {
         logger.error("Winauth error reading license configuration: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Winauth error reading license configuration: " + e.getMessage(), e);
         }
         return null;
      }
   }
   
   /**
    * Gets license sync time.
    * 
    * @param entitlementKey entitlement key.
    * @return Long value licenseSyncTime, or null in case of error.
    */
   public static Long getLicenseSyncTime(String entitlementKey) {
      try {
         // The return type is a boxed Long so that null can mean the license check failed.
         return WinAuthLicenseUtils.checkLicense(entitlementKey).getLicenseSyncTime();
      } catch (WinAuthException e) {
         logger.error("Winauth error reading license configuration: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Winauth error reading license configuration: " + e.getMessage(), e);
         }
         return null;
      }
   }

   /**
    * Gets all pools.
    *
    * @param vdiCtx vdi context for ADAM manager
    * @return List of all pools.
    */
   public static List<DesktopPool> getPools(VDIContext vdiCtx) {
      // Because the list starts empty, an ADAM error returns an empty list, the same result as
      // having no pools. Callers never receive null here.
      List<DesktopPool> pools = new ArrayList<>();
      try {
         pools = AdamPoolManager.getInstance().getAll(vdiCtx);
      } catch (ADAMServerException e) {
         logger.error("Failed to get pools for VAC desktop collector: " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to get pools for VAC desktop collector: " + e.getMessage(), e);
         }
      }
      return pools;
   }
   
   /**
    * Gets context for ADAM manager.
    *
    * @return VDIContext
    */
   public static VDIContext getVDIContext() {
      // This stays null if the default context cannot be obtained, so callers must check it before
      // using it, for example with getPools.
      VDIContext ctx = null;
      try {
         ctx = VDIContext.getDefaultContext();
      } catch (ADAMServerException e) {
         logger.error("Failed to get default context for VAC desktop collector" + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug("Failed to get default context for VAC desktop collector" + e.getMessage(), e);
         }
      }
      return ctx;
   }
}
