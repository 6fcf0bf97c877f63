/*
 * Listens for reconfigure notifications as a single registered client and turns them into log
 * collector actions. initialize registers one instance, and stop unregisters it and shuts down the
 * task manager executor. Each notification is filtered by category and then by target DN. A log
 * collector entry owned by this host is validated and run, the common global properties reload
 * configuration, and server properties trigger a participant check when the remote DCT setting
 * changed.
 */
package com.solbevo.vdi.logcollector.broker;

import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.ldapcontextpool.LdapPartitionUtil;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logcollector.LogCollectorADLDSHelper;
import com.solbevo.vdi.logcollector.LogCollectorEntity;
import com.solbevo.vdi.logcollector.core.task.LogCollectorConfigAttributes;
import com.solbevo.vdi.logcollector.core.task.LogCollectorTaskManager;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

public class LogCollectorStatusWatcher implements IReconfigureNotification {

  private static final Logger logger = Logger.getLogger(LogCollectorStatusWatcher.class);
  public static final int LDAP_NOTIFICATION_PRIORITY = 992;
  private static LogCollectorStatusWatcher instance;

  public static String getDnOuServerProperties() {
    return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase("ou=server,ou=properties", true);
  }

  public static String getDnCommonGlobalProperties() {
    return LdapPartitionUtil.getInstance().getCommonGlobalDNWithDcInLowercase(true);
  }

  public static String getDnOuLogCollectorProperties() {
    return LdapPartitionUtil.getInstance().getLocalLdapFullDNWithDcInLowercase("ou=logcollector,ou=properties", true);
  }

  private static final LogCollectorTaskManager taskManager = LogCollectorTaskManager.getInstance();
  private static final LogCollectorConfigAttributes configAttributes = LogCollectorConfigAttributes.getInstance();

  private LogCollectorStatusWatcher() {

  }

  public static void initialize() {
    if (instance == null) {
      logger.debug("Registering for LDAP notifications to detect log collector configuration changes.");
      instance = new LogCollectorStatusWatcher();
      TomcatWorkItem.AddClient(instance);
    }
  }

  public static void stop() {
    if (instance != null) {
      logger.debug("Stopping log collector monitor thread");
      TomcatWorkItem.RemoveClient(instance);
      instance = null;
    }

    // Runs even when no instance was registered, so calling stop without initialize still shuts
    // down the executor.
    taskManager.shutdownExecutorService();
  }

  @Override
  public void onReconfigure(String notification, PropertyBag props) {
    String category = props.get("Category", (String) null);
    // The category match ignores case; anything other than LogCollector or Properties is dropped.
    boolean doProcess = "LogCollector".equalsIgnoreCase(category) || "Properties".equalsIgnoreCase(category);
    if (!doProcess) {
      return;
    }
    String type = props.get("Type", (String) null);
    // Deleting a LogCollector object only triggers a participant validation and skips all target
    // checks.
    if ("LogCollector".equalsIgnoreCase(category) && "Delete".equalsIgnoreCase(type)) {
      taskManager.executeParticipantsValidatorTask(true);
      return;
    }

    String target = props.get("Target", (String) null);
    if (target == null) {
      return;
    }
    // Normalized once so the suffix, equality and containment checks below compare like forms.
    target = Util.normaliseDN(target);

    if (target.endsWith(getDnOuLogCollectorProperties())) {
      logger.trace(" Log Collector Properties {} ", target);
      // The entry's object id is the name taken from its DN.
      String objectId = Util.nameFromDn(target);
      LogCollectorEntity entity = null;
      try {
        entity = new LogCollectorADLDSHelper().get(objectId);
      } catch (ObjectNotFound ex) {
        logger.trace("Cannot fetch logcollector properties {}: {}", objectId, ex.getMessage());
      } catch (Exception ex) {
        logger.error("Exception occurred while fetching logcollector properties {}, {}", objectId, ex.getMessage());
      }
      // When the entry cannot be loaded the method returns, so the global and server property
      // checks are also skipped for this notification.
      if (entity == null) {
        return;
      }

      String netbiosName = configAttributes.getNETBIOSName();
      // Only an entry that is ready to run or marked for reset, and whose owner equals this host's
      // NETBIOS name ignoring case, is executed here.
      if ((entity.isReadyToRun() || entity.isResetTask()) && netbiosName.equalsIgnoreCase(entity.getTaskOwner())) {
        logger.debug("LOG_COLLECTOR: Entering task exec validation: {}", entity);
        taskManager.validateAndExecuteTask(entity);

      }
    }

    // The three target checks are independent, so one target can match more than one of them.
    if (getDnCommonGlobalProperties().equalsIgnoreCase(target)) {
      configAttributes.updateLogcollectorConfigAttributes();
    }

    if (Util.normaliseDN(target).contains(getDnOuServerProperties())) {
      boolean disableRemoteDCTFromADLDS = configAttributes.getDisableRemoteDCTFromADLDS();
      // The value read from AD LDS is stored and participants revalidated only when
      // isDisableRemoteDCTUpdated returns true for it.
      if (configAttributes.isDisableRemoteDCTUpdated(disableRemoteDCTFromADLDS)) {
        configAttributes.setDisableRemoteDCT(disableRemoteDCTFromADLDS);
        taskManager.executeParticipantsValidatorTask(false);
      }
    }

  }
}
