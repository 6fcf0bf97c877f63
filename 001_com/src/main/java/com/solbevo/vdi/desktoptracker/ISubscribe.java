package com.solbevo.vdi.desktoptracker;

/**
 * Registration point for INotify subscribers.
 */
public interface ISubscribe {

   /**
    * @return true once the subscriber is registered
    */
   boolean registerCallback(INotify notify);

   /**
    * @return true when the subscriber was registered and is now removed
    */
   boolean unregisterCallback(INotify notify);
}
