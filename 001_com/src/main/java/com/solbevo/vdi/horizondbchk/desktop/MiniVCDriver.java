/*
 * Holds the connection settings and credentials for one vCenter and opens a logged-in service
 * connection on demand. initialize must run before getServiceConnection. It fills the URL, user
 * names and passwords, from a getVCInfo request on the ws_admin queue or otherwise from the
 * vCenter's LDAP entry, and then re-encrypts each password or prompts for it. getServiceConnection
 * caches the connection, and getAllVmMoids uses it through getManagedObjects to list and cache
 * virtual machine IDs.
 */
package com.solbevo.vdi.horizondbchk.desktop;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.mfwj.FrameworkQueueRef;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.vccache.VcCache;
import com.solbevo.vdi.vcsupport25.ServiceConnection25;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.ObjectSpec;
import com.solbevo.vim25hic.PropertyFilterSpec;
import com.solbevo.vim25hic.PropertySpec;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.lang3.StringUtils;

public class MiniVCDriver {
   protected static final HorizonDbLog log = HorizonDbLog.getInstance();
   private static final String VC_URL = "pae-VCURL";
   private static final String VC_USERNAME = "pae-VCUserName";
   private static final String VC_PASSWORD = "pae-VCUserPassword";

   private static final String SVI_URL = "pae-SVIURL";
   private static final String SVI_USERNAME = "pae-SVIUserName";
   private static final String SVI_PASSWORD = "pae-SVIUserPassword";

   public final LdapContextManager ldap = LdapContextManager.getInstance();

   /** distinguished name of virtual center. */
   private String vcDn;

   /** Virtual Center username */
   private String vcUsername;

   /** Virtual Center password */
   private String vcPassword;

   /** Virtual Center url */
   private String vcUrl;

   /** SVI url. */
   private String sviUrl;

   /** SVI user name. */
   private String sviUserName;

   /** SVI password. */
   private String sviPassword;

   /*
    * Connection to Virtual Center 2.5
    */
   private ServiceConnection25 serviceConnection25;

   private void fetchVCAttributes() {
      // build up the request
      PropertyBag bag = new PropertyBag();
      bag.set("vcDN", getVcDn());
      PropertyBag resp = new PropertyBag();
      log.println("Fetching VC information");

      // A non-zero return code or an error flag in the response sends control to the LDAP
      // fallback. Values are read from resp only after a fully successful reply.
      int res = WS_ADMIN_QUEUE.SendMsg("getVCInfo", bag, resp);

      if (res != 0 || (resp.getError() != 0)) {
         // Fall back to reading the VC attributes from LDAP
         Attributes vcEntry = null;
         DirContext context = null;
         try {
            context = ldap.getLdapContext();
            String vcRdn = Util.dnToRdn(getVcDn(), ldap.getBaseDN());
            vcEntry = context.getAttributes(vcRdn);

            vcUsername = Util.processStringAttr(vcEntry, getVcDn(), VC_USERNAME, true);
            vcPassword = Util.processStringAttr(vcEntry, getVcDn(), VC_PASSWORD, true);
            vcUrl = Util.processStringAttr(vcEntry, getVcDn(), VC_URL, true);

            sviUrl = Util.processStringAttr(vcEntry, getVcDn(), SVI_URL, false);
            sviUserName = Util.processStringAttr(vcEntry, getVcDn(), SVI_USERNAME, false);
            sviPassword = Util.processStringAttr(vcEntry, getVcDn(), SVI_PASSWORD, false);
         } catch (Exception e) {
            // LDAP failures are only logged, and the fields keep their previous values, which are
            // null on the first run. initialize then skips password handling, because null fails
            // its isNotBlank tests.
            log.printMessage(Messages.ErrException, e.getLocalizedMessage());
         } finally {
            Util.closeContext(context, false);
         }

         return;
      }
      // Keys missing from the reply default to the empty string rather than null.
      vcUsername = resp.get(VC_USERNAME, "");
      vcUrl = resp.get(VC_URL, "");
      sviUrl = resp.get(SVI_URL, "");
      sviUserName = resp.get(SVI_USERNAME, "");

      vcPassword = resp.get(VC_PASSWORD, "");
      sviPassword = resp.get(SVI_PASSWORD, "");
   }

   public ServiceConnection25 getServiceConnection() throws Exception {
      if (this.serviceConnection25 == null) {
         try {
            log.printMessage(Messages.MsgConnectingToVC, vcUrl);
            // The connection is built only when none is cached, and it is used only after login
            // succeeds.
            this.serviceConnection25 = ServiceConnection25.createInstanceOrFail(getVcDn(), vcUsername, vcPassword, vcUrl);
            if (this.serviceConnection25 == null) {
               // A null instance counts as a failure. It is caught below and rethrown with the
               // standard message.
               throw new Exception(I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.MsgUnableToConnectToVC, vcUrl, ""));
            }
            this.serviceConnection25.login();
         } catch (Exception e) {
            // Cleared so that a later call retries from scratch. The thrown message carries the
            // vCenter URL and the cause.
            this.serviceConnection25 = null;
            // Unable to connect to VC for <vcUrl>: <errorDetails>
            throw new Exception(I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.MsgUnableToConnectToVC, vcUrl, e.getLocalizedMessage()));
         }
      }
      return this.serviceConnection25;
   }

   /**
    * Retrieves all the managed objects of {@code objectType}. The {@code properties} parameter lets you specify the properties that will be returned in the result.
    *
    * @param objectType the managed object type to retrieve
    * @param properties the property paths to return for each object
    * @return an array of ObjectContent for all objects of the specified {@code objectType}.
    * @throws Exception if the VC connection or the property retrieval fails
    */
   private ObjectContent[] getManagedObjects(String objectType, String[] properties) throws Exception {
      // Full traversal from the root
      PropertySpec pspec = new PropertySpec();
      pspec.setType(objectType);
      // With setAll false, only the paths listed in properties are returned.
      pspec.setAll(Boolean.FALSE);
      pspec.getPathSet().addAll(Arrays.asList(properties));

      ObjectSpec oSpec = new ObjectSpec();
      oSpec.setObj(getServiceConnection().getRootFolder());
      // Starting at the root folder with the full traversal set reaches every object of the type
      // in the inventory. skip false also lets the root itself be matched.
      oSpec.getSelectSet().addAll(Arrays.asList(VcCache.getFullTraversal()));
      oSpec.setSkip(Boolean.FALSE);

      PropertyFilterSpec pfSpec = new PropertyFilterSpec();
      pfSpec.getPropSet().add(pspec);
      pfSpec.getObjectSet().add(oSpec);

      ObjectContent[] objs = this.getServiceConnection().retrieveProperties(new PropertyFilterSpec[]{pfSpec});

      return objs;
   }

   private HashSet<String> vmMOIDs = new HashSet<String>();

   public synchronized Set<String> getAllVmMoids() throws Exception {

      // The set is filled only while it is empty, so an inventory with no VMs is queried again on
      // every call. The cached set itself is returned, so callers share it.
      if (vmMOIDs.size() == 0) {
         String[] props = {"config.name"};
         ObjectContent[] objs = getManagedObjects("VirtualMachine", props);
         if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
               ObjectContent oc = objs[i];
               // Only the managed object reference value is kept. The config.name property is
               // requested but not read.
               vmMOIDs.add(oc.getObj().getValue());
            }
         }
      }

      return vmMOIDs;
   }

   /**
    * Package-private. In this code only MiniPoolManager creates drivers, and it calls initialize
    * right after.
    */
   MiniVCDriver(String vcDn) {
      this.setVcDn(vcDn);
   }

   public void initialize() {
      // Fetch all the VC information for this VC.
      fetchVCAttributes();

      // Reencrypt all passwords
      com.solbevo.vdi.crypto.SecurityManager sm = com.solbevo.vdi.crypto.SecurityManager.manager();
      if ((StringUtils.isNotBlank(vcUrl) && StringUtils.isNotBlank(vcUsername))) {
         // Decoding the stored cipher string and encrypting it again with the SecurityManager
         // succeeds only if the password can be decrypted. Any exception falls back to prompting
         // through log.getCredential.
         try (DestroyableString ciphered = DestroyableString.fromCipherString(vcPassword, true);
            DestroyableString reciphered = sm.encrypt(ciphered)) {
            // We can decrypt this password just fine.
            vcPassword = reciphered.getCipherString();
         } catch (Exception e) {
            try (DestroyableString ciphered = log.getCredential("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.PromptPass, vcUsername, vcUrl)) {
               vcPassword = ciphered.getCipherString();
            } catch (Exception ee) {
               // If the prompt fails too, the failure is logged and vcPassword keeps its fetched
               // value.
               log.printMessage(Messages.ErrCannotGetPassForUser, vcUsername);
            }
         }
      }

      // Handled after the VC password, so that an SVI user name equal to the VC user name,
      // ignoring case, can reuse vcPassword, whether it was re-encrypted or entered at the prompt.
      if ((StringUtils.isNotBlank(sviUrl) && StringUtils.isNotBlank(sviUserName))) {
         try (DestroyableString ciphered = DestroyableString.fromCipherString(sviPassword, true);
            DestroyableString reciphered = sm.encrypt(ciphered)) {
            // We can decrypt this password just fine.
            sviPassword = reciphered.getCipherString();
         } catch (Exception e) {
            if (sviUserName.equalsIgnoreCase(vcUsername)) {
               sviPassword = vcPassword;
            } else {
               try (DestroyableString ciphered = log.getCredential("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.PromptPass, sviUserName, sviUrl)) {
                  sviPassword = ciphered.getCipherString();
               } catch (Exception ee) {
                  // A failed prompt is logged and sviPassword keeps its fetched value.
                  log.printMessage(Messages.ErrCannotGetPassForUser, sviUserName);
               }
            }
         }
      }
   }

   protected static final FrameworkQueueRef WS_ADMIN_QUEUE = new FrameworkQueueRef("ws_admin", 2000L);

   public String getVcDn() {
      return vcDn;
   }

   public void setVcDn(String vcDn) {
      this.vcDn = vcDn;
   }
}
