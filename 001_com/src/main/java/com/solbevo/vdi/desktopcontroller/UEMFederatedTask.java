/*
 * Runs as a looping federated task that pushes UEM server settings to machines not yet cached or
 * enrolled with UEM. Each pass takes every pool with a UEM server configured and keeps its
 * unenrolled machines. For each such machine it builds settings from the pool's UEM server object
 * in LDAP and sends them as a HandleCustomization message, then waits before the next pass.
 * Settings are rebuilt for every machine. A machine whose settings fail to build is skipped, and
 * it is picked up again on a later pass while it stays unenrolled.
 */
package com.solbevo.vdi.desktopcontroller;

import com.solbevo.vdi.adamwrapper.adam.AdamUEMServerManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.UEMServer;
import com.solbevo.vdi.common.taskframework.SimpleLooperFederatedTask;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SDMessageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UEMFederatedTask extends SimpleLooperFederatedTask {
  private static final Logger LOGGER = Logger.getLogger(UEMFederatedTask.class);

  /**
   * Wait handed to looperWait after each full pass: 180 * 1000 = 180000.
   */
  private static final int POLLING_FREQUENCY = 180 * 1000;
  private static final String ENCRYPTED_PASSWORD = "PASSWORD";
  public static final String UEM_SETTINGS = "uemSettings";
  /**
   * Placeholder put in the password field when the cipher string is sent separately under the
   * PASSWORD key.
   */
  private static final String KREF_ENCRYPTED_PASSWORD = "<KREF::" + ENCRYPTED_PASSWORD + ">";

  public static void registerAndStart() {
    registerAndStart(new UEMFederatedTask());
  }

  @Override
  protected void looperStartup() {
    // NoOp
  }

  @Override
  protected void looperContents() {
    for (PoolInformation poolInformation : getUEMEnabledPools()) {
      final List<MachineInformation> machines = getUnEnrolledMachinesForPool(poolInformation);
      if (machines == null || machines.isEmpty()) {
        continue;
      }

      for (MachineInformation machine : machines) {
        pushUEMSettings(poolInformation, machine);
      }
    }
    looperWait(POLLING_FREQUENCY);
  }

  @Override
  protected void looperTeardown() {
    // NoOp
  }

  private List<PoolInformation> getUEMEnabledPools() {
    return DesktopTracker.getInstance().getAllPools().stream()
        .filter(PoolInformation::isUEMServerConfigured)
        .toList();
  }

  private List<MachineInformation> getUnEnrolledMachinesForPool(
      PoolInformation poolInformation) {
    return poolInformation.getMachines().stream()
        .filter(machine -> !machine.isUemCachedOrEnrolled())
        .collect(Collectors.toList());
  }

  private void pushUEMSettings(PoolInformation poolInformation, MachineInformation machine) {
    // Machines that report this capability get the cipher string plus the placeholder; all others
    // get the decrypted password.
    final boolean useEncrypted = machine.supportsCapability(
        "SUPPORT_ENCRYPTED_UEM_PASSWORD");
    final HashMap<String, Object> uemSettings = getUEMSettings(poolInformation.getUemServerDN(), useEncrypted);
    // A null result means building failed and the failure has already been logged, so nothing is
    // sent.
    if (uemSettings != null) {
      LOGGER.debug("Pushing {} UEM settings for machine: {} in pool: {}",
          useEncrypted ? "encrypted" : "", machine.getNormalizedItemDn(), poolInformation.getCn());
      final SDMessageManager msg = new SDMessageManager(
          machine.getNormalizedItemDn(), 10000,
          poolInformation.getNormalizedItemDn());
      msg.sendMessage("HandleCustomization", uemSettings);
    }
  }

  /**
   * Returns a map holding the UEM_SETTINGS entry, plus the cipher string under PASSWORD in
   * encrypted mode, or null on any exception. Map.of rejects null values, so a UEM server with no
   * URL, user name or org name also ends in null. Try-with-resources closes the LDAP context in
   * every case.
   */
  private HashMap<String, Object> getUEMSettings(String uemServerDn, boolean useEncrypted) {
    try (VDIContext defaultCtx = VDIContextFactory.defaultVDIContext()) {
      final UEMServer uemServer =
          AdamUEMServerManager.getInstance().getByDN(defaultCtx, uemServerDn);
      final HashMap<String, Object> uemSettings = new HashMap<>();

      if (useEncrypted) {
        final Map<String, String> uemSettingsData = Map.of(
          "server", uemServer.getUrl(),
          "username", uemServer.getUsername(),
          "password", KREF_ENCRYPTED_PASSWORD,
          "ogName", uemServer.getOrgName()
        );
        uemSettings.put(UEM_SETTINGS, uemSettingsData);
        uemSettings.put(ENCRYPTED_PASSWORD, uemServer.getPasswordCipherString());
      } else {
        final Map<String, String> uemSettingsData = Map.of(
          "server", uemServer.getUrl(),
          "username", uemServer.getUsername(),
          "password", SecurityManagerUtil.decryptAsText(uemServer.getPasswordCipherString()),
          "ogName", uemServer.getOrgName()
        );
        uemSettings.put(UEM_SETTINGS, uemSettingsData);
      }
      return uemSettings;
    } catch (Exception e) {
      LOGGER.warn("Failed to build UEM settings for UEM server: {}", uemServerDn, e);
      return null;
    }
  }
}
