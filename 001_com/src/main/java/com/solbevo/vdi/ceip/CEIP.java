package com.solbevo.vdi.ceip;

import com.solbevo.vdi.ceip.collector.FedCollectorTask;
import com.solbevo.vdi.ceip.collector.LocalCollectorTask;
import com.solbevo.vdi.ceip.collector.ScrubUtil;
import com.solbevo.vdi.ceip.config.ConfigurationFactory;
import com.solbevo.vdi.ceip.perf.CountPerf;
import com.solbevo.vdi.ceip.perf.RatePerf;
import com.solbevo.vdi.ceip.perf.StatPerf;
import com.solbevo.vdi.common.taskframework.TaskImplException;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.net.InetAddress;
import java.net.UnknownHostException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Entry point of the customer experience improvement program on a connection server: whether the
 * customer opted in, the identifiers records are reported under, the usage counters the request
 * handlers feed, and the start of the collector tasks.
 */
public final class CEIP
{
   private static final Logger LOG = Logger.getLogger(CEIP.class);

   /** Opt-in state in the common global properties entry: -1 not set, 0 opted out, 1 opted in. */
   static final String ATTR_CEIP_ENABLED = "pae-ceipEnabled";

   static final String COMMON_PROPERTIES_DN = "cn=common,ou=global,ou=properties";

   private static final int OPTED_IN = 1;

   private static volatile boolean enabled = false;

   private static volatile boolean initialized = false;

   private static final CountPerf userDesktopCounts = new CountPerf();
   private static final CountPerf userApplicationCounts = new CountPerf();
   private static final CountPerf userApplicationSessionCounts = new CountPerf();
   private static final CountPerf desktopProtocolPerf = new CountPerf();
   private static final CountPerf applicationSessionProtocolPerf = new CountPerf();
   private static final CountPerf applicationLaunchPerf = new CountPerf();
   private static final CountPerf vacLoginPerf = new CountPerf();
   private static final RatePerf loginRatePerf = new RatePerf();
   private static final StatPerf loginStatsPerf = new StatPerf();

   /**
    * Re-reads the opt-in when the common global properties change, and restarts the collectors
    * when it changed, since they choose their collector set when they start.
    */
   private static final IReconfigureNotification RECONFIGURE = new IReconfigureNotification()
   {
      @Override
      public void onReconfigure(final String eventName, final PropertyBag parameters)
      {
         if (!"Properties".equalsIgnoreCase(parameters.get("Category", ""))
               || !CommonConfigCache.getDnCommonGlobalProperties().equalsIgnoreCase(Util.normaliseDN(parameters.get("Target", ""))))
         {
            return;
         }
         final boolean was = enabled;
         if (readOptIn() != was)
         {
            LOG.info("CEIP is now " + (enabled ? "enabled" : "disabled"));
            LocalCollectorTask.getInstance().deleteTask();
            startCollectors();
         }
      }
   };

   private CEIP()
   {
   }

   /**
    * Reads the opt-in from the directory and starts the local and the federated collector task.
    * Called once when the connection server starts.
    */
   public static synchronized void initialize()
   {
      readOptIn();
      LOG.info("CEIP is " + (enabled ? "enabled" : "disabled"));
      startCollectors();
      if (!initialized)
      {
         TomcatWorkItem.AddClient(RECONFIGURE);
         initialized = true;
      }
   }

   private static void startCollectors()
   {
      LocalCollectorTask.getInstance().runTask();
      try
      {
         final FedCollectorTask task = FedCollectorTask.getInstance();
         // runTask keeps a task already on an executor, so a running one is replaced explicitly.
         task.deleteTask();
         task.runTask();
      }
      catch (TaskImplException e)
      {
         LOG.error("Failed to start the CEIP collector task: " + e.getMessage());
         LOG.debug("Failed to start the CEIP collector task", e);
      }
   }

   /**
    * @return the opt-in state just read; an unreadable directory leaves the previous state
    */
   static boolean readOptIn()
   {
      LdapContext ctx = null;
      try
      {
         ctx = LdapContextManager.getInstance().getLdapContext();
         final Attributes attrs = ctx.getAttributes(COMMON_PROPERTIES_DN, new String[] { ATTR_CEIP_ENABLED });
         enabled = Util.parseIntAttr(attrs, ATTR_CEIP_ENABLED, -1) == OPTED_IN;
      }
      catch (NamingException e)
      {
         LOG.debug("Could not read the CEIP opt-in: " + e.getMessage());
      }
      finally
      {
         Util.closeContext(ctx, true);
      }
      return enabled;
   }

   /**
    * @return true if the customer opted in to CEIP
    */
   public static boolean isEnabled()
   {
      return enabled;
   }

   /**
    * @return true if operational data is collected ("ceipOperationalEnabled", off by default)
    */
   public static boolean isOperationalEnabled()
   {
      return ConfigurationFactory.getInstance().getConfiguration().getBool("ceipOperationalEnabled", false);
   }

   /**
    * @return the identifier of this installation: the cluster GUID
    */
   public static String getProductInstanceId()
   {
      return CommonConfigCache.getInstance().getClusterGUID();
   }

   /**
    * @return the scrubbed cluster GUID, the entity id of cluster-wide records
    */
   public static String getClusterGuid()
   {
      return ScrubUtil.hash(CommonConfigCache.getInstance().getClusterGUID());
   }

   /**
    * @return the scrubbed name of this connection server
    */
   public static String getScrubbedNodeID()
   {
      String name;
      try
      {
         name = InetAddress.getLocalHost().getCanonicalHostName();
      }
      catch (UnknownHostException e)
      {
         name = "localhost";
      }
      return ScrubUtil.hash(name.toUpperCase());
   }

   /** @return how many desktops each user was offered (histogram) */
   public static CountPerf getUserDesktopCounts()
   {
      return userDesktopCounts;
   }

   /** @return how many applications each user was offered (histogram) */
   public static CountPerf getUserApplicationCounts()
   {
      return userApplicationCounts;
   }

   /** @return how many application sessions each user had (histogram) */
   public static CountPerf getUserApplicationSessionCounts()
   {
      return userApplicationSessionCounts;
   }

   /** @return desktop connections per display protocol */
   public static CountPerf getDesktopProtocolPerf()
   {
      return desktopProtocolPerf;
   }

   /** @return application sessions per display protocol */
   public static CountPerf getApplicationSessionProtocolPerf()
   {
      return applicationSessionProtocolPerf;
   }

   /** @return application launches, new and reused sessions */
   public static CountPerf getApplicationLaunchPerf()
   {
      return applicationLaunchPerf;
   }

   /** @return logins per console kind, reset after each sample */
   public static CountPerf getVACLoginPerf()
   {
      return vacLoginPerf;
   }

   /** @return logins per authentication kind */
   public static RatePerf getLoginRatePerf()
   {
      return loginRatePerf;
   }

   /** @return login statistics */
   public static StatPerf getLoginStatsPerf()
   {
      return loginStatsPerf;
   }
}
