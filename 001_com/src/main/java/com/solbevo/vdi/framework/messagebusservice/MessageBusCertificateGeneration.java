/*
 * Keeps the message-bus router's SSL certificate current and publishes its thumbprints to LDAP.
 * One eagerly built instance registers itself with MessageBusServiceWorkItem, both as a
 * reconfigure listener and as the handler for two pending-certificate hints. start() creates a
 * one-thread scheduler. It first reads the security mode and name-value overrides (key size,
 * validity, check interval) from LDAP, then a minute later starts a check task that reschedules
 * itself. The static routerIdentity, computerName, msMode and checkIntervalSecs are shared by the
 * refresh, the hint handlers and the check task. The identity and computer name are assigned only
 * during a configuration refresh.
 */
package com.solbevo.vdi.framework.messagebusservice;

import com.solbevo.vdi.commonutils.SslUtils;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler.MSSecMode;
import com.solbevo.vdi.messagesecurity.swiftmq.SwiftMQCertificateManager;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.servercommon.commonobjects.SecurityConfigurations;
import com.solbevo.vdi.servercommon.messagesecurity.swiftmq.ThumbprintLdapUtil;
import com.solbevo.vdi.ssl.CertificateManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Singleton class that handles certificate generation for the MessageBusService
 * MQRouter
  */
public class MessageBusCertificateGeneration implements
      MessageBusServiceWorkItem.EventListener, MessageBusServiceWorkItem.MessageHandler
{
   private static final Logger LOGGER = Logger.getLogger(MessageBusCertificateGeneration.class);

   /**
    * One hour in seconds: 1 * 60 * 60 = 3600. It is used both as the starting interval and as the
    * value restored when the override key is absent.
    */
   private static final int DEFAULT_CHECK_INTERVAL = 1 * 60 * 60;

   /**
    * Both hints are registered in the constructor, and handleMessage compares them without regard
    * to case.
    */
   private static final String ACTIVATE_PENDING_HINT = "ActivatePendingCertificate";
   private static final String CREATE_PENDING_HINT = "CreatePendingCertificate";

   // Name-value pair keys for configuration overrides
   private static final String KEYSIZE_OVERRIDE_KEY = "mq-router-ssl-keysize";
   /**
    * Override keys are already lower case, which they must be because parseNameValuePairs
    * lower-cases every name before storing it.
    */
   private static final String VALIDITY_OVERRIDE_KEY = "mq-router-ssl-cert-validity";
   private static final String CHECK_INTERVAL_OVERRIDE_KEY = "mq-router-ssl-check-interval-secs";

   /**
    * Multi-valued attribute; each value is expected in the form name=value.
    */
   private static final String NAME_VALUE_PAIR_ATTR="pae-NameValuePair";
   private static final String DEFAULT_COMMON_DN = "cn=common,ou=global,ou=properties";

   /**
    * Runs during class initialisation, because COMMON_CONFIG_DN below is a static field built from
    * it.
    */
   private static String getPartitionSuffix() {
      return LdapPartitionUtil.getInstance().appendApplicationPartition(",");
   }

   /**
    * Only compared against the normalised target of reconfigure events; refreshConfiguration reads
    * DEFAULT_COMMON_DN itself.
    */
   private static final String COMMON_CONFIG_DN = DEFAULT_COMMON_DN + getPartitionSuffix();

   /**
    * Static fields declared below this line are initialised after the constructor runs, so the
    * constructor must not read them; it currently only registers itself.
    */
   private static final MessageBusCertificateGeneration INSTANCE =
         new MessageBusCertificateGeneration();   
   /**
    * The instance already exists once the class is loaded, so its hint handlers are registered
    * before start() is ever called.
    */
   static MessageBusCertificateGeneration getInstance()
   {
      return INSTANCE;
   }
   
   /**
    * Created before the constructor body runs. start() hands this same object to the check task,
    * and the override methods change its key size and validity in place.
    */
   private final CertificateManager certificateManager =
         new SwiftMQCertificateManager(SslUtils.getPreferredThumbprintAlgorithm(), 
			     "MQRouter", 
			     "PendingMQRouter", 
			     SslUtils.getCertificateSignatureAlgorithm());
   /**
    * Holds the first successful result of determineComputerName; failures are not cached, so a
    * later call retries.
    */
   private static String cachedComputerName = null;
   /**
    * Starts as ON, so both pending-certificate requests return false until a refresh reads
    * ENHANCED from LDAP.
    */
   private static MessageSecurityHandler.MSSecMode msMode = MessageSecurityHandler.MSSecMode.ON;

   // Whether the current configuration has been logged at least once
   private boolean configured = false;
   /**
    * Read by the check task each time it reschedules, so a changed value applies to the gap after
    * the current run.
    */
   private static long checkIntervalSecs = DEFAULT_CHECK_INTERVAL;

   /**
    * Stays null until start(); reconfigureEvent schedules on it, so start() must come before a
    * reconfigure of the common DN arrives.
    */
   private ScheduledExecutorService scheduler = null;

   /**
    * Set only by applyOverrides, from the ROUTER Identity built on the computer name; null until
    * the first successful refresh.
    */
   private static String  routerIdentity = null;
   /**
    * Assigned inside the Identity construction in applyOverrides; if determineComputerName throws,
    * the assignment does not happen and the old value stays.
    */
   private static String computerName = null;

   /**
    * Standard constructor. MUST only be called once
    */
   private MessageBusCertificateGeneration()
   { 
	   // Registering here makes the instance reachable from broadcast and message dispatch as soon
	   // as the class initialises.
	   MessageBusServiceWorkItem.registerListener(this);
	   MessageBusServiceWorkItem.registerMessageHandler(ACTIVATE_PENDING_HINT, this);
	   MessageBusServiceWorkItem.registerMessageHandler(CREATE_PENDING_HINT, this);
   }

   /**
    * Command the instance to make pending certificate active.
    * 
    * @return true for successful operation
    */
   public boolean activatePendingCertificate()
   {
	   try
	   {
		   // Pending certificates are only handled in ENHANCED mode
		   if (MSSecMode.ENHANCED != msMode)
		   {
			   LOGGER.debug("MS mode is not ENHANCED, skipping pending certificate activate request");
			   return false;
		   }

		   LOGGER.debug("Activating pending certificate for MQ Router...");
		   // After activation the current thumbprints are read back and synced, so LDAP reflects
		   // the newly active certificate.
		   certificateManager.activatePendingCertificate(routerIdentity);

		   //
		   // Write out the updated thumbprints for that certificate to
		   // Make sure the router has updated thumbprints
		   //
		   List<Thumbprint> thumbprints =
				   certificateManager.getCertificateThumbprints(routerIdentity, false);
		   // Writes only when LDAP differs. A write failure is logged inside syncThumbprints and
		   // not rethrown, so this method still returns true.
		   syncThumbprints(computerName, thumbprints);
		   LOGGER.debug("Finished activating pending certificate");
		   return true;
	   }
	   catch (Exception e)
	   {
		   // Any failure becomes false, which handleMessage turns into an error on the response
		   // bag.
		   LOGGER.error("Failed to activate pending certificate: " + e.getMessage());
		   if (LOGGER.isDebugEnabled())
		   {
			   LOGGER.debug("Failed to activate pending certificate: " + e.getMessage(), e);
		   }
		   return false;
	   }
   }

   /**
    * Use the supplied name value pairs to configure the MQ Router certificate manager.
    * 
    * @param nameValuePairs
    */
   private void applyOverrides(Map<String, String> nameValuePairs)
   {
      // Runs on each refresh. It rebuilds the router identity, then applies the overrides,
      // returning whether any of the three settings changed.
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Configuring certificate generation");
      }
      try {
		// determineComputerName is cached, so after the first success the same identity is rebuilt
		// each time. On failure the warning is logged and the overrides are still applied.
		Identity id = new Identity(Identity.IdentityType.ROUTER, (computerName = determineComputerName()));
	    	   routerIdentity = id.toString();
      }catch (Exception e) {
    	  LOGGER.warn("Exception while fetching the Identity: {}",e.getMessage());
      }
      boolean updated = false;
      // parseNameValuePairs always returns a map, so this holds from refreshConfiguration. An
      // empty map resets all three settings to their defaults, since every key takes its fallback
      // branch.
      if (null != nameValuePairs)
      {
         // Non-short-circuit |= runs all three override methods even after an earlier one reports
         // a change.
         updated |= overrideKeySize(nameValuePairs);
         updated |= overrideValidityPeriod(nameValuePairs);
         updated |= overrideCheckInterval(nameValuePairs);
      }
      // Logs the effective settings on the first call and after any change, keeping repeated
      // refreshes quiet.
      if (updated || !configured)
      {
         // NOTE: Could log the entire set of name-value pairs as well...
         // These are for info only
         LOGGER.info("MQ Router SSL keysize: " + certificateManager.getKeySize());
         LOGGER.info("MQ Router validity period: " + certificateManager.getCertValidityPeriod() + " " +
               certificateManager.getCertificateValidityPeriodUnits());
         LOGGER.info("MQ Router SSL check interval: " + checkIntervalSecs + "s");
         configured = true;
      }
   }

   /**
    * Returns true only when the manager's key size actually changes. For example, "4096" with a
    * current size of 2048 sets 4096 and returns true. "512" or "abc" logs a warning and returns
    * false, leaving the size as it was.
    */
   private boolean overrideKeySize(Map<String, String> nameValuePairs)
   {
      String keySizeS = nameValuePairs.get(KEYSIZE_OVERRIDE_KEY);
      if (null != keySizeS)
      {
         try
         {
            int keySize = Integer.parseInt(keySizeS);
            // Values below 1024 are rejected through the catch below rather than clamped.
            if (keySize < 1024)
            {
               throw new Exception("Override keysize too small: " + keySize);
            }
            if (certificateManager.getKeySize() == keySize)
            {
               // Nothing to do
               return false;
            }
            certificateManager.setKeySize(keySize);
            return true;
         }
         catch (Exception e)
         {
            LOGGER.warn("Failed to override MQ Router SSL keysize: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Failed to override MQ Router SSL keysize: " + e.getMessage(), e);
            }
         }
      }
      else
      {
         // No override: fall back to the self-signed certificate key length from SslUtils
         if (SslUtils.getSelfSignedCertRsaKeyLengthBits() != certificateManager.getKeySize())
         {
            // With no override the key size follows SslUtils, so removing the key from LDAP undoes
            // an earlier override.
            certificateManager.setKeySize(SslUtils.getSelfSignedCertRsaKeyLengthBits());
            return true;
         }
      }
      return false;
   }

   /**
    * Same pattern as the key size. The value is taken as a count of days, and "0" or a negative
    * value is rejected with a warning.
    */
   private boolean overrideValidityPeriod(Map<String, String> nameValuePairs)
   {
      String val = nameValuePairs.get(VALIDITY_OVERRIDE_KEY);
      if (null != val)
      {
         try
         {
            int validityDays = Integer.parseInt(val);
            if (validityDays < 1)
            {
               throw new Exception("Override validity too small: " + validityDays);
            }
            // Only the number is compared, not the unit reported by
            // getCertificateValidityPeriodUnits.
            if (certificateManager.getCertValidityPeriod() == validityDays)
            {
               // Nothing to do
               return false;
            }
            certificateManager.setCertValidityPeriod(validityDays, TimeUnit.DAYS);
            return true;
         }
         catch (Exception e)
         {
            LOGGER.warn("Failed to override MQ Router SSL certificate validity period: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Failed to override MQ Router SSL certificate validity period: " + e.getMessage(), e);
            }
         }
      }
      else
      {
         // No override: fall back to the default validity period of 180 days
         if (180 != certificateManager.getCertValidityPeriod())
         {
            // Removing the override key restores 180 days, reporting a change only if the period
            // differed.
            certificateManager.setCertValidityPeriod(180, TimeUnit.DAYS);
            return true;
         }
      }
      return false;
   }

   /**
    * The value is in seconds, and anything under 60 is rejected. For example, "30" logs a warning
    * and keeps the current interval, "7200" sets two hours, and a missing key restores 3600.
    */
   private boolean overrideCheckInterval(Map<String, String> nameValuePairs)
   {
      String val = nameValuePairs.get(CHECK_INTERVAL_OVERRIDE_KEY);
      if (null != val)
      {
         try
         {
            // This local shadows the static field, which is why the next lines qualify the field
            // with the class name.
            int checkIntervalSecs = Integer.parseInt(val);
            if (checkIntervalSecs < 60)
            {
               throw new Exception("Override check interval too small: " + checkIntervalSecs);
            }
            if (MessageBusCertificateGeneration.checkIntervalSecs == checkIntervalSecs)
            {
               // Nothing to do
               return false;
            }
            // Takes effect when the check task next reschedules itself; the wait already queued
            // keeps its old length.
            MessageBusCertificateGeneration.checkIntervalSecs = checkIntervalSecs;
            return true;
         }
         catch (Exception e)
         {
            LOGGER.warn("Failed to override MQ Router SSL check interval: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Failed to override MQ Router SSL check interval: " + e.getMessage(), e);
            }
         }
      }
      else if (DEFAULT_CHECK_INTERVAL != checkIntervalSecs)
      {
         checkIntervalSecs = DEFAULT_CHECK_INTERVAL;
         return true;
      }
      return false;
   }
   /**
    * Create a pending certificate of the appropriate type.
    * 
    * @return true if successful
    */
   public boolean createPendingCertificate()
   {
      try
      {
         // Same guard as activation, and likewise depends on a prior refresh having read ENHANCED.
         if (MSSecMode.ENHANCED != msMode)
         {
            LOGGER.debug("MS mode is not ENHANCED, skipping pending certificate create request");
            return false;
         }

         LOGGER.debug("Creating pending certificate for MQ Router...");
         // A new pending certificate changes the manager's thumbprint list, so it is read back and
         // synced just as after activation.
         certificateManager.createPendingCertificate(routerIdentity);

         //
         // Write out the updated thumbprints for that certificate to
         // Make sure the router has updated thumbprints
         //
         List<Thumbprint> thumbprints =
               certificateManager.getCertificateThumbprints(routerIdentity, false);
         syncThumbprints(computerName, thumbprints);
         LOGGER.debug("Finished creating pending certificate");
         return true;
      }
      catch (Exception e)
      {
         LOGGER.error("Failed to create pending certificate: " + e.getMessage());
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Failed to create pending certificate: " + e.getMessage(), e);
         }
         return false;
      }
   }

   /**
    * Splits each value at its first '=' only. "Mq-Router-SSL-Keysize=4096" becomes key
    * "mq-router-ssl-keysize" with value "4096", "a=b=c" gives "a" → "b=c", and "x=" gives an empty
    * value that later fails parsing. A value without '=' is logged and skipped, and a repeated
    * name keeps its last value.
    */
   private Map<String, String> parseNameValuePairs(Attributes attrs)
   {
      Map<String, String> nameValuePairs = new HashMap<String, String>();
      if (null != attrs)
      {
         List<String> attrVals = Util.processMultiStringAttr(attrs, null, NAME_VALUE_PAIR_ATTR, true);
         if (null != attrVals)
         {
            for (String nameValuePair : attrVals)
            {
               String[] splitVal = nameValuePair.split("=", 2);
               if (2 == splitVal.length)
               {
                  // NOTE: We store name in lower case (but the value can be preserved exactly)
                  nameValuePairs.put(splitVal[0].toLowerCase(), splitVal[1]);
               }
               else
               {
                  LOGGER.error("Invalid name-value pair: " + nameValuePair);
               }
            }
         }
      }
      return nameValuePairs;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.solbevo.vdi.framework.messagebusservice.MessageBusServiceWorkItem.
    * MessageHandler#handleMessage(java.lang.String,
    * com.solbevo.vdi.mfwj.PropertyBag,
    * com.solbevo.vdi.mfwj.PropertyBag)
    */

   @Override
   public boolean handleMessage(String hint, PropertyBag request, PropertyBag response)
   {
      //
      // If no one can handle the messages, return an error..
      // If we can handle the messages, return success unless we fail
      // (This indicates sucessful hanlding only)
      //
      if (ACTIVATE_PENDING_HINT.equalsIgnoreCase(hint))
      {
         // Failure is signalled twice: false is returned and an error is set on the response bag
         // passed in as the third argument.
         if (activatePendingCertificate())
         {
            return true;
         }
         else
         {
            response.setError("MessageBusCertificateGeneration::Failed to activate pending certificate");
            return false;
         }
      }
      else if (CREATE_PENDING_HINT.equalsIgnoreCase(hint))
      {
         if (createPendingCertificate())
         {
            return true;
         }
         else
         {
            response.setError("MessageBusCertificateGeneration::Failed to create pending certificate");
            return false;
         }
      }
      else
      {
         // The work item dispatches by exact map key, so this is reached only when the method is
         // called with a hint other than the two registered ones.
         response.setError("MessageBusCertificateGeneration::Unsupported hint: " + hint);
         return false;
      }
   }

   // Called in a thread from a scheduler already
   private void refreshConfiguration()
   {
      // Runs on the single scheduler thread, so it never overlaps the certificate check task. The
      // hint handlers, however, run on their caller's thread.
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Updating Certificate Generation config");
      }
      LdapContext ldapCtx = null;

      try
      {
         // The context is closed in the finally block whatever happens, including when the lookup
         // itself throws and ldapCtx is still null.
         ldapCtx = LdapContextManager.getInstance().getLdapContext();
         // Requests four attributes; only the mode and the name-value pairs are used by this
         // method.
         Attributes attrs = ldapCtx.getAttributes(
               DEFAULT_COMMON_DN,
               new String[] { SecurityConfigurations.MSG_SEC_MODE.ldapField,
                              SecurityConfigurations.MSG_SEC_LEVEL.ldapField,
                              SecurityConfigurations.DISALLOW_ENHANCED_SEC_MODE.ldapField,
                              NAME_VALUE_PAIR_ATTR });
         // The current mode is passed as the second argument, and the result is compared with it
         // to log and record a change.
         MSSecMode latestMsMode = MSSecMode.getValueOf(
               Util.processStringAttr(attrs, SecurityConfigurations.MSG_SEC_MODE.ldapField),
               msMode);
         if (latestMsMode != msMode)
         {
            LOGGER.debug("Message security mode changed from {} to {}", msMode, latestMsMode);
            msMode = latestMsMode;
         }
         // Skipped when the read throws NamingException, so the previous identity and settings
         // stay in force until a later refresh succeeds.
         applyOverrides(parseNameValuePairs(attrs));

      }
      catch (NamingException nx)
      {
         LOGGER.error("Error reading common configuration: " + nx.getMessage());
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.error("Error reading common configuration: " + nx.getMessage(), nx);
         }
      }
      finally
      {
         Util.closeContext(ldapCtx, true);
      }
   }

   /**
    * Returns the cached name when present. Otherwise it asks Util, caches a non-null answer and
    * throws on null, leaving the cache empty for a retry.
    */
   private static String determineComputerName() throws Exception
   {
      if (null != cachedComputerName)
      {
         return cachedComputerName;
      }
      String computerName = Util.determineServerName();
      if (null == computerName)
      {
         throw new Exception("Failed to determine computer name");
      }
      cachedComputerName = computerName;
      return cachedComputerName;
   }

   // Triggers an update if our view of the thumbprints differs from those in LDAP
   private static void syncThumbprints(String computerName, List<Thumbprint> thumbprints)
   {
      // Treats the lists as equal when their sizes match and LDAP contains every current
      // thumbprint, regardless of order. For example, LDAP [A,B] against current [B,A] skips the
      // write, while LDAP [A] against [A,B] rewrites.
      List<Thumbprint> ldapThumbprints = ThumbprintLdapUtil.getRouterThumbprints(computerName);
      boolean updateNeeded = true;
      if (ldapThumbprints.size() == thumbprints.size()
            && ldapThumbprints.containsAll(thumbprints))
      {
         updateNeeded = false;
         LOGGER.debug("Thumbprints in LDAP match current certificate thumbprints");
      }
      else
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Current certificate thumbprints: " + thumbprints
                  + " do not match thumbprints in LDAP: " + ldapThumbprints);
         }
      }
      if (updateNeeded)
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Updating thumbprints in LDAP");
         }

         try
         {
            // The whole current list replaces what LDAP holds for this computer.
            ThumbprintLdapUtil.updateRouterThumbprints(computerName, thumbprints);
         }
         catch (NamingException e)
         {
            // Logged only; callers are not told the write failed.
            LOGGER.error("Failed to write router thumbprints for " + computerName
                  + " to LDAP: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Failed to write router thumbprints for " + computerName
                     + " to LDAP: " + e.getMessage(), e);
            }
         }
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.solbevo.vdi.framework.messagebusservice.MessageBusServiceWorkItem.
    * EventListener
    * #reconfigureEvent(java.lang.String,com.solbevo.vdi.mfwj.PropertyBag)
    */
   @Override
   public void reconfigureEvent(String target, PropertyBag description)
   {
      // A missing Category or Target reads as the empty string, so such events are ignored.
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Reconfigure Event " + target + " : " + description);
      }
      // Ignore non-properties category reconfigures
      if (!"Properties".equalsIgnoreCase(description.get("Category", "")))
      {
         return;
      }
      // The target is normalised before a case-insensitive comparison with COMMON_CONFIG_DN, so
      // equivalent DN spellings match.
      final String normalisedTarget = Util.normaliseDN(description.get("Target", ""));
      //
      // If the target is for a config group we're interested in, then
      // schedule a refresh
      //
      if (COMMON_CONFIG_DN.equalsIgnoreCase(normalisedTarget))
      {
         // The refresh is handed to the scheduler with zero delay rather than run inline. This
         // keeps LDAP work off the broadcasting thread and serial with the check task.
         scheduler.schedule(new Runnable() {
            @Override
            public void run()
            {
               refreshConfiguration();
            }
         }, 0, TimeUnit.MILLISECONDS);
      }
   }

   /**
    * Starting with a single thread means the immediate refresh runs before the first check, which
    * is due 60 seconds later. The check then uses the identity that refresh sets.
    */
   public void start()
   {
      // Create the scheduler
      scheduler = Executors.newScheduledThreadPool(1);
      // schedule an immediate configuration refresh
      scheduler.schedule(new Runnable() {
         @Override
         public void run()
         {
            refreshConfiguration();
         }
      }, 0, TimeUnit.SECONDS);
      // Schedule the first certificate check 1 minute after start
      scheduler.schedule(new CertificateCheckTask(certificateManager, scheduler), 60, TimeUnit.SECONDS);
   }

   public void stop()
   {
      // Interrupts running work and drops queued tasks, including the check task's next scheduled
      // run.
      scheduler.shutdownNow();
   }

   /**
    * Reschedules itself after every run instead of using a fixed rate, so each gap uses the
    * interval current at that moment. It reads routerIdentity and computerName from the outer
    * class each time.
    */
   private static class CertificateCheckTask implements Runnable
   {
      private final CertificateManager certificateManager;
      private final ScheduledExecutorService scheduler;

      private CertificateCheckTask(CertificateManager certificateManager, ScheduledExecutorService scheduler)
      {
         this.certificateManager = certificateManager;
         this.scheduler = scheduler;
      }

      /**
       * Locks on this task; start() creates one task object that is rescheduled, so all its runs
       * share one lock.
       */
      private synchronized void checkCertificates()
      {
         // Only this thread can be running here

         try
         {
            LOGGER.debug("MQ Router certificate check starting...");
            List<Thumbprint> thumbprints =
                  certificateManager.freshenCertificates(routerIdentity);
            syncThumbprints(computerName, thumbprints);
            LOGGER.debug("MQ Router certificate check completed");
         }
         catch (Exception e)
         {
            LOGGER.error("MQ Router Certificate check failed: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("MQ Router Certificate check failed: " + e.getMessage(), e);
            }
         }
      }

      /**
       * Failures are caught and logged, so control always reaches the reschedule below and checks
       * continue after an error.
       */
      @Override
      public void run()
      {
         try
         {
            // With no managed certificate, the LDAP thumbprints are cleared to an empty list and
            // the manager's certificates for this identity are purged, instead of being freshened.
            if (SslUtils.isNoManagedCertificate())
            {
               // No managed certificate: clear the router thumbprints and purge existing certificates
               ThumbprintLdapUtil.updateRouterThumbprints(computerName, Collections.<Thumbprint> emptyList());
               certificateManager.purgeCertificates(routerIdentity);
            }
            else
            {
               checkCertificates();
            }
         }
         catch (Exception e)
         {
            LOGGER.warn("Unexpected failure in the MQ Broker SSL certificate " +
                  "management: " + e.getMessage());
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Unexpected failure in the MQ Broker SSL certificate " +
                     "management: " + e.getMessage(), e);
            }
         }
         // Ensure next check is schedule whatever
         scheduler.schedule(this, checkIntervalSecs, TimeUnit.SECONDS);
      }

   }
}
