/*
 * Flattens a connection broker's settings into a name-to-value map, one entry per broker getter,
 * each passed to ScrubUtil.addProp with the null scrubber. Keys are set in the calls here rather
 * than taken from getter names, so renaming a getter leaves the output key unchanged.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.adamwrapper.objects.ConnectionBroker;

import java.util.HashMap;
import java.util.Map;

public class BrokerScrubbedProperty implements IScrubbedProperty<ConnectionBroker>
{
   @Override
   public Map<String,Object> getProps(final ConnectionBroker broker)
   {
      // A null broker gives null, not an empty map, so callers must tell "no broker" apart from
      // "broker with no values".
      if (broker == null)
      {
         return null;
      }

      // A HashMap keeps no insertion order, so the call order below does not fix the order of the
      // entries.
      final Map<String,Object> props = new HashMap<>();

      // Each property here uses the null scrubber; ScrubUtil also offers hash and path scrubbers,
      // as the name lookup in AgentRecordUtil shows.
      ScrubUtil.addProp(props, broker.isDisabled(), "disabled", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isSecureIdEnabled(), "secureIdEnabled", ScrubUtil.getNullScrubber());

      ScrubUtil.addProp(props, broker.getConnectionServerType(), "connectionServerType", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isNameMapping(), "nameMapping", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isAllowBypassTunnel(), "allowBypassTunnel", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isAllowBypassPCoIPGateway(), "allowBypassPCoIPGateway", ScrubUtil.getNullScrubber());
      // The key adds "Secure", which the getter name lacks.
      ScrubUtil.addProp(props, broker.isAllowBypassAppBlastGateway(), "allowBypassAppBlastSecureGateway", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getSmartCardSetting(), "smartCardSetting", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getAdminSmartCardSetting(), "adminSmartCardSetting", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isLogoffWhenRemoveSmartCard(), "logoffWhenRemoveSmartCard", ScrubUtil.getNullScrubber());
      // This key alone starts with a capital letter, and it drops "Enabled" from the getter name.
      ScrubUtil.addProp(props, broker.isSmartCardHintFeatureEnabled(), "SmartCardHintFeature", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupUnits(), "ldapBackupUnits", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupFrequency(), "ldapBackupFrequency", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupTime(), "ldapBackupTime", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupMaxNumber(), "ldapBackupMaxNumber", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupLastTime(), "ldapBackupLastTime", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getLdapBackupLastStatus(), "ldapBackupLastStatus", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isLdapBackupImmediate(), "ldapBackupImmediate", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getMvdiSettings(), "mvdiSettings", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getPairingMechanism(), "pairingMechanism", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getPairingPasswordDuration(), "pairingPasswordDuration", ScrubUtil.getNullScrubber());
      // Both version keys are shortened: "versionNumber" and "verNumString" drop the
      // connection-server prefix.
      ScrubUtil.addProp(props, broker.getConnectionServerVersionNumber(), "versionNumber", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getConnectionServerVersionNumberString(), "verNumString", ScrubUtil.getNullScrubber());
      // Key "allowAutoReconnect" is shorter than the getter allowAutoReconnection.
      ScrubUtil.addProp(props, broker.allowAutoReconnection(), "allowAutoReconnect", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getClientProtocol(), "clientProtocol", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getServerProtocol(), "serverProtocol", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.isRadiusEnabled(), "radiusEnabled", ScrubUtil.getNullScrubber());
      ScrubUtil.addProp(props, broker.getSamlState(), "samlState", ScrubUtil.getNullScrubber());

      return props;
   }
}
