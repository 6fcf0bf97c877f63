/*
 * Keeps one process-wide manager that lists the vCenter entries under
 * ou=VirtualCenter,ou=Properties once, at construction. It then hands out one lazily created
 * MiniVCDriver per vCenter DN that was found. GetPoolManager creates the instance on its first
 * call. GetVirtualCenterDriver normalises the requested DN, builds and initialises a driver only
 * for a DN found at startup, and caches it under the normalised DN.
 */
package com.solbevo.vdi.horizondbchk.desktop;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.HashSet;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class MiniPoolManager {
   private static final HorizonDbLog log = HorizonDbLog.getInstance();
   static MiniPoolManager thisPoolManager;

   /** Instance of the LDAP manager. */
   public final LdapContextManager ldap = LdapContextManager.getInstance();

   /**
    * Returns false when the search finds nothing or fails. initialize does not use the result, so
    * either case leaves VcDns empty and every later driver lookup returns null.
    */
   private boolean startUpVirtualCenterDrivers() {
      String searchString = "(objectClass=pae-VirtualCenter)";
      String virtualCentersDn = "ou=VirtualCenter,ou=Properties";

      DirContext context = null;
      try {
         context = ldap.getLdapContext();
         // Search virtualcenters
         NamingEnumeration vcQuery = context.search(virtualCentersDn, searchString, null);
         if ((vcQuery == null) || !vcQuery.hasMoreElements()) {
            return false;
         }

         // Collect the normalised DNs of all VirtualCenters found
         while (vcQuery.hasMoreElements()) {
            SearchResult searchResult = (SearchResult) vcQuery.next();

            String vcDn = Util.normaliseDN(searchResult.getNameInNamespace());

            VcDns.add(vcDn);
         }
      } catch (Exception e) {
         log.printMessage(Messages.ErrException, e.getLocalizedMessage());
         return false;
      } finally {
         Util.closeContext(context, false);
      }

      return true;
   }

   private HashSet<String> VcDns = new HashSet<String>();
   private ConcurrentReaderHashMap miniVCDrivers = new ConcurrentReaderHashMap();

   public void initialize() {
      startUpVirtualCenterDrivers();
   }

   public MiniPoolManager() {
      this.initialize();
   }

   public synchronized static MiniPoolManager GetPoolManager() {
      if (thisPoolManager == null) {
         thisPoolManager = new MiniPoolManager();
      }
      return thisPoolManager;
   }

   public synchronized MiniVCDriver GetVirtualCenterDriver(String vcDn) {
      String testVCDn = Util.normaliseDN(vcDn);

      if (VcDns.contains(testVCDn) && (!miniVCDrivers.keySet().contains(testVCDn))) {
         MiniVCDriver miniVCDriver = new MiniVCDriver(vcDn);
         // The driver is cached before its initialize call. Because the method is synchronized, no
         // second driver is created for the same DN.
         miniVCDrivers.put(testVCDn, miniVCDriver);
         miniVCDriver.initialize();
      }

      return (MiniVCDriver) miniVCDrivers.get(testVCDn);
   }
}
