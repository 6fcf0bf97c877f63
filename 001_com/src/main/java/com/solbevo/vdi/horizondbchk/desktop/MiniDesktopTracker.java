/*
 * Caches Horizon desktop pools and machines read from LDAP, held in one process-wide instance.
 * getInstance builds the instance on first use, and initialize runs pollFullLDAP. That method
 * reads pool entries under ou=Server Groups and then VM entries under ou=Servers, feeding each
 * result into updatePoolFromLDAP or updateServerFromLDAP. Pools and machines are each kept in two
 * maps, one keyed by normalised DN and one by name, and the put and remove helpers keep each pair
 * in step. Lookups read only this cache; later getInstance calls do not query LDAP again.
 */
package com.solbevo.vdi.horizondbchk.desktop;

import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class MiniDesktopTracker {
   private static final HorizonDbLog log = HorizonDbLog.getInstance();
   private static MiniDesktopTracker theInstance = null;
   /**
    * Number of entries requested per page in both paged searches.
    */
   private int ldapQueryPageSize = 2_000;
   public final LdapContextManager ldap;
   /**
    * Machines keyed by normalised DN; the by-name map below holds the same objects.
    */
   private ConcurrentMap<String, MiniVmInformation> machineNameMapByDn =
      new ConcurrentHashMap<String, MiniVmInformation>();
   private ConcurrentMap<String, MiniVmInformation> machineNameMapByName =
      new ConcurrentHashMap<String, MiniVmInformation>();
   private ConcurrentMap<String, MiniPoolInformation> poolNameMapByDn =
      new ConcurrentHashMap<String, MiniPoolInformation>();
   private ConcurrentMap<String, MiniPoolInformation> poolNameMapByName =
      new ConcurrentHashMap<String, MiniPoolInformation>();

   private void putPool(String poolDn, MiniPoolInformation poolInformation) {
      // Write to both lookup maps.
      poolNameMapByDn.put(poolDn, poolInformation);
      // A second pool with an existing name replaces the earlier one in the name map, while both
      // stay in the DN map.
      poolNameMapByName.put(poolInformation.getName(), poolInformation);
      log.printMessage(HorizonDbLog.LEVEL_VERBOSE, Messages.MsgAddedPool, poolDn);
   }

   private void putMachine(String machineDn, MiniVmInformation machineInformation) {
      // Write to both lookup maps.
      machineNameMapByDn.put(machineDn, machineInformation);
      // As with pools, a repeated machine name leaves only the latest machine findable by name.
      machineNameMapByName.put(machineInformation.getName(), machineInformation);
      log.printMessage(HorizonDbLog.LEVEL_VERBOSE, Messages.MsgAddedMachine, machineDn);
   }

   // -- MiniPoolInformation lifecycle management --

   protected MiniPoolInformation updatePoolFromLDAP(MiniPoolInformation poolInformation, String poolDn,
      Attributes attributes) throws Exception {
      // A new DN creates and registers the pool; a known one is updated in place, since it is
      // already in both maps.
      if (poolInformation == null) {
         poolInformation = new MiniPoolInformation(poolDn);
         poolInformation.applyLdapChanges(attributes);
         putPool(poolDn, poolInformation);
      } else {
         poolInformation.applyLdapChanges(attributes);
      }
      return poolInformation;
   }

   // -- VmInformation lifecycle management --

   protected void updateServerFromLDAP(String serverDn, Attributes entry) throws Exception {
      // A known DN is refreshed without the object-class check and stays cached whatever
      // onLdapUpdate returns.
      if (machineNameMapByDn.containsKey(serverDn)) {
         // We have this one, so let's update it
         MiniVmInformation theMachine = machineNameMapByDn.get(serverDn);
         if (theMachine != null) {
            theMachine.onLdapUpdate(entry);
         }
         return;
      }

      if (!Util.hasObjectClass(entry, "pae-VM")) {
         // Not a machine entry
         return;
      }

      MiniVmInformation theMachine = new MiniVmInformation(serverDn);
      // A new machine is cached only when onLdapUpdate returns true, and it is stored under the DN
      // the machine object reports.
      if (theMachine.onLdapUpdate(entry)) {
         // Only tally this server if it's interesting...
         putMachine(theMachine.getItemDn(), theMachine);
      }
   }

   // -- Querying assets --
   public MiniPoolInformation getPoolInformation(String poolDn) {
      // Normalises first so callers may pass a DN in any form; getPoolByNormalisedDn expects the
      // key exactly as stored by pollFullLDAP.
      return getPoolByNormalisedDn(Util.normaliseDN(poolDn));
   }

   protected MiniPoolInformation getPoolByNormalisedDn(String poolDn) {
      if (poolDn == null) {
         return null;
      } else {
         MiniPoolInformation poolInfo = poolNameMapByDn.get(poolDn);
         return poolInfo;
      }
   }

   public MiniPoolInformation getPoolByName(String name) {
      if (name == null) {
         return null;
      } else {
         return poolNameMapByName.get(name);
      }
   }

   public MiniVmInformation getMachineInfoByNormalisedDn(String normalisedDn) {
      if (normalisedDn == null) {
         return null;
      } else {
         return machineNameMapByDn.get(normalisedDn);
      }
   }

   public MiniVmInformation getMachineInfoByDn(String dn) {
      if (dn == null) {
         return null;
      } else {
         return getMachineInfoByNormalisedDn(Util.normaliseDN(dn));
      }
   }

   public MiniVmInformation getMachineInfoByName(String name) {
      if (name == null) {
         return null;
      } else {
         return machineNameMapByName.get(name);
      }
   }

   public Collection<MiniVmInformation> getAllMachines() {
      // Returns a live view of the DN map, so later removals show through it.
      return machineNameMapByDn.values();
   }

   public void removeMachineInfo(MiniVmInformation machineInfo) {
      if (machineInfo == null) {
         return;
      }
      // Both maps are cleared so that name and DN lookups stay consistent.
      machineNameMapByDn.remove(machineInfo.getItemDn());
      machineNameMapByName.remove(machineInfo.getName());
   }

   // - Initialisation --

   protected void pollFullLDAP(LdapContext context) throws Exception {
      String searchString = "(objectClass=pae-ServerPool)";
      String machineSearchString = "(objectClass=pae-VM)";
      SearchControls controls = new SearchControls();
      controls.setReturningAttributes(null); // all attributes
      controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      // Marked critical, so the server must honour paging or fail the search.
      PagedResultsControl pagedControl = new PagedResultsControl(ldapQueryPageSize, true);
      context.setRequestControls(new Control[] {pagedControl});
      NamingEnumeration<SearchResult> poolQuery = context.search("ou=Server Groups", searchString, controls);
      int poolCount = 0;
      // *** embedded loop start ***
      byte[] cookie;
      do {
         while (poolQuery != null && poolQuery.hasMoreElements()) {
            poolCount += 1;
            SearchResult sr = poolQuery.next();
            String poolDn = Util.normaliseDN(sr.getNameInNamespace());
            MiniPoolInformation poolInfo = poolNameMapByDn.get(poolDn);
            updatePoolFromLDAP(poolInfo, poolDn, sr.getAttributes());
         }
         // The loop repeats while the server returns a cookie, each time setting a request control
         // that carries it.
         cookie = extractPaginationCookie(context.getResponseControls());
         context.setRequestControls(new Control[] {new PagedResultsControl(ldapQueryPageSize, cookie, Control.CRITICAL)});
      } while (cookie != null); // *** embedded loop end ***
      log.printMessage(HorizonDbLog.LEVEL_VERBOSE, Messages.MsgPoolCount, poolCount);

      // then, tell us the machines:

      controls = new SearchControls();
      controls.setReturningAttributes(null); // all attributes
      controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      // No request control is set before this search, so it carries the one left by the last pass
      // above, whose null cookie asks for a first page.
      NamingEnumeration<SearchResult> serverQuery = context.search("ou=Servers", machineSearchString, controls);
      int machineCount = 0;
      // *** embedded loop start ***
      byte[] cookie1;
      do {
         while (serverQuery != null && serverQuery.hasMoreElements()) {
            machineCount += 1;

            String serverDn = "unknown";
            // Each machine entry has its own catch, so one bad entry is logged and the scan
            // continues. A failure in the pool loop above instead ends initialisation with the
            // exception.
            try {
               SearchResult sr = serverQuery.next();
               Attributes entry = sr.getAttributes();
               serverDn = Util.normaliseDN(sr.getNameInNamespace());
               updateServerFromLDAP(serverDn, entry);
            } catch (Exception e) {
               log.printMessage(Messages.ErrException, e.getLocalizedMessage());
            }
         }

         cookie1 = extractPaginationCookie(context.getResponseControls());
         context.setRequestControls(new Control[] {new PagedResultsControl(ldapQueryPageSize, cookie1, Control.CRITICAL)});
      } while (cookie1 != null); // *** embedded loop end ***
      log.printMessage(HorizonDbLog.LEVEL_VERBOSE, Messages.MsgMachineCount, machineCount);
   }

   /**
    * Prep up our LDAP context, and begin populating the tracker cache.
    * 
    * @throws Exception
    */
   public void initialize() throws Exception {
      pollFullLDAP(ldap.getLdapContext());
   }

   public static MiniDesktopTracker getInstance() throws Exception {
      // theInstance is assigned before initialize runs, so a later call returns this same instance
      // even when initialize threw.
      if (theInstance == null) {
         theInstance = new MiniDesktopTracker();
         theInstance.initialize();
      }
      return theInstance;
   }

   protected MiniDesktopTracker() {
      ldap = LdapContextManager.getInstance();
   }

   /**
    * Returns the cookie of the first paged-results response control, or null when there is none.
    * JNDI also gives a null cookie once the server has no more entries, which ends both paging
    * loops.
    */
   private static byte[] extractPaginationCookie(Control[] controls) {
      if (controls == null) {
         return null;
      }
      for (Control control : controls) {
         if (control instanceof PagedResultsResponseControl) {
            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
            return prrc.getCookie();
         }
      }
      return null;
   }
}
