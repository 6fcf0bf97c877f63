package com.solbevo.vdi.desktoptracker;

/**
 * A subscriber to the tracker's view of pools and machines. The tracker calls syncStarted before a
 * full LDAP resync and syncDone after it, and the update/delete calls for each change it applies.
 */
public interface INotify {

   void syncStarted();

   void syncDone();

   void updateMachine(MachineInformation machineInformation);

   void deleteMachine(MachineInformation machineInformation);

   void updatePool(PoolInformation poolInformation);

   void deletePool(PoolInformation poolInformation);
}
