package com.solbevo.vdi.desktoptracker;

/**
 * Power operations on the machines the tracker follows, carried out by the desktop controller.
 * vmDn names the machine, vcDn the virtual center that hosts it; required asks that the operation
 * be queued even when limits would otherwise defer it.
 */
public interface IVMControlProvider {

   void powerOnVm(String vmDn, String vcDn, boolean required);

   void suspendVm(String vmDn, String vcDn, boolean required);

   void powerOffVm(String vmDn, String vcDn, boolean required);

   void resetVm(String vmDn, boolean required) throws Exception;

   void restartVm(String vmDn, boolean required) throws Exception;

   void shutdownVm(String vmDn, boolean required) throws Exception;

   void rebuildVm(String vmDn, boolean required) throws Exception;

   void resyncVm(String vmDn, boolean required) throws Exception;
}
